package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for WeChat's old SDK (WeChat is not available here). WeChat counts as installed, and
 * signs in and shares, only as the account that a test's or a run's own call of {@link #signInAs}
 * set. Its answers reach the app as WeChat's do: by starting the app's wxapi.WXEntryActivity,
 * which hands the intent to {@link IWXAPI#handleIntent}.
 */
public class WXAPIFactory {
	private static String openId;
	private static String nickname;

	/** Sets the WeChat account; null: WeChat is not installed. */
	public static void signInAs(String openId, String nickname) {
		WXAPIFactory.openId = openId;
		WXAPIFactory.nickname = nickname;
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean isWXAppInstalled() {
				return openId != null;
			}

			public boolean sendReq(BaseReq req) {
				if (openId == null) {
					return false;
				}
				Intent intent = new Intent().setClassName(context.getPackageName(),
						context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("_wxapi_transaction", req.transaction);
				if (req instanceof SendAuth.Req) {
					intent.putExtra("_wxapi_command", "auth");
					intent.putExtra("_wxapi_state", ((SendAuth.Req) req).state);
					intent.putExtra("_wxapi_openid", openId);
					intent.putExtra("_wxapi_username", nickname);
					intent.putExtra("_wxapi_token", "wx-token-" + openId);
				} else {
					// The message and scene are ignored; nothing is shared.
					intent.putExtra("_wxapi_command", "share");
				}
				context.startActivity(intent);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				String command = intent.getStringExtra("_wxapi_command");
				BaseResp resp;
				if ("auth".equals(command)) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.openId = intent.getStringExtra("_wxapi_openid");
					auth.userName = intent.getStringExtra("_wxapi_username");
					auth.token = intent.getStringExtra("_wxapi_token");
					auth.state = intent.getStringExtra("_wxapi_state");
					resp = auth;
				} else if ("share".equals(command)) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				// errCode stays 0, so no cancel (-2) or error ever arrives.
				resp.transaction = intent.getStringExtra("_wxapi_transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
