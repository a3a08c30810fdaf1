/*
 * Robolectric tests of the coin, share, purchase and exam-room screens against the StandInServer
 * from Host.start. Each test puts users, threads or coins straight into server.store and drives
 * screens by view id through Host. It then checks both the screen text and the store's gold,
 * ledger, shares and purchase records. Helpers create logged-in users under the store's lock, poll
 * screen text and toasts, and click views inside list rows. Several waits exist because the server
 * answers on another thread.
 */
package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.activity.wxapi.WXEntryActivity;
import com.alipay.sdk.app.PayTask;
import com.mivavex.host.Host;
import com.mivavex.standin.StandInServer;
import com.mivavex.standin.Store;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
	private StandInServer server;
	private Store store;

	/**
	 * Each test starts through Host.start and keeps that server's store for direct edits.
	 */
	@Before
	public void setUp() {
		server = Host.start();
		store = server.store;
	}

	/** A fresh user with the coins and good-at subjects, logged in through the login screen. */
	private Store.User login(String model, int gold, String... goodAt) {
		Store.User user;
		// The store's lock makes newId and the user's fields one step for a server thread that may
		// be answering. The server also waits on this lock, which the agreement test relies on.
		synchronized (store) {
			String id = store.newId();
			// The user name is built from the numeric id, so each user gets its own mobile number.
			// For example, id 42 gives 13870000042. The password is always 123456 and the subject
			// 101.
			user = store.newUser(id, String.format("1387%07d", Integer.parseInt(id)), "123456", "钱" + id, "101");
			// In these tests, model "0" opens the chapter tab, "3" the More tab and "4" the money
			// tab.
			user.model = model;
			user.gold = gold;
			for (String s : goodAt) {
				user.goodAt.add(s);
			}
		}
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, user.userName);
		Host.type(R.id.password, "123456");
		Host.click(R.id.login);
		// follow moves the test onto the screen that the login started.
		Host.follow();
		return user;
	}

	/** A thread asked by another user on the question. */
	private Store.Talk thread(String queId, String content) {
		return thread(queId, content, 1);
	}

	/**
	 * created is set hoursAgo hours back. The money test's checks show that 1 hour ago leaves
	 * 22:59 to closing and 25 hours ago is no longer listed.
	 */
	private Store.Talk thread(String queId, String content, int hoursAgo) {
		synchronized (store) {
			// Each thread gets a new asker with no user name, so no thread belongs to the
			// logged-in user.
			Store.User asker = store.newUser(store.newId(), null, "", "提问者", "101");
			Store.Talk t = new Store.Talk();
			t.id = store.newId();
			t.queId = queId;
			t.userId = asker.id;
			t.nick = asker.nick;
			t.content = content;
			t.created = System.currentTimeMillis() - hoursAgo * 3600000L;
			store.talks.put(t.id, t);
			return t;
		}
	}

	/** Logs in on the More tab and opens one of its entries. */
	private Store.User fromMoreTab(int gold, int entry) {
		Store.User user = login("3", gold);
		// Waiting for the gold record text makes sure the tab has loaded before one of its entries
		// is clicked.
		Host.waitUntil("the More tab", () -> Host.tab() instanceof MoreActivity
				&& ((TextView) Host.view(R.id.goldRecordTv)).getText().length() > 0);
		Host.click(entry);
		Host.follow();
		return user;
	}

	private String screen() {
		return Host.screen(Host.current());
	}

	/**
	 * Polls the whole text of the current screen, since the server's answers arrive on another
	 * thread.
	 */
	private void waitFor(String text) {
		Host.waitUntil(text, () -> screen().contains(text));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void waitToast(String text) {
		Host.waitUntil(text, () -> text.equals(toast()));
	}

	/**
	 * populateItems lays the list out so that getChildAt finds row views, and row is a child
	 * index. idle then runs whatever the click posted.
	 */
	private static void clickRow(int listId, int row, int viewId) {
		ListView list = Host.view(listId);
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(viewId).performClick();
		Host.idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void moneyTabListsOpenThreadsOfGoodAtSubjectsAndHelpShowsOnce() {
		Store.Talk t = thread("q12", "现货交易是什么？");
		Store.Talk reply = thread("q12", "现货交易是一手交钱一手交货。");
		// Making the second thread a reply to the first gives the "1条回答" count and the text the
		// comment screen shows.
		reply.parentId = t.id;
		// q14 is in a subject the user is not good at, and q13 is 25 hours old; the assertions
		// require that neither is listed.
		thread("q14", "不擅长的科目");
		thread("q13", "已关闭的问题", 25);
		login("4", 5, "102");
		Host.waitUntil("the money tab", () -> Host.tab() instanceof MoneyActivity && screen().contains(t.content));
		String s = screen();
		assertTrue(s, s.contains("擅长科目：证券交易"));
		assertTrue(s, s.contains("[证券交易] 1、我国股票交易采用的方式是（　）。"));
		assertTrue(s, s.contains("提问者 " + Store.time(t.created) + "提问"));
		// 22:59 follows from a thread asked one hour ago, less the seconds the test has run so
		// far.
		assertTrue(s, s.contains("距离问题关闭还有 22:59:") && s.contains("1条回答"));
		assertFalse(s, s.contains("不擅长的科目") || s.contains("已关闭的问题"));
		// The help dialog appears on the first visit to the tab.
		assertEquals("解决问题挣现金", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		clickRow(R.id.askListView, 0, R.id.askLayout);
		assertTrue(Host.follow() instanceof CommentActivity);
		waitFor("现货交易是一手交钱一手交货。");
		// reset clears the latest dialog, so the wait below sees only dialogs shown after going
		// back.
		ShadowDialog.reset();
		Host.back();
		Host.waitUntil("the reload", () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog()
				instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		// After the reload the latest dialog must be the progress dialog, not the help shown a
		// second time.
		assertTrue("the help showed again", ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		Host.click(R.id.finishTask);
		assertEquals("完成宣传任务", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once the task help has been shown, switching to handleAsk and back to finishTask shows
		// no dialog.
		ShadowDialog.reset();
		Host.click(R.id.handleAsk);
		Host.click(R.id.finishTask);
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Returns the resource id behind the row's left compound drawable: checkbox2 for a ticked
	 * subject, checkbox for an unticked one.
	 */
	private static int tick(View row, int id) {
		return shadowOf(((TextView) row.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void tickingAGoodAtSubjectChangesWhatTheMoneyTabLists() {
		Store.Talk t = thread("q14", "会计核算指什么？");
		Store.User user = login("4", 5, "102");
		Host.waitUntil("the money tab", () -> Host.tab() instanceof MoneyActivity && screen().contains("擅长科目"));
		assertFalse(screen().contains(t.content));
		Host.click(R.id.setGooldAt);
		assertTrue(Host.follow() instanceof SetTradeActivity);
		waitFor("财经法规与会计职业道德");
		ListView list = Host.view(R.id.tradeListView);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("证券市场基础知识 | 证券交易 | 会计基础", ((TextView) row.findViewById(R.id.trade1)).getText() + " | "
				+ ((TextView) row.findViewById(R.id.trade2)).getText() + " | " + ((TextView) row.findViewById(R.id.trade3)).getText());
		// Row 0 holds subjects 101, 102 and 201, and only 102, the user's good-at subject, starts
		// ticked.
		assertEquals(R.drawable.checkbox, tick(row, R.id.trade1));
		assertEquals(R.drawable.checkbox2, tick(row, R.id.trade2));
		row.findViewById(R.id.trade3).performClick();
		assertEquals(R.drawable.checkbox2, tick(row, R.id.trade3));
		row.findViewById(R.id.trade2).performClick();
		// getView with the old row rebinds it from the adapter's data. Correct ticks here show the
		// clicks were saved there and not only on the views.
		row = list.getAdapter().getView(0, row, list); // scrolled off and back: the row is drawn again
		assertEquals(R.drawable.checkbox, tick(row, R.id.trade2));
		assertEquals(R.drawable.checkbox2, tick(row, R.id.trade3));
		// A second click ticks trade2 again, so 102 and 201 are ticked when ok in row 1 is
		// pressed.
		row.findViewById(R.id.trade2).performClick();
		list.getChildAt(1).findViewById(R.id.ok).performClick();
		Host.waitUntil("the money tab again", () -> Host.current() instanceof MainActivity);
		waitFor(t.content);
		assertTrue(screen().contains("擅长科目：证券交易、会计基础"));
		// The set is sorted into a TreeSet so the comparison does not depend on iteration order.
		assertEquals("[102, 201]", new java.util.TreeSet<String>(user.goodAt).toString());
	}

	/**
	 * Joins clickability and text, folding the text's blank line into a space, for example "true
	 * 微信分享 立即分享挣外快币".
	 */
	private static String label(int id) {
		TextView v = Host.view(id);
		return v.isClickable() + " " + v.getText().toString().replace("\n\n", " ");
	}

	@Test
	public void eachShareIsCreditedOnceAWeekThenShownDone() {
		Store.User user = login("4", 0);
		Host.waitUntil("the money tab", () -> Host.tab() instanceof MoneyActivity && screen().contains("擅长科目"));
		Host.click(R.id.finishTask);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("true 微信分享 立即分享挣外快币", label(R.id.weiXin));
		// Signs in a test account for each share service so that every share flow can complete.
		WXAPIFactory.signInAs("wx" + user.id, "微信用户");
		Tencent.signInAs("qq" + user.id, "QQ用户");
		AuthInfo.signInAs("9" + user.id, "微博用户");

		Host.click(R.id.weiXin);
		assertTrue(Host.follow() instanceof WXEntryActivity);
		// The server keys shares by type: 3 is WeChat, 4 Qzone, 1 Tencent Weibo and 2 Sina.
		Host.waitUntil("the WeChat credit", () -> user.shares.containsKey("3"));
		waitToast("分享成功");
		Host.click(R.id.qqSpace);
		Host.waitUntil("the Qzone credit", () -> user.shares.containsKey("4"));
		Host.click(R.id.qqWb);
		Host.waitUntil("the Tencent Weibo credit", () -> user.shares.containsKey("1"));
		Host.click(R.id.sinaWb);
		assertTrue(Host.follow() instanceof SinaShareActivity);
		Host.follow();
		Host.waitUntil("the Sina credit", () -> user.shares.containsKey("2"));
		Host.waitUntil("back on the money tab", () -> Host.current() instanceof MainActivity
				&& screen().split("每周只可分享一次").length == 5);
		assertEquals("false 微信分享 亲，每周只可分享一次哟！", label(R.id.weiXin));
		assertEquals("false QQ空间分享 亲，每周只可分享一次哟！", label(R.id.qqSpace));
		assertEquals("false 新浪微博分享 亲，每周只可分享一次哟！", label(R.id.sinaWb));
		assertEquals("false 腾讯微博分享 亲，每周只可分享一次哟！", label(R.id.qqWb));
		// Four shares starting from 0 coins end at 20, which is 5 coins and one ledger line each.
		assertEquals(20, user.gold);
		assertEquals(4, user.ledger.size());
	}

	/**
	 * Uses the same yyyy-MM-dd form as the expiry date on the purchase screen.
	 */
	private static String day(long ms) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(ms));
	}

	/** Ticks, types the coins and confirms the order; returns the confirmation's text. */
	private static String order(String coins) {
		Host.type(R.id.userTip, coins);
		Host.click(R.id.submit);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return message.substring(message.indexOf("证券市场基础知识"));
	}

	@Test
	public void buyingTheSubjectAndGuaranteeWhollyInCoinsUnlocksIt() {
		// A user with 400 coins opens on the chapter tab, where row 1 asks for a purchase before
		// it opens.
		Store.User user = login("0", 400);
		waitFor("证券市场运行");
		clickRow(R.id.chapterListView, 1, R.id.singleChapterInfo);
		confirm("购买后可继续学习");
		assertTrue(Host.follow() instanceof BuyTradeActivity);
		waitFor("课程到期日期");
		String s = screen();
		assertTrue(s, s.contains("证券市场基础知识  体验价：198.0元　原价：298.0元  课程到期日期："
				+ day(System.currentTimeMillis() + 365 * 86400000L)));
		assertTrue(s, s.contains("剩余400.0外快币　使用"));
		// For a subject not yet owned, the guarantee alone keeps the agreement row hidden; it
		// shows only once the subject is ticked too.
		Host.click(R.id.buyBaoguo);
		assertEquals(View.GONE, Host.view(R.id.agreement_row).getVisibility());
		Host.click(R.id.buySubject);
		Host.click(R.id.buyBaoguo);
		assertEquals(View.VISIBLE, Host.view(R.id.agreement_row).getVisibility());
		Host.click(R.id.seeagreement);
		Host.waitUntil("the agreement", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.amContnet) != null);
		Dialog am = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) am.findViewById(R.id.amContnet)).getText().toString().contains("保过符随《证券市场基础知识》课程购买，价格100元"));
		am.dismiss();
		Host.click(R.id.agreement);
		// Subject 198 plus guarantee 100 is 298. The 1000 typed coins are cut to 298 with no cash,
		// which leaves 400 - 298 = 102.
		assertEquals("证券市场基础知识科目+保过符\n需要支付外快比：298个及现金：0元\n", order("1000"));
		waitToast("购买成功！");
		// The tab reloads after the purchase, and waiting for its progress dialog to close lets
		// row 1 open the book.
		Host.waitUntil("the chapter tab reloaded", () -> Host.tab() instanceof ChapterActivity
				&& !ShadowDialog.getLatestDialog().isShowing());
		clickRow(R.id.chapterListView, 1, R.id.singleChapterInfo);
		assertTrue(Host.follow() instanceof BookActivity);
		assertTrue(store.paid(user, store.subjects.get("101")));
		assertTrue(user.bought.get("101").baoguo);
		assertEquals(102, user.gold);
		assertEquals("-298", user.ledger.get(0).optString("buyT"));
		assertEquals("购买证券市场基础知识科目保过符", user.ledger.get(0).optString("logT"));
	}

	@Test
	public void anOrderWithCashLeftGoesToAlipayAndUnlocksOnlyWhenSettled() {
		Store.User user = fromMoreTab(20, R.id.buyTradeTv);
		waitFor("课程到期日期");
		Host.click(R.id.buySubject);
		// 20 coins against the 198 price leave 178 to pay in cash.
		assertEquals("证券市场基础知识科目\n需要支付外快比：20个及现金：178元\n", order("20"));
		// Before PayTask.answerPaid(true) the payment fails, and gold, ledger and purchases stay
		// unchanged.
		waitToast("支付订单失败，请稍后再试。");
		assertTrue(Host.current() instanceof BuyTradeActivity);
		assertFalse(store.paid(user, store.subjects.get("101")));
		assertEquals(20, user.gold);
		assertTrue(user.ledger.isEmpty());
		PayTask.answerPaid(true);
		assertEquals("证券市场基础知识科目\n需要支付外快比：20个及现金：178元\n", order("20"));
		waitToast("购买成功！");
		// A paid order still leaves the subject locked until the server settles it, and settling
		// takes the 20 coins.
		assertFalse(store.paid(user, store.subjects.get("101")));
		assertTrue(server.money.settleNewestOrder(user));
		assertTrue(store.paid(user, store.subjects.get("101")));
		assertEquals(0, user.gold);
	}

	/** On an owned subject only the guarantee is bought; the coins are capped at its price. */
	@Test
	public void theGuaranteeAloneForAnOwnedSubjectIsPaidWithNoMoreCoinsThanItCosts() {
		Store.User user = login("4", 200);
		synchronized (store) {
			// Gives the user subject 101 directly in the store, without going through the screens.
			store.buy(user, store.subjects.get("101"), System.currentTimeMillis());
		}
		Host.launch(BuyTradeActivity.class);
		waitFor("课程到期日期");
		Host.click(R.id.buyBaoguo);
		Host.click(R.id.agreement);
		// Only the 100-coin guarantee is due, so 150 typed coins are cut to 100, and 200 - 100
		// leaves 100.
		assertEquals("证券市场基础知识保过符\n需要支付外快比：100个及现金：0元\n", order("150"));
		waitToast("购买成功！");
		assertTrue(user.bought.get("101").baoguo);
		assertEquals(100, user.gold);
	}

	/** The agreement's reply, come after the screen is left, shows no dialog for it. */
	@Test
	public void theAgreementComingAfterTheScreenIsLeftShowsNoDialog() {
		login("3", 0);
		Host.launch(BuyTradeActivity.class);
		waitFor("课程到期日期");
		// The server waits on the store's lock, so its reply to seeagreement comes only after back
		// has left the screen.
		synchronized (store) { // holds the server's reply until the screen is left
			Host.click(R.id.seeagreement);
			Host.back();
		}
		// Waits on server.quiet(200) so the late reply has been handled before the check.
		Host.waitUntil("the reply", () -> server.quiet(200));
		Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Passes when there is no alert at all, or only an alert without the agreement content.
		assertTrue(shown == null || shown.findViewById(R.id.amContnet) == null);
	}

	/**
	 * Waits for an alert whose message contains the text, accepts it, and runs the posted work.
	 */
	private static void confirm(String message) {
		Host.waitUntil(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void examRoomsArePaidToEnterThenReviewedAndEndedOnesShowResults() {
		// Starts with 15 coins, and entering the 10-coin room leaves 5.
		Store.User user = fromMoreTab(15, R.id.blackRoomTv);
		Store.Room r1 = store.rooms.get("r1");
		waitFor("周末擂台赛");
		String s = screen();
		// Each row shows the room's state and name, with the entry price only for the running
		// room.
		assertTrue(s, s.contains("进行中 | 周末擂台赛　　10外快币 开始:" + Store.time(r1.start) + "　　结束:" + Store.time(r1.end)));
		assertTrue(s, s.contains("已结束 | 月度擂台赛　　 开始:"));
		assertTrue(s, s.contains("未开始 | 新春擂台赛　　 开始:"));
		assertEquals("考前密室", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		clickRow(R.id.roomListView, 0, R.id.roomLayout);
		confirm("您需要支付10个外快币才能进入");
		Host.waitUntil("the race paper", Host::hasStarted);
		// The paper screen's intent carries the entry's paper id, the room id and the order id
		// that the server recorded.
		Intent go = shadowOf(Host.app()).peekNextStartedActivity();
		Store.UserPaper entry = r1.entries.get(user.id);
		assertEquals(entry.id, go.getStringExtra("pId"));
		assertEquals("r1", go.getStringExtra("raceId"));
		assertEquals(entry.orderId, go.getStringExtra("orderId"));
		assertEquals(5, user.gold);
		assertEquals(-10, user.ledger.get(0).optInt("raceC"));
		assertEquals("进入周末擂台赛", user.ledger.get(0).optString("logR"));

		assertTrue(Host.follow() instanceof GoPaperActivity);
		waitFor("本票属于");
		// Answers the first question, jumps through the section picker, and submits from the
		// list's last row.
		clickRow(R.id.questionListView, 0, R.id.option2);
		Host.waitUntil("the sections", () -> Host.view(R.id.choice).isEnabled());
		Host.click(R.id.choice);
		Host.follow();
		Host.click(R.id.threeQuestion);
		clickRow(R.id.numListView, 0, R.id.num1);
		waitFor("世界上第一个股票交易所在伦敦");
		clickRow(R.id.questionListView, ((ListView) Host.view(R.id.questionListView)).getCount() - 1, R.id.nextStep);
		confirm("是否交卷");
		assertTrue(Host.follow() instanceof SeePaperActivity);
		waitFor("本票属于");
		// The server scores these answers at 25.
		assertEquals(Double.valueOf(25), entry.score);
		Host.back();
		clickRow(R.id.roomListView, 0, R.id.roomLayout);
		// Reopening a submitted entry starts SeePaperActivity on the same paper.
		Intent see = Host.nextStarted();
		assertEquals(SeePaperActivity.class.getName(), see.getComponent().getClassName());
		assertEquals(entry.id, see.getStringExtra("pId"));

		// Row 1 is the ended room, and it opens its ranking.
		clickRow(R.id.roomListView, 1, R.id.roomLayout);
		assertTrue(Host.follow() instanceof RoomResultActivity);
		waitFor("小红");
		s = screen();
		assertTrue(s, s.contains("1 | 王老师 | 90分　用时15分钟　奖励30外快币 | 2 | 小红 | 70分　用时18分钟　奖励10外快币"));
	}

	/** A double tap before the tab reloads: the server credits the week's share once. */
	@Test
	public void aShareIsCreditedOnlyOnceAWeek() {
		Store.User user = login("4", 0);
		Host.waitUntil("the money tab", () -> Host.tab() instanceof MoneyActivity && screen().contains("擅长科目"));
		Tencent.signInAs("qq" + user.id, "QQ用户");
		View qqSpace = Host.view(R.id.qqSpace);
		// Both clicks go out before the tab reloads, and the server accepts one and refuses the
		// other.
		qqSpace.performClick();
		qqSpace.performClick();
		Host.waitUntil("both answers", () -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.showedToast("分享成功") && ShadowToast.showedToast("分享失败"));
		// The week's share is credited once, which is 5 coins and one ledger line.
		assertEquals(5, user.gold);
		assertEquals(1, user.ledger.size());
	}

	/** Short of coins a room refuses; the results rank the room's submitted entries. */
	@Test
	public void aRoomRefusesTooFewCoinsAndRanksItsSubmittedEntries() {
		Store.User poor = login("4", 5);
		Host.launch(BackroomActivity.class);
		waitFor("周末擂台赛");
		clickRow(R.id.roomListView, 0, R.id.roomLayout);
		confirm("您需要支付10个外快币才能进入");
		// With 5 coins against a 10-coin price, the user is refused with no entry made and nothing
		// charged.
		waitToast("外快币不足，无法进入");
		assertEquals(5, poor.gold);
		assertNull(store.rooms.get("r1").entries.get(poor.id));

		// With exactly 10 coins, the same room admits the user.
		poor.gold = 10;
		clickRow(R.id.roomListView, 0, R.id.roomLayout);
		confirm("您需要支付10个外快币才能进入");
		assertEquals(GoPaperActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		Store.UserPaper entry = store.rooms.get("r1").entries.get(poor.id);
		entry.score = 100.0;
		// minutesLeft two below the paper's limit shows as "用时2分钟" in the ranking.
		entry.minutesLeft = entry.paper.minutes - 2;
		entry.submitted = System.currentTimeMillis();
		Host.launch(new Intent(Host.app(), RoomResultActivity.class).putExtra("raceId", "r1"));
		waitFor(poor.nick);
		String s = screen();
		// The entry ranks first with 100 points and a reward of 0 coins.
		assertTrue(s, s.contains("1 | " + poor.nick + " | 100分　用时2分钟　奖励0外快币"));
	}
}
