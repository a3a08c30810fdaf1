/*
 * Runs a timed exam paper. It fetches the single-choice section first and shows it with a
 * countdown, then fetches the other three sections in a second request. Worker threads hand their
 * results to one main-thread Handler, and its `what` codes drive the screen: 1 and 2 parse the two
 * replies, 3 steps to the next question, 4 and 5 tick and expire the clock, 6 handles commit
 * replies, and 7 redraws after a jump chosen in the picker. State is shared through the four
 * section lists, topicMap for grouped questions, the (type, index) cursor and showList, which the
 * adapter renders. Picks made in the adapter go back into the section maps through selectDaan, and
 * saveShown sends them to the server through commitPaper on a single-thread executor.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.util.AsyncImageLoader;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.MyImageGetter;
import com.mivavex.util.MyTagHandler;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HandlerLeak covers the anonymous Handler built in onCreate, which holds a reference to this
 * activity. UseSparseArrays covers topicMap and its Integer keys.
 */
@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
public class GoPaperActivity extends Activity {
	/** 下一步 */
	private TextView nextStep;
	/** 标记 */
	private TextView flag;
	// Countdown label, written only by setTime as HH:MM:SS.
	private TextView time;
	private TextView close;
	private TextView choice;
	// Pause button; it only flips isStop.
	private TextView stop;
	private ListView questionListView;
	/** 试卷Id */
	private String pId;
	/** 发布句Id */
	private String raceId;
	/** 订单Id */
	private String orderId;
	/** 单选题 */
	private List<Map<String, String>> list1;
	/** 多选 */
	private List<Map<String, String>> list2;
	/** 判断 */
	private List<Map<String, String>> list3;
	/** 综合题 */
	private List<Map<String, String>> list4;
	/** 临时保存综合题*/
	private Map<Integer, List<Map<String, String>>> topicMap;

