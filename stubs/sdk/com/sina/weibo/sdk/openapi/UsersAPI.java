package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

/** Stand-in for Sina Weibo's SDK (not available here): the user profile of the signed-in account. */
public class UsersAPI {
	public UsersAPI(Context context, String appKey, Oauth2AccessToken token) {
	}

	public void show(final long uid, final RequestListener listener) {
		final String signedIn = AuthInfo.signedInUid();
		final String name = AuthInfo.signedInName();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Only the signed-in uid answers, with id and name only; Weibo's API returns any
				// user's full profile.
				if (signedIn == null || !signedIn.equals(uid + "")) {
					listener.onWeiboException(new WeiboException("no such user"));
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("id", uid).put("name", name).toString());
				} catch (Exception e) {
					listener.onWeiboException(new WeiboException(e.toString()));
				}
			}
		});
	}
}
