package com.sina.weibo.sdk.exception;

/** Stand-in for Sina Weibo's SDK (not available here): an error of a Weibo request. */
public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