	// Holds the rows the adapter shows now: one map for a plain question, or every child map of a
	// grouped comprehensive question. Cases 1 and 7 clear it in place, while case 3 replaces it.
	private List<Map<String, String>> showList = new ArrayList<Map<String, String>>();
	/** 线程消息控制器 */
	private Handler handler = null;
	/** 1: 单选题 2: 多选 3: 判断 4: 综合 */
	private int type = 1;
	/** 在当前题型索引值 */
	private int index = 0;
	/** 定时器是否停止 */
	private volatile boolean isStop = true;
	// Holds the seconds left. It is set from the server's "time" value in minutes times 60,
	// decremented on the Timer thread, and read on the main thread for display and for the minutes
	// sent with each commit. Example: "90" gives 5400, shown as 01:30:00.
	private volatile int remainingSeconds;
	// The task below is scheduled once, when the first section arrives, and both are cancelled in
	// finish() and onDestroy(). A TimerTask cannot be scheduled a second time.
	private Timer timer = new Timer();
	/** 提交请求依次发送 */
	private ExecutorService commits = Executors.newSingleThreadExecutor();
	// Fires every second on the Timer's own thread. Pausing does not stop the Timer; each tick
	// just skips its body while isStop is true, so remainingSeconds freezes.
	private TimerTask timerTask = new TimerTask() {
		
		@Override
		public void run() {
			if(!isStop){
				// The value is decremented before it is tested, so a value of 3 posts two tick
				// messages (at 2 and at 1) and then the timeout message when it reaches 0.
				remainingSeconds--;
				Message message = new Message();
				if(remainingSeconds > 0){
					message.what = 4;
					// At each whole minute left, for example 3540 seconds, the minutes left (59)
					// go to upPaperTime.aspx on a new thread, so the network call does not hold up
					// the tick thread.
					if(remainingSeconds%60 == 0){
						final HashMap<String, String> params = new HashMap<String, String>();
						params.put("pId", pId);
						params.put("time", remainingSeconds/60 + "");
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									HttpUtil.connectNet("upPaperTime.aspx", params, GoPaperActivity.this);
								} catch (Exception e) {
									// A failed time report is only printed; the countdown goes on
									// regardless.
									e.printStackTrace();
								}
							}
						}).start();
					}
				}else {
					// isStop is set before the message is posted, so the ticks that follow skip
					// their body instead of counting below zero.
					isStop = true;
					message.what = 5;
				}
				// Both results are handled on the main thread: case 4 redraws the clock and case 5
				// submits the paper.
				handler.sendMessage(message);
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gopaper);
		
		// Clears the shared image cache on entry; finish clears it again on the way out.
		Util.imageCache.clear();
		
		// The Handler is created on the main thread, so every case below runs there and may touch
		// views. The worker threads only build and post Messages.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages are ignored while the main thread's interrupt flag is set.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					// Handles the reply to the first fetch: the single-choice questions plus the
					// paper's time limit.
					case 1:
						try {
							// Starts the second fetch for the other sections before this one is
							// parsed, so it runs while this section is drawn. Its reply arrives as
							// case 2 on this same thread, only after this case returns.
							getData(false);
							// When the fetch failed, the Bundle has no jsonstr, so parsing throws;
							// the catch then closes the screen.
							JSONObject jsonObject = new JSONObject(msg.getData().getString("jsonstr"));
							
							list1 = new ArrayList<Map<String,String>>();
							JSONArray one = jsonObject.getJSONArray("one");
							for(int i = 0; i < one.length(); i++){
								JSONObject object = one.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", object.getString("id"));
								map.put("type", object.getString("type"));
								map.put("sub", object.getString("sub"));
								// Each option is stored with its letter prefix, so the adapter
								// shows it as is. opt5 is stored only when it is non-empty, and
								// the adapter hides row E when the key is absent.
								map.put("opt1", "A、" + object.getString("opt1"));
								map.put("opt2", "B、" + object.getString("opt2"));
								map.put("opt3", "C、" + object.getString("opt3"));
								map.put("opt4", "D、" + object.getString("opt4"));
								String opt5 = object.getString("opt5");
								if(!TextUtils.isEmpty(opt5)){
									map.put("opt5", "E、" + opt5);
								}
								map.put("logo", object.getString("logo"));
								// uda is the answer held for the question. Every check in this
								// class treats an empty uda as unanswered, and selectDaan
								// overwrites it as the user picks.
								map.put("uda", object.getString("uda"));
								list1.add(map);
							}
							showList.clear();
							// The first single-choice question is shown first. An empty "one"
							// array makes get(0) throw, and the catch then closes the screen.
							Map<String, String> map = list1.get(0);
							int flagRes = R.drawable.paper_flag;
							// A logo of "1" means the question is marked, which selects the marked
							// flag icon.
							if(map.get("logo").equals("1")){
								flagRes = R.drawable.paper_biao;
							}
							final Drawable flagDrawable = getResources().getDrawable(flagRes);  
							// setCompoundDrawables draws a drawable only within its bounds, so the
							// bounds are set to the intrinsic minimum size first.
							flagDrawable.setBounds(0, 0, flagDrawable.getMinimumWidth(), flagDrawable.getMinimumHeight());
							flag.setCompoundDrawables(flagDrawable, null, null, null);
							showList.add(map);
							questionListView.setAdapter(new QuestionListViewAdapter(GoPaperActivity.this,showList));
							
							// The server sends minutes as a string; for example, "45" becomes 2700
							// seconds.
							remainingSeconds = Integer.parseInt(jsonObject.getString("time"))*60;
							setTime(remainingSeconds);
							isStop = false;
							// Delay 0 makes the first tick run at once, so the clock drops by one
							// second as soon as it appears; ticks then follow every 1000 ms.
							timer.schedule(timerTask, 0,1000);
						} catch (Exception e) {
							e.printStackTrace();
							finish();
						}finally {
							// Closes the loading dialog opened by getData(true), whether parsing
							// succeeded or failed.
							Util.dismissDialog();
						}
						break;
					// Handles the reply to the second fetch: the multiple-choice, true/false and
					// comprehensive sections. A list stays null when its array is empty, and case
					// 3, checkAnswer and the picker test for that null to skip the section.
					case 2:
						try {
							JSONObject jsonObj = new JSONObject(msg.getData().getString("jsonstr"));
							
							// getJSONArray throws when a key is missing. The rest of the parsing
							// is then skipped, choice stays as it was and only a toast is shown.
							JSONArray two = jsonObj.getJSONArray("two");
							if(two != null && two.length() > 0){
								list2 = new ArrayList<Map<String,String>>();
								for(int i = 0; i < two.length(); i++){
									JSONObject object = two.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("id", object.getString("id"));
									map.put("type", object.getString("type"));
									map.put("sub", object.getString("sub"));
									map.put("opt1", "A、" + object.getString("opt1"));
									map.put("opt2", "B、" + object.getString("opt2"));
									map.put("opt3", "C、" + object.getString("opt3"));
									map.put("opt4", "D、" + object.getString("opt4"));
									String opt5 = object.getString("opt5");
									if(!TextUtils.isEmpty(opt5)){
										map.put("opt5", "E、" + opt5);
									}
									map.put("logo", object.getString("logo"));
									map.put("uda", object.getString("uda"));
									list2.add(map);
								}
							}
							
							// True/false questions keep no options here. The adapter draws them as
							// the two fixed rows 对 and 错.
							JSONArray three = jsonObj.getJSONArray("three");
							if(three != null && three.length() > 0){
								list3 = new ArrayList<Map<String,String>>();
								for(int i = 0; i < three.length(); i++){
									JSONObject object = three.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("id", object.getString("id"));
									map.put("type", object.getString("type"));
									map.put("sub", object.getString("sub"));
									map.put("logo", object.getString("logo"));
									map.put("uda", object.getString("uda"));
									list3.add(map);
								}
							}
							
							
							JSONArray four = jsonObj.getJSONArray("four");
							if(four != null && four.length() > 0){
								list4 = new ArrayList<Map<String,String>>();
								for(int i = 0; i < four.length(); i++){
									JSONObject object = four.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("id", object.getString("id"));
									// Type "0" marks a grouped question whose sub-questions arrive
									// in "child". Any other type is a single question carrying its
									// own options.
									String childType = object.getString("type");
									map.put("type", childType);
									String top = object.getString("sub");
									map.put("sub", top);
									map.put("logo", object.getString("logo"));
									map.put("uda", object.getString("uda"));
									if(childType.equals("0")){
										List<Map<String, String>> cl = new ArrayList<Map<String,String>>();
										JSONArray arr = object.getJSONArray("child");
										if(arr != null){
											// isover stays true only if every child has a
											// non-empty uda. For example, children answered "A"
											// and "" set "over" to "0".
											boolean isover = true;
											for(int k = 0; k < arr.length(); k++){
												JSONObject child = arr.getJSONObject(k);
												Map<String, String> m = new HashMap<String, String>();
												// The group's stem is attached only to the first
												// child, as "top", so the adapter draws it once,
												// above the first row.
												m.put("top", k == 0 && !TextUtils.isEmpty(top) ? top : "");
												m.put("id", child.getString("id"));
												m.put("type", child.getString("type"));
												m.put("sub", child.getString("sub"));
												m.put("opt1", "A、" + child.getString("opt1"));
												m.put("opt2", "B、" + child.getString("opt2"));
												m.put("opt3", "C、" + child.getString("opt3"));
												m.put("opt4", "D、" + child.getString("opt4"));
												String opt5 = child.getString("opt5");
												if(!TextUtils.isEmpty(opt5)){
													m.put("opt5", "E、" + opt5);
												}
												m.put("logo", child.getString("logo"));
												m.put("uda", child.getString("uda"));
												
												if(TextUtils.isEmpty(child.getString("uda")) && isover){
													isover = false;
												}
												
												cl.add(m);
											}
											if(isover){
												map.put("over", "1");
											}else {
												map.put("over", "0");
											}
										}
										
										// topicMap is created on the first group, so it stays null
										// when the paper has no grouped question. Every reader
										// checks for null first.
										if(topicMap == null){
											topicMap = new HashMap<Integer, List<Map<String,String>>>();
										}
										// The key is the entry's position i in list4, so
										// topicMap.get(index) returns the children of the list4
										// entry at that same index.
										topicMap.put(i, cl);
									}else {
										map.put("opt1", "A、" + object.getString("opt1"));
										map.put("opt2", "B、" + object.getString("opt2"));
										map.put("opt3", "C、" + object.getString("opt3"));
										map.put("opt4", "D、" + object.getString("opt4"));
										String opt5 = object.getString("opt5");
										if(!TextUtils.isEmpty(opt5)){
											map.put("opt5", "E、" + opt5);
										}
									}
									// The group's own map is still added to list4. This keeps
									// list4 positions in step with topicMap keys and holds the
									// group's mark and overall answer.
									list4.add(map);
								}
							}
							// Enables the question picker here, once all four lists are settled.
							choice.setEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
							Util.toastMessage(GoPaperActivity.this, "数据加载异常");
						}
						break;
					// Moves to the next question. The question on screen is saved first; then the
					// cursor (type, index) advances within its section or jumps to the first
					// question of the next non-null section. Past the very last question, the
					// submit dialog opens instead.
					case 3:
						int flagRes = R.drawable.paper_flag;
						String logo = "0";
						// A new list, so the adapter shown keeps its rows when the submit check
						// returns early.
						showList = new ArrayList<Map<String, String>>();
						// Runs while type and index still point at the question being left, so
						// that question is the one sent.
						saveShown();
						switch (type) {
						case 1:
							// At the end of a section, the next non-null list is chosen in the
							// order 2, 3, 4. When none is left, checkAnswer asks about submitting,
							// and the old adapter keeps its rows because showList was replaced
							// rather than cleared.
							if(index == list1.size() - 1){
								if(list2 != null){
									type = 2;
									index = 0;
									logo = list2.get(index).get("logo");
									showList.add(list2.get(index));
								}else if(list3 != null){
									type = 3;
									index = 0;
									logo = list3.get(index).get("logo");
									showList.add(list3.get(index));
								}else if(list4 != null){
									type = 4;
									index = 0;
									logo = list4.get(index).get("logo");
									// A grouped question shows all its children as rows; a plain
									// one is added as a one-item sublist.
									showList.addAll(topicMap != null && topicMap.get(index) != null ? topicMap.get(index) : list4.subList(index, index + 1));
								}else {
									checkAnswer();
									return;
								}
							}else {
								index++;
								logo = list1.get(index).get("logo");
								showList.add(list1.get(index));
							}
							break;

						case 2:
							if(index == list2.size() - 1){
								if(list3 != null){
									type = 3;
									index = 0;
									logo = list3.get(index).get("logo");
									showList.add(list3.get(index));
								}else if(list4 != null){
									type = 4;
									index = 0;
									logo = list4.get(index).get("logo");
									showList.addAll(topicMap != null && topicMap.get(index) != null ? topicMap.get(index) : list4.subList(index, index + 1));
								}else {
									checkAnswer();
									return;
								}
							}else {
								index++;
								logo = list2.get(index).get("logo");
								showList.add(list2.get(index));
							}
							break;

						case 3:
							if(index == list3.size() - 1){
								if(list4 != null){
									type = 4;
									index = 0;
									logo = list4.get(index).get("logo");
									showList.addAll(topicMap != null && topicMap.get(index) != null ? topicMap.get(index) : list4.subList(index, index + 1));
								}else {
									checkAnswer();
									return;
								}
							}else {
								index++;
								logo = list3.get(index).get("logo");
								showList.add(list3.get(index));
							}
							break;

						case 4:
							// The last comprehensive question is the end of the paper, so the
							// submit dialog follows.
							if(index == list4.size() - 1){
								checkAnswer();
								return;
							}else {
								index++;
								logo = list4.get(index).get("logo");
								if(topicMap != null && topicMap.get(index) != null){
									showList.addAll(topicMap.get(index));
								}else {
									showList.add(list4.get(index));
								}
							}
							break;
						default:
							break;
						}
						
						// Only logo "1" swaps in the marked icon; any other value keeps the plain
						// flag.
						if(logo.equals("1")){
							flagRes = R.drawable.paper_biao;
						}
						Drawable flagDrawable = getResources().getDrawable(flagRes);  
						flagDrawable.setBounds(0, 0, flagDrawable.getMinimumWidth(), flagDrawable.getMinimumHeight());
						flag.setCompoundDrawables(flagDrawable, null, null, null);
						
						// Each new adapter rebuilds tempDaan from the maps' uda values, so picks
						// made earlier reappear as selected.
						questionListView.setAdapter(new QuestionListViewAdapter(GoPaperActivity.this,showList));
						break;
					case 4:
						// Redraws the clock from the value the tick thread has just decremented.
						setTime(remainingSeconds);
						break;
					case 5:
						// Time is up, so the question on screen is saved, then the paper is submitted
						// with the first question's answer as the payload. The server closes the
						// paper from "type" = "submit".
						saveShown();
						commitPaper(list1.get(0).get("id") + "," + list1.get(0).get("uda"), list1.get(0).get("id") + "," + list1.get(0).get("logo"), true);
						break;
					case 6:
						// The reply string is null or empty when commitPaper's request failed.
						try {
							String result = msg.getData().getString("jsonstr");
							// The commit request posts here both for saves and for the final
							// submit. A reply of "ok" to the submit (arg1 1) opens the review screen on a race
							// paper (raceId set). No reply (the request failed) keeps the paper open,
							// to save or submit again. Any other reply opens the result screen with
							// the raw reply.
							if(!TextUtils.isEmpty(result) && result.equals("ok")){
								if(!TextUtils.isEmpty(raceId) && msg.arg1 == 1){
									Intent intent = new Intent(GoPaperActivity.this, SeePaperActivity.class);
									intent.putExtra("pId", pId);
									intent.putExtra("raceId", raceId);
									startActivity(intent);
									finish();
								}
							}else if(TextUtils.isEmpty(result)){
								Util.toastMessage(GoPaperActivity.this, "提交失败");
							}else {
								Intent intent = new Intent(GoPaperActivity.this, PaperResultActivity.class);
								intent.putExtra("pId", pId);
								intent.putExtra("jsonstr", result);
								startActivity(intent);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}finally {
							// Closes the dialog opened by commitPaper for every reply, whether it
							// came from a save or a submit.
							Util.dismissDialog();
						}
						break;
					// Jump chosen in the question picker: the previous question was saved and
					// type and index were set in onActivityResult. This case only redraws.
					case 7:
						flagRes = R.drawable.paper_flag;
						logo = "0";
						// Clearing in place also empties the list held by the current adapter,
						// which setAdapter replaces a few lines below.
						showList.clear();
						switch (type) {
						case 1:
							// Unlike case 3, no section switching happens here; the section and
							// index supplied by the picker are shown directly.
							logo = list1.get(index).get("logo");
							showList.add(list1.get(index));
							break;
						case 2:
							logo = list2.get(index).get("logo");
							showList.add(list2.get(index));
							break;
						case 3:
							logo = list3.get(index).get("logo");
							showList.add(list3.get(index));
							break;
						case 4:
							logo = list4.get(index).get("logo");
							if(topicMap != null && topicMap.get(index) != null){
								showList.addAll(topicMap.get(index));
							}else {
								showList.add(list4.get(index));
							}
							break;
						default:
							break;
						}
						// Updates the flag icon to match the mark of the question jumped to.
						if(logo.equals("1")){
							flagRes = R.drawable.paper_biao;
						}
						flagDrawable = getResources().getDrawable(flagRes);  
						flagDrawable.setBounds(0, 0, flagDrawable.getMinimumWidth(), flagDrawable.getMinimumHeight());
						flag.setCompoundDrawables(flagDrawable, null, null, null);
						
						questionListView.setAdapter(new QuestionListViewAdapter(GoPaperActivity.this,showList));
						break;
					default:
						break;
					}
				}
			}

		};
		
		// finish() only schedules the close; the rest of onCreate still runs after it.
		pId = getIntent().getStringExtra("pId");//试卷
		if(TextUtils.isEmpty(pId)){
			finish();
		}
		// A non-empty raceId marks a race paper. Its submit then carries raceId and orderId, and
		// an "ok" reply opens SeePaperActivity.
		raceId = getIntent().getStringExtra("raceId");// 竞速卷
		orderId = getIntent().getStringExtra("orderId");// 订单号
		
		// The fetch starts before the views below are looked up. Its reply is handled on this
		// thread only after onCreate returns, so the views are set by then.
		getData(true);
		
		close = (TextView) findViewById(R.id.close);// 关闭
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		choice = (TextView) findViewById(R.id.choice);// 选择题目
		// Builds a JSON string by hand for SelectQuestionActivity. "key" lists the sections
		// present, joined by "|", and each section array holds one {"bj": drawable id} per
		// question, giving that question's state icon.
		choice.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(GoPaperActivity.this,SelectQuestionActivity.class);
				StringBuilder builder = new StringBuilder();
				// "one|" is always written, since list1 has been parsed by the time the picker can
				// be used.
				builder.append("{\"key\":\"one|");
				
				StringBuilder two = new StringBuilder();
				StringBuilder three = new StringBuilder();
				StringBuilder four = new StringBuilder();
				
				if(list2 != null && !list2.isEmpty()){
					builder.append("two|");
					for(int i = 0; i < list2.size(); i++){
						// Icon precedence: a marked question (logo "1") shows the mark icon even
						// when answered; otherwise the icon shows answered or unanswered according
						// to uda.
						int r = R.drawable.question_unanswer;
						if(!TextUtils.isEmpty(list2.get(i).get("uda"))){
							r = R.drawable.question_answer;
						}
						
						if(list2.get(i).get("logo").equals("1")){
							r = R.drawable.question_falg;
						}
						
						two.append("{").append("\"bj\":").append(r).append("},");
					}
					// Removes the comma after the last item of the section.
					two.deleteCharAt(two.length() - 1);
				}
				
				if(list3 != null && !list3.isEmpty()){
					builder.append("three|");
					for(int i = 0; i < list3.size(); i++){
						int r = R.drawable.question_unanswer;
						if(!TextUtils.isEmpty(list3.get(i).get("uda"))){
							r = R.drawable.question_answer;
						}
						
						if(list3.get(i).get("logo").equals("1")){
							r = R.drawable.question_falg;
						}
						three.append("{").append("\"bj\":").append(r).append("},");
					}
					three.deleteCharAt(three.length() - 1);
				}
				
				if(list4 != null && !list4.isEmpty()){
					builder.append("four|");
					for(int i = 0; i < list4.size(); i++){
						int r = R.drawable.question_unanswer;
						if(!TextUtils.isEmpty(list4.get(i).get("uda"))){
							r = R.drawable.question_answer;
						}
						
						if(list4.get(i).get("logo").equals("1")){
							r = R.drawable.question_falg;
						}
						four.append("{").append("\"bj\":").append(r).append("},");
					}
					four.deleteCharAt(four.length() - 1);
				}
				
				// Removes the trailing "|" and closes the key string. With sections one and three,
				// for example, the result starts {"key":"one|three","one":[ and later has
				// "three":[...].
				builder.deleteCharAt(builder.length() - 1).append("\",\"one\":[");
				
				for(int i = 0; i < list1.size(); i++){
					int r = R.drawable.question_unanswer;
					if(!TextUtils.isEmpty(list1.get(i).get("uda"))){
						r = R.drawable.question_answer;
					}
					
					if(list1.get(i).get("logo").equals("1")){
						r = R.drawable.question_falg;
					}
					builder.append("{").append("\"bj\":").append(r).append("},");
				}
				
				// Drops the last item's comma and closes the "one" array with a comma, which the
				// final deleteCharAt removes when no other section follows.
				builder.deleteCharAt(builder.length() - 1).append("],");
				
				
				
				if(two.length() != 0){
					builder.append("\"two\":[").append(two.toString()).append("],");
				}
				
				if(three.length() != 0){
					builder.append("\"three\":[").append(three.toString()).append("],");
				}
				
				if(four.length() != 0){
					builder.append("\"four\":[").append(four.toString()).append("],");
				}
				
				// Removes the comma after the last array and closes the object.
				builder.deleteCharAt(builder.length() - 1).append("}");
				
				intent.putExtra("jsonstr", builder.toString());
				// Request code 1 is the value onActivityResult checks before jumping.
				startActivityForResult(intent, 1);
			}
		});
		
		stop = (TextView) findViewById(R.id.stop);// 暂停继续
		stop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles pause. The Timer keeps firing, but while isStop is true the ticks do
				// nothing, so the clock and its minute reports hold still.
				isStop = !isStop;
			}
		});
		
		flag = (TextView) findViewById(R.id.flag);// 标记
		flag.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips the mark ("1"/"0") of the question at (type, index) in its section map.
				// For a grouped question the mark lives on the list4 entry, and saveShown sends it
				// for each child.
				String logo = "0";
				switch (type) {
				case 1:
					if(list1.get(index).get("logo").equals("1")){
						logo = "0";
					}else {
						logo = "1";
					}
					list1.get(index).put("logo", logo);
					break;
				case 2:
					if(list2.get(index).get("logo").equals("1")){
						logo = "0";
					}else {
						logo = "1";
					}
					list2.get(index).put("logo", logo);
					break;
				case 3:
					if(list3.get(index).get("logo").equals("1")){
						logo = "0";
					}else {
						logo = "1";
					}
					list3.get(index).put("logo", logo);
					break;
				case 4:
					if(list4.get(index).get("logo").equals("1")){
						logo = "0";
					}else {
						logo = "1";
					}
					list4.get(index).put("logo", logo);
					break;

				default:
					break;
				}
				
				// The icon follows the new mark, so a second tap brings back the plain flag.
				int flagRes = R.drawable.paper_flag;
				if(logo.equals("1")){
					flagRes = R.drawable.paper_biao;
				}
				Drawable flagDrawable = getResources().getDrawable(flagRes);
				flagDrawable.setBounds(0, 0, flagDrawable.getMinimumWidth(), flagDrawable.getMinimumHeight());
				flag.setCompoundDrawables(flagDrawable, null, null, null);
				
			}
		});
		
		time = (TextView) findViewById(R.id.time);
		 
		questionListView = (ListView) findViewById(R.id.questionListView);
		LayoutInflater flater = getLayoutInflater();
		// The next button is a footer of the list, so it scrolls below the last option row rather
		// than staying fixed.
		View footerView = flater.inflate(R.layout.nextstep, questionListView, false);
		nextStep = (TextView) footerView.findViewById(R.id.nextStep);// 下一个
		nextStep.setText("下一题");
		nextStep.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Routed through the handler, so stepping runs as case 3 on the main thread like
				// every other state change.
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		});
		questionListView.addFooterView(footerView);
		
	}
	
	// Fetches goPaper.aspx on a new thread. With isOne true, it shows a dialog and asks for the
	// first section only ("one"=1), and the reply goes to case 1; otherwise the reply goes to case
	// 2.
	private void getData(final boolean isOne){
		if(isOne){
			Util.showDialog(this, null);
		}
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("pId", pId);
		if(isOne){
			params.put("one", "1");
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message message =new Message();
				try {
					Bundle bundle = new Bundle();  
					String jsonstr = HttpUtil.connectNet("goPaper.aspx", params, GoPaperActivity.this);
					bundle.putString("jsonstr", jsonstr);  
			        message.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					// what is set in finally, so a failed request still posts a message; with no
					// jsonstr, the parsing in case 1 or 2 throws into its catch.
					message.what = isOne ? 1 : 2;
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	// Formats seconds as HH:MM:SS with two-digit padding. Example: 3725 gives hour 1, 125 % 3600 /
	// 60 = 2 minutes and 5 seconds, shown as 01:02:05. Hours are not capped, so 360000 seconds
	// show as 100:00:00.
	private void setTime(int remainingSeconds){
		StringBuffer stringBuffer = new StringBuffer();
		int hour = remainingSeconds/3600;
		int min = remainingSeconds%3600/60;
		int sec = remainingSeconds%3600%60;
		
		stringBuffer.append(hour < 10 ? ("0" + hour) : hour).append(":").append(min < 10 ? ("0" + min) : min).append(":").append(sec < 10 ? ("0" + sec) : sec);
		
		time.setText(stringBuffer.toString());
	}
	
	// Counts the unanswered questions in each section and asks for confirmation, with a message
	// such as "2道单选，1道综合题，没有作答；是否交卷？". 确定 submits in either branch, and 取消 leaves the paper open.
	private void checkAnswer(){
		StringBuilder stringBuilder = new StringBuilder();
		if(list1 != null && !list1.isEmpty()){
			int i = 0;
			for(Map<String, String> map : list1){
				if(TextUtils.isEmpty(map.get("uda"))){
					i++;
				}
			}
			if(i > 0){
				stringBuilder.append(i).append("道单选");
			}
		}
		
		if(list2 != null && !list2.isEmpty()){
			int i = 0;
			for(Map<String, String> map : list2){
				if(TextUtils.isEmpty(map.get("uda"))){
					i++;
				}
			}
			if(i > 0){
				if(stringBuilder.length() > 0){
					stringBuilder.append("，");
				}
				stringBuilder.append(i).append("道多选");
			}
		}
		
		if(list3 != null && !list3.isEmpty()){
			int i = 0;
			for(Map<String, String> map : list3){
				if(TextUtils.isEmpty(map.get("uda"))){
					i++;
				}
			}
			if(i > 0){
				if(stringBuilder.length() > 0){
					stringBuilder.append("，");
				}
				stringBuilder.append(i).append("道判断");
			}
		}
		
		if(list4 != null && !list4.isEmpty()){
			int i = 0;
			for(Map<String, String> map : list4){
				// Grouped entries (type "0") are skipped here and counted per group below, so a
				// group with any empty child counts as one unanswered question.
				if(!map.get("type").equals("0")){
					if(TextUtils.isEmpty(map.get("uda"))){
						i++;
					}
				}
			}
			
			// A group counts once, as soon as any child has an empty uda.
			if(topicMap != null && !topicMap.isEmpty()){
				for(Integer key : topicMap.keySet()){
					boolean b = true;
					for(Map<String, String> map : topicMap.get(key)){
						if(b && TextUtils.isEmpty(map.get("uda"))){
							b = false;
						}
					}
					
					if(!b){
						i++;
					}
				}
			}
			
			if(i > 0){
				if(stringBuilder.length() > 0){
					stringBuilder.append("，");
				}
				stringBuilder.append(i).append("道综合题");
			}
		}
		
		if(stringBuilder.length() > 0){
			stringBuilder.append("，没有作答；是否交卷？");
			new AlertDialog.Builder(this).setTitle("")  
			.setMessage(stringBuilder.toString())  
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The submit request carries only the first single-choice question's id,
					// answer and mark as its payload. This path is reached from case 3 right after
					// saveShown has sent the question on screen.
					commitPaper(list1.get(0).get("id") + "," + list1.get(0).get("uda"), list1.get(0).get("id") + "," + list1.get(0).get("logo"), true);
				}
			})  
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})  
			.create()
			.show();
		}else {
			// With nothing left unanswered, the same submit is offered with a plain confirmation.
			new AlertDialog.Builder(this).setTitle("")  
			.setMessage("已完成组卷，是否交卷？")  
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					commitPaper(list1.get(0).get("id") + "," + list1.get(0).get("uda"), list1.get(0).get("id") + "," + list1.get(0).get("logo"), true);
				}
			})  
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})  
			.create()
			.show();
		}
	}
	
	// Saves the question on screen (type and index) as 下一题 does. Only answered questions are
	// sent; an empty answer is not saved.
	private void saveShown(){
		switch (type) {
		case 1:
			String s1 = list1.get(index).get("uda");
			if(!TextUtils.isEmpty(s1)){
				commitPaper(list1.get(index).get("id") + "," + s1, list1.get(index).get("id") + "," + list1.get(index).get("logo"), false);
			}
			break;
		case 2:
			String s2 = list2.get(index).get("uda");
			if(!TextUtils.isEmpty(s2)){
				commitPaper(list2.get(index).get("id") + "," + s2, list2.get(index).get("id") + "," + list2.get(index).get("logo"), false);
			}
			break;
		case 3:
			String s3 = list3.get(index).get("uda");
			if(!TextUtils.isEmpty(s3)){
				commitPaper(list3.get(index).get("id") + "," + s3, list3.get(index).get("id") + "," + list3.get(index).get("logo"), false);
			}
			break;
		case 4:
			// A grouped question sends all its children in one request: answers as "id,uda" and
			// marks as "id,logo", joined by "|", with every child taking the group's logo.
			// Example: children 11 and 12 answered "A" and "", with logo "1", give answer
			// "11,A|12," and marks "11,1|12,1".
			if(topicMap != null && topicMap.get(index) != null){
				String daan = "";
				String ls = "";
				for(Map<String,String> map : topicMap.get(index)){
					daan += map.get("id") + "," + map.get("uda") + "|";
					ls += map.get("id") + "," + list4.get(index).get("logo") + "|";
				}
				// daan is empty only when the group has no children, and then nothing is sent.
				if(!daan.equals("")){
					// Strips the trailing "|" from both strings.
					daan = daan.substring(0,daan.length() -1);
					ls = ls.substring(0,ls.length() -1);
					commitPaper(daan,ls, false);
				}
			}else {
				String s4 = list4.get(index).get("uda");
				if(!TextUtils.isEmpty(s4)){
					commitPaper(list4.get(index).get("id") + "," + s4, list4.get(index).get("id") + "," + list4.get(index).get("logo"), false);
				}
			}
			break;
		default:
			break;
		}
	}
	
	// Posts to commitPaper.aspx. answer and marks are "id,value" pairs, and time is the whole
	// minutes left, so 119 seconds sends 1. A submit stops the clock and adds type "submit", the
	// race ids when raceId is set, and the user's utId; a save sends type "ajax".
	private void commitPaper(final String answer, final String marks,final boolean isSubmit){
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("pId", pId);
		params.put("answer", answer);
		params.put("marks", marks);
		params.put("time", remainingSeconds/60 + "");
		
		if(isSubmit){
			// Stopping the clock first keeps it from ticking while the submit is in flight.
			isStop = true;
			Util.showDialog(this, "正在提交...");
			params.put("type", "submit");
			if(!TextUtils.isEmpty(raceId)){
				params.put("raceId", raceId);
				params.put("orderId", orderId);
			}
			params.put("utId", ShareData.getUserTradeId(GoPaperActivity.this));
		}else {
			Util.showDialog(this, null);
			params.put("type", "ajax");
		}
		
		// One request at a time, in order, so a save reaches the server before a submit after it.
		commits.execute(new Runnable() {
			
			@Override
			public void run() {
				Message message =new Message();
				try {
					Bundle bundle = new Bundle();  
					String jsonstr = HttpUtil.connectNet("commitPaper.aspx", params, GoPaperActivity.this);
					bundle.putString("jsonstr", jsonstr);  
			        message.setData(bundle);
			        // arg1 tells case 6 whether this reply answers a submit (1) or a save (0).
			        message.what = 6;
			        message.arg1 = isSubmit ? 1 : 0;
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					handler.sendMessage(message);
				}
			}
		});
	}
	
	// On a pick from the question picker (request 1, RESULT_OK), this saves the question being
	// left, moves the cursor to the chosen type and index (sent as strings), and lets case 7
	// redraw.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1 && resultCode == RESULT_OK && data != null && data.getExtras() != null){
			// Runs before type and index change, so the question on screen is the one saved.
			saveShown();
			type = Integer.parseInt(data.getExtras().getString("type"));
			index = Integer.parseInt(data.getExtras().getString("index"));
			Message message = new Message();
			message.what = 7;
			handler.sendMessage(message);
		}
	}
	
	@Override
	public void finish() {
		// finish is reached from close, back, the result screens and a failed first load, so all
		// of them share this cleanup.
		Util.imageCache.clear();
		// Both are cancelled so no tick or timeout submit fires after the screen is gone; a request
		// already queued is still sent.
		timerTask.cancel();
		timer.cancel();
		commits.shutdown();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Destroyed without finish (a rotation, say), the screen must not keep a countdown running.
		timer.cancel();
		commits.shutdown();
		super.onDestroy();
	}

	// Back goes through finish, so the clock stops. Returning false reports the key as not
	// handled, but the screen is already closing.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// Draws each map in showList as one question row with up to five options. tempDaan holds each
	// row's current pick so that redraws and clicks agree, and every pick is written back through
	// selectDaan.
	private class QuestionListViewAdapter extends BaseAdapter{
		private LayoutInflater layoutInflater;
		private List<Map<String, String>> listItems;
		/** 临时保存答案 */
		private String[] tempDaan;
		
		public QuestionListViewAdapter(Context context, List<Map<String, String>> listItems) {
			this.layoutInflater = LayoutInflater.from(context);
			this.listItems = listItems;
			
			// Seeded from uda, so a question answered earlier shows its pick. A missing uda
			// becomes "", so the indexOf calls below never see null.
			tempDaan = new String[listItems.size()];
			for(int i = 0; i < tempDaan.length; i++){
				String s = listItems.get(i).get("uda");
				tempDaan[i] = s == null ? "" : s;
			}
		}
		
		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are read from listItems directly, so neither getItem nor getItemId is used for
			// lookup.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int selectId = position;
			ListItemViw lv = null;
			// Rows are reused through the ListItemViw tag, so every option is reset further down
			// before this row's own state is applied.
			if(null == convertView){
				lv = new ListItemViw();
				convertView = layoutInflater.inflate(R.layout.question_list, null);
				
				lv.top = (TextView) convertView.findViewById(R.id.top);// 前缀
				lv.subject = (TextView) convertView.findViewById(R.id.subject);// 主题
				
				lv.option1 = (TextView) convertView.findViewById(R.id.option1);// 选项A
				lv.option2= (TextView) convertView.findViewById(R.id.option2);// 选项B
				lv.option3= (TextView) convertView.findViewById(R.id.option3);// 选项C
				lv.option4= (TextView) convertView.findViewById(R.id.option4);// 选项D
				lv.option5= (TextView) convertView.findViewById(R.id.option5);// 选项E
				
				lv.daan = (TextView) convertView.findViewById(R.id.daan);// 答案
				lv.jiexi = (TextView) convertView.findViewById(R.id.jiexi);// 解析
				lv.zsd = (TextView) convertView.findViewById(R.id.zsd);// 知识点
				
				convertView.setTag(lv);
			}else{
				lv = (ListItemViw) convertView.getTag();
			}
			
			final ListItemViw finalLv = lv;
			// The image callbacks below write only while the row still shows this position.
			lv.position = position;
			
			if(!TextUtils.isEmpty(listItems.get(selectId).get("top"))){
				lv.top.setVisibility(View.VISIBLE);
				// The HTML is first parsed with an AsyncImageLoader as the image getter. Its
				// callback parses the same HTML again with MyImageGetter and MyTagHandler once an
				// image has loaded.
				lv.top.setText(Html.fromHtml(listItems.get(selectId).get("top"), new AsyncImageLoader(ShareData.getIsBig(GoPaperActivity.this),new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if(finalLv.position != selectId){
							return;
						}
						finalLv.top.setText(Html.fromHtml(listItems.get(selectId).get("top"), new MyImageGetter(ShareData.getIsBig(GoPaperActivity.this)),
								new MyTagHandler(GoPaperActivity.this,ShareData.getIsBig(GoPaperActivity.this))));
					}
				}),null));
			}else {
				lv.top.setVisibility(View.GONE);
			}
			
			// The subject is rendered the same way as the stem, with a second parse when an image
			// loads.
			lv.subject.setText(Html.fromHtml(listItems.get(position).get("sub"), new AsyncImageLoader(ShareData.getIsBig(GoPaperActivity.this),new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable) {
					if(finalLv.position != selectId){
						return;
					}
					finalLv.subject.setText(Html.fromHtml(listItems.get(selectId).get("sub"), new MyImageGetter(ShareData.getIsBig(GoPaperActivity.this)),
							new MyTagHandler(GoPaperActivity.this,ShareData.getIsBig(GoPaperActivity.this))));
				}
			}),null));
			
			/** 未选中的图标 */
			Drawable unselectDrawable = convertView.getResources().getDrawable(R.drawable.option);
			// Bounds are needed for setCompoundDrawables to draw the icon at its natural size.
			unselectDrawable.setBounds(0, 0, unselectDrawable.getMinimumWidth(), unselectDrawable.getMinimumHeight()); 
			// 选中的图标
			Drawable selectDrawable = convertView.getResources().getDrawable(R.drawable.option2);
			selectDrawable.setBounds(0, 0, selectDrawable.getMinimumWidth(), selectDrawable.getMinimumHeight());
			// 选中的颜色
			final int sBjcolor = convertView.getResources().getColor(R.color.color_D9F4FF);
			// 未选中颜色
			final int uBjcolor = convertView.getResources().getColor(R.color.color_FFFFFF);
			
			// Resets every option, because a reused row may still carry the selection, colour or
			// hidden state of another question.
			lv.option1.setCompoundDrawables(unselectDrawable, null, null, null);
			lv.option1.setBackgroundColor(uBjcolor);
			lv.option1.setVisibility(View.VISIBLE);
			
			lv.option2.setCompoundDrawables(unselectDrawable, null, null, null);
			lv.option2.setBackgroundColor(uBjcolor);
			lv.option2.setVisibility(View.VISIBLE);
			
			lv.option3.setCompoundDrawables(unselectDrawable, null, null, null);
			lv.option3.setBackgroundColor(uBjcolor);
			lv.option3.setVisibility(View.VISIBLE);
			
			lv.option4.setCompoundDrawables(unselectDrawable, null, null, null);
			lv.option4.setBackgroundColor(uBjcolor);
			lv.option4.setVisibility(View.VISIBLE);
			
			lv.option5.setCompoundDrawables(unselectDrawable, null, null, null);
			lv.option5.setBackgroundColor(uBjcolor);
			lv.option5.setVisibility(View.VISIBLE);
			
			// 1:单选 2: 多选
			final String type = listItems.get(position).get("type");
			// type 0: 综合 1:单选 2: 多选 3:板断
			if(type.equals("3")){
				lv.option1.setText("对");
				lv.option2.setText("错");
				lv.option3.setVisibility(View.GONE);
				lv.option4.setVisibility(View.GONE);
				lv.option5.setVisibility(View.GONE);
				
				final Drawable finalUnselectDrawable = unselectDrawable;
				final Drawable finalSelectDrawable = selectDrawable;
				final TextView t1 = lv.option1;
				final TextView t2 = lv.option2;
				lv.option1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						// Acts only when 对 is not already chosen, so a second tap keeps it; the
						// answer is replaced, not toggled.
						if(tempDaan[selectId].equals("") || tempDaan[selectId].indexOf("1") == -1){
							tempDaan[selectId] = "1";
							textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
							textView.setBackgroundColor(sBjcolor);
							
							t2.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t2.setBackgroundColor(uBjcolor);
							
							selectDaan(selectId, "1");
						}
					}
				});
				
				lv.option2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						if(tempDaan[selectId].equals("") || tempDaan[selectId].indexOf("0") == -1){
							tempDaan[selectId] = "0";
							textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
							textView.setBackgroundColor(sBjcolor);
							
							t1.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t1.setBackgroundColor(uBjcolor);
							
							selectDaan(selectId, "0");
						}
					}
				});
				// Restores the saved pick when the row is drawn again.
				if(tempDaan[selectId].indexOf("1") != -1){
					lv.option1.setCompoundDrawables(selectDrawable, null, null, null);
					lv.option1.setBackgroundColor(sBjcolor);
				}
				
				if(tempDaan[selectId].indexOf("0") != -1){
					lv.option2.setCompoundDrawables(selectDrawable, null, null, null);
					lv.option2.setBackgroundColor(sBjcolor);
				}
				
				
			}else {
				// 判断是否存在E选项
				boolean isOpt5 = true;
				// E shows only when opt5 is non-empty; isOpt5 also guards its icon, its text and
				// its click listener.
				if(TextUtils.isEmpty(listItems.get(position).get("opt5"))){
					lv.option5.setVisibility(View.GONE);
					isOpt5 =false;
				}
				
				// Multiple choice uses checkbox icons. Both drawables are replaced, so the
				// listeners below capture the checkbox pair.
				if(type.equals("2")){
					// 多选
					unselectDrawable = convertView.getResources().getDrawable(R.drawable.checkbox);
					unselectDrawable.setBounds(0, 0, unselectDrawable.getMinimumWidth(), unselectDrawable.getMinimumHeight()); 
					// 选中的图标
					selectDrawable = convertView.getResources().getDrawable(R.drawable.checkbox2);
					selectDrawable.setBounds(0, 0, selectDrawable.getMinimumWidth(), selectDrawable.getMinimumHeight());
					
					// Each letter found in the stored pick gets the checked icon.
					lv.option1.setCompoundDrawables(tempDaan[position].indexOf("A") == -1 ? unselectDrawable : selectDrawable, null, null, null);
					lv.option2.setCompoundDrawables(tempDaan[position].indexOf("B") == -1 ? unselectDrawable : selectDrawable, null, null, null);
					lv.option3.setCompoundDrawables(tempDaan[position].indexOf("C") == -1 ? unselectDrawable : selectDrawable, null, null, null);
					lv.option4.setCompoundDrawables(tempDaan[position].indexOf("D") == -1 ? unselectDrawable : selectDrawable, null, null, null);
					
					if(isOpt5){
						lv.option5.setCompoundDrawables(tempDaan[position].indexOf("E") == -1 ? unselectDrawable : selectDrawable, null, null, null);
					}
				}
				
				// Each option goes through the same two-pass HTML rendering as the subject.
				lv.option1.setText(Html.fromHtml(listItems.get(position).get("opt1"), new AsyncImageLoader(ShareData.getIsBig(GoPaperActivity.this),new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if(finalLv.position != selectId){
							return;
						}
						finalLv.option1.setText(Html.fromHtml(listItems.get(selectId).get("opt1"), new MyImageGetter(ShareData.getIsBig(GoPaperActivity.this)),new MyTagHandler(GoPaperActivity.this,ShareData.getIsBig(GoPaperActivity.this))));
					}
				}),null));
				lv.option2.setText(Html.fromHtml(listItems.get(position).get("opt2"), new AsyncImageLoader(ShareData.getIsBig(GoPaperActivity.this),new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if(finalLv.position != selectId){
							return;
						}
						finalLv.option2.setText(Html.fromHtml(listItems.get(selectId).get("opt2"), new MyImageGetter(ShareData.getIsBig(GoPaperActivity.this)),new MyTagHandler(GoPaperActivity.this,ShareData.getIsBig(GoPaperActivity.this))));
					}
				}),null));
				lv.option3.setText(Html.fromHtml(listItems.get(position).get("opt3"), new AsyncImageLoader(ShareData.getIsBig(GoPaperActivity.this),new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if(finalLv.position != selectId){
							return;
						}
						finalLv.option3.setText(Html.fromHtml(listItems.get(selectId).get("opt3"), new MyImageGetter(ShareData.getIsBig(GoPaperActivity.this)),new MyTagHandler(GoPaperActivity.this,ShareData.getIsBig(GoPaperActivity.this))));
					}
				}),null));
				lv.option4.setText(Html.fromHtml(listItems.get(position).get("opt4"), new AsyncImageLoader(ShareData.getIsBig(GoPaperActivity.this),new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if(finalLv.position != selectId){
							return;
						}
						finalLv.option4.setText(Html.fromHtml(listItems.get(selectId).get("opt4"), new MyImageGetter(ShareData.getIsBig(GoPaperActivity.this)),new MyTagHandler(GoPaperActivity.this,ShareData.getIsBig(GoPaperActivity.this))));
					}
				}),null));
				
				// Selected options also get the selected background. A single-choice pick is one
				// letter; a multiple-choice pick is a sorted string such as "ACD".
				if(tempDaan[selectId].indexOf("A") != -1){
					lv.option1.setCompoundDrawables(selectDrawable, null, null, null);
					lv.option1.setBackgroundColor(sBjcolor);
				}
				
				if(tempDaan[selectId].indexOf("B") != -1){
					lv.option2.setCompoundDrawables(selectDrawable, null, null, null);
					lv.option2.setBackgroundColor(sBjcolor);
				}
				
				if(tempDaan[selectId].indexOf("C") != -1){
					lv.option3.setCompoundDrawables(selectDrawable, null, null, null);
					lv.option3.setBackgroundColor(sBjcolor);
				}
				
				if(tempDaan[selectId].indexOf("D") != -1){
					lv.option4.setCompoundDrawables(selectDrawable, null, null, null);
					lv.option4.setBackgroundColor(sBjcolor);
				}
				
				if(isOpt5){
					lv.option5.setText(Html.fromHtml(listItems.get(position).get("opt5"), new AsyncImageLoader(ShareData.getIsBig(GoPaperActivity.this),new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							if(finalLv.position != selectId){
								return;
							}
							finalLv.option5.setText(Html.fromHtml(listItems.get(selectId).get("opt5"), new MyImageGetter(ShareData.getIsBig(GoPaperActivity.this)),new MyTagHandler(GoPaperActivity.this,ShareData.getIsBig(GoPaperActivity.this))));
						}
					}),null));
					if(tempDaan[selectId].indexOf("E") != -1){
						lv.option5.setCompoundDrawables(selectDrawable, null, null, null);
						lv.option5.setBackgroundColor(sBjcolor);
					}
				}
				
				final Drawable finalUnselectDrawable = unselectDrawable;
				final Drawable finalSelectDrawable = selectDrawable;
				final TextView t1 = lv.option1;
				final TextView t2 = lv.option2;
				final TextView t3 = lv.option3;
				final TextView t4 = lv.option4;
				final TextView t5 = lv.option5;
				
				final boolean finalIsOpt5 = isOpt5;
				lv.option1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						
						// Type "1" replaces the pick with this letter and clears the other
						// options. Any other type toggles the letter in or out of the sorted pick
						// string.
						if(type.equals("1")){
							tempDaan[selectId] = "A";
							textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
							textView.setBackgroundColor(sBjcolor);
							t2.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t2.setBackgroundColor(uBjcolor);
							
							t3.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t3.setBackgroundColor(uBjcolor);
							
							t4.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t4.setBackgroundColor(uBjcolor);
							
							if(finalIsOpt5){
								t5.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t5.setBackgroundColor(uBjcolor);
							}
						}else {
							String s = tempDaan[selectId];
							if(s.indexOf("A") != -1){
								// Example: "ACD" with A tapped becomes "CD"; "CD" with B tapped
								// becomes "CDB", which sorts to "BCD".
								s = s.replace("A", "");
								tempDaan[selectId] = sortDaan(s);
								textView.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								textView.setBackgroundColor(uBjcolor);
							}else {
								textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
								textView.setBackgroundColor(sBjcolor);
								
								s = s + "A";
								tempDaan[selectId] = sortDaan(s);
							}
						}
						
						// Removing the last letter leaves "", which selectDaan stores and every
						// check then reads as unanswered.
						selectDaan(selectId, tempDaan[selectId]);
					}
				});
				
				lv.option2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						if(type.equals("1")){
							tempDaan[selectId] = "B";
							textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
							textView.setBackgroundColor(sBjcolor);
							
							t1.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t1.setBackgroundColor(uBjcolor);
							
							t3.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t3.setBackgroundColor(uBjcolor);
							
							t4.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t4.setBackgroundColor(uBjcolor);
							
							if(finalIsOpt5){
								t5.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t5.setBackgroundColor(uBjcolor);
							}
						}else {
							String s = tempDaan[selectId];
							if(s.indexOf("B") != -1){
								s = s.replace("B", "");
								tempDaan[selectId] = sortDaan(s);
								textView.setBackgroundColor(uBjcolor);
								textView.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								
							}else {
								textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
								textView.setBackgroundColor(sBjcolor);
								
								s = s + "B";
								tempDaan[selectId] = sortDaan(s);
							}
						}
						
						// Every tap is written back at once, so moving on or jumping finds the
						// pick already in the section map.
						selectDaan(selectId, tempDaan[selectId]);
					}
				});
				
				lv.option3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						if(type.equals("1")){
							tempDaan[selectId] = "C";
							textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
							textView.setBackgroundColor(sBjcolor);
							
							t1.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t1.setBackgroundColor(uBjcolor);
							
							t2.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t2.setBackgroundColor(uBjcolor);
							
							t4.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t4.setBackgroundColor(uBjcolor);
							
							if(finalIsOpt5){
								t5.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t5.setBackgroundColor(uBjcolor);
							}
						}else {
							String s = tempDaan[selectId];
							if(s.indexOf("C") != -1){
								s = s.replace("C", "");
								tempDaan[selectId] = sortDaan(s);
								textView.setBackgroundColor(uBjcolor);
								textView.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							}else {
								textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
								textView.setBackgroundColor(sBjcolor);
								
								s = s + "C";
								tempDaan[selectId] = sortDaan(s);
							}
						}
						
						selectDaan(selectId, tempDaan[selectId]);
					}
				});
				
				lv.option4.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TextView textView = (TextView) v;
						if(type.equals("1")){
							tempDaan[selectId] = "D";
							textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
							textView.setBackgroundColor(sBjcolor);
							
							t2.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t2.setBackgroundColor(uBjcolor);
							
							t3.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t3.setBackgroundColor(uBjcolor);
							
							t1.setCompoundDrawables(finalUnselectDrawable, null, null, null);
							t1.setBackgroundColor(uBjcolor);
							
							if(finalIsOpt5){
								t5.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t5.setBackgroundColor(uBjcolor);
							}
						}else {
							String s = tempDaan[selectId];
							if(s.indexOf("D") != -1){
								s = s.replace("D", "");
								tempDaan[selectId] = sortDaan(s);
								textView.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								textView.setBackgroundColor(uBjcolor);
							}else {
								textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
								textView.setBackgroundColor(sBjcolor);
								
								s = s + "D";
								tempDaan[selectId] = sortDaan(s);
							}
						}
						
						selectDaan(selectId, tempDaan[selectId]);
					}
				});
				
				// option5 gets a listener only when E exists; otherwise the view is hidden.
				if(isOpt5){
					lv.option5.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							TextView textView = (TextView) v;
							if(type.equals("1")){
								tempDaan[selectId] = "E";
								textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
								textView.setBackgroundColor(sBjcolor);
								
								t1.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t1.setBackgroundColor(uBjcolor);
								
								t2.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t2.setBackgroundColor(uBjcolor);
								
								t3.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t3.setBackgroundColor(uBjcolor);
								
								t4.setCompoundDrawables(finalUnselectDrawable, null, null, null);
								t4.setBackgroundColor(uBjcolor);
							}else {
								String s = tempDaan[selectId];
								if(s.indexOf("E") != -1){
									s = s.replace("E", "");
									tempDaan[selectId] = sortDaan(s);
									textView.setCompoundDrawables(finalUnselectDrawable, null, null, null);
									textView.setBackgroundColor(uBjcolor);
								}else {
									textView.setCompoundDrawables(finalSelectDrawable, null, null, null);
									textView.setBackgroundColor(sBjcolor);
									
									s = s + "E";
									tempDaan[selectId] = sortDaan(s);
								}
							}
							selectDaan(selectId, tempDaan[selectId]);
						}
					});
				}
			}
			
			// The answer, explanation and knowledge-point views stay hidden during the exam.
			lv.daan.setVisibility(View.GONE);
			lv.jiexi.setVisibility(View.GONE);
			lv.zsd.setVisibility(View.GONE);
			
			return convertView;
		}
		
		/*
		 * 排序
		 */
		private String sortDaan(String s){
			// Works like a selection sort: after the inner loop, cs[i] holds the smallest
			// remaining letter, so appending it at once builds the result in order. Example: "CDB"
			// gives "BCD"; null or empty input returns "".
			String result = "";
			if(!TextUtils.isEmpty(s)){
				char[] cs = s.toCharArray();
				char tem;
				for(int i = 0; i < cs.length; i++){
					for(int j = i + 1; j < cs.length; j++){
						if(cs[i] > cs[j]){
							tem = cs[i];
							cs[i] = cs[j];
							cs[j] = tem;
						}
					}
					result += cs[i] + "";
				}
			}
			return result;
		}
		
		/**
		 * Writes an answer into the question at the activity's (type, index); postion matters only
		 * for grouped questions, where it picks the child. The group's own uda is set to this
		 * answer when the loop finds every child answered, and to "" otherwise.
		 */
		private void selectDaan(int postion, String daan){
			switch (type) {
			case 1:
				list1.get(index).put("uda", daan);
				break;
			case 2:
				list2.get(index).put("uda", daan);
				break;
			case 3:
				list3.get(index).put("uda", daan);
				break;
			case 4:
				if(topicMap == null || topicMap.get(index) == null){
					list4.get(index).put("uda", daan);
				}else {
					// postion is the row in showList, which matches the child's index, because
					// cases 3 and 7 add the children in order.
					topicMap.get(index).get(postion).put("uda", daan);
					// Clearing a child always clears the group's overall answer.
					if(TextUtils.isEmpty(daan)){
						list4.get(index).put("uda", "");
					}else {
						boolean b = true;
						for(Map<String, String> map : topicMap.get(index)){
							if(b && !TextUtils.isEmpty(map.get("uda"))){
								b = true;
							}else {
								b = false;
							}
						}
						list4.get(index).put("uda", b ? daan : "");
					}
				}
				break;

			default:
				break;
			}
		}
		
		/**
		 * Holds one row's views, so getView looks them up once per inflated row instead of on
		 * every redraw.
		 */
		public final class ListItemViw{
			/** 上下文 */
			public TextView top;
			/** 主题 */
			public TextView subject;
			/** A选项 */
			public TextView option1;
			/** B 选项 */
			public TextView option2;
			/** C选项 */
			public TextView option3;
			/** D选项 */
			public TextView option4;
			/** E选项 */
			public TextView option5;
			/** 答案 */
			public TextView daan;
			/** 解析 */
			public TextView jiexi;
			/** 知识点 */
			public TextView zsd;
			/** the position the row shows now */
			public int position;
		}
		
	}
}
