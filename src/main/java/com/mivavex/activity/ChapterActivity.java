/*
 * Shows the chapter list for the user's current subject, two chapters per row. initData fetches
 * study data on a worker thread and always posts the JSON string to handler on the main thread.
 * The handler fills the header views from Util.getTop, parses chapters into chapterList and binds
 * a fresh ListViewAdapter. isRefresh makes the first onResume after onCreate skip a second fetch.
 * A subject id returned by TradeActivity is stored in newTid, sent with the next request and then
 * cleared.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.service.MainService;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ChapterActivity extends Activity{
	/**
	 * Each map holds cId, cName and over for one chapter; getChapterInfo(String) clears and
	 * refills it on every response.
	 */
	private List<Map<String,String>> chapterList = new ArrayList<Map<String,String>>();
	private TextView selectTrade,userScore,onlinNum,needStudy;
	private ListView chapterListView;
	/**
	 * Set by onActivityResult and read then nulled by the worker, so a chosen subject is sent in
	 * exactly one request.
	 */
	private String newTid;
	/**
	 * Takes stres[4] from each response; while it equals "0", selectChapter shows the purchase
	 * dialog for chapters past the first two.
	 */
	private String isPay = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.addActivity(this);
		setContentView(R.layout.chapter);
		
		// Built before initData starts the worker, so sendMessage always has a target, and bound
		// to the main thread's looper so it may touch views.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(!Thread.currentThread().isInterrupted()){
					try {
						// A failed request posts a message with no bundle entry, so data is null
						// then; any exception in this block leads to MainService.reLogin.
						String data = msg.getData().getString("jsonstr");
						String [] stres = Util.getTop(data, ChapterActivity.this);
						
						selectTrade.setText(stres[0]);
						onlinNum.setText(stres[1]);
						userScore.setText(stres[2]);
						needStudy.setText(stres[3]);
						
						// Refreshed on each response, so a purchase made in another screen takes
						// effect after the next reload.
						isPay = stres[4];
						
						getChapterInfo(data);
						// The adapter splits the list once in its constructor, so a new adapter
						// must be bound whenever chapterList changes.
						chapterListView.setAdapter(null);
						chapterListView.setAdapter(new ListViewAdapter(ChapterActivity.this, chapterList));
						
						/*---------第一次加载需要帮助-------*/
						if(ShareData.getHelp(ChapterActivity.this,0)){
							AlertDialog dialog=new AlertDialog.Builder(ChapterActivity.this)
							.setTitle("章节学习")
							.setMessage("按书本章节顺序排列，您可以选择任一章节开始学习，系统会根据您的学习情况展示出本章节的考点完成度 "+"。\n小提示：点击右上角的科目名称切换其它科目！")
							.setPositiveButton("我了解了", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int arg1) {
									dialog.dismiss();
								}
							}).create();
							dialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						MainService.reLogin(ChapterActivity.this);		
					}finally{
						// In finally so the loading dialog opened by initData closes even when
						// parsing fails.
						Util.dismissDialog();
					}
				}
			}
		};

		// onResume runs right after onCreate; false makes that call skip loading and reset the
		// flag, since initData is already called here.
		isRefresh = false;
		// The views below are looked up after the fetch starts; the handler still sees them set,
		// because it runs on this main thread only after onCreate returns.
		initData();

		selectTrade = (TextView)findViewById(R.id.selectTrade);
		selectTrade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(new Intent(ChapterActivity.this, TradeActivity.class), 1);
			}
		});
		
		userScore = (TextView)findViewById(R.id.userScore);
		onlinNum = (TextView)findViewById(R.id.onlinNum);
		needStudy = (TextView)findViewById(R.id.needStudy);
		chapterListView = (ListView)findViewById(R.id.chapterListView);
	}
	
	/**
	 * Field initializers run at construction, before onCreate, so placing them after the method
	 * doesn't delay them.
	 */
	private Handler handler = null;
	private boolean isRefresh = true;
	/*---------获得网络数据----------*/
	private void initData(){
		Util.showDialog(ChapterActivity.this,null);
		new Thread(new Runnable() {	
			public void run() {
				// Sent in finally, so the handler runs and dismisses the dialog even when
				// connectNet throws; the message then carries no data.
				Message msg = new Message();
				try {
					Bundle bundle = new Bundle();
					HashMap<String, String> params = new HashMap<String, String>();
					String utId = ShareData.getUserTradeId(ChapterActivity.this);
					params.put("model", "0");
					// utId is sent only when ShareData holds a non-empty value.
					if (!TextUtils.isEmpty(utId))
						params.put("utId", utId);
					if(!TextUtils.isEmpty(newTid)){
						params.put("tId", newTid);
						newTid = null;
					}
					bundle.putString("jsonstr", HttpUtil.connectNet("getChapterStudy.aspx", params,ChapterActivity.this));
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1&&resultCode==Activity.RESULT_OK){
			// onActivityResult runs before onResume, so the reload triggered there already carries
			// this tId.
			newTid = data.getExtras().getString("tId");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a return from another screen the data is fetched again, but only when
		// MainService.checkNet passes.
		if(isRefresh){
			if(MainService.checkNet(this,true))
				initData();
		}else{
			isRefresh = true;	
		}
	}
	
	@Override
    public void onBackPressed() {
		// Back goes to the home screen instead of finishing, so this activity stays in its task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addCategory(Intent.CATEGORY_HOME);
    	startActivity(intent);
	}
	
	/*---------------封装章节学习信息------------*/
	private void getChapterInfo(String jsonStr){
		chapterList.clear();
		
		try {
			JSONArray json = new JSONArray(jsonStr).getJSONArray(1);
			for(int i = 0;i<json.length();i++){
				JSONObject obj = json.getJSONObject(i);
				Map<String,String> map = new LinkedHashMap<String, String>();
				map.put("cId", obj.getString("cId"));
				map.put("cName", obj.getString("cName"));
				map.put("over", obj.getString("over"));
				chapterList.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/*-----------定义一个Adapter为ListView封装数据-----------*/
	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private List<Map<String,String>> singleListItems,doubleListItems;
		private Context con;
		
		public ListViewAdapter(Context context, List<Map<String,String>> listItems){
			this.con = context;
			layoutInflater = LayoutInflater.from(context);
			
			singleListItems = new ArrayList<Map<String,String>>();
			doubleListItems = new ArrayList<Map<String,String>>();
			
			/*---------分开集合数据----------*/
			for(int i =1;i<=listItems.size();i++){
				if(i%2==0){
					doubleListItems.add(listItems.get(i-1));
				}else{
					singleListItems.add(listItems.get(i-1));
				}
			}
		}
		
		/**
		 * Rows equal the left column size, which is ceil(n/2); for n = 0 the list shows no rows.
		 */
		public int getCount() {
			return singleListItems.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public final class ListItemViw {
			public TextView leftColor,rightColor,singleChapterInfo,doubleChapterInfo;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Copied into a final local so the click listeners below can capture the row position.
			final int selectId = position;
			ListItemViw listItemViw = null;
			if(convertView == null){
				listItemViw = new ListItemViw();
				convertView = layoutInflater.inflate(R.layout.chapter_list, null);
				
				listItemViw.leftColor = (TextView)convertView.findViewById(R.id.left_color);
				listItemViw.singleChapterInfo = (TextView)convertView.findViewById(R.id.singleChapterInfo);
				listItemViw.rightColor = (TextView)convertView.findViewById(R.id.right_color);
				listItemViw.doubleChapterInfo = (TextView)convertView.findViewById(R.id.doubleChapterInfo);
				
				// The holder is kept in the tag so a recycled row skips the findViewById calls.
				convertView.setTag(listItemViw);
			}else{
				listItemViw = (ListItemViw)convertView.getTag();
			}
			/*------判断是否被点击后恢复为未点击状态-------*/
			final int select = convertView.getResources().getColor(R.color.color_D9F4FF);
			final int unselect = convertView.getResources().getColor(R.color.color_FFFFFF);
			
			
			/*--------左右边颜色----------*/
			listItemViw.leftColor.setBackgroundColor(convertView.getResources().getColor(getOverLevel(singleListItems.get(position).get("over"))));
			
			/*-------左边内容--------*/
				listItemViw.singleChapterInfo.setBackgroundColor(unselect);
				listItemViw.singleChapterInfo.setText(getChapterInfo(singleListItems.get(position).get("cName"),singleListItems.get(position).get("over"),convertView));
				listItemViw.singleChapterInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 2*row is the chapter's 0-based index in chapterList: row 1's left cell
						// gives index 2, the third chapter.
						selectChapter(singleListItems.get(selectId).get("cId"),selectId*2);
						// The highlight is set only when the network check passes; the next bind
						// clears it.
						if(MainService.checkNet(con,false))
							v.setBackgroundColor(select);	
					}
				});

			/*------右边内容-------*/
			if(position<doubleListItems.size()){
				listItemViw.rightColor.setBackgroundColor(convertView.getResources().getColor(getOverLevel(doubleListItems.get(position).get("over"))));
					listItemViw.doubleChapterInfo.setBackgroundColor(unselect);
					listItemViw.doubleChapterInfo.setText(getChapterInfo(doubleListItems.get(position).get("cName"),doubleListItems.get(position).get("over"),convertView));
					listItemViw.doubleChapterInfo.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// (row+1)*2-1 equals 2*row+1: row 0's right cell gives index 1, so
							// chapters 0 and 1 skip the checks in selectChapter.
							selectChapter(doubleListItems.get(selectId).get("cId"),(selectId+1)*2-1);
							if(MainService.checkNet(con,false))
								v.setBackgroundColor(select);
						}
					});
			}else {
				// A reused row may still hold a chapter on the right, so the spare cell is
				// repainted, loses its click and is filled with blank text of the same height.
				listItemViw.rightColor.setBackgroundColor(convertView.getResources().getColor(R.color.color_FFFFFF));
				listItemViw.doubleChapterInfo.setBackgroundColor(unselect);
				listItemViw.doubleChapterInfo.setOnClickListener(null);
				/*-------设置右边的空白字符------*/
				listItemViw.doubleChapterInfo.setText(getChapterInfo(convertView));
			}
			return convertView;
		}
		
		/*-----------获得右边无字的内容------------*/
		private SpannableString getChapterInfo(View view){
			
			String cName = "";
			for( int i=0; i<20; i++)
				cName += "　";
			
			int ii = cName.length();
			String str = cName+"\n\n　　　";
			
			SpannableString ss = new SpannableString(str);	
			ss.setSpan(new RelativeSizeSpan(1.0f), 0, ii, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(view.getResources().getColor(R.color.color_404040)),0, ii,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			// From the newlines on, the text is drawn at 0.7 size in grey, matching the second
			// line of a filled cell.
			ss.setSpan(new RelativeSizeSpan(0.7f),ii,str.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(view.getResources().getColor(R.color.color_6D6A6A)),ii, str.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			

			return ss;
		}
		
		/*-----------获得封装后的章节学习信息--------------*/
		private SpannableString getChapterInfo(String cName,String over,View view){
			// Names are padded with full-width spaces to 20 characters or cut to 20 plus "..." so
			// every cell keeps the same width; "&nbsp;&nbsp;" becomes one space before counting.
			cName = cName.replace("&nbsp;&nbsp;", " ").replace("&nbsp;", "");
			
			// Example: a 6-character name gets 14 full-width spaces to reach 20; a 25-character
			// name becomes its first 20 plus "...", 23 characters.
			int ii = cName.length();
			
			if(ii<=20){
				int m = 20-ii;
				for(int i=0;i<m;i++){
					cName += "　";
				}
			}else{
				cName = cName.substring(0, 20) + "...";
			}
			// Recomputed so the large dark span covers the name together with its padding or
			// ellipsis.
			ii = cName.length();
			
			// over is inserted as given, without checking that it is numeric.
			String str = cName+"\n\n考点完成度："+ over +"%";
			
			SpannableString ss = new SpannableString(str);	
			ss.setSpan(new RelativeSizeSpan(1.0f), 0, ii, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(view.getResources().getColor(R.color.color_404040)),0, ii,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

			ss.setSpan(new RelativeSizeSpan(0.7f),ii,str.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ForegroundColorSpan(view.getResources().getColor(R.color.color_6D6A6A)),ii, str.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			return ss;
		}
		
		/*------获得over的颜色色阶-------*/
		private int getOverLevel(String over){
			int colorId = R.color.color_EF7070;
			try {
				Integer i = Integer.parseInt(over);
				if(i<60){
					colorId = R.color.color_EF7070;
				}else if(i>=60&&i<75){
					colorId = R.color.color_F9B33B;
				}else if(i>=75&&i<90){
					colorId = R.color.color_00CCFF;
				}else{
					colorId = R.color.color_81B91C;
				}
			} catch (Exception e) {
				colorId = R.color.color_EF7070;
			}
			return colorId;
		}
		
		/*--------选中章节时的方法--------*/
		private void selectChapter(String cId,int index){
			if(index>1){
				if(HttpUtil.isVisitor()){
					new AlertDialog.Builder(ChapterActivity.this)
					.setMessage("您是游客，请注册！")
					.setPositiveButton("注册", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(ChapterActivity.this, RegisterActivity.class));
						}
					}).create().show();
					return;
				}else{
					if(isPay.equals("0")){
						new AlertDialog.Builder(ChapterActivity.this)
						.setTitle("请购买课程")
						.setMessage("购买后可继续学习，做任务赚取外快币，外快币可以购买课程!")
						.setPositiveButton("立即购买", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(ChapterActivity.this, BuyTradeActivity.class));
							}
						}).setNegativeButton("去做任务", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The "去做任务" button opens MainActivity with the extra model set to
								// "4".
								Intent intent = new Intent(ChapterActivity.this, MainActivity.class);
								intent.putExtra("model", "4");
								startActivity(intent);
							}
						}).create().show();
						return;
					}
				}
			}
			Intent intent = new Intent(ChapterActivity.this, BookActivity.class);
			intent.putExtra("cId", cId);
			startActivity(intent);
		}
	}
}
