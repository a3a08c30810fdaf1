/*
 * Shows one of four lists in a single screen, chosen by the integer "type" extra: trades, a coin
 * record, or two kinds of messages. onCreate sets the title from type and calls initData, whose
 * worker thread posts the server's JSON array string to the handler with what set to type; the
 * handler turns it into the matching entries and adapter. The type field and msgList are shared by
 * the handler, the message delete callback and the DeleteMsg task, which sends type and the
 * message id back to the server. An unknown type, an empty array or a parse error closes the
 * screen.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.adapter.GoldRecordAdapter;
import com.mivavex.adapter.MsgAdapter;
import com.mivavex.adapter.MyTradeAdapter;
import com.mivavex.po.Gold;
import com.mivavex.po.Msg;
import com.mivavex.po.Trade;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MoreDetailActivity extends Activity {

	/**
	 * Kind of list, 1 to 4, read from the intent; it picks the title, is sent as the request
	 * parameter, becomes Message.what and is sent again on delete. 0 or any other value closes the
	 * screen.
	 */
	private int type = 0;
	private Handler handler;
	private TextView close;
	private ListView listView;

	private MsgAdapter msgAdapter;
	/**
	 * Message rows for types 3 and 4; the adapter and the delete callback both work on this same
	 * list, so removing from it changes what the list view shows after notifyDataSetChanged.
	 */
	List<Msg> msgList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moredetail);
		// Runs on the main thread, and is created here before initData starts the worker so the
		// worker has a handler to post to.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					try {
						JSONArray array = new JSONArray(msg.getData().getString("jsonstr"));
						// finish() only asks the screen to close; the switch below still runs and
						// sets an adapter over an empty list.
						if (array.length() == 0)finish();
						switch (msg.what) {
						case 1:
							List<Trade> tlist = new ArrayList<Trade>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								Trade trade = new Trade();
								trade.settId(obj.getString("tId"));
								trade.settName(obj.getString("tName"));
								trade.setStatus(obj.getString("status"));
								trade.setScore(obj.getString("score"));
								trade.setBuyTime(obj.getString("buyTime"));
								trade.setEndTime(obj.getString("endTime"));
								tlist.add(trade);
							}
							// Each trade field is read as a string; a missing key throws, and the
							// catch closes the screen.
							listView.setAdapter(new MyTradeAdapter(MoreDetailActivity.this, tlist, HttpUtil.getTradeId()));
							break;
						case 2:
							// Keeps at most two decimals and drops trailing zeros: 12.50 shows as
							// "12.5", 3.0 as "3", 2.456 as "2.46".
							DecimalFormat df = new DecimalFormat("0.##");
							List<Gold> glist = new ArrayList<Gold>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								// One server row can expand into several records, one per non-zero
								// field, all sharing this row's time. Gains get a "+" prefix and
								// costs keep their own minus sign, so a row with queC = -5 and pk
								// = 3 yields "-5" then "+3", in the order of the checks below.
								String time = obj.getString("time");
								// 邀请好友注册
								if (obj.getInt("friend") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("friend"));
									gold.setLog("邀请好友注册");
									glist.add(gold);
								}
								// 提问消耗扣除费用
								if (obj.getInt("queC") < 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(false);
									gold.setNum(obj.getInt("queC") + "");
									gold.setLog("提问消耗");
									glist.add(gold);
								}
								// 被采纳获取费用
								if (obj.getInt("queE") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("queE"));
									gold.setLog("回复被采纳");
									glist.add(gold);
								}
								// 上传试题奖励
								double input = Double.parseDouble(obj.getString("input"));
								if (input > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + df.format(input));
									gold.setLog("上传试题");
									glist.add(gold);
								}
								// 完善个人信息奖励
								if (obj.getInt("info") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("info"));
									gold.setLog("完善个人信息");
									glist.add(gold);
								}
								// 分享到微信朋友圈
								if (obj.getInt("wx") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("wx"));
									gold.setLog("分享到微信朋友圈");
									glist.add(gold);
								}
								// 分享到QQ空间
								if (obj.getInt("zone") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("zone"));
									gold.setLog("分享到QQ空间");
									glist.add(gold);
								}
								// 分享到新浪微博
								if (obj.getInt("sina") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("sina"));
									gold.setLog("分享到新浪微博");
									glist.add(gold);
								}
								// 分享到腾讯微博
								if (obj.getInt("qq") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("qq"));
									gold.setLog("分享到腾讯微博");
									glist.add(gold);
								}
								// pk有消耗和奖励(0:无消耗奖励 正数表示成功，负数表示失败)
								int pk = obj.getInt("pk");
								if (pk != 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									if (pk > 0) {
										gold.setAdd(true);
										gold.setNum("+" + pk);
										gold.setLog("pk成功");
									} else {
										gold.setAdd(false);
										gold.setNum(pk + "");
										gold.setLog("pk失败");
									}
									glist.add(gold);
								}
								// 真题竞赛扣除费用
								if (obj.getInt("raceC") < 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(false);
									gold.setNum(obj.getInt("raceC") + "");
									// The label for this cost comes from the server field logR
									// instead of a fixed text; logT and logS below work the same
									// way.
									gold.setLog(obj.getString("logR"));
									glist.add(gold);
								}
								// 真题竞赛奖励费用
								if (obj.getInt("raceE") > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + obj.getInt("raceE"));
									gold.setLog("真题竞赛奖励");
									glist.add(gold);
								}
								// 购买充值
								double buyG = Double.parseDouble(obj.getString("buyG"));
								if (buyG > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + df.format(buyG));
									gold.setLog("购买充值");
									glist.add(gold);
								}
								// 购买消耗
								double buyT = Double.parseDouble(obj.getString("buyT"));
								if (buyT < 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(false);
									gold.setNum(df.format(buyT) + "");
									gold.setLog(obj.getString("logT"));
									glist.add(gold);
								}
								// 卖出扣除
								double sell = Double.parseDouble(obj.getString("sell"));
								if (sell < 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(false);
									gold.setNum(df.format(sell) + "");
									gold.setLog(obj.getString("logS"));
									glist.add(gold);
								}
								// 系统扣除
								double sysC = Double.parseDouble(obj.getString("sysC"));
								if (sysC < 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(false);
									gold.setNum(df.format(sysC) + "");
									gold.setLog("系统扣除");
									glist.add(gold);
								}
								// 系统奖励
								double sysE = Double.parseDouble(obj.getString("sysE"));
								if (sysE > 0) {
									Gold gold = new Gold();
									gold.setTime(time);
									gold.setAdd(true);
									gold.setNum("+" + df.format(sysE));
									gold.setLog("系统奖励");
									glist.add(gold);
								}
							}
							listView.setAdapter(new GoldRecordAdapter(MoreDetailActivity.this, glist));
							break;
						case 3:
						case 4:
							// Replaced on every load, so the callback below, which reads this
							// field, works on the list the current adapter holds.
							msgList = new ArrayList<Msg>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								Msg msgItem = new Msg();
								msgItem.setId(obj.getString("id"));
								msgItem.setTitle(obj.getString("title"));
								msgItem.setStatus(obj.getString("status"));
								msgItem.setTime(obj.getString("time"));
								msgItem.setMsg(obj.getString("msg"));
								msgList.add(msgItem);
							}
							msgAdapter = new MsgAdapter(MoreDetailActivity.this, msgList, new MsgAdapter.MsgCallback() {
								@Override
								public void deletMsg(String msgId) {
									// i counts the rows before the match, giving the removed row's
									// old index; if no id matches, it ends at the list size.
									int i = 0;
									for (Iterator<Msg> iterator = msgList.iterator(); iterator.hasNext();) {
										Msg myMsg = iterator.next();
										if (myMsg.getId().equals(msgId)) {
											iterator.remove();
											// The row is dropped locally before the server
											// answers; DeleteMsg only reports the result and does
											// not put the row back.
											new DeleteMsg().execute("type", type + "", "msgId", msgId);
											break;
										}
										i++;
									}
									msgAdapter.notifyDataSetChanged();
									// Keeps the view near the removed row, stepping back one when
									// it was the last: deleting index 2 of 3 leaves size 2, so 2
									// >= 2 selects 1.
									listView.setSelection(i >= msgList.size() ? i - 1 : i);
								}
							});
							listView.setAdapter(msgAdapter);
							break;
						default:
							finish();
							break;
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
		close = (TextView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.detailListView);
		type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 1:
			close.setText(getResources().getString(R.string.my_trade));
			break;
		case 2:
			close.setText(getResources().getString(R.string.gold_record));
			break;
		case 3:
			close.setText(getResources().getString(R.string.sys_msg));
			break;
		case 4:
			close.setText(getResources().getString(R.string.user_msg));
			break;
		default:
			finish();
			break;
		}
		initData();
	}

	private void initData() {
		// Dismissed in the handler's finally block, so the dialog closes whether parsing succeeds
		// or fails.
		Util.showDialog(this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("type", type + "");
					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", HttpUtil.connectNet("getMoreDetail.aspx", params, MoreDetailActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Set in finally so a message is posted even on a network error; the bundle
					// then has no jsonstr, parsing fails in the handler and the screen closes.
					msg.what = type;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 关闭窗口
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			// Back closes the screen directly; super is not called for this key.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Deletes one message on the server. Arguments are alternating key/value pairs turned into
	 * request parameters; an odd count skips the request and returns null. Only an exact "ok"
	 * reply counts as success.
	 */
	class DeleteMsg extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			if (params.length % 2 == 0) {
				HashMap<String, String> map = new HashMap<String, String>();
				String key = null;
				for (int i = 0; i < params.length; i++) {
					if (i % 2 == 0) {
						key = params[i];
					} else {
						map.put(key, params[i]);
					}
				}
				try {
					return HttpUtil.connectNet("deleteMsg.aspx", map, MoreDetailActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			msgAdapter.notifyDataSetChanged();
			Util.toastMessage(MoreDetailActivity.this, result == null || !result.equals("ok") ? "删除失败" : "删除成功");
			super.onPostExecute(result);
		}
	}

}
