package com.sina.weibo.sdk.api.share;

/** Stand-in for Sina Weibo's SDK (not available here): the share answer's receiver. */
public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
