/*
 * Keeps the uid and token string of a Weibo SDK access token in a private preference file, and
 * rebuilds an Oauth2AccessToken from those two values on read.
 */
package com.mivavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存新浪微博的授权
 */
public class AccessTokenKeeper {
	private static final String NAME = "weibo_token";

	/** 保存授权 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (token == null) {
			return;
		}
		// Only the uid and the token string are stored, and commit writes them before it returns.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
				.putString("uid", token.getUid())
				.putString("access_token", token.getToken()).commit();
	}

	/** 读取授权，没有时返回null */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		if (!sp.contains("access_token")) {
			return null;
		}
		// The Bundle uses the same two keys that writeAccessToken stores, so parseAccessToken sees
		// the values the token was saved from.
		Bundle bundle = new Bundle();
		bundle.putString("uid", sp.getString("uid", ""));
		bundle.putString("access_token", sp.getString("access_token", ""));
		return Oauth2AccessToken.parseAccessToken(bundle);
	}
}
