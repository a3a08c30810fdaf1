/*
 * Runs a quiz screen. It requests a batch of questions from getQuestion.aspx on a worker thread,
 * parses the reply in a main-thread handler and shows the questions in a list whose adapter
 * records the learner's choices. The int field step holds the handler message code that the footer
 * button sends next, so each press walks a small state machine: 2 checks the answers and switches
 * to review, 3 either shows the remaining questions or submits, and 4 and 5 repeat that for the
 * rest. questionList and tempList share the same question maps, so answers written through either
 * list are seen by both. Submitting sends the answers back, and the reply reloads the screen with
 * the next batch.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.mivavex.util.AsyncImageLoader.ImageCallback;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.MyImageGetter;
import com.mivavex.util.MyTagHandler;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The annotation silences the lint check on the anonymous Handler subclass created in onCreate.
 */
@SuppressLint("HandlerLeak")
public class QuestionActivity extends Activity {
	/**
	 * All questions of the current batch, in server order. Each map carries the fields parsed in
	 * message 1 plus "uda", the learner's answer, which starts empty.
	 */
	private List<Map<String, String>> questionList = new ArrayList<Map<String, String>>(); // 试题信息

	/**
	 * The questions the list currently shows: all of them when there is a stem, otherwise the
	 * first one alone and later all but the first. It holds the same map objects as questionList,
	 * not copies.
	 */
	private List<Map<String, String>> tempList = new ArrayList<Map<String, String>>(); // 当前显示的试题
	/**
	 * Message 1 resets this to 2, and cases 2, 3 and 4 advance it by one. selectDaan also reads it
	 * to map a row index back to questionList.
	 */
	private int step; // 下一步按钮发送的消息类型

