/*
 * Shows the "earn extra money" screen, which has two tabs: a list of open questions the user can
 * answer, and buttons for social-sharing tasks. Each server call runs on a background thread and
 * posts its JSON reply to one main-thread Handler. Message 0x01 carries the screen data from
 * getMoneyUi.aspx; it rebuilds the question list and enables or disables each share button.
 * Message 0x02 carries a share-report result from taskShare.aspx; on "ok" it reloads the screen
 * data without the progress dialog. The isRefresh flag stops onResume from repeating the load that
 * onCreate already started.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.adapter.AskAdapter;
import com.mivavex.po.TalkPo;
import com.mivavex.service.MainService;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 赚外快
 *
 */
@SuppressLint("HandlerLeak")
public class MoneyActivity extends Activity {

	
	private LinearLayout askLayout;
	
	private TextView handleAsk;
	private TextView finishTask;
	private TextView gooldAt;
	private TextView setGooldAt;
	private ListView askListView;
	private AskAdapter askAdapter;
	private List<TalkPo> askList;
	
	private LinearLayout taskLayout;
	private TextView weiXin;
	private TextView qqSpace;
	private TextView sinaWb;
	private TextView qqWb;
	
	// 微信
	private IWXAPI wxApi;
	// qq
	private Tencent tencent;
	
	/**
	 * Created in onCreate on the main thread, so every handleMessage call runs on the UI thread
	 * and may touch views; the worker threads only send messages to it.
	 */
	private Handler handler = null;
	
	/**
	 * Set to false in onCreate so that the first onResume skips a reload; every later resume, such
	 * as returning from SetTradeActivity, fetches fresh data.
	 */
	private boolean isRefresh = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        MainService.addActivity(this);
        setContentView(R.layout.money);
		
