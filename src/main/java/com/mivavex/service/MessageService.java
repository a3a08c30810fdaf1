/*
 * Polls the server every minute for two message types, 3 and 4, after being started with a
 * non-empty uId extra. A single background thread runs check for each type and then sleeps,
 * looping until onDestroy clears running and interrupts it. Each unread item opens MessageActivity
 * once, tracked by the shown set.
 */
package com.mivavex.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.mivavex.activity.MessageActivity;
import com.mivavex.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 定时查看系统消息和回复消息（getMoreDetail.aspx，type 3、4），有新的未读消息时用MessageActivity提示
 */
public class MessageService extends Service {
	/** 查看间隔 */
	private static final long INTERVAL = 60 * 1000;
	/**
	 * Keys have the form type_id, so equal ids of the two types are tracked apart; the set is in
	 * memory only and starts empty when the service is created again.
	 */
	private final Set<String> shown = new HashSet<String>();
	private Thread thread;
	private volatile boolean running;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing intent, as after a sticky restart, or a missing uId stops the service without
		// polling.
		String uId = intent == null ? null : intent.getStringExtra("uId");
		if (TextUtils.isEmpty(uId)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Only the first start creates the thread; later starts just return START_STICKY.
		if (thread == null) {
			running = true;
			thread = new Thread(new Runnable() {
				public void run() {
					while (running) {
						check("3");
						check("4");
						try {
							Thread.sleep(INTERVAL);
						} catch (InterruptedException e) {
							// The interrupt from onDestroy ends the loop when it arrives during
							// the sleep.
							return;
						}
					}
				}
			});
			thread.start();
		}
		return START_STICKY;
	}

	/** 查看一类消息，提示每条新的未读消息一次 */
	private void check(String type) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", type);
			JSONArray array = new JSONArray(HttpUtil.connectNet("getMoreDetail.aspx", params, this));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Set.add returns false for a key already present, so each unread item opens the
				// message screen only once.
				if ("0".equals(obj.getString("status")) && shown.add(type + "_" + obj.getString("id"))) {
					Intent intent = new Intent(this, MessageActivity.class);
					// Starting an activity from a service context needs NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("msg", obj.getString("title") + "\n" + obj.getString("msg"));
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			// A failed request or bad JSON skips this round for that type; the loop keeps polling.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
		super.onDestroy();
	}
}
