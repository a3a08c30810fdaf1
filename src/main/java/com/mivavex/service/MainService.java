/*
 * Provides static helpers shared by all screens. A static list records the open activities:
 * addActivity adds to it and exitApp finishes them all and empties it. reLogin clears the HTTP
 * cookies, then on the main thread runs exitApp and opens LoginActivity. checkNet reports
 * connectivity and can show a dialog offering Wi-Fi settings or a return to login.
 */
package com.mivavex.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.mivavex.activity.LoginActivity;
import com.mivavex.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理打开的界面、退出与重新登录
 */
public class MainService {
	/**
	 * Used only as the log tag for checkNet failures.
	 */
	private static String TAG = "NetUtil";
	/** 已打开的界面 */
	private static final List<Activity> activities = new ArrayList<Activity>();

	/** 记下界面，退出和重新登录时关闭 */
	public static void addActivity(Activity activity) {
		// An activity added twice is still recorded once.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** 关闭所有记下的界面 */
	public static void exitApp(Context context) {
		for (Activity activity : activities) {
			// Activities already finishing are skipped; the list is cleared afterwards so it no
			// longer references them.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/** 结束会话，回到登录界面；可在任意线程调用 */
	public static void reLogin(final Context context) {
		HttpUtil.clearCookies();
		// Posted to the main looper so that finishing and starting activities run on the UI thread
		// even when reLogin is called from a worker.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				exitApp(context);
				Intent intent = new Intent(context, LoginActivity.class);
				// NEW_TASK lets the start succeed when context is not an Activity, such as a
				// service or application context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * 判断能否上网
	 * 
	 * @param showDialog
	 *            不能上网时是否提示
	 * @return true:可上网 false:不能上网
	 */
	public static boolean checkNet(final Context context, boolean showDialog) {
		try {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conn != null) {
				NetworkInfo net = conn.getActiveNetworkInfo();
				// Online only when an active network exists, reports isConnected, and is in state
				// CONNECTED; anything else falls through to false.
				if (net != null && net.isConnected()
						&& net.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
				if (showDialog) {
					new AlertDialog.Builder(context)
							.setMessage("无法连接网络，请检查网络！")
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
											// Confirm opens the Wi-Fi settings; cancel ends the
											// session through reLogin.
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
		} catch (Exception e) {
			// Any exception, such as failing to show the dialog, is logged and the method returns
			// false.
			Log.e(TAG, e.toString());
		}
		return false;
	}

}
