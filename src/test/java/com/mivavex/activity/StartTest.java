package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.mivavex.host.Host;
import com.mivavex.standin.StandInServer;
import com.mivavex.util.ShareData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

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
		Host.advance(3000);
		assertEquals(0, ShareData.getIsBig(Host.app()));
		Activity next = Host.follow();
		assertEquals(AboutActivity.class, next.getClass());
		Host.launch(LogoActivity.class);
		Host.advance(3000);
		assertEquals(LoginActivity.class, Host.follow().getClass());
	}
}
