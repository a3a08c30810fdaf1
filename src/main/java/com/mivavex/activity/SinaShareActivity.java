/*
 * Shares a fixed text through the Weibo client and, when sharing succeeds, reports the share to
 * the server. onCreate builds the handler, registers with the SDK and sends the share request with
 * any saved access token. The Weibo client comes back through onNewIntent, whose
 * handleWeiboResponse call delivers the result to onResponse. A success code starts a background
 * request whose outcome reaches the handler, which toasts and closes the page; cancel or deny
 * codes toast and close at once.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.mivavex.util.AccessTokenKeeper;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;

/**
 * 
 * 自身分享中心，可以对任务进行分享
 * 
 */
@SuppressLint("HandlerLeak")
public class SinaShareActivity extends Activity implements
		IWeiboHandler.Response {

	/**
	 * Created in onCreate and used again in onNewIntent, so it must exist before any Weibo
	 * response arrives.
	 */
	private IWeiboShareAPI  mWeiboShareAPI;
	/**
	 * Built on the main thread in onCreate, so the background thread in onResponse can post
	 * results here to show toasts and finish the page.
	 */
	private Handler         handler=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handler=new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// Every message posted here closes the page; only what 3, the server's "ok", shows
				// success.
				if(!Thread.currentThread().isInterrupted()){
					Util.toastMessage(SinaShareActivity.this, msg.what==3?"分享成功":"分享失败");
					finish();
				}
			}
		};
		// 创建微博 SDK 接口实例
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(SinaShareActivity.this,
				"YOUR_SINA_APP_KEY");

		// 注册第三方应用到微博客户端中
		mWeiboShareAPI.registerApp();
		
		try {
			
			// 1. 初始化微博的分享消息
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

			TextObject textObject = new TextObject();
			textObject.text = this.getResources().getString(R.string.task_share);
			
			weiboMessage.mediaObject = textObject;

			// 2. 初始化从第三方到微博的消息请求
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The current time in milliseconds serves as this request's transaction identifier.
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;

			// 3. 发送请求消息到微博，唤起微博分享界面
			AuthInfo authInfo=new AuthInfo(this, "YOUR_SINA_APP_KEY", "http://www.app-portal.example",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
			// Falls back to an empty token when none is saved; onComplete below saves one for
			// later shares.
			String token = "";
			if (accessToken != null) {
				token = accessToken.getToken();
			}
			mWeiboShareAPI.sendRequest(this, request, authInfo, token,
					new WeiboAuthListener() {

						@Override
						public void onWeiboException(WeiboException arg0) {
							Util.toastMessage(SinaShareActivity.this, "新浪微博分享异常");
						}

						@Override
						public void onComplete(Bundle bundle) {
							// Parses the token returned by authorization and stores it, so the
							// next share reads it back at the readAccessToken call.
							Oauth2AccessToken accessToken = Oauth2AccessToken
									.parseAccessToken(bundle);
							AccessTokenKeeper.writeAccessToken(
									getApplicationContext(), accessToken);
						}

						@Override
						public void onCancel() {
							Util.toastMessage(SinaShareActivity.this,
									getResources().getString(R.string.errcode_cancel));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			Util.toastMessage(this, "新浪微博分享失败");
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 接收微客户端博请求的数据。
		// 当微博客户端唤起当前应用并进行分享时，该方法被调用。
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Stays 0 for the success code and for any unlisted code, so this method neither toasts
		// nor finishes then; on success the handler closes the page instead.
		int stringRes = 0;
		
		switch (baseResp.errCode) {
		case 0: // ok
			// 用于修改任务Status
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// If connectNet throws, what keeps its default of 0, so the handler shows the
					// failure toast.
					Message msg=new Message();
					try {
						HashMap<String, String> map=new HashMap<String, String>();
						
						map.put("flag", "2");
						
						String responses=HttpUtil.connectNet("taskShare.aspx", map, SinaShareActivity.this);
						// Only an exact "ok" body counts as success (what 3); any other reply
						// gives what 2.
						if(!TextUtils.isEmpty(responses)&&responses.equals("ok")){
							msg.what=3;
						} else {
							msg.what=2;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally{
						// Sent in finally so the page still closes when the request throws.
						handler.sendMessage(msg);
					}
					
				}
			}).start();
			
			break;
		case 1: // cancel
			stringRes = R.string.errcode_cancel;
			break;
		case 2:
			stringRes = R.string.errcode_deny;
			break;
		}
		
		if(stringRes != 0){
			Util.toastMessage(SinaShareActivity.this, getResources().getString(stringRes));
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is not passed to the superclass, so it does not close this page while a
		// share is pending.
		if(keyCode==KeyEvent.KEYCODE_BACK)
			return false;
		else
			return super.onKeyDown(keyCode, event);
	}
	
}
