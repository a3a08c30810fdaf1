/*
 * Lists either the user's own questions or their answers, chosen by the "isAsk" intent extra being
 * "1". initData posts the myTalk response from a worker thread to the handler, which builds TalkPo
 * rows, keeping only question types up to 9, and binds them through AskAdapter. Only the questions
 * list gets a delete callback; it removes the row locally and runs DeleteAsk, which sends the talk
 * id to the server and toasts the reply. onDestroy releases the adapter.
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

import com.mivavex.adapter.AskAdapter;
import com.mivavex.po.TalkPo;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MyCommentActivity extends Activity {

	// 控件
	private Handler handler;
	private TextView back;
	/**
	 * Decides the title, the flag request parameter, whether myanswer is read and whether rows can
	 * be deleted.
	 */
	private boolean isAsk = true;
	private ListView askListView;

	private AskAdapter askAdapter;
	private List<TalkPo> askList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myask);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					try {
						Integer type;
						JSONObject tempObj = null;
						JSONArray array = new JSONArray(msg.getData().getString("jsonstr"));
						askList = new ArrayList<TalkPo>();
						for (int i = 0; i < array.length(); i++) {
							tempObj = array.getJSONObject(i);
							type = Integer.parseInt(tempObj.getString("questiontype"));
							// Rows whose questiontype is above 9 are left out entirely; a
							// non-numeric type throws and the catch closes the screen.
							if (type <= 9) {
								TalkPo tp = new TalkPo();
								tp.setQueId(tempObj.getString("questionid"));
								tp.setQueType(tempObj.getString("questiontype"));
								tp.setId(tempObj.getString("id"));
								// The trade name is wrapped in HTML font markup and then reused as
								// the start of the subject line.
								tp.settName("<font color=\"#ff7700\">[" + tempObj.getString("tradename") + "] </font>");
								// The number is the position in askList plus one, so skipped
								// rows leave no gaps in the numbering.
								tp.setQueSub((tp.gettName() + (askList.size() + 1) + "、" + tempObj.getString("topictitle")));
								tp.setNikeName(tempObj.getString("nikename"));
								tp.setSmartTime(tempObj.getString("createtime"));
								tp.setCloseTime(tempObj.getString("closeTime"));
								// isNull also treats the text "null" as empty, which is what
								// getString returns for a JSON null, so such fields are stored as
								// real nulls.
								tp.setContent(isNull(tempObj.getString("content")) ? null : tempObj.getString("content"));
								tp.setAudioUrl(isNull(tempObj.getString("audiourl")) ? null : tempObj.getString("audiourl"));
								tp.setAudioTime(isNull(tempObj.getString("audioTime")) ? null : tempObj.getString("audioTime"));
								tp.setSurplusTime(tempObj.getString("surplustime"));
								if (!isAsk)
									tp.setMyanswer(tempObj.getString("myanswer")); // 我的回答
								tp.setSize(tempObj.getString("childrensize"));
								askList.add(tp);
							}
						}
						// Left null for the answers list, so only the user's own questions offer
						// deletion.
						AskAdapter.AskCallback askCallback = null;
						if (isAsk) {
							askCallback = new AskAdapter.AskCallback() {
								@Override
								public void deletAsk(String askId) {
									int i = 0;
									for (Iterator<TalkPo> iterator = askList.iterator(); iterator.hasNext();) {
										TalkPo talkPo = iterator.next();
										if (talkPo.getId().equals(askId)) {
											iterator.remove();
											new DeleteAsk().execute("talkId", askId);
											break;
										}
										i++;
									}
									askAdapter.notifyDataSetChanged();
									// Selection moves only when the removed row was not first; i
									// is the removed row's old index, which now holds the row
									// after it.
									if (i != 0) {
										askListView.setSelection(i);
									}
								}
							};
						}
						askAdapter = new AskAdapter(MyCommentActivity.this, askList, askCallback);
						askListView.setAdapter(askAdapter);
					} catch (Exception e) {
						e.printStackTrace();
						finish();
					} finally {
						Util.dismissDialog();
					}
				}
			}
		};
		// Read before initData so the worker thread sends the right flag; the handler reads it
		// later on the main thread.
		isAsk = getIntent().getStringExtra("isAsk").equals("1");
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		back.setText(getResources().getString(isAsk ? R.string.my_ask : R.string.my_comment));
		askListView = (ListView) findViewById(R.id.askListView);
		initData();
	}

	@Override
	protected void onDestroy() {
		// The adapter exists only once data has arrived, so the screen may close before there is
		// anything to release.
		if (askAdapter != null) {
			askAdapter.release();
		}
		super.onDestroy();
	}

	private void initData() {
		Util.showDialog(this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("flag", isAsk ? "1" : "0");
					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", HttpUtil.connectNet("myTalk.aspx", params, MyCommentActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posted even on failure, so the handler's finally dismisses the dialog;
					// without jsonstr the parse fails and the screen closes.
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 是否为空
	 */
	private boolean isNull(String str) {
		if (str == null || str.equals("") || str.equals("null")) {
			return true;
		}
		return false;
	}

	/**
	 * 关闭窗口
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 删除自己提问的问题
	class DeleteAsk extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Arguments are alternating key/value pairs; an odd count sends nothing and returns
			// null, which the toast reports as failure.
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
					return HttpUtil.connectNet("delQuestionTalk.aspx", map, MyCommentActivity.this);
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
			// Success only on an exact "ok" reply; the row was already removed from askList, so
			// the list stays as it is either way.
			Util.toastMessage(MyCommentActivity.this, result == null || !result.equals("ok") ? "删除失败" : "删除成功");
			super.onPostExecute(result);
		}
	}
}
