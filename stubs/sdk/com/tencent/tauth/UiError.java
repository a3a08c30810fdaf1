package com.tencent.tauth;

/** Stand-in for the QQ SDK (not available here): an error reported to IUiListener. */
public class UiError {
	public int errorCode;
	public String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