	private Handler handler = null;
	private TextView close;
	private TextView chapterStudyInfo;
	private TextView next_paper;
	private ListView questionListView;
	private TextView next_step; // 下一步 按钮
	// kId：知识点ID；pId：整卷ID；top：题干
	private String flag, ubsId, kId, pId, top;
	
	
	/**
	 * Builds the handler first, then reads the intent extras and starts the download before
	 * looking up any view. That order works because the handler's messages are handled on this
	 * main thread only after onCreate returns, and by then every view field is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question);

		
		// Handles every UI update on the main thread. Message 1 is a finished download; messages 2
		// to 5 come from the footer button or from selectDaan and carry the current step.
		handler = new Handler(){		// 更新页面
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				switch (msg.what) {	// 更新试题信息
				case 1:
					try {
						// Drops cached images of the previous batch before the new batch is
						// rendered. step is reset because every batch starts at the answer check.
						Util.imageCache.clear();
						next_paper.setVisibility(View.GONE);
						step = 2;

						// The reply is a JSON array: element 0 holds batch data (kId, cName, us,
						// over, top, kcon) and element 1 holds the question list. If the download
						// failed, the bundle has no jsonstr and parsing here throws; the catch
						// below turns that into closing the screen.
						JSONArray jsonArray = new JSONArray(msg.getData().getString("jsonstr"));
						JSONObject obj = jsonArray.getJSONObject(0); // 第一个JSON对象
						// kId from the reply replaces the intent value, so the next submit refers
						// to this knowledge point.
						kId = obj.getString("kId");
						if (flag.equals("2")) { // 显示章/节
							close.setText(obj.getString("cName"));
							chapterStudyInfo.setText("预测分：" + obj.getString("us") + "分　|　本关进度：" + obj.getString("over"));
						}else if (flag.equals("3")) { // 组卷错误知识点强化
							// With flag 3, over decides what comes next: "1" reveals the
							// next-paper link, and "2" hands over to MainActivity and ends this
							// screen without rendering the batch.
							if (obj.getString("over").equals("1")) { // 下一套可用
								next_paper.setVisibility(View.VISIBLE);
							} else if (obj.getString("over").equals("2")) { // 提示关闭次页面用主页面去下一套
								Intent intent = new Intent(QuestionActivity.this, MainActivity.class);
								intent.putExtra("model", "2");
								startActivity(intent);
								Util.dismissDialog();
								QuestionActivity.this.finish();
								// This break leaves the switch from inside the try block, so the
								// finally block still runs.
								break;
							}
							close.setText("组卷错误知识点强化");
							chapterStudyInfo.setText("强化知识点数　" + obj.getString("us"));
						} else {
							close.setText(obj.getString("cName")); // 显示节
							chapterStudyInfo.setText("预测分：" + obj.getString("us") + "分　|　本章完成率："
									+ obj.getString("over"));
						}
						// A non-empty top means all questions share one stem and are answered
						// together on one page.
						top = obj.getString("top");
						questionList.clear();
						tempList.clear();
						Util.imageCache.clear();	// 清除图片缓存
						// The knowledge text comes from the batch header, so it is the same for
						// every question of the batch.
						String ks = obj.getString("kcon");

						JSONArray array = jsonArray.getJSONArray(1); // 第二个JSON数组
						for (int i = 0; i < array.length(); i++) {
							obj = array.getJSONObject(i);
							Map<String, String> qm = new HashMap<String, String>();
							// Only the first question carries the stem, so the adapter shows it
							// once, above the first row.
							qm.put("top", i == 0 && !TextUtils.isEmpty(top) ? top : ""); // 题干
							qm.put("id", obj.getString("id")); // 试题ID
							qm.put("type",obj.getString("type")); 		// 试题类型
							// Type codes used below: 1 is single choice, 2 is multiple choice and
							// 3 is true/false.
							boolean isJudge = obj.getString("type").equals("3"); // 是否判断题

							qm.put("sub", obj.getString("sub")); // 题目
							// Letter prefixes are added only for choice questions; true/false rows
							// show fixed labels instead of these texts.
							qm.put("opt1", (isJudge ? "" : "A、") + obj.getString("opt1")); // 选项A
							qm.put("opt2", (isJudge ? "" : "B、") + obj.getString("opt2")); // 选项B
							qm.put("opt3", (isJudge ? "" : "C、") + obj.getString("opt3")); // 选项C
							qm.put("opt4", (isJudge ? "" : "D、") + obj.getString("opt4")); // 选项D
							// E gets a prefix only when it is present, so a missing option stays
							// an empty string, which getView uses to hide the fifth row.
							qm.put("opt5", (obj.getString("opt5").equals("") ? "" : "E、")+ obj.getString("opt5")); // 选项E
							qm.put("da", obj.getString("da")); // 正确答案
							qm.put("uda", ""); // 用户答案
							qm.put("jx", obj.getString("jx")); // 考点解析
							qm.put("zsd", ks); // 知识点
							qm.put("talk", obj.getString("talk"));	// 评论
							questionList.add(qm);
						}

						// With a stem, every question is shown at once and the footer button is
						// needed to check them. Without one, only the first is shown. For single
						// choice and true/false the button is hidden, because selectDaan sends the
						// step message as soon as that question is answered; multiple choice needs
						// the button.
						if (!TextUtils.isEmpty(top)) {	// 有题干时显示所有
							tempList.addAll(questionList);	// 复制试题
							next_step.setVisibility(View.VISIBLE); // 下一步按钮
						} else {
							tempList.add(questionList.get(0));
							String ss = questionList.get(0).get("type");
							next_step.setVisibility(ss.equals("1") || ss.equals("3") ? View.GONE : View.VISIBLE);
						}
						// true puts the adapter in answering mode. Each new adapter starts with
						// empty selections.
						questionListView.setAdapter(new QuestionListViewAdapter(QuestionActivity.this, tempList, true));
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse error or missing field ends the screen with result 0.
						QuestionActivity.this.setResult(0);
						QuestionActivity.this.finish();
					} finally {
						Util.dismissDialog();
					}
					break;
				// Returns silently until the shown questions are all answered. Then step becomes 3
				// and the same rows are redrawn in review mode, with answers and analysis.
				case 2: // 全部作答后显示答案
					if (!TextUtils.isEmpty(top)) {	// 题干相同时
						for (int i = 0; i < questionList.size(); i++) {
							if (TextUtils.isEmpty(questionList.get(i).get("uda"))) {
								return;
							}
						}
					} else {
						if (TextUtils.isEmpty(questionList.get(0).get("uda"))) {
							return;
						}
					}
					step++;
					next_step.setVisibility(View.VISIBLE);
					questionListView.setAdapter(new QuestionListViewAdapter(QuestionActivity.this, tempList, false));
					break;
				// Runs after the review. A single question or a stem page is submitted at once;
				// otherwise the first question is dropped and the rest are shown for answering
				// with step 4. Example: three questions without a stem show question 1, review it,
				// then show questions 2 and 3 together.
				case 3:
					if (questionList.size() == 1 || !TextUtils.isEmpty(top)){ // 只有一道或显示所有
						subDaan();
						return;
					}
					tempList.clear();
					tempList.addAll(questionList);
					tempList.remove(0);	// 显示后一道题

					next_step.setVisibility(View.VISIBLE);
					// If one question remains and it advances on selection, the button is hidden,
					// as in message 1.
					if (tempList.size() == 1) {
						String ss = tempList.get(0).get("type");
						if (ss.equals("1") || ss.equals("3")) {			// 判断结束
							next_step.setVisibility(View.GONE);
						}
					}
					step++;
					questionListView.setAdapter(new QuestionListViewAdapter(QuestionActivity.this, tempList, true));
					break;
				// Checks the whole questionList, including the first question answered earlier,
				// before switching to review with step 5.
				case 4:
					for (int i = 0; i < questionList.size(); i++) {
						if (TextUtils.isEmpty(questionList.get(i).get("uda"))) {
							return;
						}
					}
					step++;
					next_step.setVisibility(View.VISIBLE);
					questionListView.setAdapter(new QuestionListViewAdapter(QuestionActivity.this, tempList, false));
					break;
				// Reached from the review of the later questions; the reply to the submit arrives
				// as message 1.
				case 5:
					subDaan(); 			// 提交答案
					break;
				default:
					break;
				}
			}
		};

		Intent intent = getIntent();
		// A missing flag is sent to the server as "0" by getQusetionData.
		flag = intent.getStringExtra("flag"); // 试题来源类型
		ubsId = intent.getStringExtra("ubsId"); // 当前普通组卷ID
		kId = intent.getStringExtra("kId"); // 当前知识点ID
		pId = intent.getStringExtra("pId"); // 当前整卷ID

		// top is still null here, so this first request sends istop 0.
		getQusetionData(kId, null);	// 获取试题

		close = (TextView) findViewById(R.id.close);
		// Closing returns result 0, the same result the back key and a failed load give.
		close.setOnClickListener(new OnClickListener() { // 关闭
			public void onClick(View v) {
				QuestionActivity.this.setResult(0);
				QuestionActivity.this.finish();
			}
		});
		chapterStudyInfo = (TextView) findViewById(R.id.chapterStudyInfo);

		next_paper = (TextView) findViewById(R.id.next_paper); // 下一套试卷
		// Opens MainActivity in model 2 and closes this screen, the same hand-over message 1
		// performs when over is 2.
		next_paper.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(QuestionActivity.this, MainActivity.class);
				intent.putExtra("model", "2");
				startActivity(intent);
				QuestionActivity.this.finish();
			}
		});

		questionListView = (ListView) findViewById(R.id.questionListView);

		// The button is a list footer, so it scrolls below the last question.
		View footerView = getLayoutInflater().inflate(R.layout.nextstep, questionListView, false);
		next_step = (TextView) footerView.findViewById(R.id.nextStep); // 下一步
		next_step.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Message msg = new Message();
				// Sends whatever step currently holds; the handler decides whether the answers
				// allow moving on.
				msg.what = step;
				handler.sendMessage(msg);
			}
		});
		// Added before any setAdapter call, which older Android versions require for footers.
		questionListView.addFooterView(footerView);
	}

	// daan：id_type_da_uda,...（试题ID_试题类型_正确答案_用户答案，...）
	private void getQusetionData(final String kId, String daan) { // 获试题信息
		Util.showDialog(this, null);

		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("utId", ShareData.getUserTradeId(this));
		// Sends 0 while no stem has been received and 1 once top holds one.
		params.put("istop", TextUtils.isEmpty(top) ? "0" : "1"); // 题干只获取一次
		params.put("flag", flag == null ? "0" : flag);
		if (!TextUtils.isEmpty(ubsId)) {
			params.put("ubsId", ubsId);
		}
		if (!TextUtils.isEmpty(daan)) {
			params.put("daan", daan);
		}
		if (!TextUtils.isEmpty(kId)) {
			params.put("kId", kId);
		}
		if (!TextUtils.isEmpty(pId)) {
			params.put("pId", pId);
		}
		
		new Thread(new Runnable() { // 异步获取试题信息
			public void run() {
				Message msg = new Message();
				try {
					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", HttpUtil.connectNet("getQuestion.aspx", params, QuestionActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Sent from finally so that the dialog is dismissed and case 1 runs even when
					// the download throws; the Message then carries no data.
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/* 提交答案 daan：id_type_da_uda,...（试题ID_试题类型_正确答案_用户答案，...） */
	private void subDaan() {
		Iterator<Map<String, String>> it = questionList.iterator();
		StringBuilder daan = new StringBuilder();
		while (it.hasNext()) {
			Map<String, String> map = it.next();
			daan.append(map.get("id")).append("_").append(map.get("type")).append("_").append(map.get("da"))
					.append("_").append(map.get("uda")).append(",");
		}

		if (daan.length() > 0) {
			daan.deleteCharAt(daan.length() - 1); // 删除最后一个","
			getQusetionData(kId, daan.toString());
		}
	}

