package com.sina.weibo.sdk.api;

/** Stand-in for Sina Weibo's SDK (not available here): shared text. */
public class TextObject {
	public String text;
}
