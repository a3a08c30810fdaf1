package com.tencent.mm.sdk.openapi;

/** Stand-in for WeChat's old SDK (not available here): sign-in request and answer. */
public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	/** The signed-in user's open id, nickname and token. */
	public static class Resp extends BaseResp {
		public String openId;
		public String userName;
		public String token;
		public String state;
	}
}
