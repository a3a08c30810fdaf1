package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for Sina Weibo's share SDK (Weibo is not available here). A share made while an
 * account is set by {@link AuthInfo#signInAs} succeeds; without one it is cancelled. The answer
 * comes back as Weibo's does: a new intent to the sharing activity (single top), which hands it
 * to {@link IWeiboShareAPI#handleWeiboResponse}.
 */
public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean registerApp() {
				return true;
			}

			// The request's content is never read; only the signed-in account decides the answer.
			public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo,
					String token, WeiboAuthListener listener) {
				Intent intent = new Intent(activity, activity.getClass());
				intent.setAction("com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY");
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("_weibo_resp_errcode", AuthInfo.signedInUid() == null ? 1 : 0);
				activity.startActivity(intent);
				return true;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (!intent.hasExtra("_weibo_resp_errcode")) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra("_weibo_resp_errcode", 2);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
