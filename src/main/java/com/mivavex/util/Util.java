/*
 * Static helpers shared across screens. They parse the top study banner from a JSON array and save
 * the user's trade id, post toasts from any thread, and manage one shared progress dialog. They
 * also check mobile numbers and email addresses, and give MD5 hex digests. showDialog and
 * dismissDialog both work on the single static dialog field.
 */
package com.mivavex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util implements StaticDate {
	/** 当前显示的进度框 */
	private static ProgressDialog dialog;
	/**
	 * Matches 11 digits that start with 1, such as 13800138000.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 解析顶部显示的学习信息，并保存用户交易编号
	 * 
	 * @param jsons
	 *            JSON数组字符串
	 * @return 五个显示用的字符串，解析失败时为null
	 */
	public static String[] getTop(String jsons, Context context) {
		try {
			String[] str = new String[5];
			// Only the first element of the array is read.
			JSONObject json = new JSONArray(jsons).getJSONObject(0);
			// The trade id is saved before the other fields are read, so it stays saved even when
			// a later missing key makes the method return null.
			ShareData.setUserTradeId(context, json.getString("utId"));
			str[0] = json.getString("tname");
			str[1] = "有" + json.getString("on") + "人与您并肩作战在线学习";// on 人数
			str[2] = json.getString("us");
			str[3] = "　　剩余试题数：" + json.getString("qn") + "　|　所需学习时间："
					+ json.getString("tn");// qn题目数量 tn 时间
			str[4] = json.getString("pay");
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 提示信息，可在任意线程调用 */
	public static void toastMessage(final Context context, final String text) {
		// Posting to the main looper lets background threads show a toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 显示进度框，message为null时显示默认文字 */
	public static void showDialog(Context context, String message) {
		// Any dialog already showing is closed first, so the field only ever tracks the newest
		// one.
		dismissDialog();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message == null ? "加载中..." : message);
		dialog.setCancelable(true);
		dialog.show();
	}

	/** 关闭进度框 */
	public static void dismissDialog() {
		// dismiss can throw once the dialog's window is gone, and the field is cleared in any
		// case.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog = null;
	}

	/** 是否手机号 */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str).matches();
	}

	/** 是否邮箱 */
	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	/** MD5加密，返回小写十六进制 */
	public static String EncoderByMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "& 0xff" makes each byte unsigned and %02x pads it, giving 32 lowercase hex
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null str fails inside the try and comes out as a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
