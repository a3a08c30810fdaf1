package com.tencent.mm.sdk.openapi;

/** Stand-in for WeChat's old SDK (not available here): a shared message. */
public class WXMediaMessage {
	public IMediaObject mediaObject;
	public String description;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	public interface IMediaObject {
	}
}
