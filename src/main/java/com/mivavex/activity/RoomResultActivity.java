/*
 * Loads the room results for one race and shows them in a list. onCreate reads the raceId extra
 * and closes at once if it is empty. Otherwise it shows a progress dialog and starts a background
 * thread that requests roomResult.aspx with that raceId. The reply text comes back to the main
 * thread in a Message bundle under "jsonstr", where the handler parses it into Room objects and
 * binds them through RoomResultAdapter.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.adapter.RoomResultAdapter;
import com.mivavex.po.Room;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomResultActivity extends Activity {

	private ListView roomListView;
	private String raceId;
	private Handler handler;
	private List<Room> list;
	private TextView back;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backroom);

		// Runs on the main thread, so updating roomListView here is allowed; any parse failure
		// closes the screen, and the finally dismisses the progress dialog on both paths.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					try {
						Bundle data = msg.getData();
						String jsonStrin = data.getString("jsonstr");
						JSONArray jsonArray = new JSONArray(jsonStrin);

						// Each array element must carry name, status, stime and cost; getString
						// throws on a missing key, which drops the list and finishes the activity.
						list = new ArrayList<Room>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							Room room = new Room();
							room.setName(jsonObject.getString("name"));
							room.setStatus(jsonObject.getString("status"));

							room.setStime(jsonObject.getString("stime"));
							room.setCost(jsonObject.getString("cost"));

							list.add(room);

							roomListView
									.setAdapter(new RoomResultAdapter(
											RoomResultActivity.this, list));
						}
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					} finally {
						Util.dismissDialog();
					}
				}
			}

		};

		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Looked up before the thread starts, so the handler finds the list view already set.
		roomListView=(ListView)findViewById(R.id.roomListView);
		
		Intent intent = getIntent();
		raceId = intent.getStringExtra("raceId");
		if (TextUtils.isEmpty(raceId)) {
			finish();
		} else {
			Util.showDialog(RoomResultActivity.this, null);

			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					try {
						Bundle data = new Bundle();

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("raceId", raceId);
						String jsonstr = HttpUtil.connectNet("roomResult.aspx",
								params, RoomResultActivity.this);

						data.putString("jsonstr", jsonstr);
						msg.setData(data);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Sent from finally so the handler still runs and dismisses the dialog
						// when the request throws; in that case the bundle holds no "jsonstr".
						handler.sendMessage(msg);
					}
				}
			}).start();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly instead of passing the key on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
