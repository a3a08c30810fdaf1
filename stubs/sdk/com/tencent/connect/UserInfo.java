package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/** Stand-in for the QQ SDK (not available here): the signed-in user's profile, with the nickname. */
public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (token == null) {
					listener.onError(new UiError(-1, "not signed in"));
					return;
				}
				try {
					// Only nickname; the QQ SDK's reply also carries ret, msg and avatar URLs.
					listener.onComplete(new JSONObject().put("nickname", token.getNickname()));
				} catch (Exception e) {
					listener.onError(new UiError(-1, e.toString()));
				}
			}
		});
	}
}
