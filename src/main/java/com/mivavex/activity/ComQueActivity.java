/*
 * Shows one question, with its analysis and knowledge point, in a single-item list. onCreate reads
 * tName, queId and queType from the intent and fetches the question on a worker thread. The worker
 * always posts the JSON string to the handler. The handler builds a Question and binds a
 * ComQuetionAdapter. When the response holds children, the child whose id equals queId gives the
 * options and analysis; otherwise the top-level object does.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.adapter.ComQuetionAdapter;
import com.mivavex.po.Question;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ComQueActivity extends Activity{
	private TextView close;
	private Handler handler;
	private ListView listView;
	private String queId,queType,tName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comque);
		// Created before the worker starts, so sendMessage below always has a main-thread target.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if(!Thread.currentThread().isInterrupted()){
					try {
						// Dismissed first, so the dialog closes even if parsing throws.
						Util.dismissDialog();
						String jsonStr = msg.getData().getString("jsonstr");
						/*---------解析Json---------*/
						JSONObject queObj = new JSONObject(jsonStr);
						Question q = new Question();
						// The branch is chosen by searching the raw response text for "children",
						// not by checking the parsed keys.
						if(jsonStr.indexOf("children")!=-1){
							JSONArray chilArray = queObj.getJSONArray("children");
							// Heading is tName, a space, the parent subject and, when
							// true_description is non-empty, that text in green brackets.
							q.setSub(tName
									+" "
									+ queObj.getString("subject")
									+ (TextUtils.isEmpty(queObj.getString("true_description")) ? "" : "<font color=\"#81B91C\">[" + queObj.getString("true_description") + "]</font>"));
							for(int i=0;i<chilArray.length();i++){
								JSONObject tobj = chilArray.getJSONObject(i);
								// JSONObject.get returns the stored object, so this matches only
								// when the id is a JSON string equal to queId. With no match, q
								// keeps just the heading and has no type or options.
								if(tobj.get("id").equals(queId)){
									// The child's own subject is appended after the shared parent
									// heading.
									q.setSub(q.getSub() + tobj.getString("subject"));
									// The type comes from the parent object, not from the child.
									q.setType(queObj.getString("type"));
									q.setOpt1("A、"+tobj.getString("answer1"));
									q.setOpt2("B、"+tobj.getString("answer2"));
									q.setOpt3("C、"+tobj.getString("answer3"));
									q.setOpt4("D、"+tobj.getString("answer4"));
									
									/*---------防止选项E为空时在listview中占位-----------*/
									if(!TextUtils.isEmpty(tobj.getString("answer5")))
										q.setOpt5("E、"+tobj.getString("answer5"));
									
									q.setJx("<font color=\"#0079AA\">[解析]</font>"+tobj.getString("analysis")+"<br />");
									q.setZsd("<font color=\"#0079AA\">[知识点]</font>"+tobj.getString("point")+"<br />");
								}
							}
						}else{
							q.setSub(tName
									+" "
									+ queObj.getString("subject")
									+ (TextUtils.isEmpty(queObj.getString("true_description")) ? "" : "<font color=\"#81B91C\">[" + queObj.getString("true_description") + "]</font>"));
							q.setType(queObj.getString("type"));
							// Types "3" and "9" get no A to E options; the analysis and knowledge
							// point are still set.
							if(!queObj.getString("type").equals("3")&&!queObj.getString("type").equals("9")){
								q.setOpt1("A、"+queObj.getString("answer1"));
								q.setOpt2("B、"+queObj.getString("answer2"));
								q.setOpt3("C、"+queObj.getString("answer3"));
								q.setOpt4("D、"+queObj.getString("answer4"));
								
								/*---------防止选项E为空时在listview中占位-----------*/
								if(!TextUtils.isEmpty(queObj.getString("answer5")))
									q.setOpt5("E、"+queObj.getString("answer5"));
							}
							// Both texts are wrapped in HTML markup, with the label in blue and a
							// line break at the end.
							q.setJx("<font color=\"#0079AA\">[解析]</font>"+queObj.getString("analysis")+"<br />");
							q.setZsd("<font color=\"#0079AA\">[知识点]</font>"+queObj.getString("point")+"<br />");
						}
						/*----------展示----------*/
						List<Question> queList = new ArrayList<Question>();
						queList.add(q);
						listView.setAdapter(new ComQuetionAdapter(ComQueActivity.this, queList));
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception while parsing or binding closes the screen instead of
						// showing a partial question.
						finish();
					}		
				}
			}
		};
		
		// Read before the worker starts, so the request below sees these values.
		tName = getIntent().getStringExtra("tName");
		queId = getIntent().getStringExtra("queId");
		queType = getIntent().getStringExtra("queType");
		
		close = (TextView)findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				finish();
			}
		});
		
		listView = (ListView)findViewById(R.id.queListView);
		Util.showDialog(this,null);
		new Thread(new Runnable() {	
			public void run() {
				// Sent in finally, so the handler runs even when connectNet throws; the message
				// then carries no data.
				Message msg=new Message();
				try {
					HashMap<String, String> params=new HashMap<String, String>();
				    params.put("queId", queId);
					params.put("queType", queType);
					Bundle bundle=new Bundle();
					bundle.putString("jsonstr",HttpUtil.connectNet("getComQue.aspx",params,ComQueActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					handler.sendMessage(msg);
				}
				
			}
		}).start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and reports the key as unhandled; other keys get the default
		// handling.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
