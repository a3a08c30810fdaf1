package com.sina.weibo.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for Sina Weibo's sign-in button (Weibo is not available here). A click signs in as
 * the account set by {@link AuthInfo#signInAs}, or answers as a user's cancel without one.
 */
public class LoginButton extends Button implements View.OnClickListener {
	private WeiboAuthListener listener;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setWeiboAuthInfo(AuthInfo authInfo, WeiboAuthListener listener) {
		this.listener = listener;
	}

	public void setStyle(int style) {
	}

	/**
	 * Empty here; the real button finishes an SSO sign-in with it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		if (listener == null) {
			return;
		}
		final String uid = AuthInfo.signedInUid();
		post(new Runnable() {
			public void run() {
				if (uid == null) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", "wb-token-" + uid);
				listener.onComplete(values);
			}
		});
	}
}
