/*
 * Shows a list of papers fetched from the server, under a header of four labels. initData makes
 * the network call on a worker thread and always posts a Message to the Handler, even on failure.
 * The Handler parses the JSON on the UI thread, fills the header, rebuilds paperList and attaches
 * a new adapter. Picking a trade returns a tId through onActivityResult, and the next initData
 * sends it once. onResume reloads on every resume except the first, and each row's button starts
 * an unscored paper or opens a scored one.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.service.MainService;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PaperActivity extends Activity {
	/**
	 * Shared by the Handler and every PaperListAdapter, which keeps this same list reference, so
	 * the clear in the Handler also empties the data behind the adapter still attached.
	 */
	private List<Map<String, String>> paperList = new ArrayList<Map<String, String>>();
	private TextView selectTrade, userScore, onlinNum, needStudy;
	/**
	 * newTid is written by onActivityResult and read and nulled by the worker thread. isPay starts
	 * as "0", is replaced by the fifth header value, and doPaper blocks on "0".
	 */
	private String newTid, isPay = "0";
	private ListView paperListView;
	private Handler handler = null;
	/**
	 * onCreate sets this to false so the first onResume neither reloads nor repeats the load
	 * onCreate already started; that resume flips it back to true.
	 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.addActivity(this);
		setContentView(R.layout.paper);

		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					try {
						String jsonstr = msg.getData().getString("jsonstr");
						// 标题栏
						String[] sts = Util.getTop(jsonstr, PaperActivity.this);
						selectTrade.setText(sts[0]);
						onlinNum.setText(sts[1]);
						userScore.setText(sts[2]);
						needStudy.setText(sts[3]);
						isPay = sts[4];

						paperList.clear();
						// Element 1 of the top-level array holds the papers. Any exception in
						// parsing, including from a response that could not be read, leads to
						// MainService.reLogin, and the finally block closes the loading dialog
						// either way.
						JSONArray jsonarray = new JSONArray(jsonstr).getJSONArray(1);
						if (jsonarray != null) {
							for (int i = 0; i < jsonarray.length(); i++) {
								JSONObject d = jsonarray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", d.getString("id"));
								map.put("name", d.getString("name"));
								map.put("time", d.getString("time"));
								String score = d.getString("score");
								// A paper with an empty score gets no "score" key, and the adapter
								// treats null and empty alike as not yet done.
								if (!TextUtils.isEmpty(score)) {
									map.put("score", score);
								}
								paperList.add(map);
							}
							paperListView.setAdapter(null);
							paperListView.setAdapter(new PaperListAdapter(PaperActivity.this, paperList));
						}
					} catch (Exception e) {
						e.printStackTrace();
						MainService.reLogin(PaperActivity.this);
					} finally {
						Util.dismissDialog();
					}
				}
			}
		};

		isRefresh = false;
		// 加载数据
		initData();

		// These lookups run after initData starts, but handleMessage runs on this same UI thread,
		// so it cannot run before onCreate returns and the fields are set.
		selectTrade = (TextView) findViewById(R.id.selectTrade);
		selectTrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(new Intent(PaperActivity.this, TradeActivity.class), 1);
			}
		});
		userScore = (TextView) findViewById(R.id.userScore);
		onlinNum = (TextView) findViewById(R.id.onlinNum);
		needStudy = (TextView) findViewById(R.id.needStudy);
		paperListView = (ListView) findViewById(R.id.paperListView);
	}

	/** 加载数据 */
	private void initData() {
		Util.showDialog(this, null);
		new Thread(new Runnable() {
			public void run() {
				// Created outside the try so that a failed request still sends a message with no
				// data; parsing then fails in the Handler.
				Message msg = new Message();
				try {
					Bundle bundle = new Bundle();
					HashMap<String, String> param = new HashMap<String, String>();
					String userTradeId = ShareData.getUserTradeId(PaperActivity.this);
					param.put("model", "2");
					if (!TextUtils.isEmpty(userTradeId)) {
						param.put("utId", userTradeId);
					}
					// The chosen trade is sent on one request only, then cleared.
					if (!TextUtils.isEmpty(newTid)) {
						param.put("tId", newTid);
						newTid = null;
					}
					String jsonstr = HttpUtil.connectNet("getPaperStudy.aspx", param, PaperActivity.this);
					bundle.putString("jsonstr", jsonstr);
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Only stored here; onResume runs after this callback and its reload sends the new
			// tId.
			newTid = data.getExtras().getString("tId");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isRefresh) {
			if (MainService.checkNet(this, true)) {
				// 加载数据
				initData();
			}
		} else {
			isRefresh = true;
		}
	}

	/**
	 * 监听返回键
	 */
	@Override
	public void onBackPressed() {
		// 隐藏程序
		Intent i = new Intent(Intent.ACTION_MAIN);
		// Back starts the home screen instead of finishing, so this activity stays in its task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	// 列表
	private class PaperListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		List<Map<String, String>> listItems;

		public PaperListAdapter(Context context, List<Map<String, String>> listItems) {
			layoutInflater = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup arg2) {
			// Copied into a final local so the click listener acts on this row's index.
			final int selectId = position;
			// 自定义视图
			ListItemViw listItemView = null;
			// The row layout is inflated only when there is no view to recycle; its child views
			// are cached in the tag for reuse.
			if (convertView == null) {
				// 获取list_item布局文件的视图
				listItemView = new ListItemViw();
				convertView = layoutInflater.inflate(R.layout.paper_list, null);
				// 获取布局中的控件
				listItemView.paperListLayout = (LinearLayout) convertView.findViewById(R.id.paperListLayout);
				listItemView.paperName = (TextView) convertView.findViewById(R.id.paperName);
				listItemView.toDo = (TextView) convertView.findViewById(R.id.toDo);
				// 设置控件集到convertView
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemViw) convertView.getTag();
			}

			// Row backgrounds cycle through three colours: positions 0, 3, 6 get 20201E, positions
			// 1, 4 get 2B2B29, and positions 2, 5 get 353432.
			int colorId = R.color.color_20201E;
			if (position % 3 == 1) {
				colorId = R.color.color_2B2B29;
			} else if (position % 3 == 2) {
				colorId = R.color.color_353432;
			}
			listItemView.paperListLayout.setBackgroundColor(convertView.getResources().getColor(colorId));
			listItemView.paperName.setText(paperName(listItems.get(position).get("name"), listItems.get(position).get(
					"time"), convertView));
			listItemView.toDo.setText(toDo(listItems.get(position).get("score"), convertView));
			// Scored rows get a grey button and unscored rows a green one.
			colorId = R.color.color_4C4C4C;
			if (TextUtils.isEmpty(listItems.get(position).get("score"))) {
				colorId = R.color.color_82AE50;
			}
			listItemView.toDo.setBackgroundColor(convertView.getResources().getColor(colorId));
			// 确定列表按钮
			listItemView.toDo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (TextUtils.isEmpty(listItems.get(selectId).get("score"))) {
						doPaper(selectId);
					} else {
						seePaper(selectId);
					}
				}
			});
			return convertView;
		}

		/**
		 * 自定义控件集合
		 */
		public final class ListItemViw {
			public LinearLayout paperListLayout;
			public TextView paperName, toDo;
		}

		/** 试卷信息 */
		private SpannableString paperName(String name, String time, View convertView) {
			// Breaks the line after the first "》": "《A》B" becomes "《A》\nB" followed by six
			// ideographic spaces. If there is no "》", index is -1, so the text starts with "\n"
			// and then the whole name.
			int index = name.indexOf("》");
			String result = name.substring(0, index + 1) + "\n" + name.substring(index + 1, name.length())
					+ "\u3000\u3000\u3000\u3000\u3000\u3000";
			// 名称部分（含换行与空白）的长度
			int nameLength = result.length();
			result += time;
			SpannableString spanableInfo = new SpannableString(result);

			RelativeSizeSpan NameSpan = new RelativeSizeSpan(1.0f);
			RelativeSizeSpan TimeSpan = new RelativeSizeSpan(0.5f);
			// The name part is drawn at full size and the trailing time at half size.
			spanableInfo.setSpan(NameSpan, 0, nameLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			spanableInfo.setSpan(TimeSpan, nameLength, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spanableInfo;
		}

		/** 去做试卷 */
		private SpannableString toDo(String score, View convertView) {
			String result;
			SpannableString spanable = null;
			if (TextUtils.isEmpty(score)) {
				result = "GO";
				spanable = new SpannableString(result);
				spanable.setSpan(new RelativeSizeSpan(1.5f), 0, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} else {
				// One-digit scores are padded: "5" becomes "05分", with the digits at 1.5× size and
				// "分" at 0.5×.
				if (score.length() == 1) {
					score = "0" + score;
				}
				result = score + "分";
				spanable = new SpannableString(result);
				spanable.setSpan(new RelativeSizeSpan(1.5f), 0, score.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				spanable.setSpan(new RelativeSizeSpan(0.5f), score.length(), result.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return spanable;
		}

		/** 做试卷 */
		private void doPaper(int postion) {
			// The visitor and payment checks apply only when more than one paper is listed; with
			// one paper it opens directly. A visitor is sent to registration, and isPay "0" opens
			// MainActivity with model "3".
			if (paperList != null && paperList.size() > 1) {
				if (HttpUtil.isVisitor()) {
					new AlertDialog.Builder(PaperActivity.this).setMessage("您是游客，请注册！").setPositiveButton("注册",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(PaperActivity.this, RegisterActivity.class));
								}
							}).create().show();
					return;
				}
				if (isPay.equals("0")) {
					new AlertDialog.Builder(PaperActivity.this).setMessage("\n有偿服务，请购买！\n").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(PaperActivity.this, MainActivity.class);
									i.putExtra("model", "3");
									startActivity(i);
								}
							}).create().show();
					return;
				}
			}
			Intent i = new Intent(PaperActivity.this, GoPaperActivity.class);
			// The paper id from the row is passed as "pId".
			i.putExtra("pId", listItems.get(postion).get("id"));
			startActivity(i);
		}

		/** 看试卷 */
		private void seePaper(int postion) {
			Intent i = new Intent(PaperActivity.this, SeePaperActivity.class);
			i.putExtra("pId", listItems.get(postion).get("id"));
			startActivity(i);
		}
	}
}
