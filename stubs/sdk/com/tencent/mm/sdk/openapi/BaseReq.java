package com.tencent.mm.sdk.openapi;

/** Stand-in for WeChat's old SDK (not available here): a request sent to WeChat. */
public abstract class BaseReq {
	public String transaction;
}
