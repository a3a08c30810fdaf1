package com.mivavex.host;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivavex.activity.R;
import com.mivavex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as its host: the launcher activity from the manifest,
 * against the stand-in server, printing each screen it reaches and what that screen shows. It
 * swipes through the first-start carousel, logs in (-Dmivavex.user, -Dmivavex.password; a
 * seeded account by default) and opens each tab. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

	@Test
	public void run() {
		Host.verbose = true;
		StandInServer server = Host.start();
		System.out.println("Stand-in server at " + server.base);
		Host.launch(Host.launcherIntent());
		Host.advance(3000);
		Activity activity = Host.follow();
		while (activity.getClass().getSimpleName().equals("AboutActivity")) {
			View about = activity.findViewById(R.id.about);
			long t = SystemClock.uptimeMillis();
			// Only a down and an up are sent, with no moves between, unlike a finger on a device.
			about.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
			about.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 200, 0));
			activity = Host.hasStarted() ? Host.follow() : Host.current();
		}
		Host.type(R.id.userName, System.getProperty("mivavex.user", "13800138000"));
		Host.type(R.id.password, System.getProperty("mivavex.password", "123456"));
		Host.click(R.id.login);
		Host.follow();
		for (int tab : new int[] { R.id.main_tab_statge, R.id.main_tab_paper, R.id.main_tab_money,
				R.id.main_tab_more, R.id.main_tab_chapter }) {
			Host.click(tab);
			Host.advance(1000);
		}
	}
}
