/*
 * Shows one section of a course book as a list of knowledge points, with audio for the section and
 * links into question screens. onCreate wires up the views and calls getBookData. Each network
 * call runs on a worker thread and posts a numbered Message to handler, which does all UI work on
 * the main thread. zktId, cNum, contentList and catalogList hold the current section and are read
 * by the footer, the section picker and the adapter. Audio flows from getSound through message 5
 * (download), message 6 (play and start a one-second Timer) and message 7 (progress ticks), and
 * initSound tears it all down.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivavex.util.AsyncImageLoader;
import com.mivavex.util.FileUtil;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.MyImageGetter;
import com.mivavex.util.MyTagHandler;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BookActivity extends Activity {
	/**
	 * Main-thread dispatcher for every background result: 1 book data, 2 list refresh, 3 open a
	 * point's questions, 4 next section, 5 audio URL, 6 audio file ready, 7 progress tick, 9
	 * retest check.
	 */
	private Handler handler;
	/**
	 * Each map holds a point's kId, its HTML kContent and its "over" status. The adapter reads
	 * this same list, so clearing and refilling it changes what the next adapter shows.
	 */
	private List<Map<String, String>> contentList = new ArrayList<Map<String, String>>();// 内容
	/**
	 * Each entry holds a section id at index 0 and its name at index 1, in server order. cNum
	 * indexes into this list.
	 */
	private List<String[]> catalogList = new ArrayList<String[]>();// 目录
	/**
	 * Course id taken from the "cId" extra. It is sent as "utId" to getBook.aspx and as "ubsId"
	 * everywhere else.
	 */
	private String ubsId;
	private String zktId;// 知识卷id
	private int cNum = 0;// 选节的第几行
	private TextView next_step;

	private ListView chapterListView;

	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Last playback position written to soundbar, in milliseconds. Unchanged ticks skip the
	 * update, and it goes back to 0 when nothing is playing.
	 */
	private int last = 0;
	/**
	 * True while the user wants the clip to play. onPause leaves it set, so onResume can tell a
	 * system pause from a user pause.
	 */
	private boolean isplay = false;
	private boolean isUseMobileData = false;// 是否使用手机流量下载

	private boolean isDestory = false;// 是否已经退出
	private MediaPlayer player = null;// 音频播放器
	private ProgressBar soundbar;// 音频播放进度
	/**
	 * First visible row and its pixel offset, recorded when scrolling stops and restored by
	 * message 2 after the list is rebuilt.
	 */
	private int index;
	private int top;

	private TextView smallChapter;// 小节

	private RadioButton back;// 返回
	private RadioButton xuanJie;// 选节
	private RadioButton bookMore;// 更多
	private RadioButton chapterTest;// 章节节测验

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any message is ignored if the main thread has been interrupted.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 1: {
						// 获取书籍目录内容
						String data = msg.getData().getString("jsonstr");
						try {
							// The reply is a JSON array: element 0 lists knowledge points, and the
							// optional element 1 lists sections. A failed request leaves "jsonstr"
							// unset, so parsing throws and the catch below finishes the activity.
							JSONArray jsonArray = new JSONArray(data);
							JSONArray zk = jsonArray.getJSONArray(0);

							contentList.clear();
							for (int i = 0; i < zk.length(); i++) {
								JSONObject obj = zk.getJSONObject(i);

								Map<String, String> map = new LinkedHashMap<String, String>();
								map.put("kId", obj.getString("kId"));
								map.put("kContent", obj.getString("kContent"));
								map.put("over", obj.getString("over"));
								contentList.add(map);
							}

							// Without a second element the previous catalogList is kept as it was.
							if (jsonArray.length() > 1) {
								JSONArray catalog = jsonArray.getJSONArray(1);
								catalogList.clear();
								for (int i = 0; i < catalog.length(); i++) {
									JSONObject obj = catalog.getJSONObject(i);

									String[] stres = new String[2];
									stres[0] = obj.getString("cId");
									stres[1] = obj.getString("cName");
									catalogList.add(stres);
								}
							}

							// The first section is remembered as a fallback. For sections [A, B,
							// C] with zktId "B", the title becomes B. With zktId null or unknown,
							// the title becomes A and zktId is set to A's id. cNum is not touched
							// here.
							String temp = null;
							String tempZktId = null;
							String cName = null;
							Iterator<String[]> iterator = catalogList
									.iterator();
							while (iterator.hasNext()) {
								String[] ss = iterator.next();
								if (temp == null) {
									temp = ss[1];
								}

								if (tempZktId == null) {
									tempZktId = ss[0];
								}

								if (zktId != null) {
									if (ss[0].equals(zktId)) {
										cName = ss[1];
										smallChapter.setText(ss[1]);
										initSound();
									}
								}
							}

							// When the catalog is empty, temp and tempZktId stay null, so the
							// title is cleared and zktId becomes null.
							if (cName == null) {
								smallChapter.setText(temp);
								zktId = tempZktId;
								initSound();
							}

							// On the last section, or with no sections, the footer offers the smart
							// test instead of the next section.
							next_step.setText(cNum >= catalogList.size() - 1 ? "智能测试"
									: "下一节");
							// A new adapter is built for each load. Its constructor also clears
							// Util.imageCache.
							chapterListView.setAdapter(new BookListViewAdapter(
									BookActivity.this, contentList));
						} catch (Exception e) {
							e.printStackTrace();
							finish();
						} finally {
							//隐藏Dialog
							Util.dismissDialog();
						}
						break;
					}
					// Rebuilding the adapter makes getView read the ShareData settings again. The
					// saved index and top then put the list back where the user left it.
					case 2:
						// 返回后重新刷新一下数据
						chapterListView.setAdapter(new BookListViewAdapter(
								BookActivity.this, contentList));
						chapterListView.setSelectionFromTop(index, top);
						break;
					case 3: {
						// Stops any audio before leaving. Request code 1 brings a RESULT_OK back
						// as message 2.
						initSound();
						// 直接进入题目列表
						Intent intent = new Intent(BookActivity.this,
								QuestionActivity.class);
						intent.putExtra("ubsId", ubsId);
						intent.putExtra("kId", msg.getData().getString("kId"));
						intent.putExtra("flag", "0");
						startActivityForResult(intent, 1);
						break;
					}
					case 4:
						// cNum was already incremented by the footer click. At or past the size
						// (past it with an empty catalog) means the click went past the last
						// section, so it is stepped back and the smart test opens instead.
						if (cNum >= catalogList.size()) {
							cNum--;
							initSound();
							Intent intent = new Intent(BookActivity.this,
									QuestionActivity.class);
							intent.putExtra("ubsId", ubsId);
							intent.putExtra("flag", "1");// 智能测试
							startActivity(intent);
						} else {
							// Loads the section at the new cNum. Its reply comes back as message
							// 1, which sets the title and footer text.
							String[] chapters = catalogList.get(cNum);
							zktId = chapters[0];
							getBookData(ubsId, zktId);
						}
						break;
					case 5: {
						// 音频加载完成开始下载
						String url = msg.getData().getString("url");
						if (url.equals("no")) {
							// 隐藏dialog
							Util.dismissDialog();
							Util.toastMessage(BookActivity.this, "暂无音频");
						} else {
							// Runs off the main thread. Whether or not the download succeeds,
							// message 6 is posted unless finish has already set isDestory.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The file is named after the last URL segment, for example
									// ".../audio/a1.mp3" becomes "a1.mp3". A file already on the
									// SD directory, always a complete one, is reused without
									// downloading.
									String filename = url
											.substring(
													url.lastIndexOf("/") + 1,
													url.length());
									Message msg = new Message();
									try {
										File file = new File(
												FileUtil.getSDDir(),
												filename);
										if (!file.exists()) {
											HttpClient client = new DefaultHttpClient();
											HttpGet get = new HttpGet(url);
											HttpResponse response = client
													.execute(get);
											HttpEntity entity = response
													.getEntity();

											// The clip is written under another name and renamed
											// once complete, so a download cut off is fetched again.
											File part = new File(
													FileUtil.getSDDir(),
													filename + ".part");
											InputStream is = entity
													.getContent();
											FileOutputStream fileOutputStream = null;
											try {
												if (is != null) {
													fileOutputStream = new FileOutputStream(
															part);
													byte[] b = new byte[1024];
													int charb = -1;
													while ((charb = is.read(b)) != -1) {
														fileOutputStream.write(b, 0,
																charb);
													}
												}
												fileOutputStream.flush();
											} finally {
												if (is != null) {
													is.close();
												}
												if (fileOutputStream != null) {
													fileOutputStream.close();
												}
											}
											// The file is saved in FileUtil.getSDDir(). If
											// anything throws before the bundle is set, message 6
											// arrives without a "name", so case 6 only dismisses
											// the dialog.
											part.renameTo(file);
										}
										// 把新文件的文件名保存在message中
										Bundle bundle = new Bundle();
										bundle.putString("name", filename);
										msg.setData(bundle);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (!isDestory) {
											msg.what = 6;
											handler.sendMessage(msg);
										}
									}
								}
							}).start();
						}
						break;
					}
					case 6:
						try {
							String name = msg.getData().getString("name");
							// prepare() runs synchronously on the main thread. The file is already
							// on local storage at this point.
							if (!TextUtils.isEmpty(name)) {
								File file = new File(FileUtil.getSDDir(), name);
								if (file.exists()) {
									player = new MediaPlayer();
									player.setDataSource(file.getAbsolutePath());
									player.prepare();

									// The bar's range is the clip duration in milliseconds, the
									// same unit as getCurrentPosition.
									soundbar.setMax(player.getDuration());

									// The task runs at once and then every second on the Timer's
									// own thread, so it only posts message 7 and leaves the
									// progress bar to the handler thread. initSound cancels it.
									mTimer = new Timer();
									mTimerTask = new TimerTask() {
										@Override
										public void run() {
											Message msg = new Message();
											msg.what = 7;
											handler.sendMessage(msg);
										}
									};
									mTimer.schedule(mTimerTask, 0, 1000);

									// 更换播放图片
									Drawable zt = smallChapter
											.getResources().getDrawable(
													R.drawable.pause);
									zt.setBounds(0, 0, zt.getMinimumWidth(),
											zt.getMinimumHeight());
									smallChapter.setCompoundDrawables(zt, null,
											null, null);

									player.start();
									isplay = true;

									// 播放完毕后监听
									player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											// 音频播放完成
											initSound();
										}
									});
								}
							}
						} catch (Exception e) {
							// If setDataSource or prepare throws, the half-built player is
							// released through initSound.
							Util.toastMessage(BookActivity.this, "音频加载失败");
							initSound();
						} finally {
							// 音频加载完成
							Util.dismissDialog();
						}
						break;
					case 7:
						try {
							if (player != null && player.isPlaying()) {
								if (last != player.getCurrentPosition()) {
									last = player.getCurrentPosition();

									// Progress is capped at the duration. For example, a position
									// of 61200 with a duration of 61000 shows 61000.
									soundbar.setProgress(last > player
											.getDuration() ? player
											.getDuration() : last);
								}
							} else {
								last = 0;
							}
						} catch (Exception e) {
						}
						break;
					case 9: {
						String kId = msg.getData().getString("kId");
						String kstatus = msg.getData().getString("kstatus");
						// "ok" from canTest.aspx means the point can be tested as it is. Any other
						// reply, including null, asks the user whether to reset it first.
						if (kstatus == null || !kstatus.equals("ok")) {
							new AlertDialog.Builder(BookActivity.this)
									.setMessage(
											"您已作答当前知识点所涉及的全部试题，依然没有掌握此知识点；点击确定按钮，系统将清除已作答的试题记录重新作答，是否继续？")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Resets the answers on kReset.aspx. The question
													// list opens through message 3 only when the reply
													// is exactly "ok", and nothing happens otherwise.
													new Thread(new Runnable() {
														@Override
														public void run() {
															try {
																HashMap<String, String> params = new HashMap<String, String>();
																params.put(
																		"ubsId",
																		ubsId);
																params.put(
																		"kId",
																		kId);
																String str = HttpUtil
																		.connectNet(
																				"kReset.aspx",
																				params,
																				BookActivity.this);

																if (str != null
																		&& str.equals("ok")) {
																	Message msg = new Message();
																	Bundle bundle = new Bundle();
																	bundle.putString("kId", kId);
																	msg.what = 3;
																	msg.setData(bundle);
																	handler.sendMessage(msg);
																}

															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}).start();
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						} else {
							//直接进入题目列表
							Message msg0 = new Message();

							Bundle bundle = new Bundle();
							bundle.putString("kId", kId);
							msg0.setData(bundle);

							msg0.what = 3;
							handler.sendMessage(msg0);
						}
						break;
					}

					default:
						break;
					}
				}
			}
		};

		// 获取课程id
		ubsId = getIntent().getStringExtra("cId");

		// An empty course id closes the screen, but the rest of onCreate still runs, so the views
		// below are still set up.
		if (TextUtils.isEmpty(ubsId)) {
			finish();
		}

		// 默认加载第一节
		getBookData(ubsId, null);

		soundbar = (ProgressBar) findViewById(R.id.sound_progress);
		smallChapter = (TextView) findViewById(R.id.smallChapter);
		smallChapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a player the tap only toggles pause and play. Without one it starts
				// fetching the clip for the current zktId.
				if (player != null) {
					// 播放音频
					TextView tv = (TextView) v;

					// 更换播放图片
					Drawable bf = tv.getResources().getDrawable(R.drawable.play);
					bf.setBounds(0, 0, bf.getMinimumWidth(),
							bf.getMinimumHeight());

					Drawable zt = tv.getResources()
							.getDrawable(R.drawable.pause);
					zt.setBounds(0, 0, zt.getMinimumWidth(),
							zt.getMinimumHeight());
					if (isplay) {
						tv.setCompoundDrawables(bf, null, null, null);
						player.pause();
						isplay = false;
					} else {
						tv.setCompoundDrawables(zt, null, null, null);
						player.start();
						isplay = true;
					}
				} else {
					// 判断当前网络是否处于WIFI模式下
					ConnectivityManager connectMgr = (ConnectivityManager) BookActivity.this
							.getSystemService(CONNECTIVITY_SERVICE);
					// getActiveNetworkInfo may return null when offline, and then the confirmation
					// dialog is shown.
					NetworkInfo info = connectMgr.getActiveNetworkInfo();
					// Mobile data is used only after the user has agreed once. isUseMobileData stays
					// true for the rest of this activity.
					if ((info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
							|| isUseMobileData) {
						getSound();
					} else {
						new AlertDialog.Builder(BookActivity.this)
								.setMessage("当前网络没有在WIFI情况下，是否继续下载？")
								.setPositiveButton(
										"继续",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												isUseMobileData = true;
												getSound();
											}
										})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
					}
				}
			}
		});

		chapterListView = (ListView) findViewById(R.id.chapterListView);
		View footerView = getLayoutInflater().inflate(R.layout.nextstep,
				chapterListView, false);
		next_step = (TextView) footerView.findViewById(R.id.nextStep);
		next_step.setText("");
		next_step.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cNum is advanced before the handler runs. Message 4 either loads that section or
				// steps back and opens the smart test.
				cNum++;
				// 加载下一节
				Message msg = new Message();
				msg.what = 4;
				handler.sendMessage(msg);
			}
		});
		// The footer is added before any adapter is set.
		chapterListView.addFooterView(footerView);

		chapterListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is recorded only when scrolling stops, which is enough for message
				// 2 to restore it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					index = chapterListView.getFirstVisiblePosition();
					View v = chapterListView.getChildAt(0);
					top = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		back = (RadioButton) findViewById(R.id.back);
		xuanJie = (RadioButton) findViewById(R.id.xuanJie);
		bookMore = (RadioButton) findViewById(R.id.bookMore);
		chapterTest = (RadioButton) findViewById(R.id.chapterTest);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		xuanJie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker lists section names in catalog order. The chosen index becomes cNum,
				// so the footer's "next" continues from the picked section.
				if (catalogList != null && !catalogList.isEmpty()) {
					String[] stres = new String[catalogList.size()];
					for (int i = 0; i < catalogList.size(); i++) {
						stres[i] = catalogList.get(i)[1];
					}
					new AlertDialog.Builder(BookActivity.this).setTitle("选节")
							.setItems(stres, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									zktId = catalogList.get(which)[0];
									cNum = which;
									getBookData(ubsId, zktId);
								}
							}).show();
				}
			}
		});
		bookMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 左边更多
				startActivityForResult(new Intent(BookActivity.this,
						BookMoreActivity.class), 2);
			}
		});
		chapterTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The smart test is opened without a request code, so returning from it does not
				// refresh the list.
				initSound();
				Intent intent = new Intent(BookActivity.this,
						QuestionActivity.class);
				intent.putExtra("ubsId", ubsId);
				intent.putExtra("flag", "1");
				startActivity(intent);
			}
		});
	}

	/**
	 * 获取课本数据
	 */
	private void getBookData(final String ubsId, final String zktId) {
		// 显示Dialog
		Util.showDialog(BookActivity.this, null);

		// The course id is sent under the key "utId". zktId is sent only when given.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("utId", ubsId);
		if (zktId != null) {
			params.put("zktId", zktId);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String jsonStr = HttpUtil.connectNet("getBook.aspx",
							params, BookActivity.this);

					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", jsonStr);
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Message 1 is always sent, even after a failure, so the dialog shown above is
					// always dismissed by message 1's handling.
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int,int,android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 1 || requestCode == 2)
				&& resultCode == Activity.RESULT_OK) {
			// 刷新listView
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 加载音频
	 */
	private void getSound() {
		// 显示Dialog
		Util.showDialog(BookActivity.this, "音频加载中...");

		// The section id is left out when it is null or empty.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("ubsId", ubsId);
		if (!TextUtils.isEmpty(zktId)) {
			params.put("zktId", zktId);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				try {
					String url = HttpUtil.connectNet("getSound.aspx", params,
							BookActivity.this);
					bundle.putString("url", url);
				} catch (Exception e) {
					e.printStackTrace();
					// "no" is the marker case 5 checks to show the no-audio toast.
					bundle.putString("url", "no");
				} finally {
					msg.setData(bundle);
					// Message 5 is sent in every case, so case 5 always receives a "url" value to
					// check.
					msg.what = 5;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 数据重置
	 */
	private void initSound() {
		// Each step checks for null, so it can run whether or not a clip is loaded. It stops the
		// timer first, so no further tick sees a released player.
		last = 0;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			// release is called even after stop. After it, player is null, so the next tap on the
			// title downloads the clip again.
			player.release();
			player = null;
		}
		if (soundbar != null) {
			soundbar.setProgress(0);
		}
		if (smallChapter != null) {
			// 更换播放图片
			Drawable bf = smallChapter.getResources().getDrawable(
					R.drawable.play);
			bf.setBounds(0, 0, bf.getMinimumWidth(), bf.getMinimumHeight());
			smallChapter.setCompoundDrawables(bf, null, null, null);
		}
	}

	@Override
	protected void onDestroy() {
		// Same cleanup as initSound, but it leaves the views alone because the activity is going
		// away.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	/*
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// isplay is left as it is here, so onResume can restart only a clip the user had playing.
		if (player != null && player.isPlaying()) {
			player.pause();
		}
		super.onPause();
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The player resumes on return only when it was playing as the screen left; a clip the user
		// paused stays paused.
		if (player != null && isplay && !player.isPlaying()) {
			player.start();
		}
		super.onResume();
	}

	@Override
	public void finish() {
		// Set before finishing so the download thread does not post message 6 to a closing screen.
		isDestory = true;
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through this finish() so isDestory is set. Returning false leaves the default
		// key handling out.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 课本适配器
	 * 
	 */
	private class BookListViewAdapter extends BaseAdapter {
		/**
		 * The activity's own contentList, not a copy, so the adapter sees later changes to it.
		 */
		private List<Map<String, String>> listItems;
		private LayoutInflater layoutInflater;

		public BookListViewAdapter(Context context,
				List<Map<String, String>> listItems) {
			this.layoutInflater = LayoutInflater.from(context);
			this.listItems = listItems;
			// Each new adapter starts with an empty shared image cache.
			Util.imageCache.clear();
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are placeholders. Rows are read only through listItems by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListItemViw lv;
			// Reuses the holder stored in the view's tag so findViewById runs only when a row is
			// first inflated.
			if (convertView == null) {
				lv = new ListItemViw();
				convertView = layoutInflater.inflate(R.layout.book_list, null);

				lv.contentView = (TextView) convertView
						.findViewById(R.id.chapterContent);
				convertView.setTag(lv);
			} else {
				lv = (ListItemViw) convertView.getTag();
			}

			// When ShareData's hide setting is "1", points still marked over "0" are hidden. Any
			// other setting shows every row.
			if (ShareData.getIsHideen(BookActivity.this).equals("1")) {
				// 隐藏答案
				if (listItems.get(position).get("over").equals("0")) {
					// 没有作答的内容隐藏
					lv.contentView.setVisibility(View.GONE);
					convertView.setVisibility(View.GONE);
				} else {
					lv.contentView.setVisibility(View.VISIBLE);
					convertView.setVisibility(View.VISIBLE);
				}
			} else {
				lv.contentView.setVisibility(View.VISIBLE);
				convertView.setVisibility(View.VISIBLE);
			}

			// 设置字体大小
			int dimen = ShareData.getFontSize(BookActivity.this);
			lv.contentView.setTextSize(convertView.getResources().getDimension(
					dimen == -1 ? R.dimen.size_7 : dimen));

			final int selectId = position;
			final ListItemViw _lv = lv;
			lv.position = position;
			// The HTML is drawn first with AsyncImageLoader. Its callback draws the same HTML
			// again with MyImageGetter and MyTagHandler once images are loaded.
			lv.contentView.setText(Html.fromHtml(listItems.get(position).get(
					"kContent"),
					new AsyncImageLoader(ShareData
							.getIsBig(BookActivity.this), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							// A row recycled for another point meanwhile keeps that point.
							if (_lv.position != selectId) {
								return;
							}
							_lv.contentView
									.setText(Html
											.fromHtml(
													listItems
															.get(selectId)
															.get("kContent"),
													new MyImageGetter(ShareData
															.getIsBig(BookActivity.this)),
													new MyTagHandler(
															BookActivity.this,
															ShareData
																	.getIsBig(BookActivity.this))));
							_lv.contentView.setMovementMethod(LinkMovementMethod
									.getInstance());
						}
					}), null));

			lv.contentView.setMovementMethod(LinkMovementMethod.getInstance());

			// Background by status: over "0" gets color_E3FDDF, "1" gets color_FCE1E1, and any
			// other value, including null, stays white.
			int color = R.color.color_FFFFFF;
			String str = listItems.get(position).get("over");
			if (str != null && str.equals("0")) {
				// 还没有做的题
				color = R.color.color_E3FDDF;
			} else if (str != null && str.equals("1")) {
				// 做错的题
				color = R.color.color_FCE1E1;
			}

			lv.contentView.setBackgroundColor(convertView.getResources()
					.getColor(color));

			// 长按菜单
			lv.contentView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Only points whose over value is not "0" ask canTest.aspx. The reply becomes
					// message 9. Returning false leaves the long press unconsumed.
					if (!listItems.get(position).get("over").equals("0")) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("ubsId", ubsId);
									params.put(
											"kId",
											listItems.get(selectId)
													.get("kId"));
									String str = HttpUtil.connectNet(
											"canTest.aspx", params,
											BookActivity.this);

									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("kId", params.get("kId"));
									bundle.putString("kstatus", str);
									msg.setData(bundle);
									msg.what = 9;

									handler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
					return false;
				}
			});

			return convertView;
		}

		/**
		 * Row holder saved in the view's tag. position is written on each bind, so image callbacks
		 * can tell whether the row still shows the same point.
		 */
		public final class ListItemViw {
			public TextView contentView;
			/** the position the row shows now */
			public int position;
		}
	}
}
