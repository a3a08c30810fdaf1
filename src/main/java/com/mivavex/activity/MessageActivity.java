/*
 * Shows the text from the "msg" extra and closes when the isok view is tapped or back is pressed.
 */
package com.mivavex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class MessageActivity extends Activity {
	private TextView msg;
	private TextView isOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg);

		String msgStr = getIntent().getStringExtra("msg");
		if (TextUtils.isEmpty(msgStr)) {
			// finish does not return, so the rest of onCreate still runs with the empty text
			// before the screen closes.
			finish();
		}
		msg = (TextView) findViewById(R.id.msg);
		msg.setText(msgStr);

		isOk = (TextView) findViewById(R.id.isok);
		isOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes only this screen and returns false instead of using the default
			// handling.
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
