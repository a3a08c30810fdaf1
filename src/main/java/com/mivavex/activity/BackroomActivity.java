/*
 * Lists exam rooms fetched from getRooms.aspx and handles entering one through inRoom.aspx, both
 * on worker threads that report back through one main-thread Handler. A reply with what 1 builds
 * the Room list and its adapter. The adapter's callback either opens the results screen for state
 * "3" or stores the race id in raceId and calls getInRoom. A reply with what 2 is dispatched on
 * its numeric status: pay and retry, insufficient balance, start the paper, or view it read-only.
 * Each request shows the shared progress dialog from Util first, and each reply path dismisses it
 * in a finally block.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.adapter.RoomAdapter;
import com.mivavex.po.Room;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackroomActivity extends Activity {
	private Handler handler;
	private TextView back;
	private ListView roomListView;
	private List<Room> list;
	private String raceId;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backroom);
		// Created on the main thread, so handleMessage runs there and may touch views, while the
		// worker threads only post Messages to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}

				switch (msg.what) {
				case 1:// Rooms
					try {
						// If the request failed, the worker sent no data, so the string is null,
						// parsing throws and the catch closes this screen.
						JSONArray jArray = new JSONArray(msg.getData()
								.getString("jsonstr"));

						list = new ArrayList<Room>();
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObj = jArray.getJSONObject(i);
							Room r = new Room();
							r.setId(jObj.getString("id"));
							r.setName(jObj.getString("name"));
							r.setCost(jObj.getString("cost"));
							r.setStatus(jObj.getString("status"));
							r.setStime(jObj.getString("stime"));
							r.setEtime(jObj.getString("etime"));
							list.add(r);

							// RoomCallback.inRoom gets the room id and its status string; status
							// "3" opens RoomResultActivity passing the id as raceId, and any other
							// status goes through the entry request.
							roomListView.setAdapter(new RoomAdapter(
									BackroomActivity.this, list,
									new RoomAdapter.RoomCallback() {
										@Override
										public void inRoom(String id,
												String state) {
											if (state.equals("3")) {
												Intent in = new Intent(
														BackroomActivity.this,
														RoomResultActivity.class);
												in.putExtra("raceId", id);
												startActivity(in);
											} else {
												// raceId must be set before getInRoom runs, because
												// the worker thread and the status 3 and 4 branches
												// read it back through getRaceId.
												setRaceId(id);
												getInRoom(null);
											}
										}
									}));
						}

						// Info dialog shown only when ShareData.getHelp for key 4 returns true;
						// its only button just dismisses it.
						if (ShareData
								.getHelp(BackroomActivity.this, 4)) {
							AlertDialog alert = new AlertDialog.Builder(
									BackroomActivity.this)
									.setTitle("\u8003\u524d\u5bc6\u5ba4")
									.setMessage("\u5728\u8003\u8bd5\u524d2\u62163\u5929\u5f00\u653e\uff0c\u5bc6\u5ba4\u7ec4\u5377\u6c47\u96c6\u4e86\u5927\u91cf\u8003\u573a\u771f\u9898\uff0c\u4e0e\u771f\u5b9e\u8003\u573a\u9ad8\u5ea6\u76f8\u4f3c\uff0c\u4f18\u79c0\u4f5c\u7b54\u8005\u5c06\u4f1a\u6709\u9ad8\u989d\u5956\u52b1\uff01")
									.setPositiveButton(
											"\u6211\u4e86\u89e3\u4e86",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create();
							alert.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					} finally {
						Util.dismissDialog();
					}
					break;
				case 2:// inRoom
					try {
						JSONObject jObj = new JSONObject(msg.getData()
								.getString("jsonstr"));

						// A failed request or a missing or non-numeric status throws and falls into
						// the catch, which says so; an unknown code leaves the user with no feedback.
						switch (Integer.parseInt(jObj.getString("status"))) {
						case 1:
							new AlertDialog.Builder(BackroomActivity.this)
									.setMessage("\n\u60a8\u9700\u8981\u652f\u4ed810\u4e2a\u5916\u5feb\u5e01\u624d\u80fd\u8fdb\u5165\n\u662f\u5426\u652f\u4ed8\uff1f")
									.setPositiveButton(
											"\u786e\u5b9a",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// Confirming repeats the entry request for the same
													// raceId with pay set to "1".
													getInRoom("1");
												}
											})
									.setNegativeButton(
											"\u53d6\u6d88",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
							break;
						case 2:// 余额不足
							Util.toastMessage(BackroomActivity.this,
									"\u5916\u5feb\u5e01\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u5165");
							break;
						case 3:// 可以做题
							Intent go = new Intent(BackroomActivity.this,
									GoPaperActivity.class);
							// userPapersId and orderId must both be in the reply; a missing key
							// throws, and the catch reports failure instead of opening the paper.
							go.putExtra("pId", jObj.getString("userPapersId"));
							go.putExtra("raceId", getRaceId());
							go.putExtra("orderId", jObj.getString("orderId"));
							startActivity(go);
							break;
						case 4:// 只能查看试题
							Intent see = new Intent(BackroomActivity.this,
									SeePaperActivity.class);
							see.putExtra("pId", jObj.getString("userPapersId"));
							see.putExtra("raceId", getRaceId());
							startActivity(see);
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Util.toastMessage(BackroomActivity.this,
								"\u8fdb\u5165\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
					} finally {
						Util.dismissDialog();
					}
					break;
				}
			}
		};

		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		roomListView = (ListView) findViewById(R.id.roomListView);
		// The footer is added before any adapter is set, which older ListView implementations
		// require.
		roomListView.addFooterView(getLayoutInflater().inflate(
				R.layout.roomfoot, roomListView, false));

		Util.showDialog(this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Bundle b = new Bundle();

				try {
					b.putString(
							"jsonstr",
							HttpUtil.connectNet("getRooms.aspx", null,
									BackroomActivity.this));

					msg.setData(b);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// what is set in finally so the handler is reached even when connectNet
					// throws, which lets it dismiss the progress dialog.
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen here; returning false without calling super keeps the key out
			// of the default handling.
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * pay is null on a first attempt; only the exact value "1" adds a pay parameter, so any other
	 * value sends a plain entry request for the current raceId.
	 */
	private void getInRoom(final String pay) {
		Util.showDialog(this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Bundle b = new Bundle();
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("raceId", getRaceId());
				if (pay != null) {
					if (pay.equals("1")) {
						param.put("pay", pay);
					}
				}

				try {
					b.putString("jsonstr", HttpUtil.connectNet("inRoom.aspx",
							param, BackroomActivity.this));

					msg.setData(b);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Replies are tagged 2 so handleMessage parses them as an entry status rather
					// than as a room list.
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public String getRaceId() {
		return raceId;
	}

	public void setRaceId(String raceId) {
		this.raceId = raceId;
	}
}
