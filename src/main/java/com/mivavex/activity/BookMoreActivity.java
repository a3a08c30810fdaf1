/*
 * The five option views share one click handler that maps the view id to a single ShareData write:
 * "1" or "0" for the hide flag, or a dimen resource id for the font size. Whichever option is
 * tapped, the screen then closes with RESULT_OK.
 */
package com.mivavex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mivavex.util.ShareData;

/**
 * Options popup: each choice saves a preference to ShareData and closes with RESULT_OK, so the
 * caller reloads; Back or a touch outside closes it cancelled.
 */
public class BookMoreActivity extends Activity implements View.OnClickListener {
	private TextView hideenMastered;
	private TextView showAll;
	private TextView fontSmall;
	private TextView fontMiddle;
	private TextView fontBig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_more);

		hideenMastered = (TextView) this.findViewById(R.id.hideenMastered);
		hideenMastered.setOnClickListener(this);

		showAll = (TextView) this.findViewById(R.id.showAll);
		showAll.setOnClickListener(this);

		fontSmall = (TextView) this.findViewById(R.id.fontSmall);
		fontSmall.setOnClickListener(this);

		fontMiddle = (TextView) this.findViewById(R.id.fontMiddle);
		fontMiddle.setOnClickListener(this);

		fontBig = (TextView) this.findViewById(R.id.fontBig);
		fontBig.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hideenMastered: {
			ShareData.setIsHideen(this, "1");
		}
			break;
		case R.id.showAll: {
			ShareData.setIsHideen(this, "0");
		}
			break;
		case R.id.fontSmall: {
			// The font size is stored as a resource id (size_7, size_10 or size_13), not as a
			// pixel value.
			ShareData.setFontSize(this, R.dimen.size_7);
		}
			break;
		case R.id.fontMiddle: {
			ShareData.setFontSize(this, R.dimen.size_10);
		}
			break;
		case R.id.fontBig: {
			ShareData.setFontSize(this, R.dimen.size_13);
		}
			break;
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taps on the option views are consumed by their click listeners, so only touches
		// elsewhere reach here; no result is set, which the caller receives as RESULT_CANCELED.
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the popup never survives leaving the screen.
		finish();
	}

	@Override
	public void finish() {
		super.finish();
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
