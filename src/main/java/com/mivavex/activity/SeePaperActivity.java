/*
 * Shows a paper's questions one at a time in review form, with the user's answer, the correct
 * answer and the jx and zsd fields, and lets the user step forward or jump to a picked question.
 * onCreate reads pId and calls getData(true). A worker thread then posts the network reply to a
 * main-thread Handler. The first reply fills up to four section lists, and later replies carry
 * only a question. The fields type and index are the shared cursor: the next button moves them
 * across non-empty sections, the picker screen sets them through onActivityResult, and either way
 * getData(false) sends them to fetch that question. showQuestion turns the question JSON into row
 * maps and sets a fresh QuestionListViewAdapter, which renders the HTML text and marks the chosen
 * options.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The HandlerLeak lint check flags anonymous Handler subclasses such as the one built in onCreate,
 * since each holds a reference to this activity.
 */
@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
public class SeePaperActivity extends Activity {
	
	private TextView close;
	private TextView choice;
	private TextView nextStep;
	private TextView test;
	
	// Per-question flags of section one, filled by splitting the first reply's "one" string on
	// "_". In the picker, entries equal to "1" get the question_correct drawable and any other
	// value gets question_incorrect. list2 to list4 hold sections two to four the same way.
	private List<String> list1 = new ArrayList<String>();
	private List<String> list2 = new ArrayList<String>();
	private List<String> list3 = new ArrayList<String>();
	private List<String> list4 = new ArrayList<String>();
	// Row maps of the question on screen: one map for a plain question, or one per child for a
	// type "0" question. showQuestion clears and refills it, and the adapter reads this same list.
	private List<Map<String,String>> showList = new ArrayList<Map<String,String>>();
	
	// Created in onCreate on the main thread, so it is bound to the main looper and handleMessage
	// runs there even when getData's worker thread sends the message.
	private Handler handler = null;
	
	// Section cursor, 1 to 4, matching list1 to list4; together with index it names the question
	// getData(false) asks for. The local String type in showQuestion and getView is a different
	// variable and never changes it.
	private int type = 1;
	// Zero-based position inside the current section.
	private int index = 0;
	private String pId;
	// Stem text of the last type "0" question, placed only above its first child row.
	private String top;
	private ListView questionListView;
	
	// All views and listeners are wired here, but no question is shown until the first reply
	// reaches the handler, which can only run after onCreate has returned to the main looper.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seepaper);
		
		// Empties the image cache kept in Util before any question text is rendered on this
		// screen.
		Util.imageCache.clear();
		
