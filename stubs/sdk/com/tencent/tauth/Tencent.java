package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's entry point (the real SDK and the QQ app are not available here).
 * It signs in only as the account that a test's or a run's own call of {@link #signInAs} set;
 * otherwise every login and share answers as when the user cancels. Answers arrive later on the
 * main thread, as the real SDK's do.
 */
public class Tencent {
	private static QQToken account;
	private QQToken token;

	/** Sets the QQ account that the stand-in signs in as; null: every request is cancelled. */
	public static void signInAs(String openId, String nickname) {
		account = openId == null ? null : new QQToken(openId, "qq-token-" + openId, nickname);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * Ignores activity and scope; no QQ sign-in screen is shown.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final QQToken signedIn = account;
		post(new Runnable() {
			public void run() {
				if (signedIn == null) {
					listener.onCancel();
					return;
				}
				token = signedIn;
				try {
					listener.onComplete(new JSONObject().put("openid", token.getOpenId())
							.put("access_token", token.getAccessToken()));
				} catch (Exception e) {
					listener.onError(new UiError(-1, e.toString()));
				}
			}
		});
		return 0;
	}

	/**
	 * Ignores params: nothing is posted, unlike the real SDK.
	 */
	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		final boolean signedIn = account != null;
		post(new Runnable() {
			public void run() {
				if (signedIn) {
					listener.onComplete(new JSONObject());
				} else {
					listener.onCancel();
				}
			}
		});
	}

	public String getOpenId() {
		return token == null ? null : token.getOpenId();
	}

	public String getAccessToken() {
		return token == null ? null : token.getAccessToken();
	}

	public QQToken getQQToken() {
		return token;
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
