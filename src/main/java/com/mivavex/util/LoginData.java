/*
 * Stores the third-party login state in the private "login" preference file, one key per Login
 * field. readOpenId and writeOpenId must use the same key names for a value to round-trip.
 */
package com.mivavex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivavex.po.Login;

/**
 * 保存第三方登录信息
 */
public class LoginData {
	private static final String NAME = "login";

	/** 读取第三方登录信息，不会返回null */
	public static Login readOpenId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		// A new Login is filled on every call. When nothing was saved, type is 0 and every string
		// is null.
		Login login = new Login();
		login.setType(sp.getInt("type", 0));
		login.setuId(sp.getString("uId", null));
		login.setQqId(sp.getString("qqId", null));
		login.setSinaId(sp.getString("sinaId", null));
		login.setWxId(sp.getString("wxId", null));
		login.setNike(sp.getString("nike", null));
		login.setToken(sp.getString("token", null));
		login.setOpenIdQQ(sp.getString("openIdQQ", null));
		login.setOpenIdSina(sp.getString("openIdSina", null));
		login.setOpenIdWxOld(sp.getString("openIdWxOld", null));
		login.setOpenIdWxNew(sp.getString("openIdWxNew", null));
		return login;
	}

	/** 保存第三方登录信息 */
	public static void writeOpenId(Context context, Login login) {
		// putString with a null value removes that key, so a null field reads back as null.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
				.putInt("type", login.getType())
				.putString("uId", login.getuId())
				.putString("qqId", login.getQqId())
				.putString("sinaId", login.getSinaId())
				.putString("wxId", login.getWxId())
				.putString("nike", login.getNike())
				.putString("token", login.getToken())
				.putString("openIdQQ", login.getOpenIdQQ())
				.putString("openIdSina", login.getOpenIdSina())
				.putString("openIdWxOld", login.getOpenIdWxOld())
				.putString("openIdWxNew", login.getOpenIdWxNew()).commit();
	}
}
