package com.tencent.mm.sdk.openapi;

/** Stand-in for WeChat's old SDK (not available here): share request and answer; scene 1 is the timeline. */
public class SendMessageToWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;
	}

	public static class Resp extends BaseResp {
	}
}
