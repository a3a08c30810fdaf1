package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/** Stand-in for Sina Weibo's SDK (not available here): the callback of an open API request. */
public interface RequestListener {
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
