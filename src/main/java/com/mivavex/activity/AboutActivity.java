/*
 * Shows a swipeable sequence of four full-screen images in an ImageSwitcher and hands off to the
 * login screen once the user swipes beyond the last one. onCreate installs the activity itself as
 * both the view factory and the touch listener, then shows the first image. onTouch compares the
 * down and up X positions to step the shared index one image back or forward, choosing the slide
 * animations to match the direction.
 */
package com.mivavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class AboutActivity extends Activity implements View.OnTouchListener,
		ViewSwitcher.ViewFactory {
	private ImageSwitcher about;
	private float downX;
	/**
	 * Position in images, kept between 0 and images.length - 1 (0..3); only onTouch moves it.
	 */
	private int index = 0;
	private final static int images[] = { R.drawable.logo1, R.drawable.logo2,
			R.drawable.logo3, R.drawable.logo4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		about = (ImageSwitcher) findViewById(R.id.about);
		about.setFactory(this);
		about.setOnTouchListener(this);
		about.setInAnimation(AnimationUtils.loadAnimation(getApplication(),
				R.anim.left_in));
		about.setOutAnimation(AnimationUtils.loadAnimation(getApplication(),
				R.anim.right_out));
		about.setImageResource(images[index]);
	}

	/**
	 * The switcher calls this when it builds its child views; each is a black, center-cropped
	 * ImageView filling the frame, so images of any size cover the screen.
	 */
	@Override
	public View makeView() {
		ImageView v = new ImageView(this);
		v.setBackgroundColor(0xff000000);
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);
		v.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		return v;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float lastX = event.getX();
			// Finger moved right: show the previous image, sliding in from the left; at index 0
			// nothing happens. An up event at the same X as the down event changes nothing.
			if (lastX > downX) {
				if (index > 0) {
					about.setInAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.left_in));
					about.setOutAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.right_out));
					about.setImageResource(images[--index]);

				}
			}

			if (lastX < downX) {
				// Finger moved left: advance, e.g. from index 2 to 3; at index 3 the else branch
				// leaves this screen instead.
				if (index < images.length - 1) {
					about.setInAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.right_in));
					about.setOutAnimation(AnimationUtils.loadAnimation(
							getApplication(), R.anim.left_out));
					about.setImageResource(images[++index]);
				} else {
					// Swiping past the last image opens the login screen
					startActivity(new Intent(this, LoginActivity.class));
					finish();
				}
			}
			break;
		}
		// Returning true for ACTION_DOWN is what makes the view deliver the matching ACTION_UP
		// here.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed without calling super, so it never reaches the default handling that
		// would close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
