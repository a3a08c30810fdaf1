/*
 * Lets the user pick one question number from up to four groups and returns the choice to the
 * caller. onCreate parses the "jsonstr" extra: its "key" field names the groups present, separated
 * by "|", and each named group is an array whose "bj" values become cell backgrounds. Each radio
 * button records its group in type and swaps the grid adapter through showList. Tapping a number
 * goes through MyOnclick to the handler, which returns type and the zero-based index with
 * RESULT_OK, while close and back return RESULT_CANCELED.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class SelectQuestionActivity extends Activity {
	private ListView numListView;

	private RadioButton oneQuestion;
	private RadioButton twoQuestion;
	private RadioButton threeQuestion;
	private RadioButton fourQuestion;

	private Handler handler;
	private ImageView close;
	
	// Group of the list on screen, sent back as the "type" extra; it starts at "1" because the
	// first adapter shown holds the "one" group.
	private String type="1";
	// One map per question holding only "bj", a drawable resource id used as that number's
	// background; each list stays null when its group is not named in "key".
	private List<Map<String, Integer>> oneList;

	private List<Map<String, Integer>> twoList;

	private List<Map<String, Integer>> threeList;

	private List<Map<String, Integer>> fourList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_question);
		// Only MyOnclick sends here, so every message carries an "index"; the handler pairs it
		// with the current type and closes the screen with RESULT_OK.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					Intent intent = new Intent();
					intent.putExtra("type", type);
					intent.putExtra("index", msg.getData().getString("index"));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}

		};

		close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		oneQuestion = (RadioButton) findViewById(R.id.oneQuestion);
		oneQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				type="1";
				showList(1);
			}
		});
		twoQuestion = (RadioButton) findViewById(R.id.twoQuestion);
		twoQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type="2";
				showList(2);
			}

		});
		threeQuestion = (RadioButton) findViewById(R.id.threeQuestion);
		threeQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type="3";
				showList(3);
			}

		});
		fourQuestion = (RadioButton) findViewById(R.id.fourQuestion);
		fourQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type="4";
				showList(4);
			}

		});
		numListView = (ListView) findViewById(R.id.numListView);

		try {
			String jsonstr = getIntent().getStringExtra("jsonstr");
			JSONObject jsonObject = new JSONObject(jsonstr);
			// The split takes a regex, so the pipe is escaped: "one|three" gives two groups. Any
			// name other than one, two or three falls to the last branch and reads the "four"
			// array.
			String[] key = jsonObject.getString("key").split("\\|");
			for (String k : key) {
				if (k.equals("one")) {
					JSONArray jsonArray = jsonObject.getJSONArray("one");
					oneList = new ArrayList<Map<String, Integer>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, Integer> map = new HashMap<String, Integer>();
						map.put("bj", json.getInt("bj"));
						oneList.add(map);
					}
				} else if (k.equals("two")) {
					JSONArray jsonArray = jsonObject.getJSONArray("two");
					twoList = new ArrayList<Map<String, Integer>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, Integer> map = new HashMap<String, Integer>();
						map.put("bj", json.getInt("bj"));
						twoList.add(map);
					}
				} else if (k.equals("three")) {
					JSONArray jsonArray = jsonObject.getJSONArray("three");
					threeList = new ArrayList<Map<String, Integer>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, Integer> map = new HashMap<String, Integer>();
						map.put("bj", json.getInt("bj"));
						threeList.add(map);

					}
				} else {
					JSONArray jsonArray = jsonObject.getJSONArray("four");
					fourList = new ArrayList<Map<String, Integer>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						Map<String, Integer> map = new HashMap<String, Integer>();
						map.put("bj", json.getInt("bj"));
						fourList.add(map);
					}
				}
			}
			// The "one" group is shown first to match the default type.
			numListView.setAdapter(new NumListViewAdapter(this, oneList));

			// Groups absent from the key leave their list null, so their buttons are removed from
			// the layout.
			if (twoList == null) {
				twoQuestion.setVisibility(View.GONE);
			}
			if (threeList == null) {
				threeQuestion.setVisibility(View.GONE);
			}
			if (fourList == null) {
				fourQuestion.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private void showList(int type) {
		switch (type) {
		case 1:
			// A missing group keeps the current adapter; an empty one shows no numbers, so no
			// number of another group is returned with its type.
			if (oneList != null) {
				numListView
						.setAdapter(new NumListViewAdapter(this, oneList));
			}
			break;
		case 2:
			if (twoList != null) {
				numListView
						.setAdapter(new NumListViewAdapter(this, twoList));
			}
			break;
		case 3:
			if (threeList != null) {
				numListView.setAdapter(new NumListViewAdapter(this,
						threeList));
			}
			break;
		case 4:
			if (fourList != null) {
				numListView.setAdapter(new NumListViewAdapter(this,
						fourList));
			}
			break;
		}
	}

	private class MyOnclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TextView tv = ((TextView) v);
			Message msg = new Message();
			Bundle b = new Bundle();
			// The cell text is the one-based number, so subtracting 1 gives the list index:
			// tapping "7" sends "6".
			b.putString("index", (Integer.parseInt(tv.getText() + "") - 1) + "");
			msg.setData(b);
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	// Lays a group out six numbers per row; row position p shows numbers p*6+1 through p*6+6.
	private class NumListViewAdapter extends BaseAdapter {

		private List<Map<String, Integer>> listItems;// 数据
		private LayoutInflater layoutInflater;

		public NumListViewAdapter(Context context,
				List<Map<String, Integer>> listItems) {
			this.layoutInflater = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			// Rounds the row count up so a partial last row is kept: 13 items give 13/6 = 2 full
			// rows plus 1, so 3 rows.
			return listItems.size() / 6 + (listItems.size() % 6 == 0 ? 0 : 1);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is stored as the row's tag so recycled rows skip the six findViewById
			// lookups.
			ListItemViw listItemViw = null;
			if (convertView == null) {
				listItemViw = new ListItemViw();
				convertView = layoutInflater.inflate(R.layout.question_num_list,
						null);
				listItemViw.num1 = (TextView) convertView.findViewById(R.id.num1);
				listItemViw.num2 = (TextView) convertView.findViewById(R.id.num2);
				listItemViw.num3 = (TextView) convertView.findViewById(R.id.num3);
				listItemViw.num4 = (TextView) convertView.findViewById(R.id.num4);
				listItemViw.num5 = (TextView) convertView.findViewById(R.id.num5);
				listItemViw.num6 = (TextView) convertView.findViewById(R.id.num6);

				convertView.setTag(listItemViw);
			} else {
				listItemViw = (ListItemViw) convertView.getTag();
			}

			// A recycled row may still have cells hidden from an earlier short last row, so all
			// six are made visible before the bounds checks below hide the unused ones again.
			listItemViw.num1.setVisibility(View.VISIBLE);
			listItemViw.num1.setOnClickListener(new MyOnclick());
			listItemViw.num2.setVisibility(View.VISIBLE);
			listItemViw.num2.setOnClickListener(new MyOnclick());
			listItemViw.num3.setVisibility(View.VISIBLE);
			listItemViw.num3.setOnClickListener(new MyOnclick());
			listItemViw.num4.setVisibility(View.VISIBLE);
			listItemViw.num4.setOnClickListener(new MyOnclick());
			listItemViw.num5.setVisibility(View.VISIBLE);
			listItemViw.num5.setOnClickListener(new MyOnclick());
			listItemViw.num6.setVisibility(View.VISIBLE);
			listItemViw.num6.setOnClickListener(new MyOnclick());
			// The first cell always has an item, because every row below getCount starts at an
			// existing index.
			listItemViw.num1.setText((position * 6 + 1) + "");
			listItemViw.num1
					.setBackgroundResource((listItems.get(position * 6)).get("bj"));
			// Each later cell shows only if its item exists: with 13 items, row 2 shows 13 and
			// hides cells two to six, since index 13 is not below 13.
			if (position * 6 + 1 < listItems.size()) {
				listItemViw.num2.setText((position * 6 + 2) + "");
				listItemViw.num2
						.setBackgroundResource((listItems.get(position * 6 +1)).get("bj"));
			} else {
				listItemViw.num2.setVisibility(View.INVISIBLE);
			}

			if (position * 6 + 2 < listItems.size()) {
				listItemViw.num3.setText((position * 6 + 3) + "");
				listItemViw.num3
						.setBackgroundResource((listItems.get(position * 6 +2)).get("bj"));
			} else {
				listItemViw.num3.setVisibility(View.INVISIBLE);
			}

			if (position * 6 + 3 < listItems.size()) {
				listItemViw.num4.setText((position * 6 + 4) + "");
				listItemViw.num4
						.setBackgroundResource((listItems.get(position * 6 + 3)).get("bj"));
			} else {
				listItemViw.num4.setVisibility(View.INVISIBLE);
			}

			if (position * 6 + 4 < listItems.size()) {
				listItemViw.num5.setText((position * 6 + 5) + "");
				listItemViw.num5
						.setBackgroundResource((listItems.get(position * 6 + 4)).get("bj"));
			} else {
				listItemViw.num5.setVisibility(View.INVISIBLE);
			}

			if (position * 6 + 5 < listItems.size()) {
				listItemViw.num6.setText((position * 6 + 6) + "");
				listItemViw.num6
						.setBackgroundResource((listItems.get(position * 6 + 5)).get("bj"));
			} else {
				listItemViw.num6.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

		/**
		 * Holds the six cell views of one row layout.
		 */
		public final class ListItemViw {
			public TextView num1;
			public TextView num2;
			public TextView num3;
			public TextView num4;
			public TextView num5;
			public TextView num6;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
