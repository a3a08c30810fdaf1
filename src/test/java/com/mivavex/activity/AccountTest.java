package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.mivavex.host.Host;
import com.mivavex.service.MainService;
import com.mivavex.service.MessageService;
import com.mivavex.standin.StandInServer;
import com.mivavex.standin.Store;
import com.mivavex.util.HttpUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Login statistics, logging in, registering, the forgotten password, visitors, sign-in through QQ, Weibo and WeChat, exit and re-login, and the message service. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Added to the time so numbers made in the same microsecond still differ.
	 */
	private static int serial;
	private StandInServer server;

	@Before
	public void setUp() {
		server = Host.start();
	}

	/** A new mobile number. */
	private static String phone() {
		// "136" plus eight digits makes eleven, which Util.isMobile accepts. The modulo keeps the
		// tail at eight digits.
		return "136" + String.format("%08d", (System.nanoTime() / 1000 + serial++) % 100000000);
	}

	private Store.User newUser(String password) {
		return server.store.newUser(server.store.newId(), phone(), password, "测试", "101");
	}

	private static void waitForToast(String text) {
		// Only the latest toast counts, so an earlier toast with the same text does not end the
		// wait.
		Host.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Activity logIn(String userName, String password) {
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, userName);
		Host.type(R.id.password, password);
		Host.click(R.id.login);
		// Returns the activity the login click started.
		return Host.follow();
	}

	@Test
	public void loginScreenShowsTheServersStatistics() {
		LoginActivity login = Host.launch(LoginActivity.class);
		// The expected figure leaves visitors out.
		String users = "已有" + server.store.users.values().stream().filter(u -> !u.visitor).count() + "用户";
		Host.waitUntil("statistics", () -> ((TextView) login.findViewById(R.id.message)).getText().toString().contains(users));
	}

	/** The tab MainActivity opens on is the server's model: chapters for one user, money for another. */
	@Test
	public void logInWithMobileOrEmailOpensTheTabTheServerNames() {
		// These accounts must already be in the server's store, with ids 1001 and 1002.
		Activity main = logIn("13800138000", "123456");
		assertEquals(MainActivity.class, main.getClass());
		assertEquals(ChapterActivity.class, Host.tab().getClass());
		assertEquals("1001", HttpUtil.getUserId());
		// A second Host.start, so a second user can log in within the same test.
		Host.start();
		logIn("laoshi@exam.example", "abcdef");
		assertEquals(MoneyActivity.class, Host.tab().getClass());
		assertEquals("1002", HttpUtil.getUserId());
	}

	@Test
	public void wrongPasswordAndUnknownAccountAreRefused() {
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, "13800138000");
		Host.type(R.id.password, "654321");
		Host.click(R.id.login);
		waitForToast("密码错误");
		Host.type(R.id.userName, phone());
		Host.click(R.id.login);
		waitForToast("账号不存在");
		// A refused login starts no activity and leaves no userId cookie.
		assertFalse(Host.hasStarted());
		assertNull(HttpUtil.getUserId());
	}

	@Test
	public void registerWithACodeAndASubject() {
		Host.launch(LoginActivity.class);
		Host.click(R.id.register);
		Host.follow();
		String phone = phone();
		Host.type(R.id.userName, phone);
		Host.click(R.id.validateNum);
		// Waits for the label change, so the code has been requested before the form goes on.
		Host.waitUntil("the code", () -> ((TextView) Host.view(R.id.validateNum)).getText().toString().equals("重新获取验证码"));
		Host.type(R.id.getValidataNum, "0000");
		Host.click(R.id.tradeName);
		Host.follow();
		Host.pickSubject("201");
		assertEquals("会计基础", ((TextView) Host.view(R.id.tradeName)).getText().toString());
		Host.type(R.id.password, "secret1");
		Host.type(R.id.password2, "secret2");
		Host.type(R.id.nickName, "新同学");
		Host.click(R.id.register);
		// Mismatched passwords are refused first, with their own toast.
		waitForToast("密码不一致");
		Host.type(R.id.password2, "secret1");
		Host.click(R.id.register);
		// "0000" is not the code sent, so no user may be created.
		waitForToast("注册失败");
		assertNull(server.store.findUser(phone));
		// The code the server actually sent for this number.
		Host.type(R.id.getValidataNum, server.store.sentCodes.get(phone));
		Host.click(R.id.register);
		assertEquals(MainActivity.class, Host.follow().getClass());
		Store.User user = server.store.findUser(phone);
		assertEquals(user.id, HttpUtil.getUserId());
		assertEquals("201", user.tradeNow);
		assertEquals("secret1", user.password);
	}

	/** On the forgotten-password screen: asks for a code, types it (or the code sent) and a new password. */
	private void resetPassword(Store.User user, String code) {
		Host.click(R.id.forgetPassword);
		Host.follow();
		Host.click(R.id.validateNum);
		// Waits for both the stored code and the button label, so the code read next exists.
		Host.waitUntil("the code", () -> server.store.sentCodes.containsKey(user.userName)
				&& ((TextView) Host.view(R.id.validateNum)).getText().toString().equals("重新获取验证码"));
		Host.type(R.id.getValidataNum, code != null ? code : server.store.sentCodes.get(user.userName));
		Host.type(R.id.password, "newpass");
		Host.type(R.id.password2, "newpass");
		Host.click(R.id.ok);
	}

	/** A mistyped code is refused by the server; the code sent changes the password. */
	@Test
	public void forgottenPasswordIsChangedWithACodeAndThenLogsIn() {
		Store.User user = newUser("oldpass");
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, user.userName);
		// A wrong code must leave the old password in place.
		resetPassword(user, "0000");
		waitForToast("找回密码失败");
		assertEquals("oldpass", user.password);
		resetPassword(user, null);
		waitForToast("找回密码成功");
		// After the reset, the login screen is back with the user name filled in.
		assertEquals(LoginActivity.class, Host.current().getClass());
		assertEquals(user.userName, ((TextView) Host.view(R.id.userName)).getText().toString());
		Host.type(R.id.password, "newpass");
		Host.click(R.id.login);
		assertEquals(MainActivity.class, Host.follow().getClass());
		assertEquals(user.id, HttpUtil.getUserId());
	}

	/** Closing the register and forgotten-password screens ends their watch on the SMS inbox. */
	@Test
	public void codeScreensStopWatchingTheSmsInboxWhenClosed() {
		Host.launch(LoginActivity.class);
		Host.click(R.id.register);
		Host.follow();
		Host.click(R.id.login);
		Host.click(R.id.forgetPassword);
		Host.follow();
		Host.click(R.id.close);
		assertEquals(LoginActivity.class, Host.current().getClass());
		assertTrue(shadowOf(Host.app().getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
	}

	@Test
	public void visitorPicksASubjectAndStudiesWithoutAnAccount() {
		Host.launch(LoginActivity.class);
		Host.click(R.id.vistor);
		Host.follow();
		Host.pickSubject("102");
		assertEquals(MainActivity.class, Host.follow().getClass());
		// A visitor has a visitorId cookie and no userId. The subject picked becomes tradeNowId.
		assertTrue(HttpUtil.isVisitor());
		assertNull(HttpUtil.getUserId());
		assertEquals("102", HttpUtil.getTradeId());
	}

	/** QQ the first time: no account bound, the user skips binding and gets a new account; the next time goes straight in. */
	@Test
	public void qqSignInSkipsBindingThenGoesStraightIn() {
		// A fresh QQ id each run, so no account is bound to it yet.
		Tencent.signInAs("qq-" + phone(), "QQ用户");
		Host.launch(LoginActivity.class);
		Host.click(R.id.qqLogin);
		assertEquals(BindActivity.class, Host.follow().getClass());
		Host.click(R.id.noBindTv);
		assertEquals(MainActivity.class, Host.follow().getClass());
		String uid = HttpUtil.getUserId();
		assertEquals("QQ用户", server.store.users.get(uid).nick);
		// Clearing the cookies ends the session, so the second sign-in must find the binding on
		// the server.
		HttpUtil.clearCookies();
		Host.launch(LoginActivity.class);
		Host.click(R.id.qqLogin);
		assertEquals(MainActivity.class, Host.follow().getClass());
		assertEquals(uid, HttpUtil.getUserId());
	}

	/** Weibo the first time: the user binds it to an existing account by logging in to it. */
	@Test
	public void weiboSignInBindsToAnExistingAccount() {
		Store.User user = newUser("123456");
		String weiboUid = phone();
		AuthInfo.signInAs(weiboUid, "微博用户");
		Host.launch(LoginActivity.class);
		Host.click(R.id.sina);
		assertEquals(BindActivity.class, Host.follow().getClass());
		Host.click(R.id.goBindTv);
		Host.type(R.id.userName, user.userName);
		Host.type(R.id.password, "123456");
		Host.click(R.id.goBindTv);
		assertEquals(MainActivity.class, Host.follow().getClass());
		assertEquals(user.id, HttpUtil.getUserId());
		// The binding is stored under "2:" plus the Weibo uid.
		assertTrue(user.openIds.containsKey("2:" + weiboUid));
	}

	/** WeChat answers through WXEntryActivity; the first time binds (skipped here), the next goes straight in. */
	@Test
	public void weChatSignInAnswersThroughWxEntryActivity() {
		Host.launch(LoginActivity.class);
		Host.click(R.id.weixin);
		// Before signInAs, the WeChat client counts as not installed.
		waitForToast("您还未安装微信客户端");
		WXAPIFactory.signInAs("wx-" + phone(), "微信用户");
		Host.click(R.id.weixin);
		// The answer passes through WXEntryActivity, then LoginActivity, then the bind screen.
		assertEquals("WXEntryActivity", Host.follow().getClass().getSimpleName());
		assertEquals(LoginActivity.class, Host.follow().getClass());
		assertEquals(BindActivity.class, Host.follow().getClass());
		Host.click(R.id.noBindTv);
		assertEquals(MainActivity.class, Host.follow().getClass());
		String uid = HttpUtil.getUserId();
		assertEquals("微信用户", server.store.users.get(uid).nick);
		HttpUtil.clearCookies();
		Host.launch(LoginActivity.class);
		Host.click(R.id.weixin);
		Host.follow();
		// The second time the chain goes from LoginActivity straight to MainActivity, skipping
		// BindActivity.
		assertEquals(LoginActivity.class, Host.follow().getClass());
		assertEquals(MainActivity.class, Host.follow().getClass());
		assertEquals(uid, HttpUtil.getUserId());
	}

	/** Back twice on login closes the app's screens; reLogin ends the session and shows login. */
	@Test
	public void backTwiceExitsAndReLoginEndsTheSession() {
		Activity main = logIn("13800138000", "123456");
		Host.launch(LoginActivity.class);
		Host.back();
		// The first back only shows the toast and leaves main running.
		assertEquals("再按一次，退出系统", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		Host.back();
		assertTrue(main.isFinishing());
		main = logIn("13800138000", "123456");
		MainService.reLogin(main);
		// Lets the work reLogin posted run before the checks.
		Host.idle();
		assertTrue(main.isFinishing());
		assertNull(HttpUtil.getUserId());
		assertEquals(LoginActivity.class, Host.follow().getClass());
	}

	/** After login the message service starts with the user's id and shows each new message: the system one and a reply message. */
	@Test
	public void messageServiceShowsANewMessage() throws Exception {
		Store.User user = newUser("123456");
		logIn(user.userName, "123456");
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		// Login must start MessageService with the user's id under "uId".
		assertEquals(user.id, started.getStringExtra("uId"));
		Store.Message message = new Store.Message();
		message.id = server.store.newId();
		message.type = "4";
		message.userId = user.id;
		message.title = "新回答";
		message.msg = "你的提问有了新回答";
		message.time = System.currentTimeMillis();
		server.store.messages.add(message);
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class, started).create()
				.startCommand(0, 1);
		// The service starts the screens from its own thread, and Robolectric's record of started
		// screens (newest first) is not safe to read while that thread writes it: let its round end.
		Host.waitUntil("the service's round", () -> message.readBy.contains(user.id));
		Thread.sleep(300);
		Set<String> shown = new HashSet<String>();
		// Two screens are expected, the welcome message and the new one. Their order is not
		// checked, hence the set.
		for (int i = 0; i < 2; i++) {
			Intent intent = Host.nextStarted();
			assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
			shown.add(intent.getStringExtra("msg"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("欢迎使用\n每天练习一点，考试轻松通过。", "新回答\n你的提问有了新回答")), shown);
		service.destroy();
	}

	/** A visitor's main screen starts no message service, and the first login on a later start does. */
	@Test
	public void messageServiceStartsAtTheFirstLoginAfterAVisitor() {
		Host.launch(LoginActivity.class);
		Host.click(R.id.vistor);
		Host.follow();
		Host.pickSubject("102");
		assertEquals(MainActivity.class, Host.follow().getClass());
		// A visitor's main screen starts no message service.
		assertNull(shadowOf(Host.app()).getNextStartedService());
		Host.start();
		logIn(newUser("123456").userName, "123456");
		assertEquals(MessageService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
	}
}
