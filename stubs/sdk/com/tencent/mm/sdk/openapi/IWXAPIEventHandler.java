package com.tencent.mm.sdk.openapi;

/** Stand-in for WeChat's old SDK (not available here): WXEntryActivity's callback. */
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
