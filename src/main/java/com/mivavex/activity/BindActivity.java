/*
 * Lets the user bind an account before continuing, closing with RESULT_OK and an optional "uid"
 * extra, or with RESULT_CANCELED on Back. The bind button works in two steps. The first tap,
 * guarded by goBind, hides the prompt and reveals either the old account name as a checkbox, when
 * an "oldid" extra was passed, or the user name and password fields otherwise. The second tap acts
 * on that choice. A credential check posts getLoginInfo.aspx on a worker thread, and the Handler
 * turns the reply into either a result or an error toast.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BindActivity extends Activity {
	private TextView bindAlertTv;
	private TextView goBindTv;
	private TextView noBindTv;
	private TextView oldName;
	private EditText userName;
	private EditText password;
	private String uid;
	private String name;
	private boolean goBind = false;
	private Handler handler;
	/**
	 * Checkbox state for oldName, toggled on each tap; the old account is returned only while it
	 * is true.
	 */
	private boolean isCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				String err = null;
				try {
					String data = msg.getData().getString("jsonstr");
					JSONObject json = new JSONObject(data);

					// Any reply containing the text "error" is treated as a failure; otherwise the
					// user id from HttpUtil.getUserId goes back as "uid" when it is non-empty.
					if (data.indexOf("error") == -1) {
						Intent in = new Intent();
						String uId = HttpUtil.getUserId();
						if (!TextUtils.isEmpty(uId)) {
							in.putExtra("uid", uId);
						}
						setResult(RESULT_OK, in);
						finish();
					} else {
						// Codes -1 to -4 each pick a message; any other code leaves err null, so
						// the finally shows no toast.
						switch (Integer.parseInt(json.getString("error"))) {
						case -1:
							err = "\u8d26\u53f7\u4e0d\u5b58\u5728";
							break;
						case -2:
							err = "\u8d26\u53f7\u672a\u6fc0\u6d3b";
							break;
						case -3:
							err = "\u8d26\u53f7\u5df2\u51bb\u7ed3";
							break;
						case -4:
							err = "\u5bc6\u7801\u9519\u8bef";
							break;
						}
					}
				} catch (Exception e) {
					// A failed request leaves no data, so parsing throws and lands here.
					Util.toastMessage(BindActivity.this,
							"\u6570\u636e\u5f02\u5e38");
				} finally {
					Util.dismissDialog();
					// err is shown after the dialog is dismissed, and only when a known error code
					// set it.
					if (!TextUtils.isEmpty(err)) {
						Util.toastMessage(BindActivity.this, err);
					}
				}
			}
		};

		uid = getIntent().getStringExtra("oldid");
		name = getIntent().getStringExtra("name");

		bindAlertTv = (TextView) this.findViewById(R.id.bindAlertTv);
		goBindTv = (TextView) this.findViewById(R.id.goBindTv);
		noBindTv = (TextView) this.findViewById(R.id.noBindTv);
		oldName = (TextView) this.findViewById(R.id.oldName);
		userName = (EditText) this.findViewById(R.id.userName);
		password = (EditText) this.findViewById(R.id.password);

		oldName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable dra1 = getResources()
						.getDrawable(R.drawable.checkbox);
				// setCompoundDrawables uses the bounds already on each drawable, so both are sized
				// to their minimum size before being swapped in.
				dra1.setBounds(0, 0, dra1.getMinimumWidth(),
						dra1.getMinimumHeight());

				Drawable dra2 = getResources().getDrawable(
						R.drawable.checkbox2);
				dra2.setBounds(0, 0, dra2.getMinimumWidth(),
						dra2.getMinimumHeight());
				isCheck = !isCheck;
				oldName.setCompoundDrawables(isCheck ? dra2 : dra1, null, null,
						null);

			}
		});

		goBindTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (goBind) {
					if (uid == null) {
						String uname = userName.getText().toString().trim();
						// The name must look like an email or a mobile number, and the password
						// must be at least 6 characters after trimming; otherwise the tap does
						// nothing and shows no message.
						if (!TextUtils.isEmpty(uname)
								&& (Util.isEmail(uname) || Util.isMobile(uname))) {
							if (password.getText().toString().trim().length() >= 6) {
								Util.showDialog(BindActivity.this,
										"\u9a8c\u8bc1\u4e2d...");
								final HashMap<String, String> param = new HashMap<String, String>();
								param.put("userName", uname);
								param.put("password", password.getText()
										.toString().trim());
								new Thread(new Runnable() {
									@Override
									public void run() {
										Message msg = new Message();
										Bundle b = new Bundle();

										try {
											b.putString(
													"jsonstr",
													HttpUtil.connectNet(
															"getLoginInfo.aspx",
															param,
															BindActivity.this));

											msg.setData(b);

										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											// The message carries no what; the handler reads only
											// its data, and sending it even after an exception
											// lets the handler dismiss the dialog.
											handler.sendMessage(msg);
										}
									}
								}).start();
							}
						}
					} else {
						// With an old account, the tap returns its id only when the checkbox is
						// ticked; unticked, nothing happens.
						if (isCheck) {
							Intent in = new Intent();
							in.putExtra("uid", uid);
							setResult(RESULT_OK, in);
							finish();
						}
					}
				} else {
					goBind = true;
					goBindTv
							.setText("\u7ed1\u5b9a\u5e76\u767b\u5f55");
					bindAlertTv.setVisibility(View.GONE);
					if (uid != null) {
						oldName.setText(name);
						oldName.setVisibility(View.VISIBLE);
					} else {
						userName.setVisibility(View.VISIBLE);
						password.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		noBindTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping binding still reports RESULT_OK, but with no "uid" extra.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