	// list 适配器
	private class QuestionListViewAdapter extends BaseAdapter {
		private boolean isDo;
		/**
		 * Current selection per row index: "1" or "0" for true/false, or sorted letters such as
		 * "AC". The array is sized to the list at construction and filled with empty strings.
		 */
		private String[] tempDaan;
		private LayoutInflater layoutInflater;
		private List<Map<String, String>> listItems;

		public QuestionListViewAdapter(Context context, List<Map<String, String>> listItems, boolean isDo) {
			layoutInflater = LayoutInflater.from(context);
			this.listItems = listItems;
			this.isDo = isDo;
			tempDaan = new String[listItems.size()];
			for (int i = 0; i < tempDaan.length; i++) {
				tempDaan[i] = "";
			}
		}

		/**
		 * Holds a row's views. position is updated on every getView so that the image callbacks
		 * can tell whether the row has been reused for another question.
		 */
		public final class ListItemViw { // 试题控件
			public TextView top, subject;
			public TextView option1, option2, option3, option4, option5;
			public TextView daan, jiexi, zsd, talk;
			public int position; // the position the row shows now
		}

		public int getCount() {
			return listItems.size();
		}

		/**
		 * Nothing in this class looks rows up through getItem or getItemId; rows read listItems
		 * directly.
		 */
		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int pos) {
			return 0;
		}

