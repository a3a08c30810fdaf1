package com.sina.weibo.sdk.api.share;

/** Stand-in for Sina Weibo's SDK (not available here): a request sent to Weibo. */
public abstract class BaseRequest {
	public String transaction;
}
