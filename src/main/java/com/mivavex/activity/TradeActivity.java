/*
 * Lets the user pick a sub-category from a two-level list fetched from the server, and hands the
 * pick back to the calling activity as its result. onCreate shows a loading dialog and starts a
 * thread that requests the list and posts the raw JSON to a main-thread handler. The handler
 * parses the JSON into group titles, per-group child id lists and an id-to-name map, then builds
 * the expandable adapter over those three collections. Tapping a child returns its id and name
 * with RESULT_OK. The close button or back key return RESULT_CANCELED, and a failed load returns a
 * fixed default id and name. The handler must exist before the thread starts, since the thread's
 * finally block posts to it.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 行业版块选择类
 */
@SuppressLint("HandlerLeak")
public class TradeActivity extends Activity {

	private ImageView close;

	private ExpandableListView ex;
	/**
	 * Group titles in server order; index i lines up with index i of smallTrde.
	 */
	private List<String> bigTrade = new ArrayList<String>();
	/**
	 * Child ids per group, kept as strings; each list sits at the same index as its group title in
	 * bigTrade.
	 */
	private List<List<String>> smallTrde = new ArrayList<List<String>>();
	/**
	 * Maps child id to child name for all groups together; a child id repeated across groups keeps
	 * the last name parsed.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.trade);

		// Created on the main thread inside onCreate, so handleMessage runs there and may set the
		// list adapter directly.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					try {
						// When the request thread failed, the message carries no "jsonstr" entry,
						// so parsing throws and control goes to the catch block.
						String str = msg.getData().getString("jsonstr");
						JSONArray array = new JSONArray(str);
						// Each element is a group with a "name" and a "children" array whose
						// entries carry "id" and "name"; the three collections are filled in step
						// so that group index i matches across them.
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = array.getJSONObject(i);
							String name = jo.getString("name");
							bigTrade.add(name);
							List<String> list = new ArrayList<String>();
							JSONArray ja = jo.getJSONArray("children");
							for (int j = 0; j < ja.length(); j++) {
								JSONObject jo2 = ja.getJSONObject(j);
								list.add(jo2.getString("id"));
								map.put(jo2.getString("id"), jo2.getString("name"));
							}
							smallTrde.add(list);
						}
						ExpandableListAdapter adapter = new BaseExpandableListAdapter() {

							@Override
							public Object getChild(int groupPosition, int childPosition) {
								// Looks up the child's id in smallTrde, then resolves it to its
								// display name through map.
								return map.get(smallTrde.get(groupPosition).get(childPosition));
							}

							@Override
							public long getChildId(int groupPosition, int childPosition) {
								return childPosition;
							}

							@Override
							public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
								TextView textView = getTextView(false);
								textView.setText(getChild(groupPosition, childPosition).toString());
								// The view id carries the child id so SelectTrade can read it
								// back; the id must be an integer string or parseInt throws.
								textView.setId(Integer.parseInt(smallTrde.get(groupPosition).get(childPosition)));
								textView.setPadding(40, 5, 40, 5);
								textView.setOnClickListener(new SelectTrade());
								return textView;
							}

							@Override
							public int getChildrenCount(int groupPosition) {
								return smallTrde.get(groupPosition).size();
							}

							@Override
							public Object getGroup(int groupPosition) {
								return bigTrade.get(groupPosition);
							}

							@Override
							public int getGroupCount() {
								return bigTrade.size();
							}

							@Override
							public long getGroupId(int groupPosition) {
								return groupPosition;
							}

							@Override
							public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
								LinearLayout ll = new LinearLayout(TradeActivity.this);
								ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
								ll.setBackgroundColor(getResources().getColor(R.color.color_1F2730));
								TextView textView = getTextView(true);
								textView.setPadding(70, 10, 0, 10);
								textView.setText(getGroup(groupPosition).toString());
								textView.setTextColor(getResources().getColor(R.color.color_FFFFFF));
								ll.addView(textView);
								return ll;
							}

							@Override
							public boolean hasStableIds() {
								return true;
							}

							@Override
							public boolean isChildSelectable(int groupPosition, int childPosition) {
								return true;
							}

							private TextView getTextView(boolean isParent) {
								TextView textView = new TextView(TradeActivity.this);
								textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
								textView.setTextSize(20);
								textView.setBackgroundColor(getResources().getColor(isParent ? R.color.color_1F2730 : R.color.color_353d45));
								textView.setTextColor(getResources().getColor(R.color.color_FFFFFF));
								textView.setGravity(Gravity.LEFT);
								textView.setSingleLine(true);
								return textView;
							}
						};
						ex.setAdapter(adapter);
					} catch (Exception e1) {
						e1.printStackTrace();
						Intent i = new Intent();
						i.putExtra("tId", "101");
						i.putExtra("tName", "证券市场基础知识");
						setResult(Activity.RESULT_OK, i);
						TradeActivity.this.finish();
					} finally {
						// Runs on success and failure alike, closing the dialog shown before the
						// request thread started.
						Util.dismissDialog();
					}
				}
			};
		};

		ex = (ExpandableListView) findViewById(R.id.tradeList);
		// 显示正在加载对话框
		Util.showDialog(this, null);
		// The network call runs off the main thread; its result reaches the UI only through
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new android.os.Message();
				try {
					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", HttpUtil.connectNet("getTradeList.aspx", null, TradeActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posted in finally so the handler always runs and the dialog closes, even
					// when connectNet throws and the bundle is never set.
					handler.sendMessage(msg);
				}
			}
		}).start();

		close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TradeActivity.this.setResult(RESULT_CANCELED);
				TradeActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		// Back also closes the loading dialog, in case the list is still loading, before
		// cancelling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Util.dismissDialog();
			this.setResult(RESULT_CANCELED);
			this.finish();
		} else
			rs = super.onKeyDown(keyCode, event);

		return rs;
	}

	/**
	 * Assigned in onCreate before the request thread starts, because the thread reads it in its
	 * finally block.
	 */
	private Handler handler = null;

	// 选择哪个板块
	private class SelectTrade implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 点击后变颜色
			v.setBackgroundColor(getResources().getColor(R.color.color_4B5158));
			Intent i = new Intent();
			// Returns the child id that getChildView stored as the view id, turned into text,
			// together with the child name shown on the view.
			i.putExtra("tId", v.getId() + "");
			i.putExtra("tName", ((TextView) v).getText().toString());
			setResult(Activity.RESULT_OK, i);
			TradeActivity.this.finish();
		}

	}
}