		/**
		 * Resets every option to the unselected look on each call, because rows are recycled, then
		 * fills in texts, icons and listeners according to question type and mode.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A copy of position that the listeners and image callbacks below capture.
			int selectId = position;
			final ListItemViw lv;
			if (convertView == null) {
				lv = new ListItemViw();
				convertView = layoutInflater.inflate(R.layout.question_list, null);
				lv.top = (TextView) convertView.findViewById(R.id.top);
				lv.subject = (TextView) convertView.findViewById(R.id.subject);
				lv.option1 = (TextView) convertView.findViewById(R.id.option1);
				lv.option2 = (TextView) convertView.findViewById(R.id.option2);
				lv.option3 = (TextView) convertView.findViewById(R.id.option3);
				lv.option4 = (TextView) convertView.findViewById(R.id.option4);
				lv.option5 = (TextView) convertView.findViewById(R.id.option5);
				lv.daan = (TextView) convertView.findViewById(R.id.daan);
				lv.jiexi = (TextView) convertView.findViewById(R.id.jiexi);
				lv.zsd = (TextView) convertView.findViewById(R.id.zsd);
				lv.talk = (TextView) convertView.findViewById(R.id.talk);
				convertView.setTag(lv);
			} else {
				lv = (ListItemViw) convertView.getTag();
			}
			// The image callbacks below write only while the row still shows this position.
			lv.position = position;

			if (!TextUtils.isEmpty(listItems.get(selectId).get("top"))) { // 题干(不为空则显示)
				lv.top.setVisibility(View.VISIBLE);
				// AsyncImageLoader is passed to Html.fromHtml as the image getter. When an image
				// arrives, the callback renders the stem again with MyImageGetter and
				// MyTagHandler, but only if the row still shows the same question.
				lv.top.setText(Html.fromHtml(listItems.get(selectId).get("top"), new AsyncImageLoader(
						ShareData.getIsBig(QuestionActivity.this), new ImageCallback() {
							public void imageLoaded(Drawable imageDrawable) {
								if (lv.position != selectId) {
									return;
								}
								lv.top.setText(Html.fromHtml(listItems.get(selectId).get("top"), new MyImageGetter(ShareData
												.getIsBig(QuestionActivity.this)), new MyTagHandler(
												QuestionActivity.this, ShareData.getIsBig(QuestionActivity.this))));
							}
						}),null));; // 图片异步加载
			} else {
				lv.top.setVisibility(View.GONE);
			}
			
			lv.subject.setText(Html.fromHtml(listItems.get(position).get("sub"), new AsyncImageLoader(ShareData
					.getIsBig(QuestionActivity.this), new ImageCallback() { // 题目
				public void imageLoaded(Drawable imageDrawable) {
					if (lv.position != selectId) {
						return;
					}
					lv.subject.setText(Html.fromHtml(listItems.get(selectId).get("sub"), new MyImageGetter(ShareData
									.getIsBig(QuestionActivity.this)), new MyTagHandler(QuestionActivity.this, ShareData
									.getIsBig(QuestionActivity.this))));
				}
			}), null));

			// 初始化选项
			Drawable unselect = convertView.getResources().getDrawable(R.drawable.option); // 初始化图标
			// setCompoundDrawables draws nothing without bounds, so each icon is sized to its
			// minimum width and height first.
			unselect.setBounds(0, 0, unselect.getMinimumWidth(), unselect.getMinimumHeight());
			Drawable select = convertView.getResources().getDrawable(R.drawable.option2);
			final int sBjcolor = convertView.getResources().getColor(R.color.color_D9F4FF);
			final int uBjcolor = convertView.getResources().getColor(R.color.color_FFFFFF);
			select.setBounds(0, 0, select.getMinimumWidth(), select.getMinimumHeight());

			// The five options are reset before the type-specific code so that a recycled row
			// never keeps another question's highlight or hidden state.
			lv.option1.setCompoundDrawables(unselect, null, null, null); // 初始化控件
			lv.option1.setBackgroundColor(uBjcolor);
			lv.option1.setVisibility(View.VISIBLE);
			lv.option2.setCompoundDrawables(unselect, null, null, null);
			lv.option2.setBackgroundColor(uBjcolor);
			lv.option2.setVisibility(View.VISIBLE);
			lv.option3.setCompoundDrawables(unselect, null, null, null);
			lv.option3.setBackgroundColor(uBjcolor);
			lv.option3.setVisibility(View.VISIBLE);
			lv.option4.setCompoundDrawables(unselect, null, null, null);
			lv.option4.setBackgroundColor(uBjcolor);
			lv.option4.setVisibility(View.VISIBLE);
			lv.option5.setCompoundDrawables(unselect, null, null, null);
			lv.option5.setBackgroundColor(uBjcolor);
			lv.option5.setVisibility(View.VISIBLE);

			String type = listItems.get(position).get("type");	// 获取试题类型
			String userDaan = listItems.get(position).get("uda"); // 获取用户作答
			String daanInfo = null;
			// True/false uses only the first two rows: option1 stands for answer "1" and option2
			// for "0".
			if (type.equals("3")) { 	// 判断题
				lv.option1.setText("对");
				lv.option2.setText("错");
				lv.option3.setVisibility(View.GONE);
				lv.option4.setVisibility(View.GONE);
				lv.option5.setVisibility(View.GONE);

				if (isDo) { // 选项事件
					final Drawable finalunselect = unselect;
					final Drawable finalselect = select;
					final TextView v1 = lv.option1;
					final TextView v2 = lv.option2;
					lv.option1.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							TextView tv = (TextView) v;
							// Tapping the side already chosen does nothing; choosing the other
							// side swaps the highlight, stores the new value and reports it.
							if (tempDaan[selectId].equals("") || tempDaan[selectId].indexOf("1") == -1) { // 选1
								tempDaan[selectId] = "1";
								tv.setCompoundDrawables(finalselect, null, null, null);
								tv.setBackgroundColor(sBjcolor);

								v2.setCompoundDrawables(finalunselect, null, null, null);
								v2.setBackgroundColor(uBjcolor);
								selectDaan(selectId, "1");
							}
						}
					});

					lv.option2.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							TextView tv = (TextView) v;
							if (tempDaan[selectId].equals("") || tempDaan[selectId].indexOf("0") == -1) { // 选0
								tempDaan[selectId] = "0";
								tv.setCompoundDrawables(finalselect, null, null, null);
								tv.setBackgroundColor(sBjcolor);

								v1.setCompoundDrawables(finalunselect, null, null, null);
								v1.setBackgroundColor(uBjcolor);
								selectDaan(selectId, "0");
							}
						}
					});

					// Restores the highlight from tempDaan when the row is drawn again while
					// answering.
					if (tempDaan[selectId].indexOf("1") != -1) { 	// 已选1
						lv.option1.setCompoundDrawables(select, null, null, null);
						lv.option1.setBackgroundColor(sBjcolor);
					}

					if (tempDaan[selectId].indexOf("0") != -1) { // 已选0
						lv.option2.setCompoundDrawables(select, null, null, null);
						lv.option2.setBackgroundColor(sBjcolor);
					}
				} else {
					// In review the correct side is 对 when da contains 1. The user's side is read
					// from uda the same way, so any uda without 1 counts as 错.
					String str = listItems.get(position).get("da").indexOf("1") != -1 ? "对" : "错";
					if (userDaan.indexOf("1") != -1) {
						daanInfo = "您的答案：对　　正确答案：" + str;
						lv.option1.setBackgroundColor(sBjcolor);
						lv.option1.setCompoundDrawables(select, null, null, null);
					} else {
						daanInfo = "您的答案：错　　正确答案：" + str;
						lv.option2.setBackgroundColor(sBjcolor);
						lv.option2.setCompoundDrawables(select, null, null, null);
					}
				}
			} else { // 非判断题
	 			// E is hidden when its text is empty, which message 1 produces for a missing fifth
	 			// option.
	 			boolean option5 = true;
				if (TextUtils.isEmpty(listItems.get(position).get("opt5"))) { // E为空
					lv.option5.setVisibility(View.GONE);
					option5 = false;
				}

				// Multiple choice swaps the radio icons for checkbox icons. These replace unselect
				// and select for the rest of the row, including the listeners.
				if (type.equals("2")) {	// 多选
					unselect = convertView.getResources().getDrawable(R.drawable.checkbox);
					unselect.setBounds(0, 0, unselect.getMinimumWidth(), unselect.getMinimumHeight());
					select = convertView.getResources().getDrawable(R.drawable.checkbox2);
					select.setBounds(0, 0, select.getMinimumWidth(), select.getMinimumHeight());

					lv.option1.setCompoundDrawables(unselect, null, null, null);
					lv.option2.setCompoundDrawables(unselect, null, null, null);
					lv.option3.setCompoundDrawables(unselect, null, null, null);
					lv.option4.setCompoundDrawables(unselect, null, null, null);
					if (option5) {
						lv.option5.setCompoundDrawables(unselect, null, null, null);
					}
				}

				lv.option1.setText(Html.fromHtml(listItems.get(position).get("opt1"),
								new AsyncImageLoader(ShareData.getIsBig(QuestionActivity.this), new ImageCallback() {
									public void imageLoaded(Drawable imageDrawable) {
										if (lv.position != selectId) {
											return;
										}
										lv.option1.setText(Html.fromHtml(listItems.get(selectId).get("opt1"),	// 选项A
														new MyImageGetter(ShareData.getIsBig(QuestionActivity.this)),
														new MyTagHandler(QuestionActivity.this, ShareData.getIsBig(QuestionActivity.this))));
									}
								}), null));
				lv.option2.setText(Html.fromHtml(listItems.get(position).get("opt2"),
								new AsyncImageLoader(ShareData.getIsBig(QuestionActivity.this), new ImageCallback() {
									public void imageLoaded(Drawable imageDrawable) {
										if (lv.position != selectId) {
											return;
										}
										lv.option2.setText(Html.fromHtml(listItems.get(selectId).get("opt2"),	// 选项B
														new MyImageGetter(ShareData.getIsBig(QuestionActivity.this)),
														new MyTagHandler(QuestionActivity.this, ShareData.getIsBig(QuestionActivity.this))));
									}
								}), null));
				lv.option3.setText(Html.fromHtml(listItems.get(position).get("opt3"),
								new AsyncImageLoader(ShareData.getIsBig(QuestionActivity.this), new ImageCallback() {
									public void imageLoaded(Drawable imageDrawable) {
										if (lv.position != selectId) {
											return;
										}
										lv.option3.setText(Html.fromHtml(listItems.get(selectId).get("opt3"),	// 选项C
														new MyImageGetter(ShareData.getIsBig(QuestionActivity.this)),
														new MyTagHandler(QuestionActivity.this, ShareData.getIsBig(QuestionActivity.this))));
									}
								}), null));
				lv.option4.setText(Html.fromHtml(listItems.get(position).get("opt4"),
								new AsyncImageLoader(ShareData.getIsBig(QuestionActivity.this), new ImageCallback() {
									public void imageLoaded(Drawable imageDrawable) {
										if (lv.position != selectId) {
											return;
										}
										lv.option4.setText(Html.fromHtml(listItems.get(selectId).get("opt4"),	// 选项D
														new MyImageGetter(ShareData.getIsBig(QuestionActivity.this)),
														new MyTagHandler(QuestionActivity.this, ShareData.getIsBig(QuestionActivity.this))));
									}
								}), null));

				// Highlights from tempDaan survive scrolling because the array lives in the
				// adapter, not in the row.
				if (tempDaan[selectId].indexOf("A") != -1) { // 已选A
					lv.option1.setCompoundDrawables(select, null, null, null);
					lv.option1.setBackgroundColor(sBjcolor);
				}
				if (tempDaan[selectId].indexOf("B") != -1) { // 已选B
					lv.option2.setCompoundDrawables(select, null, null, null);
					lv.option2.setBackgroundColor(sBjcolor);
				}
				if (tempDaan[selectId].indexOf("C") != -1) { // 已选C
					lv.option3.setCompoundDrawables(select, null, null, null);
					lv.option3.setBackgroundColor(sBjcolor);
				}
				if (tempDaan[selectId].indexOf("D") != -1) { // 已选D
					lv.option4.setCompoundDrawables(select, null, null, null);
					lv.option4.setBackgroundColor(sBjcolor);
				}

				if (option5) { // E选项不为空
					lv.option5.setText(Html.fromHtml(listItems.get(position).get("opt5"),
									new AsyncImageLoader(ShareData.getIsBig(QuestionActivity.this), new ImageCallback() {
										public void imageLoaded(Drawable imageDrawable) {
											if (lv.position != selectId) {
												return;
											}
											lv.option5.setText(Html.fromHtml(
															listItems.get(selectId).get("opt5"),	// 选项E
															new MyImageGetter(ShareData.getIsBig(QuestionActivity.this)),
															new MyTagHandler(QuestionActivity.this, ShareData.getIsBig(QuestionActivity.this))));
										}
									}), null));

					if (tempDaan[selectId].indexOf("E") != -1) { // 已选E
						lv.option5.setCompoundDrawables(select, null, null, null);
						lv.option5.setBackgroundColor(sBjcolor);
					}
				}

				// Single choice replaces the stored answer with one letter and clears the other
				// rows; multiple choice toggles the letter within the stored string. Each click
				// reports the new value through selectDaan.
				if (isDo) { // 添加事件
					final String finaltype = type;
					final Drawable finalunselect = unselect;
					final Drawable finalselect = select;
					final TextView tv1 = lv.option1;
					final TextView tv2 = lv.option2;
					final TextView tv3 = lv.option3;
					final TextView tv4 = lv.option4;
					final TextView tv5 = lv.option5;
					final boolean finalOption5 = option5;
					lv.option1.setOnClickListener(new OnClickListener() { // A选项
						public void onClick(View v) {
							TextView tv = (TextView) v;
							if (finaltype.equals("1")) { // 单选
								tempDaan[selectId] = "A";
								tv.setCompoundDrawables(finalselect, null, null, null);
								tv.setBackgroundColor(sBjcolor);
								tv2.setCompoundDrawables(finalunselect, null, null, null);
								tv2.setBackgroundColor(uBjcolor);
								tv3.setCompoundDrawables(finalunselect, null, null, null);
								tv3.setBackgroundColor(uBjcolor);
								tv4.setCompoundDrawables(finalunselect, null, null, null);
								tv4.setBackgroundColor(uBjcolor);
								if (finalOption5) {
									tv5.setCompoundDrawables(finalunselect, null, null, null);
									tv5.setBackgroundColor(uBjcolor);
								}
							} else {
								// Toggle example: with str "AC", pressing A gives "C"; with str
								// "C", pressing A gives sortDaan("CA"), which is "AC".
								String str = tempDaan[selectId];
								if (str.indexOf("A") != -1) {
									tempDaan[selectId] = sortDaan(str.replace("A", ""));
									tv.setCompoundDrawables(finalunselect, null, null, null);
									tv.setBackgroundColor(uBjcolor);
								} else {
									tv.setCompoundDrawables(finalselect, null, null, null);
									tv.setBackgroundColor(sBjcolor);
									tempDaan[selectId] = sortDaan(str + "A");
								}
							}
							selectDaan(selectId, tempDaan[selectId]);
						}
					});
					
					lv.option2.setOnClickListener(new OnClickListener() { // B选项
						public void onClick(View v) {
							TextView tv = (TextView) v;
							if (finaltype.equals("1")) { // 单选
								tempDaan[selectId] = "B";
								tv.setCompoundDrawables(finalselect, null, null, null);
								tv.setBackgroundColor(sBjcolor);
								tv1.setCompoundDrawables(finalunselect, null, null, null);
								tv1.setBackgroundColor(uBjcolor);
								tv3.setCompoundDrawables(finalunselect, null, null, null);
								tv3.setBackgroundColor(uBjcolor);
								tv4.setCompoundDrawables(finalunselect, null, null, null);
								tv4.setBackgroundColor(uBjcolor);
								if (finalOption5) {
									tv5.setCompoundDrawables(finalunselect, null, null, null);
									tv5.setBackgroundColor(uBjcolor);
								}
							} else {
								String str = tempDaan[selectId];
								if (str.indexOf("B") != -1) {
									tempDaan[selectId] = sortDaan(str.replace("B", ""));
									tv.setBackgroundColor(uBjcolor);
									tv.setCompoundDrawables(finalunselect, null, null, null);
								} else {
									tv.setCompoundDrawables(finalselect, null, null, null);
									tv.setBackgroundColor(sBjcolor);
									tempDaan[selectId] = sortDaan(str + "B");
								}
							}
							selectDaan(selectId, tempDaan[selectId]);
						}
					});
					
					lv.option3.setOnClickListener(new OnClickListener() { // C选项
						public void onClick(View v) {
							TextView tv = (TextView) v;
							if (finaltype.equals("1")) { // 单选
								tempDaan[selectId] = "C";
								tv.setCompoundDrawables(finalselect, null, null, null);
								tv.setBackgroundColor(sBjcolor);
								tv1.setCompoundDrawables(finalunselect, null, null, null);
								tv1.setBackgroundColor(uBjcolor);
								tv2.setCompoundDrawables(finalunselect, null, null, null);
								tv2.setBackgroundColor(uBjcolor);
								tv4.setCompoundDrawables(finalunselect, null, null, null);
								tv4.setBackgroundColor(uBjcolor);

								if (finalOption5) {
									tv5.setCompoundDrawables(finalunselect, null, null, null);
									tv5.setBackgroundColor(uBjcolor);
								}
							} else {
								String str = tempDaan[selectId];
								if (str.indexOf("C") != -1) {
									tempDaan[selectId] = sortDaan(str.replace("C", ""));
									tv.setBackgroundColor(uBjcolor);
									tv.setCompoundDrawables(finalunselect, null, null, null);
								} else {
									tv.setCompoundDrawables(finalselect, null, null, null);
									tv.setBackgroundColor(sBjcolor);
									tempDaan[selectId] = sortDaan(str + "C");
								}
							}
							selectDaan(selectId, tempDaan[selectId]);
						}
					});
					
					lv.option4.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							TextView tv = (TextView) v;
							if (finaltype.equals("1")) { // 单选
								tempDaan[selectId] = "D";
								tv.setCompoundDrawables(finalselect, null, null, null);
								tv.setBackgroundColor(sBjcolor);
								tv2.setCompoundDrawables(finalunselect, null, null, null);
								tv2.setBackgroundColor(uBjcolor);
								tv3.setCompoundDrawables(finalunselect, null, null, null);
								tv3.setBackgroundColor(uBjcolor);
								tv1.setCompoundDrawables(finalunselect, null, null, null);
								tv1.setBackgroundColor(uBjcolor);
								if (finalOption5) {
									tv5.setCompoundDrawables(finalunselect, null, null, null);
									tv5.setBackgroundColor(uBjcolor);
								}
							} else {
								String str = tempDaan[selectId];
								if (str.indexOf("D") != -1) {
									tempDaan[selectId] = sortDaan(str.replace("D", ""));
									tv.setCompoundDrawables(finalunselect, null, null, null);
									tv.setBackgroundColor(uBjcolor);
								} else {
									tv.setCompoundDrawables(finalselect, null, null, null);
									tv.setBackgroundColor(sBjcolor);
									tempDaan[selectId] = sortDaan(str + "D");
								}
							}
							selectDaan(selectId, tempDaan[selectId]);
						}
					});
					
					if (option5) {
						lv.option5.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								TextView tv = (TextView) v;
								if (finaltype.equals("1")) { // 单选
									tempDaan[selectId] = "E";
									tv.setCompoundDrawables(finalselect, null, null, null);
									tv.setBackgroundColor(sBjcolor);
									tv1.setCompoundDrawables(finalunselect, null, null, null);
									tv1.setBackgroundColor(uBjcolor);
									tv2.setCompoundDrawables(finalunselect, null, null, null);
									tv2.setBackgroundColor(uBjcolor);
									tv3.setCompoundDrawables(finalunselect, null, null, null);
									tv3.setBackgroundColor(uBjcolor);
									tv4.setCompoundDrawables(finalunselect, null, null, null);
									tv4.setBackgroundColor(uBjcolor);
								} else {
									String str = tempDaan[selectId];
									if (str.indexOf("E") != -1) {
										tempDaan[selectId] = sortDaan(str.replace("E", ""));
										tv.setCompoundDrawables(finalunselect, null, null, null);
										tv.setBackgroundColor(uBjcolor);
									} else {
										tv.setCompoundDrawables(finalselect, null,null, null);
										tv.setBackgroundColor(sBjcolor);
										tempDaan[selectId] = sortDaan(str + "E");
									}
								}
								selectDaan(selectId, tempDaan[selectId]);
							}
						});
					}
				} else {
					select.setBounds(0, 0, select.getMinimumWidth(), select.getMinimumHeight());
					// Review mode highlights the letters found in uda and shows both answers as
					// letter strings, for example your answer AC and correct answer BC.
					if (userDaan.indexOf("A") != -1) { // 选A
						lv.option1.setCompoundDrawables(select, null, null,null);
						lv.option1.setBackgroundColor(sBjcolor);
					}
					if (userDaan.indexOf("B") != -1) { // 选B
						lv.option2.setCompoundDrawables(select, null, null,null);
						lv.option2.setBackgroundColor(sBjcolor);
					}
					if (userDaan.indexOf("C") != -1) { // 选C
						lv.option3.setCompoundDrawables(select, null, null,null);
						lv.option3.setBackgroundColor(sBjcolor);
					}
					if (userDaan.indexOf("D") != -1) { // 选D
						lv.option4.setCompoundDrawables(select, null, null,null);
						lv.option4.setBackgroundColor(sBjcolor);
					}
					if (option5 && userDaan.indexOf("E") != -1) { // 选E
						lv.option5.setCompoundDrawables(select, null, null, null);
						lv.option5.setBackgroundColor(sBjcolor);
					}

					daanInfo = "您的答案：" + userDaan + "　　正确答案："+ listItems.get(position).get("da");
				}
			}

			if (isDo) { // 隐藏其他
				lv.daan.setVisibility(View.GONE);
				lv.jiexi.setVisibility(View.GONE);
				lv.zsd.setVisibility(View.GONE);
				lv.talk.setVisibility(View.GONE);
			} else {
				lv.daan.setText(daanInfo);
				// The result line uses color_E3FDDF only when uda equals da exactly, which works
				// for multiple choice because selections are kept sorted.
				int colorId = userDaan.equals(listItems.get(position).get("da")) ?R.color.color_E3FDDF:R.color.color_EF7070;
				lv.daan.setBackgroundColor(convertView.getResources().getColor(colorId));
				lv.jiexi.setText(Html.fromHtml(listItems.get(position).get("jx"),		// 考点解析
						new AsyncImageLoader(ShareData.getIsBig(QuestionActivity.this), new ImageCallback() {
											public void imageLoaded(Drawable imageDrawable) {
												if (lv.position != selectId) {
													return;
												}
												lv.jiexi.setText(Html.fromHtml(listItems.get(selectId).get("jx"),
														new MyImageGetter(ShareData.getIsBig(QuestionActivity.this)),
														new MyTagHandler(QuestionActivity.this, ShareData.getIsBig(QuestionActivity.this))));
											}
										}), null));

				// Opens KnowledgeActivity with the batch's knowledge text, which is the same for
				// every row.
				lv.zsd.setOnClickListener(new OnClickListener() {	// 知识点
					public void onClick(View v) {
						Intent intent = new Intent(QuestionActivity.this,KnowledgeActivity.class);
						intent.putExtra("zsdStr", listItems.get(selectId).get("zsd"));
						QuestionActivity.this.startActivity(intent);
					}
				});

				// Shows the comment count from the question's talk field; tapping opens
				// TalkActivity for this question id.
				lv.talk.setText("试题评论(" + listItems.get(position).get("talk") + ")");
				lv.talk.setOnClickListener(new OnClickListener() {	// 评论列表
					public void onClick(View v) {
						Intent intent = new Intent(QuestionActivity.this, TalkActivity.class);
						intent.putExtra("queId", listItems.get(selectId).get("id"));
						QuestionActivity.this.startActivity(intent);
					}
				});
			}
			return convertView;
		}

		/**
		 * Each pass moves the smallest remaining char to position i and appends it. Trace for
		 * "CA": at i=0 the chars swap to "AC" and A is appended, and at i=1 C is appended, giving
		 * "AC". Empty or null input returns an empty string.
		 */
		private String sortDaan(String daan) { // 排序
			String d = "";
			if (!TextUtils.isEmpty(daan)) {
				char[] q = daan.toCharArray();
				for (int i = 0; i < q.length; i++) {
					for (int j = i + 1; j < q.length; j++) {
						if (q[i] > q[j]) {
							char chartemp;
							chartemp = q[i];
							q[i] = q[j];
							q[j] = chartemp;
						}
					}
					d += q[i];
				}
			}
			return d;
		}

