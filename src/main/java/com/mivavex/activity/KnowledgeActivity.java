/*
 * Shows the HTML knowledge-point text passed in as zsdStr, and closes right away when it is absent
 * or empty. The first render uses an AsyncImageLoader as image getter. When it reports a loaded
 * image, the whole string is parsed again with MyImageGetter and MyTagHandler, both set from
 * ShareData.getIsBig.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.mivavex.util.AsyncImageLoader;
import com.mivavex.util.MyImageGetter;
import com.mivavex.util.MyTagHandler;
import com.mivavex.util.ShareData;

@SuppressLint("HandlerLeak")
public class KnowledgeActivity extends Activity {
	private String zsdStr;
	private TextView zsd,close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knowledge);

		zsdStr = getIntent().getStringExtra("zsdStr");

		if (TextUtils.isEmpty(zsdStr)) {
			finish();
		} else {
			close = (TextView) findViewById(R.id.close);
			zsd = (TextView) findViewById(R.id.zsdContnet);

			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			// The first pass uses no tag handler; only the re-render in the callback applies
			// MyTagHandler.
			zsd.setText(Html.fromHtml(zsdStr, new AsyncImageLoader(
					ShareData.getIsBig(this),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable) {
							// The callback ignores the drawable it receives and re-parses all of
							// zsdStr.
							zsd.setText(Html.fromHtml(zsdStr,new MyImageGetter(ShareData.getIsBig(KnowledgeActivity.this)),new MyTagHandler(KnowledgeActivity.this,ShareData.getIsBig(KnowledgeActivity.this))));
						}
					}), null));
		}
	}
	
	/**
	 * Back finishes the activity and returns false; other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
