/*
 * Receives WeChat SDK callbacks: the SDK's handleIntent dispatches each incoming intent to onReq
 * or onResp. A successful login response stores the open id and token in the saved Login record
 * and opens LoginActivity with the open id and nickname. A failed login opens it without them. Any
 * other successful response reports task flag 3 to taskShare.aspx on a background thread. The
 * activity finishes on every path.
 */
package com.mivavex.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivavex.activity.LoginActivity;
import com.mivavex.po.Login;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.LoginData;
import com.mivavex.util.Util;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * 微信的回调：登录时把用户标识和昵称交给LoginActivity，分享朋友圈成功时领取任务奖励（flag 3）
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		// An intent that the SDK does not handle closes the activity right away.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return the newest callback.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp auth = (SendAuth.Resp) resp;
			Intent intent = new Intent(this, LoginActivity.class);
			// errCode 0 means success; on failure only the progress dialog is closed before
			// returning to login.
			if (resp.errCode == 0) {
				Login login = LoginData.readOpenId(this);
				login.setOpenIdWxNew(auth.openId);
				login.setToken(auth.token);
				LoginData.writeOpenId(this, login);
				intent.putExtra("openid_wx", auth.openId);
				intent.putExtra("nickname", auth.userName);
			} else {
				Util.dismissDialog();
			}
			startActivity(intent);
			finish();
		} else {
			if (resp.errCode == 0) {
				// The network call runs off the main thread; the activity finishes immediately,
				// without waiting for it.
				new Thread(new Runnable() {
					public void run() {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("flag", "3");
						String result = HttpUtil.connectNet("taskShare.aspx", map, WXEntryActivity.this);
						Util.toastMessage(WXEntryActivity.this, "ok".equals(result) ? "分享成功" : "分享失败");
					}
				}).start();
			}
			finish();
		}
	}
}
