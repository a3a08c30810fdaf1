package com.tencent.mm.sdk.openapi;

/** Stand-in for WeChat's old SDK (not available here): WeChat's answer; errCode 0 is success, -2 cancelled. */
public abstract class BaseResp {
	public int errCode;
	public String transaction;
}
