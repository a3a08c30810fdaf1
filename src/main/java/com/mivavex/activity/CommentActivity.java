/*
 * Shows one question's comment thread and lets the user add text or hold-to-record voice comments
 * to it. initData fetches the thread on a worker thread, and the main-thread handler turns the
 * JSON into TalkPo rows behind a CommentAdapter. Sends build a pending TalkPo in tp, post it from
 * a worker thread and hand the outcome to the same handler as message codes. The handler appends
 * tp to the list only on success. Delete and accept actions from the adapter change comList at
 * once and report the server result through UpdateComment. Recording is driven by onTouchEvent,
 * which uses flag to pair a press with its release.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavex.adapter.CommentAdapter;
import com.mivavex.adapter.CommentAdapter.ComCallback;
import com.mivavex.po.TalkPo;
import com.mivavex.util.AsyncImageLoader;
import com.mivavex.util.AsyncImageLoader.ImageCallback;
import com.mivavex.util.CircularImage;
import com.mivavex.util.FileUtil;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.MyImageGetter;
import com.mivavex.util.MyTagHandler;
import com.mivavex.util.ShareData;
import com.mivavex.util.SoundMeter;
import com.mivavex.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class CommentActivity extends Activity {
	private TextView startTimeView, endTimeView, queSub;
	private TextView close;
	private TextView commentContent,commentSound;
	private CircularImage addTalk;
	private EditText addTalkText;
	private TextView talkSend, addTalkSound;
	private ListView comListView;
	private LinearLayout soundHintLayout, soundHintLoadingLayout, soundTooshortLayout,
			soundHintDeleteLayout;
	private View sound_popup;
	private ImageView soundCancel, soundHintAmp;
	// True while the voice button replaces the text box; onTouchEvent only handles recording
	// gestures in this mode.
	private boolean isVocie = false;
	// Set while the too-short hint is showing, so that the 300 ms task posted on press does not
	// bring the recording hint back during that time.
	private boolean isShosrt = false;
	private String tName;
	// Pending comment: built on the main thread, given its server id by the sending worker thread,
	// then appended and reset to null by handler case 3.
	private TalkPo tp;
	private String queId, queType, queStr;
	private String userId;
	private CommentAdapter comAdapter;
	private List<TalkPo> comList = new ArrayList<TalkPo>();
	// Taken from the intent's "id" extra and sent as "talkId" with every fetch and post, so new
	// comments attach to the same thread.
	private String talkId;

	private Handler handler;
	private Handler soundHandler = new Handler();
	// Recording state: 1 means idle, 2 means a press started a recording; a release only finishes
	// a recording when the value is 2.
	private int flag = 1;
	private SoundMeter soundMeter;
	private long startTime, endTime;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// Used only to build the clip file name.
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
	private String soundName;
	// True when the intent carries a non-empty "take" extra; passed to the adapter.
	private boolean take=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		// Created on the main thread, so each branch may touch views. Codes: 1 means the thread
		// was fetched, 3 means a send succeeded, 4 means a send failed. Every message dismisses
		// the progress dialog first.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					Util.dismissDialog();
					String jsonstr;
					JSONArray jsonArray;
					switch (msg.what) {
					case 1:
						try {
							// The question HTML is rendered first with an AsyncImageLoader as the
							// image getter. When that loader reports an image, the same HTML is
							// rendered again with MyImageGetter and MyTagHandler.
							if (!TextUtils.isEmpty(queStr)) {
								queSub.setText(Html.fromHtml(queStr,
												new AsyncImageLoader(ShareData
														.getIsBig(CommentActivity.this),
														new ImageCallback() {
															@Override
															public void imageLoaded(Drawable imageDrawable) {
																queSub.setText(Html.fromHtml(queStr,
																		new MyImageGetter(
																				ShareData.getIsBig(CommentActivity.this)),
																		new MyTagHandler(
																				CommentActivity.this,
																				ShareData.getIsBig(CommentActivity.this))));
															}
														}), null));
								queSub.setVisibility(View.VISIBLE);
							} else {
								queSub.setVisibility(View.GONE);
							}
							// The list is rebuilt from scratch on every load. A JSON parse error
							// or a missing key throws into the catch below, which closes the
							// activity.
							comList.clear();
							jsonstr = msg.getData().getString("jsonstr");
							jsonArray = new JSONArray(jsonstr);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject tempObj = jsonArray.getJSONObject(i);
								TalkPo talkPo = new TalkPo(tempObj.getString("id"),tempObj.getString("userId"), 
														tempObj.getString("nikeName"),
														tempObj.getString("content"),
														tempObj.getString("audioUrl"), 
														tempObj.getString("audioTime"),
														tempObj.getString("createTime"),
														tempObj.getString("bonus"),
														null);
								comList.add(talkPo);
							}
							// A new adapter is built on each load, carrying the delete and accept
							// callbacks, which edit comList directly.
							comAdapter = new CommentAdapter(CommentActivity.this, userId, take, comList, new ComCallback() {
								@Override
								public void deletComment(String comId) {
									// i counts the entries before the removed one. For example,
									// removing the entry at index 2 leaves i at 2, and the list
									// scrolls to the entry that moved into that slot. The row is
									// removed locally before the server call, whose result is only
									// shown as a toast.
									int i = 0;
									for (Iterator<TalkPo> iterator = comList.iterator(); iterator
											.hasNext();) {
										TalkPo talkPo = iterator.next();
										if (talkPo.getId().equals(
												comId)) {
											iterator.remove();
											new UpdateComment("delQuestionTalk")
													.execute("talkId",
															comId);
											break;
										}
										i++;
									}
									comAdapter.notifyDataSetChanged();
									if (i != 0) {
										comListView.setSelection(i);
									}
								}

								@Override
								public void takeComment(String comId) {
									for (Iterator<TalkPo> iterator = comList.iterator(); iterator
											.hasNext();) {
										TalkPo talkPo = iterator.next();
										if (talkPo.getId().equals(
												comId)) {
											// The bonus is marked locally right away; the adapter
											// is redrawn only when UpdateComment gets "ok".
											talkPo.setBonus("1");
											new UpdateComment("takeAnswer")
													.execute("talkId",
															comId);
											break;
										}
									}
								}
							});
							comListView.setAdapter(comAdapter);
						} catch (Exception e) {
							e.printStackTrace();
							finish();
						}
						break;
					case 3:
						// The null check stops a repeated message from adding the same comment
						// twice. After appending, the list scrolls to the new last row and the
						// text box is cleared.
						if (tp != null) {
							comList.add(tp);
							comAdapter.notifyDataSetChanged();
							comListView.setSelection(comList.size() - 1);
							sound_popup.setVisibility(View.GONE);
							addTalkText.setText("");
							tp = null;
						}
						break;
					case 4:
						Util.toastMessage(CommentActivity.this, "发送失败");
						break;
					}
				}
			}
		};
		queId = getIntent().getStringExtra("queId");
		queType = getIntent().getStringExtra("queType");
		tName = getIntent().getStringExtra("tName");
		talkId = getIntent().getStringExtra("id");
		queStr = getIntent().getStringExtra("queSub");
		userId = HttpUtil.getUserId();
		take=!TextUtils.isEmpty(getIntent().getStringExtra("take"))?true:false;
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		close = (TextView) findViewById(R.id.close);
		queSub = (TextView) findViewById(R.id.queSub);
		// Tapping the question opens ComQueActivity with the same question id, type and tName.
		queSub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommentActivity.this,
						ComQueActivity.class);
				intent.putExtra("queId", queId);
				intent.putExtra("queType", queType);
				intent.putExtra("tName", tName);
				startActivity(intent);
			}
		});
		startTimeView = (TextView) findViewById(R.id.startTimeView);
		startTimeView.setText(getIntent().getStringExtra("nikeName") + " "
				+ getIntent().getStringExtra("smartTime") + "提问");
		commentContent = (TextView) findViewById(R.id.commentContent);
		commentSound=(TextView)findViewById(R.id.commentSound);
		String content = getIntent().getStringExtra("content");
		if(!TextUtils.isEmpty(content)){
			commentContent.setText(content);
		}else{
			commentContent.setVisibility(View.GONE);
			commentSound.setVisibility(View.VISIBLE);
		}
		endTimeView = (TextView) findViewById(R.id.endTimeView);
		endTimeView.setText("距离问题关闭还有 "
				+ getIntent().getStringExtra("surplusTime"));
		addTalk = (CircularImage) findViewById(R.id.addTalk);
		addTalkText = (EditText) findViewById(R.id.addTalkText);
		talkSend = (TextView) findViewById(R.id.talkSend);
		addTalkSound = (TextView) findViewById(R.id.addTalkSound);
		comListView = (ListView) findViewById(R.id.talkListView);
		soundHintLayout = (LinearLayout) findViewById(R.id.soundHintLayout);
		soundHintLoadingLayout = (LinearLayout) findViewById(R.id.soundHintLoadingLayout);
		soundTooshortLayout = (LinearLayout) findViewById(R.id.soundTooshortLayout);
		soundHintDeleteLayout = (LinearLayout) findViewById(R.id.soundHintDeleteLayout);
		soundCancel = (ImageView) findViewById(R.id.soundCancel);
		soundHintAmp = (ImageView) findViewById(R.id.soundHintAmp);
		sound_popup = findViewById(R.id.sound_popup);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Toggles between text and voice input. Switching to voice hides the keyboard first, so it
		// does not cover the record button.
		addTalk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isVocie) {
					isVocie = false;
					addTalk.setBackgroundResource(R.drawable.pinglun_yuyin);
					addTalkText.setVisibility(View.VISIBLE);
					talkSend.setVisibility(View.VISIBLE);
					addTalkSound.setVisibility(View.GONE);
				} else {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
								0);
					}
					isVocie = true;
					addTalk.setBackgroundResource(R.drawable.pinglun_wenzi);
					addTalkText.setVisibility(View.GONE);
					talkSend.setVisibility(View.GONE);
					addTalkSound.setVisibility(View.VISIBLE);
				}
			}
		});
		talkSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed input that is empty or only whitespace sends nothing.
				String conStr = addTalkText.getText().toString().trim();
				if (!TextUtils.isEmpty(conStr)) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
								0);
					}
					tp = new TalkPo();
					tp.setUserId(userId);
					tp.setNikeName(ShareData.getUserName(CommentActivity.this));
					if (TextUtils.isEmpty(tp.getNikeName())) {
						tp.setNikeName(HttpUtil.getUserId());
					}
					tp.setContent(conStr);
					tp.setAudioUrl("");
					tp.setCreateTime(sdf.format(Calendar.getInstance().getTime()));
					tp.setBonus("0");
					Util.showDialog(CommentActivity.this, "发送中...");
					// An empty reply or "fail" becomes code 4. Any other reply is split on commas
					// and its first part becomes the comment id; for example, "57,x" gives id
					// "57".
					new Thread(new Runnable() {
						@Override
						public void run() {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("queId", queId);
							params.put("talkId", talkId);
							params.put("content", tp.getContent());
							Message msg = new Message();
							try {
								String str = HttpUtil.connectNet(
										"addQuestionTalk.aspx", params,
										CommentActivity.this);
								if (TextUtils.isEmpty(str) || str.equals("fail")) {
									msg.what = 4;
								} else {
									if (tp != null) {
										String[] stres = str.split(",");
										tp.setId(stres[0]);
									}
									msg.what = 3;
								}
							} catch (Exception e) {
								e.printStackTrace();
								msg.what = 4;
							} finally {
								// Sending from finally means the handler always runs, so the
								// progress dialog is dismissed even when the request throws.
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			}
		});
		// Returns false, so this listener never consumes the press; the recording gesture itself
		// is handled in onTouchEvent.
		addTalkSound.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		soundMeter = new SoundMeter();
		initData();
	}

	// Fetches the thread off the main thread. queType is sent only when it is non-empty. A message
	// with code 1 is always posted, even after a failure, so the handler can dismiss the dialog;
	// with no "jsonstr" data, parsing fails there.
	private void initData() {
		Util.showDialog(this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("queId", queId);
				params.put("talkId", talkId);
				if (!TextUtils.isEmpty(queType)) {
					params.put("queType", queType);
				}
				try {
					Bundle bundle = new Bundle();
					bundle.putString(
							"jsonstr",
							HttpUtil.connectNet(
									"getQuestionTalkChilden.aspx", params,
									CommentActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					msg.what = 1;
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	// Runs the hold-to-record gesture using window coordinates of the voice button and the cancel
	// area. A press starts a clip when flag is 1. A release with flag 2 either discards the clip,
	// if it ends inside the cancel area, or uploads it. Moving above the button shows the cancel
	// area.
	public boolean onTouchEvent(MotionEvent event) {
		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(CommentActivity.this, "No SDCard", Toast.LENGTH_LONG)
					.show();
			return false;
		}
		if (isVocie) {
			int[] location = new int[2];
			addTalkSound.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int btn_rc_Y = location[1];
			int btn_rc_X = location[0];
			int[] del_location = new int[2];
			soundHintDeleteLayout.getLocationInWindow(del_location); // 获取在当前窗口内的绝对坐标
			int del_Y = del_location[1];
			int del_x = del_location[0];
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(CommentActivity.this, "No SDCard",
							Toast.LENGTH_LONG).show();
					return false;
				}
				// Only the button's top-left corner is compared, so any point below and to the
				// right of it counts as on the button.
				if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
					addTalkSound.setHint(R.string.send_talk_sound);
					addTalkSound
							.setBackgroundResource(R.drawable.talk_sound_pressed);
					sound_popup.setVisibility(View.VISIBLE);
					soundHintLayout.setVisibility(View.GONE);
					soundHintLoadingLayout.setVisibility(View.VISIBLE);
					soundTooshortLayout.setVisibility(View.GONE);
					// The loading layout shows for 300 ms and is then swapped for the recording
					// hint, unless the too-short hint has taken over.
					soundHandler.postDelayed(new Runnable() {
						public void run() {
							if (!isShosrt) {
								soundHintLoadingLayout.setVisibility(View.GONE);
								soundHintLayout.setVisibility(View.VISIBLE);
							}
						}
					}, 300);
					soundHintDeleteLayout.setVisibility(View.GONE);
					startTime = System.currentTimeMillis();
					// The name is the start time in epoch milliseconds followed by the same
					// instant formatted as yyyyMMddHHmmss, with an .amr extension.
					soundName = startTime + sdf2.format(new Date(startTime))
							+ ".amr";
					start(soundName);
					flag = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {// 松开手势时执行录制完成
				addTalkSound.setHint(R.string.add_talk_sound);
				addTalkSound.setBackgroundResource(R.drawable.talk_sound_nor);
				// A release inside the cancel area's bounds stops recording, resets flag and
				// deletes the clip from the root of external storage without sending anything.
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y
								+ soundHintDeleteLayout.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x
								+ soundHintDeleteLayout.getWidth()) {
					sound_popup.setVisibility(View.GONE);
					soundHintDeleteLayout.setVisibility(View.GONE);
					stop();
					flag = 1;
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/" + soundName);
					if (file.exists()) {
						file.delete();
					}
				} else {
					soundHintLayout.setVisibility(View.GONE);
					stop();
					endTime = System.currentTimeMillis();
					flag = 1;
					// Hold duration in milliseconds. A press shorter than 100 ms shows the
					// too-short hint for 500 ms, removes its clip and sends nothing; isShosrt stops
					// the delayed 300 ms task from swapping the hint back in meanwhile.
					int time = (int) (endTime - startTime);
					if (time < 100) {
						new File(Environment.getExternalStorageDirectory() + "/"
								+ soundName).delete();
						isShosrt = true;
						soundHintLayout.setVisibility(View.GONE);
						soundHintLoadingLayout.setVisibility(View.GONE);
						soundTooshortLayout.setVisibility(View.VISIBLE);
						soundHandler.postDelayed(new Runnable() {
							public void run() {
								soundTooshortLayout.setVisibility(View.GONE);
								sound_popup.setVisibility(View.GONE);
								isShosrt = false;
							}
						}, 500);
						return false;
					}
					// A voice comment has empty content, uses the clip file name as audioUrl, and
					// stores the hold time in milliseconds as audioTime; for example, a 2350 ms
					// hold gives "2350".
					tp = new TalkPo();
					tp.setUserId(userId);
					tp.setNikeName(ShareData.getUserName(this));
					if (TextUtils.isEmpty(tp.getNikeName())) {
						tp.setNikeName(HttpUtil.getUserId());
					}
					tp.setContent("");
					tp.setAudioUrl(soundName);
					tp.setAudioTime((endTime - startTime) + "");
					tp.setCreateTime(sdf.format(Calendar.getInstance().getTime()));
					tp.setBonus("0");
					Util.showDialog(this, "发送中...");
					// The clip is copied into the FileUtil directory, uploaded there, and then
					// registered with addQuestionTalk.aspx under its file name and duration. The
					// thread id is parsed from the reply the same way as for text comments.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = new Message();
							try {
								File oldFile = new File(
										Environment.getExternalStorageDirectory()
												+ "/" + soundName);
								// The clip is expected at the root of external storage under
								// soundName. If it is absent the send is reported as failed.
								if (!oldFile.exists()) {
									handler.sendEmptyMessage(4);
									return;
								}
								File newFile = new File(FileUtil.getSDDir()
										+ soundName);
								// The clip is copied into the FileUtil directory and the original
								// deleted, so the upload and later playback look in that
								// directory.
								FileUtils.copyFile(oldFile, newFile);
								oldFile.delete();
								if (newFile.exists()) {
									// The upload counts only when its trimmed result is exactly
									// "ok"; any other result reports code 4.
									if (FileUtil.uploadFile(newFile).toString()
											.trim().equals("ok")) {
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("queId", queId);
										params.put("talkId", talkId);
										params.put("audioUrl", soundName);
										params.put("audioTime",
												(endTime - startTime) + "");
										String str = HttpUtil.connectNet(
												"addQuestionTalk.aspx", params,
												CommentActivity.this);
										if (TextUtils.isEmpty(str)
												|| str.equals("fail")) {
											msg.what = 4;
										} else {
											if (tp != null) {
												String[] stres = str
														.split(",");
												tp.setId(stres[0]);
											}
											msg.what = 3;
										}
									} else {
										msg.what = 4;
									}
								} else {
									msg.what = 4;
								}
							} catch (Exception e) {
								e.printStackTrace();
								msg.what = 4;
							}
							// Every path through the try block reaches this single send. The
							// missing-file branch already sent code 4 and returned before reaching
							// it.
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
			// Runs for every event while in voice mode, including moves. Above the button the
			// cancel area is shown, and it is highlighted and animated when the finger is inside
			// its bounds; at or below the button's top it is hidden.
			if (event.getY() < btn_rc_Y) {
				Animation mLitteAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(this,
						R.anim.cancel_rc2);
				soundHintDeleteLayout.setVisibility(View.VISIBLE);
				soundHintDeleteLayout
						.setBackgroundResource(R.drawable.sound_cancel_bg);
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y
								+ soundHintDeleteLayout.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x
								+ soundHintDeleteLayout.getWidth()) {
					soundHintDeleteLayout
							.setBackgroundResource(R.drawable.sound_cancel_bg_focused);
					soundCancel.startAnimation(mLitteAnimation);
					soundCancel.startAnimation(mBigAnimation);
				}
			} else {
				soundHintDeleteLayout.setVisibility(View.GONE);
				soundHintDeleteLayout.setBackgroundResource(0);
			}
		}
		return super.onTouchEvent(event);
	}

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};
	// Reads the amplitude, redraws the level image and reposts itself every POLL_INTERVAL ms. The
	// loop runs until stop removes it.
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = soundMeter.getAmplitude();
			updateDisplay(amp);
			soundHandler.postDelayed(mPollTask, POLL_INTERVAL);

		}
	};

	// Starts the meter recording under the given name, then schedules the first amplitude poll one
	// interval later.
	private void start(String name) {
		soundMeter.start(name);
		soundHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	// Removes the pending tasks before stopping the meter, so no poll runs after the meter stops.
	// The level image is reset to the lowest step.
	private void stop() {
		soundHandler.removeCallbacks(mSleepTask);
		soundHandler.removeCallbacks(mPollTask);
		soundMeter.stop();
		soundHintAmp.setImageResource(R.drawable.amp1);
	}

	private static final int POLL_INTERVAL = 300;

	// The amplitude is truncated to an int, and each pair of values picks one step: 0–1 gives amp1
	// and 10–11 gives amp6. Everything else, including 12 and above or a negative value, falls to
	// amp7; for example, 4.8 becomes 4 and shows amp3.
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
		case 1:
			soundHintAmp.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			soundHintAmp.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			soundHintAmp.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			soundHintAmp.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			soundHintAmp.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			soundHintAmp.setImageResource(R.drawable.amp6);
			break;
		default:
			soundHintAmp.setImageResource(R.drawable.amp7);
			break;
		}
	}

	// Back closes the screen directly and returns false instead of passing the key on.
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The adapter exists only after a list load has reached the handler, so it is released
		// only if it was created.
		if (comAdapter != null) {
			comAdapter.release();
		}
		super.onDestroy();
	}
	
	// Posts one action to url + ".aspx" off the main thread and shows the outcome as a toast.
	class UpdateComment extends AsyncTask<String, Integer, String> {
		private String url;
		public UpdateComment(String url) {
			this.url = url;
		}

		@Override
		protected String doInBackground(String... params) {
			// The arguments are read as alternating keys and values; for example, ("talkId","42")
			// becomes {talkId=42}. An odd count returns null without any request, which is then
			// reported as a failure.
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
					return HttpUtil.connectNet(url + ".aspx", map,
							CommentActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The toast combines the action word with success or failure. Only a reply of exactly
			// "ok" counts as success. Only an accept redraws the list here, because a delete
			// already redrew it before the request.
			String str="";
			if (url.equals("takeAnswer")) {
				str="采纳";
			} else {
				str="删除";
			}
			if (result != null && result.equals("ok")) {
				if (url.equals("takeAnswer")) {
					comAdapter.notifyDataSetChanged();
				}
				str+="成功";
			} else {
				str+="失败";
			}
			Util.toastMessage(CommentActivity.this,str);
			super.onPostExecute(result);
		}
	}
}
