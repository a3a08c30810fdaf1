package com.tencent.tauth;

/** Stand-in for the QQ SDK (not available here): the callback of login, user info and share. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
