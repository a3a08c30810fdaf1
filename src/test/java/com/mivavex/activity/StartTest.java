package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.mivavex.host.Host;
import com.mivavex.standin.StandInServer;
import com.mivavex.util.ShareData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The splash screen and the first-start carousel. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private StandInServer server;

	@Before
	public void setUp() {
		server = Host.start();
	}

	/** Same version: the first start shows the carousel, a later start goes to login. */
	@Test
	public void splashChecksTheVersionThenCarouselOnceThenLogin() {
		Host.launch(Host.launcherIntent());
		// Advance the looper clock by 3000 ms so the splash's delayed step runs. The other splash
		// tests wait the same time.
		Host.advance(3000);
		assertEquals(0, ShareData.getIsBig(Host.app()));
		assertEquals(AboutActivity.class, Host.follow().getClass());
		Host.launch(LogoActivity.class);
		Host.advance(3000);
		assertEquals(LoginActivity.class, Host.follow().getClass());
	}

	/** Another version on the server: the APK is downloaded from it into the app's own files and the installer opens. */
	@Test
	public void anotherVersionDownloadsTheApkAndOpensTheInstaller() throws Exception {
		server.store.version = 13;
		try {
			Host.launch(LogoActivity.class);
			Host.advance(3000);
			Intent install = Host.nextStarted();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The downloaded file's name carries the server's version, so version 13 gives
			// com_sample_ck_13.apk.
			File apk = Host.app().getFileStreamPath("com_sample_ck_13.apk");
			assertEquals(install.getData().getPath(), apk.getPath());
			assertTrue(new String(Files.readAllBytes(apk.toPath()), "utf-8").contains("version 13"));
		} finally {
			server.store.version = 12;
		}
	}

	/** A download that fails (no server at the address) opens no installer: the app goes on to the carousel. */
	@Test
	public void aFailedDownloadGoesOnWithoutTheInstaller() throws Exception {
		// Kept so the finally block can restore it. Otherwise later tests would download from the
		// dead port.
		String apkUrl = System.getProperty("mivavex.apk");
		int port;
		// Binding port 0 and closing the socket at once yields a local port with nothing
		// listening, so the download is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		server.store.version = 13;
		System.setProperty("mivavex.apk", "http://127.0.0.1:" + port + "/ck/downapk");
		try {
			Host.launch(LogoActivity.class);
			Host.advance(3000);
			assertEquals(AboutActivity.class, Host.follow().getClass());
		} finally {
			server.store.version = 12;
			System.setProperty("mivavex.apk", apkUrl);
		}
	}

	/** Swipes step through the four images; swiping past the last opens login. */
	@Test
	public void carouselStepsThroughTheImagesThenOpensLogin() {
		AboutActivity about = Host.launch(AboutActivity.class);
		ImageSwitcher switcher = about.findViewById(R.id.about);
		int[] images = { R.drawable.logo1, R.drawable.logo2, R.drawable.logo3, R.drawable.logo4 };
		assertEquals(images[0], shown(switcher));
		for (int i = 1; i < 4; i++) {
			swipe(switcher, 300, 40);
			assertEquals(images[i], shown(switcher));
		}
		// A rightward swipe steps back to the third image. A leftward one then only returns to the
		// fourth, so nothing starts until the swipe after that.
		swipe(switcher, 40, 300);
		assertEquals(images[2], shown(switcher));
		swipe(switcher, 300, 40);
		assertEquals(false, Host.hasStarted());
		swipe(switcher, 300, 40);
		assertEquals(LoginActivity.class, Host.follow().getClass());
		assertTrue(about.isFinishing());
	}

	/** The image shown: Robolectric's ViewAnimator keeps its own current child, so look at both. */
	private static int shown(ImageSwitcher switcher) {
		ImageView current = (ImageView) switcher.getCurrentView();
		// The child that is not current. An ImageSwitcher has two, so the one that isn't index 0
		// is index 1.
		ImageView other = (ImageView) switcher.getChildAt(switcher.indexOfChild(current) == 0 ? 1 : 0);
		ImageView image = current.getDrawable() != null ? current : other;
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static void swipe(ImageSwitcher switcher, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A down at fromX and an up at toX 50 ms later. fromX above toX is a leftward swipe, which
		// steps forward.
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
		Host.idle();
	}
}
