package com.sina.weibo.sdk.api;

/** Stand-in for Sina Weibo's SDK (not available here): a shared message. */
public class WeiboMultiMessage {
	public TextObject mediaObject;
}
