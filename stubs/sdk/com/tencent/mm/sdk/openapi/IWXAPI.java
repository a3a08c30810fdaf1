package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/** Stand-in for WeChat's old SDK (not available here): the app's handle on WeChat. */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
