package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stand-in for Sina Weibo's SDK (Weibo is not available here): the app's key. It also holds the
 * Weibo account that the stand-in signs in and shares as, set only by a test's or a run's own
 * call of {@link #signInAs}; without one, every sign-in and share answers as a user's cancel.
 */
public class AuthInfo {
	static String uid;
	static String name;

	/** Sets the Weibo account (uid must be digits); null: every request is cancelled. */
	public static void signInAs(String uid, String name) {
		AuthInfo.uid = uid;
		AuthInfo.name = name;
	}

	/** The signed-in account's uid, or null. */
	public static String signedInUid() {
		return uid;
	}

	/** The signed-in account's name, or null. */
	public static String signedInName() {
		return name;
	}

	/**
	 * Ignores its arguments; the real class keeps them.
	 */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