		/**
		 * Stores a choice in both lists. When every shown question is answered and none is
		 * multiple choice, it sends the current step as if the footer button were pressed. Any
		 * multiple-choice row among the shown ones stops this automatic advance and leaves the
		 * button to the learner.
		 */
		private void selectDaan(int index, String daan) {
			// While step is 2, the row index maps to questionList directly; later the list shows
			// questionList without its first question, so row 0 is question 1. Both lists hold the
			// same map objects, so these two puts write into one map.
			questionList.get(step == 2 ? index : index + 1).put("uda", daan);
			tempList.get(index).put("uda", daan);

			Iterator<Map<String, String>> it = tempList.iterator();
			boolean allAnswer = true;
			while (it.hasNext()) {
				Map<String, String> map = it.next();
				if (map.get("type").equals("2")) {
					return;
				} else {
					// allAnswer turns false at the first empty uda and stays false.
					if (allAnswer && !TextUtils.isEmpty(map.get("uda"))) { // 全部选完
						allAnswer = true;
					} else {
						allAnswer = false;
					}
				}
			}

			if (allAnswer) {
				Message msg = new Message();
				msg.what = step;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Back closes the screen with result 0, like the close button, and returns false; other keys
	 * go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			QuestionActivity.this.setResult(0);
			QuestionActivity.this.finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
