package com.tencent.mm.sdk.openapi;

/** Stand-in for WeChat's old SDK (not available here): shared text. */
public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
