package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description This class is associated with settrade.xml file.<br>
 *             The file has only ListView in the middle of page,<br>
 *             thus, initialize view more easily.<br>
 *             In this class, override many methods of SetTradeAdapter to implement ListView<br>
 */

@SuppressLint("HandlerLeak")
public class SetTradeActivity extends Activity {
	private ImageView close; // close this page without save
	private Handler handler;
	private ListView tradeListView; // list view where reside all trades title.

	private List<List<String[]>> list; // list of list of trade
	private Set<String> set; // set of selected trade

	/**
	 * Rows of up to three trades, built from the server reply; each String[] is {id, name,
	 * checked}.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settrade);

		/**
		 * msg.what == 1 populate list beautifully.<br>
		 * msg.what == 2 finish this acitvity after personal trades
		 * have been submitted.<br>
		 */
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// what 1 carries the trade list from initData; what 2 follows a submit and always
				// closes the page, whether or not the request succeeded.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 1:
						try {
							// get data from json string
							JSONArray array = new JSONArray(msg.getData()
									.getString("jsonstr"));
							// Items are grouped three per row. A new row starts at every index
							// divisible by 3 and is closed at index%3 == 2 or at the last item.
							// For example, 7 items give rows of 3, 3 and 1, so only the last row
							// can be shorter than three.
							list = new ArrayList<List<String[]>>();
							List<String[]> tempList = null;
							// begin to traverse json array
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								if (i % 3 == 0)
									tempList = new ArrayList<String[]>();
								String[] stres = {
										obj.getString("id"),
										obj.getString("name"),
										obj.getString("checked") // 1表示被选中的，0表示未被选中
								};
								// if trades have been selected store them
								if (stres[2].equals("1"))
									set.add(stres[0]);

								tempList.add(stres);
								if (i == array.length() - 1
										|| i % 3 == 2) 
									list.add(tempList);
							}
							tradeListView.setAdapter(new SetTradeAdapter(
									SetTradeActivity.this, list));
						} catch (Exception e) {
							e.printStackTrace();
							// If the fetch failed, no jsonstr was stored, so parsing fails here
							// and the page closes instead of showing an empty list.
							finish();
						} finally {
							// The dialog opened in initData is dismissed on both success and
							// failure.
							Util.dismissDialog();
						}

						break;

					case 2:
						// make sure activity shutdown correctly: the submit dialog is closed first.
						Util.dismissDialog();
						finish();
						break;
					}
				}
			}
		};

		close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		tradeListView = (ListView) findViewById(R.id.tradeListView);
		initData();
		set = new HashSet<String>();
	}

	/**
	 * Description
	 *            initiate data to populate
	 */
	private void initData() {
		// The reply is always posted as what 1, even when the request threw, so the handler is the
		// one place that dismisses the loading dialog.
		Util.showDialog(this, null); // loading dailog
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Bundle bundle = new Bundle();

					bundle.putString("jsonstr", HttpUtil.connectNet(
							"getGoodAt.aspx", null, SetTradeActivity.this));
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

	// back key closes this page
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();

			// The page is already finishing, so the back event is not passed on.
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Description This class is to populate list view <br>
	 */
	class SetTradeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<List<String[]>> listStr;

		/**
		 * Description Constructor with args
		 * 
		 * @param context
		 * @param listStr
		 *            list to populate list view.
		 */
		public SetTradeAdapter(Context context, List<List<String[]>> listStr) {
			mInflater = LayoutInflater.from(context);
			this.listStr = listStr;
		}

		@Override
		public int getCount() {
			return listStr.size();
		}

		@Override
		public Object getItem(int position) {
			return listStr.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final List<String[]> list = listStr.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.trade_list, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.trade1 = (TextView) convertView.findViewById(R.id.trade1);
				holder.trade2 = (TextView) convertView.findViewById(R.id.trade2);
				holder.trade3 = (TextView) convertView.findViewById(R.id.trade3);
				holder.ok = (TextView) convertView.findViewById(R.id.ok);
			} else
				holder = (ViewHolder) convertView.getTag();
			
			// used for controlling select state
			final Drawable drawable1 = convertView.getResources().getDrawable(
					R.drawable.checkbox);
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
			final Drawable drawable2 = convertView.getResources().getDrawable(
					R.drawable.checkbox2);
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
			// Recycled rows may have had trade2 or trade3 hidden by a short last row, so all three
			// are made visible again first.
			holder.trade1.setVisibility(View.VISIBLE);
			holder.trade2.setVisibility(View.VISIBLE);
			holder.trade3.setVisibility(View.VISIBLE);
			
			final TextView t0 = holder.trade1;
			final TextView t1 = holder.trade2;
			final TextView t2 = holder.trade3;
			// if is the last item, then will show 'ok' button
			if (position == getCount() - 1) {
				holder.ok.setVisibility(View.VISIBLE);
				holder.ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With nothing selected, tapping ok does nothing and the page stays open.
						if(!set.isEmpty()){
							// show loading dialog
							Util.showDialog(SetTradeActivity.this, "正在提交...");
							new Thread(new Runnable() {
								@Override
								public void run() {
									Message msg = new Message();
									try {
										// traverse set and store the data into string buffer
										StringBuilder sb = new StringBuilder();
										for (String string : set) 
											sb.append(string).append(",");
										HashMap<String, String> map = new HashMap<String, String>();
										map.put("goodAt", sb.toString());

										Bundle bundle = new Bundle();
										bundle.putString("jsonstr",
												HttpUtil.connectNet("setGoodAt.aspx", map,
														SetTradeActivity.this));
										msg.setData(bundle);
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										msg.what = 2;
										handler.sendMessage(msg);
									}
								}
							}).start();
						}
					} 
				});
				
				// determine trade1 if is selected
				if(set.contains(list.get(0)[0]))
					holder.trade1.setCompoundDrawables(drawable2, null, null, null);
				else
					holder.trade1.setCompoundDrawables(drawable1, null, null, null);
				holder.trade1.setText(list.get(0)[1]);
				// add onclick listener and control select state for trade1
				holder.trade1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(set.contains(list.get(0)[0])){
							set.remove(list.get(0)[0]);
							t0.setCompoundDrawables(drawable1, null, null, null);
						} 
						else{
							set.add(list.get(0)[0]);
							t0.setCompoundDrawables(drawable2, null, null, null);
						}
					}
				});
				
				// determine whether trade2 exists
				if(list.size() >= 2){
					if(set.contains(list.get(1)[0]))
						holder.trade2.setCompoundDrawables(drawable2, null, null, null);
					else
						holder.trade2.setCompoundDrawables(drawable1, null, null, null);
					holder.trade2.setText(list.get(1)[1]);
					// add onclick listener and control select state for trade2
					holder.trade2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(set.contains(list.get(1)[0])){
								set.remove(list.get(1)[0]);
								t1.setCompoundDrawables(drawable1, null, null, null);
							} 
							else{
								set.add(list.get(1)[0]);
								t1.setCompoundDrawables(drawable2, null, null, null);
							}
						}
					});
					// With exactly two trades, only the third cell is hidden; the case of fewer
					// than two is handled below.
					if(list.size() == 2)
						holder.trade3.setVisibility(View.INVISIBLE);
				}
				if(list.size() == 3){
					// determine whether trade3 exists
					if(set.contains(list.get(2)[0]))
						holder.trade3.setCompoundDrawables(drawable2, null, null, null);
					else
						holder.trade3.setCompoundDrawables(drawable1, null, null, null);
					holder.trade3.setText(list.get(2)[1]);
					// add onclick listener and control select state for trade3
					holder.trade3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(set.contains(list.get(2)[0])){
								set.remove(list.get(2)[0]);
								t2.setCompoundDrawables(drawable1, null, null, null);
							} 
							else{
								set.add(list.get(2)[0]);
								t2.setCompoundDrawables(drawable2, null, null, null);
							}
						}
					});
				} else if(list.size() < 2){
					// make both trade2 and trade3 invisible
					holder.trade2.setVisibility(View.INVISIBLE);
					holder.trade3.setVisibility(View.INVISIBLE);
				}
			} else {
				// ok button is invisible
				holder.ok.setVisibility(View.GONE);	
				
				// determine if trade1 is selected
				if(set.contains(list.get(0)[0]))
					holder.trade1.setCompoundDrawables(drawable2, null, null, null);
				else
					holder.trade1.setCompoundDrawables(drawable1, null, null, null);
				holder.trade1.setText(list.get(0)[1]);
				// add onclick listener and control select state for trade1
				holder.trade1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(set.contains(list.get(0)[0])){
							set.remove(list.get(0)[0]);
							t0.setCompoundDrawables(drawable1, null, null, null);
						} 
						else{
							set.add(list.get(0)[0]);
							t0.setCompoundDrawables(drawable2, null, null, null);
						}
					}
				});
				
				// determine if trade2 is selected
				if(set.contains(list.get(1)[0]))
					holder.trade2.setCompoundDrawables(drawable2, null, null, null);
				else
					holder.trade2.setCompoundDrawables(drawable1, null, null, null);
				holder.trade2.setText(list.get(1)[1]);
				// add onclick listener and control select state for trade2
				holder.trade2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(set.contains(list.get(1)[0])){
							set.remove(list.get(1)[0]);
							t1.setCompoundDrawables(drawable1, null, null, null);
						} 
						else{
							set.add(list.get(1)[0]);
							t1.setCompoundDrawables(drawable2, null, null, null);
						}
					}
				});
				
				// determine if trade3 is selected
				if(set.contains(list.get(2)[0]))
					holder.trade3.setCompoundDrawables(drawable2, null, null, null);
				else
					holder.trade3.setCompoundDrawables(drawable1, null, null, null);
				holder.trade3.setText(list.get(2)[1]);
				// add onclick listener and control select state for trade3
				holder.trade3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(set.contains(list.get(2)[0])){
							set.remove(list.get(2)[0]);
							t2.setCompoundDrawables(drawable1, null, null, null);
						} 
						else{
							set.add(list.get(2)[0]);
							t2.setCompoundDrawables(drawable2, null, null, null);
						}
					}
				});
			} 
			return convertView;
		}
	}

	class ViewHolder {
		public TextView trade1; 
		public TextView trade2; 
		public TextView trade3;
		public TextView ok; 
	}
}
