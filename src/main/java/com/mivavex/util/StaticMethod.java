package com.mivavex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.mivavex.service.MainService;

/**
 * 存取数据
 */
public class StaticMethod {
	/** 字体大小 */
	private static final String FONT_SIZE = "findsize";
	/** 用户名 */
	private static final String USER_NAME = "username";
	/** 标识 */
	private static final String OPEN_ID = "openid";
	/** 密码 */
	private static final String PASSWORD = "password";
	/** 用户交易编号 */
	private static final String USER_TRADE = "usertrade";
	/** 是否是第一次打开 */
	private static final String IS_FIRST_ENTER = "isFirstEnter";
	/** 试卷时间 */
	private static final String PAPER_TIME = "paperTime";
	/** 自定义的设置文件名称 */
	private static final String APP_NAME = "CK00";
	private static String TAG = "NetUtil";

	/** 是否是第一次打开 */
	public static void setIsFirstEnter(Context context, int value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(IS_FIRST_ENTER, value);
		editor.commit();
	}

	/** 是否是第一次打开 */
	public static int getIsFirstEnter(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(IS_FIRST_ENTER, 0);
	}

	/** 保存试卷时间 */
	public static void setPaperTime(Context context, int value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(PAPER_TIME, value);
		editor.commit();
	}

	/** 获取试卷时间 */
	public static int getPaperTime(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(PAPER_TIME, 0);
	}

	/** 保存用户名 */
	public static void setUserName(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(USER_NAME, value);
		editor.commit();
	}

	/** 获取用户名 */
	public static String getUserName(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(USER_NAME, null);
	}

	/** 保存标识 */
	public static void setOpenId(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(OPEN_ID, value);
		editor.commit();
	}

	/** 获取标识 */
	public static String getOpenId(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(OPEN_ID, null);
	}

	/** 保存密码 */
	public static void setPassword(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(PASSWORD, value);
		editor.commit();
	}

	/** 获取密码 */
	public static String getPassword(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(PASSWORD, null);
	}

	/** 保存用户交易编号 */
	public static void setUserTradeId(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(USER_TRADE, value);
		editor.commit();
	}

	public static String getUserTradeId(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(USER_TRADE, null);
	}

	/** 保存设置的字体大小 */
	public static void setFontSize(Context context, int value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(FONT_SIZE, value);
		editor.commit();
	}

	/** 获取设置的字体大小 */
	public static int getFontSize(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(FONT_SIZE, -1);
	}

	/**
	 * 判断能否上网
	 * 
	 * @return true:可上网 false:不能上网
	 */
	public static boolean checkNet(final Context context) {
		try {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn != null) {
				NetworkInfo net = conn.getActiveNetworkInfo();
				if (net != null && net.isConnected()) {
					NetworkInfo.State state = net.getState();
					if (state == NetworkInfo.State.CONNECTED) {
						return true;
					} else {
						new AlertDialog.Builder(context)
								.setMessage("无法连接网络，请检查网络！")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												context.startActivity(new Intent(
														Settings.ACTION_WIFI_SETTINGS));
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
												MainService.reLogin(context);
											}
										}).show();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return false;
	}

	/**
	 * 设置textview的按钮水平居中
	 * 
	 * @param context
	 *            context
	 * @param imageID
	 *            图片id
	 */
	public static void setButtonDrawableCenter(final Context context,
			final TextView textView, final int imageID) {
		final Handler mHandler = new Handler();
		Runnable mUpdate = new Runnable() {
			public void run() {
				Drawable img = context.getResources().getDrawable(imageID);
				int w = textView.getMeasuredWidth();
				if (w != 0) {
					int paddingWidth = 0, contentWidth = 0;
					// 获得文本的长度，包括汉字
					Rect bounds = new Rect();
					Paint paint = textView.getPaint();
					paint.getTextBounds(textView.getText().toString(), 0,
							textView.getText().length(), bounds);
					contentWidth = bounds.width();
					// 获得图片的长度
					int contentIconWidth = img.getIntrinsicWidth();
					// 计算图标文本长度
					contentWidth += contentIconWidth;
					if (w >= contentWidth) {
						paddingWidth = w / 2 - contentWidth / 2;
					}
					textView.setCompoundDrawablesWithIntrinsicBounds(img, null,
							null, null);
					textView.setPadding(paddingWidth, textView.getPaddingTop(),
							0, textView.getPaddingBottom());
					textView.setCompoundDrawablePadding(-paddingWidth);
				}
			}
		};
		mHandler.postDelayed(mUpdate, 0);
	}

}