        //处理网络请求返回的数据
        handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(!Thread.currentThread().isInterrupted())
				{
					String str;
					switch (msg.what) {
					case 0x01:
						try 
						{
							// If the request threw, the message has no "jsonstr", and parsing
							// fails here. That error, any missing field and a non-numeric question
							// type all land in the catch below, which calls MainService.reLogin.
							JSONObject obj = new JSONObject(msg.getData().getString("jsonstr"));
							gooldAt.setText(obj.getString("goodat"));
							
							// 问题列表
							JSONArray array = obj.getJSONArray("ask");
							askList = new ArrayList<TalkPo>();
							for(int i = 0;i<array.length();i++)
							{
								JSONObject tempObj = array.getJSONObject(i);
								// Only question types up to 9 are listed; higher types are dropped
								// without being counted.
								Integer type = Integer.parseInt(tempObj.getString("questiontype"));
								if(type <= 9){
									TalkPo tp = new TalkPo();
									tp.setQueId(tempObj.getString("questionid"));
									tp.setQueType(tempObj.getString("questiontype"));
									tp.setId(tempObj.getString("id"));
									tp.settName("<font color=\"#ff7700\">[" + tempObj.getString("tradename") + "] </font>");
									// The number is the position in askList, so entries skipped
									// for a type above 9 leave no gaps.
									tp.setQueSub(tp.gettName() + (askList.size()+1) + "、" + tempObj.getString("topictitle"));
									tp.setNikeName(tempObj.getString("nikename"));
									tp.setSmartTime(tempObj.getString("createtime"));
									tp.setCloseTime(tempObj.getString("closeTime"));
									// isNull treats an empty value or the text "null" as absent,
									// so these three fields become real nulls for the adapter.
									tp.setContent(isNull(tempObj.getString("content"))?null:tempObj.getString("content"));
						    		tp.setAudioUrl(isNull(tempObj.getString("audiourl"))?null:tempObj.getString("audiourl"));
						    		tp.setAudioTime(isNull(tempObj.getString("audioTime"))?null:tempObj.getString("audioTime"));
									tp.setSurplusTime(tempObj.getString("surplustime"));
									tp.setSize(tempObj.getString("childrensize"));
									askList.add(tp);
								}
							}
							// The previous adapter is released before it is replaced, because each
							// reload builds a new list and a new adapter.
							if (askAdapter != null) {
								askAdapter.release();
							}
							askAdapter = new AskAdapter(MoneyActivity.this, askList, null);
							askListView.setAdapter(askAdapter);
							
							JSONObject taskObj = obj.getJSONObject("task");
							
							// A value of "0" makes the button clickable with the "share now" text;
							// any other value disables it and shows the once-a-week notice. Each
							// of the four platforms follows the same rule with its own colours.
							if(taskObj.getString("weixin").equals("0")){
								weiXin.setClickable(true);
								weiXin.setBackgroundColor(getResources().getColor(R.color.color_6b6b6b));
								weiXin.setText(getShareText("微信",true));
							}else{
								weiXin.setClickable(false);
								weiXin.setBackgroundColor(getResources().getColor(R.color.color_00aa90));
								weiXin.setText(getShareText("微信",false));
							}
						
							if(taskObj.getString("qqSpace").equals("0")){
								qqSpace.setClickable(true);
								qqSpace.setBackgroundColor(getResources().getColor(R.color.color_494949));
								qqSpace.setText(getShareText("QQ空间",true));
							}else{
								qqSpace.setClickable(false);
								qqSpace.setBackgroundColor(getResources().getColor(R.color.color_fbab18));
								qqSpace.setText(getShareText("QQ空间",false));
							}
						
							if(taskObj.getString("sinaWb").equals("0")){
								sinaWb.setClickable(true);
								sinaWb.setBackgroundColor(getResources().getColor(R.color.color_494949));
								sinaWb.setText(getShareText("新浪微博",true));
							}else{
								sinaWb.setClickable(false);
								sinaWb.setBackgroundColor(getResources().getColor(R.color.color_fbab18));
								sinaWb.setText(getShareText("新浪微博",false));
							}
						
							if(taskObj.getString("qqWb").equals("0")){
								qqWb.setClickable(true);
								qqWb.setBackgroundColor(getResources().getColor(R.color.color_6b6b6b));
								qqWb.setText(getShareText("腾讯微博",true));
							}else{
								qqWb.setClickable(false);
								qqWb.setBackgroundColor(getResources().getColor(R.color.color_00aa90));
								qqWb.setText(getShareText("腾讯微博",false));
							}
							
							// The intro dialog is shown only when ShareData.getHelp returns true
							// for key 2.
							if(ShareData.getHelp(MoneyActivity.this,2))
							{
								AlertDialog dialog = new AlertDialog.Builder(MoneyActivity.this)
								.setTitle("解决问题挣现金")
								.setMessage("这里汇集了您擅长的科目问题，通过解答问题赚取外快币，外快币可以购买课程和提现。\n小提示：点击页面中的【设置】可设置您擅长的科目")
								.setPositiveButton("我了解了", new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										dialog.dismiss();
									}
								})
								.create();
								dialog.show();
							}
							
						} catch (Exception e) 
						{						
							e.printStackTrace();
							MainService.reLogin(MoneyActivity.this);
						}finally
						{
							// Runs even when initData(false) showed no dialog; on a failure it
							// follows reLogin.
							Util.dismissDialog();
						}
						break;
					case 0x02:
						str = msg.getData().getString("jsonstr");
						// A null body, meaning the report thread threw, counts as a failure, just
						// like any reply other than "ok".
						Util.toastMessage(MoneyActivity.this,str!=null && str.equals("ok")?"分享成功":"分享失败");
						if(str!=null && str.equals("ok")){
							// A successful report reloads quietly so the button for that platform
							// flips to its used-this-week state.
							initData(false);
						}
						break;
					default:
						break;
					}
				}
			}
        	
        };	
        
         // initData runs before the views below are looked up. This is safe because the 0x01 reply
         // can only be handled after onCreate returns and the main looper resumes.
         isRefresh = false;//第一次，不刷新
         initData(true);
        
        handleAsk = (TextView)findViewById(R.id.handleAsk);
        finishTask = (TextView)findViewById(R.id.finishTask);
        handleAsk.setOnClickListener(new MyOnClickListener());
        finishTask.setOnClickListener(new MyOnClickListener());
        
        // 解决问题挣外快
        askLayout = (LinearLayout)findViewById(R.id.askLayout);	
        gooldAt = (TextView)findViewById(R.id.gooldAt);
        setGooldAt = (TextView)findViewById(R.id.setGooldAt);
        askListView = (ListView)findViewById(R.id.askListView);
        
        setGooldAt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoneyActivity.this,SetTradeActivity.class));
			}
		});
        
        // 完成任务挣外快
        taskLayout = (LinearLayout)findViewById(R.id.taskLayout);
        // 分享到微信 start
        weiXin = (TextView)findViewById(R.id.weiXin);
        // The IWXAPI instance is registered once here and reused by every click on the WeChat
        // button.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		wxApi.registerApp("YOUR_WEIXIN_APP_ID");
		weiXin.setOnClickListener(new View.OnClickListener() {
									
			@Override
			public void onClick(View v) {
				// With no WeChat client installed, only a toast is shown and no request is sent.
				if(!wxApi.isWXAppInstalled()){
					Util.toastMessage(MoneyActivity.this, "您还未安装微信客户端");
				}else{
					WXTextObject wxTextObject = new WXTextObject();
					wxTextObject.text = MoneyActivity.this.getResources().getString(R.string.task_share);
					
					WXMediaMessage msg = new WXMediaMessage(wxTextObject);
					msg.mediaObject = wxTextObject;
					msg.description = MoneyActivity.this.getResources().getString(R.string.task_share);
					SendMessageToWX.Req req = new SendMessageToWX.Req();  
					// The current time in milliseconds serves as the request's transaction id.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					// 分享到朋友圈
					req.scene = 1;  
					wxApi.sendReq(req);
				}
			}
		});
        // 分享到微信 end
        
        // qq空间 start
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getApplicationContext());
        qqSpace = (TextView)findViewById(R.id.qqSpace);
        qqSpace.setOnClickListener(new View.OnClickListener() {
									
			@Override
			public void onClick(View v) {
				final Bundle params = new Bundle();
				params.putInt("req_type", 0);             
				params.putString("title", MoneyActivity.this.getResources().getString(R.string.app_name));    
				params.putString("summary", MoneyActivity.this.getResources().getString(R.string.task_share));    
				params.putString("targetUrl", "http://www.share-site.example/ck/");    
				params.putStringArrayList("imageUrl", new ArrayList<String>()); 
				tencent.shareToQzone(MoneyActivity.this, params,  new IUiListener(){
					@Override
					public void onError(UiError arg0) {
						Util.toastMessage(MoneyActivity.this, "QQ空间分享失败");
					}

					@Override
					public void onComplete(Object arg0) {
						// The Qzone callback starts a thread that reports flag "4" to
						// taskShare.aspx. The finally block always posts 0x02, so the user gets a
						// toast even if the network call throws.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								Message msg = new Message();
								try {
									HashMap<String, String> map = new HashMap<String, String>();		
									map.put("flag", "4");
									Bundle data = new Bundle();
									data.putString("jsonstr", HttpUtil.connectNet("taskShare.aspx",
													map,MoneyActivity.this));
									msg.setData(data);
								} catch (Exception e) {
									e.printStackTrace();
								} finally{
									msg.what = 0x02;
									handler.sendMessage(msg);
								}
							}
						}).start();
					}

					@Override
					public void onCancel() {
						Util.toastMessage(MoneyActivity.this, MoneyActivity.this.getResources().getString(R.string.errcode_cancel));
					}});
			}
		});
        // qq空间 end
        
        // 新浪微博 start
        sinaWb = (TextView)findViewById(R.id.sinaWb);
        sinaWb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sina Weibo sharing is handed off entirely to SinaShareActivity; this screen
				// sends no report for it.
				startActivity(new Intent(MoneyActivity.this,SinaShareActivity.class));
			}
		});
        // 新浪微博 end
        
        // qq微博 start
        qqWb = (TextView)findViewById(R.id.qqWb);
        qqWb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tencent Weibo first requires a QQ login; only after it completes is the share
				// reported.
				tencent.login(MoneyActivity.this,"get_user_info", new IUiListener() {
					
					@Override
					public void onError(UiError arg0) {
						Util.toastMessage(MoneyActivity.this, MoneyActivity.this.getResources().getString(R.string.errcode_unknown));
					}
					
					@Override
					public void onComplete(Object arg0) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								Message msg = new Message();
								try {
									HashMap<String, String> map = new HashMap<String, String>();		
						    		map.put("flag", "1");
						    		// The token and openid are read from the Tencent instance
						    		// after login completes and are sent with flag "1".
						    		map.put("ats",tencent.getAccessToken());
									map.put("openid", tencent.getOpenId());
									Bundle data = new Bundle();
									data.putString("jsonstr", HttpUtil.connectNet("taskShare.aspx", map, MoneyActivity.this));
									msg.setData(data);
								} catch (Exception e) {
									e.printStackTrace();
								} finally{
									msg.what = 0x02;
									handler.sendMessage(msg);
								}
							}
						}).start();
					}
					
					@Override
					public void onCancel() {
						Util.toastMessage(MoneyActivity.this, MoneyActivity.this.getResources().getString(R.string.errcode_cancel));
					}
				});
			}
		});
        // qq微博 end
    }

    /**
     * Sends an optional utId to getMoneyUi.aspx on a new thread. The finally block always posts
     * 0x01, so the handler runs and dismisses the dialog even when the request fails. Pass true to
     * show a progress dialog first; the post-share reload passes false.
     */
    private void initData(boolean hasDialog){
    	if(hasDialog){
    		Util.showDialog(this, null);
    	}
    	final HashMap<String, String> params = new HashMap<String, String>();
    		
    	String utId = ShareData.getUserTradeId(MoneyActivity.this);
    	// An empty or missing trade id is left out of the request instead of being sent blank.
    	if(!TextUtils.isEmpty(utId)){
    		params.put("utId", utId);
    	}
    	
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				try {						
					Bundle b = new Bundle();
					b.putString("jsonstr",HttpUtil.connectNet("getMoneyUi.aspx", params, MoneyActivity.this));
					msg.setData(b);							
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					msg.what = 0x01;
					handler.sendMessage(msg);
				}
			}
		}).start();
    }
    
	@Override
	protected void onDestroy() {
		// The current adapter is released when the screen is destroyed, matching the release done
		// before each rebuild.
		if (askAdapter != null) {
			askAdapter.release();
		}
		super.onDestroy();
	}

    @Override
	protected void onResume() {
		super.onResume();
		if(isRefresh){
			// A later resume reloads only when MainService.checkNet passes; otherwise the old data
			// stays on screen.
			if(MainService.checkNet(this,true)){
				initData(true);
			}
		}else{
			// This is the first resume after onCreate, whose load is already running; the flag is
			// re-armed so later resumes refresh.
			isRefresh = true;
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen with a HOME intent instead of calling super, so
		// this activity is not finished and stays in its task.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		this.startActivity(intent);
	}
	
	/**
	 * Switches between the two tabs by view id. Each tab swaps the selected and normal backgrounds
	 * and text colours on both tab buttons, then shows one layout and hides the other.
	 */
	class MyOnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.handleAsk:
				handleAsk.setBackgroundResource(R.drawable.money_ask_select);
				handleAsk.setTextColor(getResources().getColor(R.color.color_FFFFFF));
				finishTask.setBackgroundResource(R.drawable.money_task_nor);
				finishTask.setTextColor(getResources().getColor(R.color.color_3a3a3a));
				taskLayout.setVisibility(View.GONE);
				askLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.finishTask:
				handleAsk.setBackgroundResource(R.drawable.money_ask_nor);
				handleAsk.setTextColor(getResources().getColor(R.color.color_3a3a3a));
				finishTask.setBackgroundResource(R.drawable.money_task_select);
				finishTask.setTextColor(getResources().getColor(R.color.color_FFFFFF));
				askLayout.setVisibility(View.GONE);
				taskLayout.setVisibility(View.VISIBLE);
				
				// The task tab's intro dialog uses help key 3, separate from the key 2 used for
				// the question tab's dialog.
				if(ShareData.getHelp(MoneyActivity.this,3))
				{
					AlertDialog dialog = new AlertDialog.Builder(MoneyActivity.this)
					.setTitle("完成宣传任务")
					.setMessage("分享微信、QQ空间、新浪微博、腾讯微博，可以获取系统1个外快币的奖励，每周每种分享只可分享一次！")
					.setPositiveButton("我了解了", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
					dialog.show();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Returns true for null, "" or the text "null"; any other string, even whitespace, counts as
	 * present.
	 */
	private boolean isNull(String str){
		if(str == null || str.equals("") || str.equals("null")){
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a two-part button label: the platform name plus "分享" at full size, then a blank line
	 * and a smaller note. For "微信", cName is "微信分享" with length 4, so characters 0 to 4 get a
	 * scale of 1 and the rest get 0.7. A flag of true selects the share-now note, and false
	 * selects the once-a-week note.
	 */
	private SpannableString getShareText(String type,boolean flag){
		String cName = type + "分享";
		int linkLen = cName.length();
		
		String text = cName + "\n\n" + (flag?"立即分享挣外快币":"亲，每周只可分享一次哟！");
		
		SpannableString ss = new SpannableString(text);
		// The first span is inclusive at its start and exclusive at its end, so it does not take
		// in text at the boundary where the smaller span begins.
		ss.setSpan(new RelativeSizeSpan(1f),0,linkLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);  
		ss.setSpan(new RelativeSizeSpan(0.7f), linkLen, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
		return ss;
	}
}
