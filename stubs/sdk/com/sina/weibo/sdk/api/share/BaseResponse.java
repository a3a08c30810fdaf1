package com.sina.weibo.sdk.api.share;

/** Stand-in for Sina Weibo's SDK (not available here): Weibo's answer; errCode 0 ok, 1 cancelled, 2 failed. */
public class BaseResponse {
	public int errCode;
}