		handler = new Handler() {
			
			//重写handleMessage方法,根据msg中what的值判断是否执行后续操作
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				
				if (!Thread.currentThread().isInterrupted()) {
					
					switch (msg.what) {
					
							case 1:
									try {
										
										// The first reply wraps the question in "que" and carries
										// the four section strings beside it. getString throws
										// when a key is absent, which lands in the catch and
										// closes the screen.
										JSONObject jo = new JSONObject(msg.getData().getString("jsonstr"));
										
										if(!TextUtils.isEmpty(jo.getString("one"))){
											// Example: "1_0_1" gives ["1","0","1"], three
											// questions in section one. A section whose string is
											// empty keeps its initial empty list, and the code
											// below treats an empty list as a missing section.
											list1 = Arrays.asList(jo.getString("one").split("_"));
										}
										
										if(!TextUtils.isEmpty(jo.getString("two"))){
											list2 = Arrays.asList(jo.getString("two").split("_"));
										}
										
										if(!TextUtils.isEmpty(jo.getString("three"))){
											list3 = Arrays.asList(jo.getString("three").split("_"));
										}
										
										if(!TextUtils.isEmpty(jo.getString("four"))){
											list4 = Arrays.asList(jo.getString("four").split("_"));
										}
										
										showQuestion(jo.getJSONObject("que"));
									} catch (Exception e) {
										
										// Any parse or display failure closes the screen, and the
										// finally block still removes the loading dialog that
										// getData showed.
										e.printStackTrace();
										
										finish();
																				
									} finally {
										
										Util.dismissDialog();
									}	
						break;
						
						case 2:
									try {
										
										// Later replies are the question object itself, not
										// wrapped in "que".
										showQuestion(new JSONObject(msg.getData().getString("jsonstr")));
									} catch (Exception e) {
										
										e.printStackTrace();
										
										finish();
										
									} finally {
										
										Util.dismissDialog();
									}
						break;
						
						case 3:
									// Moves the cursor to the next question, skipping sections
									// whose list is null or empty. Example: list1 has 3 entries,
									// list2 and list4 are empty and list3 has 2. At type 1 index 2
									// the cursor jumps to type 3 index 0, then to index 1, and one
									// more press only shows the last-question toast.
									switch (type) {
										case 1:
												if(index==list1.size()-1){
													
													if(list2!=null&&!list2.isEmpty()){
														// On a section change, index restarts at 0.
														type = 2;
														index = 0;
													}else if(list3!=null&&!list3.isEmpty()){
														type = 3;
														index = 0;
													}else if(list4!=null&&!list4.isEmpty()){
														type = 4;
														index = 0;
													}else{
														// At the end of the last non-empty section nothing
														// is fetched and the cursor stays where it is.
														lastOne();
														return;
													}
													
												}else{
													index++;
												}
												
												
												break;
										case 2:
												if(index==list2.size()-1){
													
													if(list3!=null&&!list3.isEmpty()){
														type = 3;
														index = 0;
													}else if(list4!=null&&!list4.isEmpty()){
														type = 4;
														index = 0;
													}else{
														lastOne();
														return;
													}
													
												}else{
													index++;
												}
												
												
												break;
										case 3:
												if(index==list3.size()-1){
													
													if(list4!=null&&!list4.isEmpty()){
														type = 4;
														index = 0;
													}else{
														lastOne();
														return;
													}
													
												}else{
													index++;
												}
												
												break;
										case 4:
											
											if(index==list4.size()-1){
												
												lastOne();
												return;
												
											}else{
												index++;
											}
											
											break;
										}
										
								// Reached only when the cursor moved; getData reads type and index
								// at this call, so the request carries the new position.
								getData(false);
								
							break;
						
						// Sent by getData's worker when the network call throws. It carries no
						// data, so the screen simply closes, with getData's dialog.
						case 4:
							Util.dismissDialog();
							finish();
							break;
					}
				}
			}
		};
		
		// The paper id goes into every request getData sends and into the test button's intent.
		pId = getIntent().getStringExtra("pId");
		
		if(TextUtils.isEmpty(pId)){
			
			finish();
		}
		
		// The first request sends one=1 to get the section lists together with the first question.
		getData(true);
		
		close = (TextView)findViewById(R.id.close);
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				finish();
			}
		});
		
		choice = (TextView)findViewById(R.id.choice);
		
		choice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(SeePaperActivity.this,SelectQuestionActivity.class);
				
				StringBuilder temp = new StringBuilder("");
				
				int bj = 0;
				
				StringBuilder two = new StringBuilder("");
				StringBuilder three = new StringBuilder("");
				StringBuilder four = new StringBuilder("");
				
				// The key names the non-empty sections separated by "|", and "one" is always
				// included.
				temp.append("{\"key\":\"one|");
				
				if(list2!=null&&!list2.isEmpty()){

					temp.append("two|");
					
					for (int i = 0; i < list2.size(); i++) {
						
						bj = list2.get(i).equals("1")?R.drawable.question_correct:R.drawable.question_incorrect;
						
						two.append("{").append("\"bj\":").append(bj).append("},");
					}
					
					// Drops the comma after that section's last object.
					two.deleteCharAt(two.length()-1);
				}
				
				if(list3!=null&&!list3.isEmpty()){
					
					temp.append("three|");
					
					for (int i = 0; i < list3.size(); i++) {
						
						bj = list3.get(i).equals("1")?R.drawable.question_correct:R.drawable.question_incorrect;
						
						three.append("{").append("\"bj\":").append(bj).append("},");
					}
					
					three.deleteCharAt(three.length()-1);
				}
				
				if(list4!=null&&!list4.isEmpty()){
					
					temp.append("four|");
					
					for (int i = 0; i < list4.size(); i++) {
						
						bj = list4.get(i).equals("1")?R.drawable.question_correct:R.drawable.question_incorrect;
						
						four.append("{").append("\"bj\":").append(bj).append("},");
					}
					
					four.deleteCharAt(four.length()-1);
				}
				
				// Removes the trailing "|" of the key before the key string is closed.
				temp = temp.deleteCharAt(temp.length()-1);
				
				temp.append("\",\"one\":[");
				
				for (int i = 0; i < list1.size(); i++) {
					
					bj = list1.get(i).equals("1")?R.drawable.question_correct:R.drawable.question_incorrect;
					
					temp.append("{").append("\"bj\":").append(bj).append("},");
				}
				
				// Removes the comma after section one's last object.
				temp = temp.deleteCharAt(temp.length()-1);
				
				temp.append("],");
				
				// A section array is added only when its builder has content, which matches the
				// names already put in the key.
				if(two.length()!=0){
					
					temp.append("\"two\":[").append(two.toString()).append("],");
				}

				if(three.length()!=0){
					
					temp.append("\"three\":[").append(three.toString()).append("],");
				}
				
				if(four.length()!=0){
					
					temp.append("\"four\":[").append(four.toString()).append("],");
				}
				
				// At this point only the last section array ends in a comma, and dropping it lets
				// the closing brace follow directly.
				temp = temp.deleteCharAt(temp.length()-1);
				
				temp = temp.append("}");
				
				intent.putExtra("jsonstr", temp.toString());
				
				// Request code 1 is the code onActivityResult checks for the picked position.
				startActivityForResult(intent, 1);
			}
		});
		
		test = (TextView)findViewById(R.id.test);
		
		test.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Hands the paper to QuestionActivity with flag "3", then finishes this screen so
				// going back does not return here.
				Intent intent = new Intent(SeePaperActivity.this,QuestionActivity.class);
				intent.putExtra("pId", pId);
				intent.putExtra("flag", "3");
				startActivity(intent);
				
				finish();
			}
		});
		
		// 带有raceId进入本页面时隐藏测试按钮
		test.setVisibility(TextUtils.isEmpty(getIntent().getStringExtra("raceId")) ? View.VISIBLE : View.GONE);
		
		questionListView = (ListView)findViewById(R.id.questionListView);

		LayoutInflater inflater = getLayoutInflater();
		
		// Inflated against the list so the footer gets list layout params, but not attached;
		// addFooterView attaches it below the rows.
		View nextQuestion = inflater.inflate(R.layout.nextstep, questionListView, false);
		
		nextStep = (TextView)nextQuestion.findViewById(R.id.nextStep);
		nextStep.setText("下一题");
		nextStep.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The button does no work itself: the handler's case 3 moves the cursor and
				// requests the next question on the main thread.
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}
		});
		
		// The footer is added here, before showQuestion first calls setAdapter, which is the order
		// older ListView versions require for footers.
		questionListView.addFooterView(nextQuestion);
	}
	
	// Shows the loading dialog and fetches seePaper.aspx on a new thread. With isOne the request
	// asks for the section lists and the first question, and the reply goes out as what 1.
	// Otherwise it sends the current type and index, and the reply goes out as what 2. A thrown
	// exception sends what 4 instead, and each of those handler cases removes the dialog.
	private void getData(final boolean isOne){
		
		Util.showDialog(this, null);

		// Built on the calling thread, so type and index are turned into strings before the worker
		// starts, and later cursor changes do not affect this request.
		final HashMap<String,String> params = new HashMap<String, String>();
		
		params.put("pId", pId);
		
		if (isOne) {
			
			params.put("one", "1");
		} else {
			
			params.put("type", type+"");
			
			params.put("index", index+"");
		}
		
		new Thread(new Runnable() {
			
			public void run() {
				
				Message message = new Message();
				
				try {
					
					Bundle b = new Bundle();
					b.putString("jsonstr", HttpUtil.connectNet("seePaper.aspx", params, SeePaperActivity.this));
					
					message.setData(b);
					message.what = (isOne?1:2);
				} catch (Exception e) {
					
					e.printStackTrace();
					message.what =4;
					
				} finally {
					
					// Sent from finally, so the handler gets a message whether the call succeeded
					// or threw.
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	// Turns one question object into row maps and replaces the list adapter. A type "0" object is
	// a group whose "child" array gives one row per child, and the group's "sub" becomes the "top"
	// text of the first row. Any other type gives one row built from the object itself. Each key
	// read with getString must be present, or a JSONException reaches the handler's catch and the
	// screen closes.
	private void showQuestion(JSONObject jo) throws Exception{
		
		Map<String,String> item = new HashMap<String, String>();
		item.put("id", jo.getString("id"));
		// Local String that hides the int field type, so assigning it here does not move the
		// section cursor.
		String type = jo.getString("type");
		
		item.put("type", type);
		
		showList.clear();
		
		if (type.equals("0")) {
			
			JSONArray ja = jo.getJSONArray("child");
			top = jo.getString("sub");
			
			for (int i = 0; i < ja.length(); i++) {
	    		
	    		JSONObject q = ja.getJSONObject(i);
				
				HashMap<String,String> child = new HashMap<String, String>();
				// Example: a group with three children shows its stem above child 0 only; children
				// 1 and 2 get "", so getView hides their top view.
				child.put("top", (i == 0 && !TextUtils.isEmpty(top)) ? top : "");
				child.put("id", q.getString("id"));
				child.put("type", q.getString("type"));
				child.put("sub", q.getString("sub"));
				child.put("da", q.getString("da"));
				child.put("jx", q.getString("jx"));
				child.put("zsd", q.getString("zsd"));
					
				String option1 = q.getString("opt1");
				String option2 = q.getString("opt2");
				String option3 = q.getString("opt3");
				String option4 = q.getString("opt4");
				String option5 = q.getString("opt5");
					
				// The letter prefixes are display text only; getView marks chosen options by
				// searching the answer string for the letters A to E.
				child.put("opt1", "A、"+option1);
				child.put("opt2", "B、"+option2);
				child.put("opt3", "C、"+option3);
				child.put("opt4", "D、"+option4);
					
				// An empty opt5 leaves the key out, and getView hides the fifth option when the
				// key is missing.
				if(!TextUtils.isEmpty(option5)){
						
					child.put("opt5", "E、"+option5);
				}
				
				child.put("uda", q.getString("uda"));
				
				showList.add(child);
			}
		} else {
			
			item.put("sub", jo.getString("sub"));
			item.put("uda", jo.getString("uda"));
			item.put("da", jo.getString("da"));
			item.put("jx", jo.getString("jx"));
			item.put("zsd", jo.getString("zsd"));
			
			// Type "3" rows carry no options; getView labels the first two option views itself.
			if(!type.equals("3")){
				
				String option1 = jo.getString("opt1");
				String option2 = jo.getString("opt2");
				String option3 = jo.getString("opt3");
				String option4 = jo.getString("opt4");
				String option5 = jo.getString("opt5");
				
				item.put("opt1", "A、"+option1);
				item.put("opt2", "B、"+option2);
				item.put("opt3", "C、"+option3);
				item.put("opt4", "D、"+option4);
				
				if(!TextUtils.isEmpty(option5)){
					
					item.put("opt5", "E、"+option5);
				}				
			}
			
			showList.add(item);
		}
		
		questionListView.setAdapter(new QuestionListViewAdapter(this, showList));
	}
	
	// Only shows the last-question toast; the cursor and the screen stay as they are.
	private void lastOne(){
		
		Util.toastMessage(SeePaperActivity.this, "最后一题了");
	}
	
	// Renders each row map as a review card: an optional stem, the question text, the options with
	// the user's choices marked, an answer line, and the jx and zsd HTML fields.
	private class QuestionListViewAdapter extends BaseAdapter {

		private List<Map<String, String>> listItems;

		private LayoutInflater layoutInflater;

		public final class ListItemViw {

			public TextView top;
			public TextView subject;
			public TextView option1;
			public TextView option2;
			public TextView option3;
			public TextView option4;
			public TextView option5;
			public TextView daan;
			public TextView jiexi;
			public TextView zsd;
			public int position; // the position the row shows now
		}

		public QuestionListViewAdapter(Context context, List<Map<String, String>> data) {
			
			layoutInflater = LayoutInflater.from(context);
			this.listItems = data;
		}

		public int getCount() {
			
			return listItems.size();
		}

		public Object getItem(int position) {
			
			return null;
		}

		public long getItemId(int position) {
			
			return 0;
		}

		/**
		 * Reuses row views through the ListItemViw holder stored as the view tag, so each visual
		 * state a row can change is reset on every call before this row's data is applied.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListItemViw listViewItem = null;

			if (convertView == null) {
				
				listViewItem = new ListItemViw();

				// Inflated with a null parent, so the root's layout params from the XML are not
				// applied.
				convertView = layoutInflater.inflate(R.layout.question_list, null);
				
				listViewItem.top = (TextView) convertView.findViewById(R.id.top);
				listViewItem.subject = (TextView) convertView.findViewById(R.id.subject);
				listViewItem.option1 = (TextView) convertView.findViewById(R.id.option1);
				listViewItem.option2 = (TextView) convertView.findViewById(R.id.option2);
				listViewItem.option3 = (TextView) convertView.findViewById(R.id.option3);
				listViewItem.option4 = (TextView) convertView.findViewById(R.id.option4);
				listViewItem.option5 = (TextView) convertView.findViewById(R.id.option5);
				listViewItem.daan = (TextView) convertView.findViewById(R.id.daan);
				listViewItem.jiexi = (TextView) convertView.findViewById(R.id.jiexi);
				listViewItem.zsd = (TextView) convertView.findViewById(R.id.zsd);

				convertView.setTag(listViewItem);
				
			} else {
				
				listViewItem = (ListItemViw) convertView.getTag();
			}
			
			final ListItemViw lv=listViewItem;
			lv.position = position;
			
			if (!TextUtils.isEmpty(listItems.get(position).get("top"))) {
				
				lv.top.setVisibility(View.VISIBLE);
				
				// Html text is set twice. It is shown at once with images loading in the
				// background, then set again with MyImageGetter when an image arrives, but only
				// while the row still shows this position.
				lv.top.setText(
						Html.fromHtml(
								listItems.get(position).get("top"),
								new AsyncImageLoader(
										ShareData.getIsBig(SeePaperActivity.this),
										new AsyncImageLoader.ImageCallback() {

											public void imageLoaded(Drawable imageDrawable) {
												if (lv.position != position) {
													return;
												}
												
												lv.top.setText(
														Html.fromHtml(
																listItems.get(position).get("top"),
																new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
																new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
											}
										}),
								null));
			} else {
				
				lv.top.setVisibility(View.GONE);
			}

			listViewItem.subject.setText(
					Html.fromHtml(
							listItems.get(position).get("sub"),
							new AsyncImageLoader(
									ShareData.getIsBig(SeePaperActivity.this),
									new AsyncImageLoader.ImageCallback() {

										public void imageLoaded(Drawable imageDrawable) {
											if (lv.position != position) {
												return;
											}
											
											lv.subject.setText(
													Html.fromHtml(
															listItems.get(position).get("sub"),
															new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
															new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
										}
									}),
							null));

			Resources resources = convertView.getResources();
			
			// option is the plain marker and option2 the chosen one. setCompoundDrawables draws
			// with each drawable's own bounds, so every drawable needs setBounds before it is
			// placed.
			Drawable option = resources.getDrawable(R.drawable.option);
			option.setBounds(0, 0, option.getMinimumWidth(), option.getMinimumHeight());
			Drawable option2 = resources.getDrawable(R.drawable.option2);
			option2.setBounds(0, 0, option2.getMinimumWidth(), option2.getMinimumHeight());
			
			int bjcolor0 = resources.getColor(R.color.color_FFFFFF);
			
			// All five options are reset to the plain marker, the color_FFFFFF background and
			// visible, because a reused row may still show the marks or hidden views of an earlier
			// question.
			listViewItem.option1.setCompoundDrawables(option, null, null, null);
			listViewItem.option1.setBackgroundColor(bjcolor0);
			listViewItem.option1.setVisibility(View.VISIBLE);
			
			listViewItem.option2.setCompoundDrawables(option, null, null, null);
			listViewItem.option2.setBackgroundColor(bjcolor0);
			listViewItem.option2.setVisibility(View.VISIBLE);
			
			listViewItem.option3.setCompoundDrawables(option, null, null, null);
			listViewItem.option3.setBackgroundColor(bjcolor0);
			listViewItem.option3.setVisibility(View.VISIBLE);
			
			listViewItem.option4.setCompoundDrawables(option, null, null, null);
			listViewItem.option4.setBackgroundColor(bjcolor0);
			listViewItem.option4.setVisibility(View.VISIBLE);
			
			listViewItem.option5.setCompoundDrawables(option, null, null, null);
			listViewItem.option5.setBackgroundColor(bjcolor0);
			listViewItem.option5.setVisibility(View.VISIBLE);
			
			String type = listItems.get(position).get("type");
			
			// The user's answer string, searched below for "1" on true-false rows and for the
			// letters A to E on the others.
			String daan = listItems.get(position).get("uda");
			
			String daanInfo;
			
			int bjcolor = convertView.getResources().getColor(R.color.color_D9F4FF);
			
			if(type.equals("3")){//判断题
				
				// The two fixed labels mean true and false; options three to five are hidden.
				listViewItem.option1.setText("对");
				listViewItem.option2.setText("错");
				listViewItem.option3.setVisibility(View.GONE);
				listViewItem.option4.setVisibility(View.GONE);
				listViewItem.option5.setVisibility(View.GONE);
				
				String realDaan = listItems.get(position).get("da");
				
				// Any "1" in da counts as true; for example "1" gives 对 and "0" gives 错.
				if(realDaan.indexOf("1")!=-1){
					
					realDaan = "对";
				}else{
					
					realDaan = "错";
				}
				
				// The user's answer is read the same way, and only the chosen one of the two
				// options is marked.
				if(daan.indexOf("1")!=-1){
					
					daanInfo = "您的答案：对　　正确答案："+realDaan;
					listViewItem.option1.setCompoundDrawables(option2, null, null, null);
					listViewItem.option1.setBackgroundColor(bjcolor);
				}else{
					
					daanInfo = "您的答案：错　　正确答案："+realDaan;
					listViewItem.option2.setCompoundDrawables(option2, null, null, null);
					listViewItem.option2.setBackgroundColor(bjcolor);
				}
			} else {
				
				// A row without opt5 hides the fifth view and skips its text and marking below.
				boolean showOption5 = true;
				
				if(TextUtils.isEmpty(listItems.get(position).get("opt5"))){
					
					listViewItem.option5.setVisibility(View.GONE);
					showOption5 = false;
				}
				
				// Multiple-choice rows swap both markers for checkbox images; option2 now points
				// at checkbox2, whose bounds are set further down.
				if(type.equals("2")){//多选
					
					Resources resources1 = convertView.getResources();
					
					Drawable option1 = resources1.getDrawable(R.drawable.checkbox);
					option1.setBounds(0, 0, option1.getMinimumWidth(), option1.getMinimumHeight());
					
					option2 = resources1.getDrawable(R.drawable.checkbox2);
					
					listViewItem.option1.setCompoundDrawables(option1, null, null, null);
					listViewItem.option2.setCompoundDrawables(option1, null, null, null);
					listViewItem.option3.setCompoundDrawables(option1, null, null, null);
					listViewItem.option4.setCompoundDrawables(option1, null, null, null);
					
					if(showOption5){
						
						listViewItem.option5.setCompoundDrawables(option1, null, null, null);
					}
				}
					
				listViewItem.option1.setText(
									Html.fromHtml(
											listItems.get(position).get("opt1"),
											new AsyncImageLoader(
													ShareData.getIsBig(SeePaperActivity.this),
													new AsyncImageLoader.ImageCallback() {

														public void imageLoaded(Drawable imageDrawable) {
															if (lv.position != position) {
																return;
															}
															
															lv.option1.setText(
																	Html.fromHtml(
																			listItems.get(position).get("opt1"),
																			new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
																			new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
														}
													}),
											null));
				
				listViewItem.option2.setText(
						Html.fromHtml(
								listItems.get(position).get("opt2"),
								new AsyncImageLoader(
										ShareData.getIsBig(SeePaperActivity.this),
										new AsyncImageLoader.ImageCallback() {

											public void imageLoaded(Drawable imageDrawable) {
												if (lv.position != position) {
													return;
												}
												
												lv.option2.setText(
														Html.fromHtml(
																listItems.get(position).get("opt2"),
																new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
																new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
											}
										}),
								null));
				
				listViewItem.option3.setText(
						Html.fromHtml(
								listItems.get(position).get("opt3"),
								new AsyncImageLoader(
										ShareData.getIsBig(SeePaperActivity.this),
										new AsyncImageLoader.ImageCallback() {

											public void imageLoaded(Drawable imageDrawable) {
												if (lv.position != position) {
													return;
												}
												
												lv.option3.setText(
														Html.fromHtml(
																listItems.get(position).get("opt3"),
																new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
																new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
											}
										}),
								null));
				
				listViewItem.option4.setText(
						Html.fromHtml(
								listItems.get(position).get("opt4"),
								new AsyncImageLoader(
										ShareData.getIsBig(SeePaperActivity.this),
										new AsyncImageLoader.ImageCallback() {

											public void imageLoaded(Drawable imageDrawable) {
												if (lv.position != position) {
													return;
												}
												
												lv.option4.setText(
														Html.fromHtml(
																listItems.get(position).get("opt4"),
																new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
																new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
											}
										}),
								null));
				
				if(showOption5){
					
					listViewItem.option5.setText(
							Html.fromHtml(
									listItems.get(position).get("opt5"),
									new AsyncImageLoader(
											ShareData.getIsBig(SeePaperActivity.this),
											new AsyncImageLoader.ImageCallback() {
	
												public void imageLoaded(Drawable imageDrawable) {
													if (lv.position != position) {
														return;
													}
													
													lv.option5.setText(
															Html.fromHtml(
																	listItems.get(position).get("opt5"),
																	new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
																	new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
												}
											}),
									null));
				}					

				// Must run before the marking below, because a freshly loaded checkbox2 has no
				// bounds yet; for the option2 drawable loaded earlier it only sets the same bounds
				// again.
				option2.setBounds(0, 0, option2.getMinimumWidth(), option2.getMinimumHeight());
				
				// Each letter found in the answer marks its option, so "AC" marks options one and
				// three.
				if(daan.indexOf("A")!=-1){
					
					listViewItem.option1.setCompoundDrawables(option2, null, null, null);
					listViewItem.option1.setBackgroundColor(bjcolor);
				}
				
				if(daan.indexOf("B")!=-1){
					
					listViewItem.option2.setCompoundDrawables(option2, null, null, null);
					listViewItem.option2.setBackgroundColor(bjcolor);
				}
				
				if(daan.indexOf("C")!=-1){
					
					listViewItem.option3.setCompoundDrawables(option2, null, null, null);
					listViewItem.option3.setBackgroundColor(bjcolor);
				}
				
				if(daan.indexOf("D")!=-1){
					
					listViewItem.option4.setCompoundDrawables(option2, null, null, null);
					listViewItem.option4.setBackgroundColor(bjcolor);
				}
				
				if(showOption5&&daan.indexOf("E")!=-1){
					
					listViewItem.option5.setCompoundDrawables(option2, null, null, null);
					listViewItem.option5.setBackgroundColor(bjcolor);
				}
				
				daanInfo = "您的答案："+daan+"　　正确答案："+listItems.get(position).get("da");
			}
			
			listViewItem.daan.setText(daanInfo);
			
			// An exact string match picks color_E3FDDF and anything else picks color_EF7070, so
			// letter order counts: "AC" and "CA" do not match.
			int color = daan.equals(listItems.get(position).get("da"))?R.color.color_E3FDDF:R.color.color_EF7070;
			
			listViewItem.daan.setBackgroundColor(convertView.getResources().getColor(color));
			
			// jx and zsd get the same two-step image rendering as the stem and the options.
			listViewItem.jiexi.setText(
					Html.fromHtml(
							listItems.get(position).get("jx"),
							new AsyncImageLoader(ShareData.getIsBig(SeePaperActivity.this),
									new AsyncImageLoader.ImageCallback() {
										
										@Override
										public void imageLoaded(Drawable imageDrawable) {
											if (lv.position != position) {
												return;
											}
											
											lv.jiexi.setText(
													Html.fromHtml(
															listItems.get(position).get("jx"),
															new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
															new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
										}
									}), null));

			listViewItem.zsd.setText(
					Html.fromHtml(
							listItems.get(position).get("zsd"),
							new AsyncImageLoader(ShareData.getIsBig(SeePaperActivity.this),
									new AsyncImageLoader.ImageCallback() {
										
										@Override
										public void imageLoaded(Drawable imageDrawable) {
											if (lv.position != position) {
												return;
											}
											
											lv.zsd.setText(
													Html.fromHtml(
															listItems.get(position).get("zsd"),
															new MyImageGetter(ShareData.getIsBig(SeePaperActivity.this)),
															new MyTagHandler(SeePaperActivity.this,ShareData.getIsBig(SeePaperActivity.this))));
										}
									}), null));
			
			// The returned view keeps its holder tag, so the next call that gets it back skips the
			// findViewById lookups.
			return convertView;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		// Back closes the screen directly, the same as the close button; all other keys keep the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			
			finish();
			
			return false;
		}else{
			
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		
			case 1:
				// Only a successful result with extras moves the cursor; cancelling the picker
				// leaves the current question on screen.
				if(resultCode == RESULT_OK && intent != null && intent.getExtras() != null){
					
					// The picker must return type and index as decimal strings; Integer.parseInt
					// throws NumberFormatException on anything else, including null.
					type = Integer.parseInt(intent.getExtras().getString("type"));
					
					index = Integer.parseInt(intent.getExtras().getString("index"));
					
					// Fetches the picked question the same way the next button does, with the
					// reply coming back as what 2.
					getData(false);
				}
				break;
		}
	}
}
