package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivavex.host.Host;
import com.mivavex.standin.StandInServer;
import com.mivavex.standin.Store;
import com.mivavex.util.FileUtil;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private StandInServer server;
	private Store store;

	@Before
	public void setUp() {
		server = Host.start();
		store = server.store;
	}

	/** A fresh user who opens on the More tab after login. */
	private Store.User newUser(String nick) {
		String id = store.newId();
		// 139 plus the id padded to eight digits: id 7 gives 13900000007. The id must parse as an
		// int.
		Store.User user = store.newUser(id, "139" + String.format("%08d", Integer.parseInt(id)), "123456", nick, "101");
		// Model 3 opens on the More tab.
		user.model = "3";
		return user;
	}

	/** Logs in through the login screen and waits for the More tab to load. */
	private MoreActivity login(Store.User user) {
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, user.userName);
		Host.type(R.id.password, user.password);
		Host.click(R.id.login);
		Host.follow();
		// A non-empty coin count means the account has loaded.
		Host.waitUntil("the More tab", () -> Host.tab() instanceof MoreActivity && text(R.id.goldRecordTv).length() > 0);
		return Host.tab();
	}

	/** Picks the subject on the subject list the app opened. */
	private static void pickSubject(String id) {
		Host.follow();
		Host.pickSubject(id);
	}

	/**
	 * The text of a view on the top screen.
	 */
	private static String text(int id) {
		return ((TextView) Host.view(id)).getText().toString();
	}

	/**
	 * Stores a talk on q1. A null parentId makes it a question; otherwise it is a reply to that
	 * talk.
	 */
	private Store.Talk talk(String userId, String parentId, String content) {
		Store.Talk t = new Store.Talk();
		t.id = "t" + store.newId();
		t.queId = "q1";
		t.parentId = parentId;
		t.userId = userId;
		t.nick = store.users.get(userId).nick;
		t.content = content;
		t.created = System.currentTimeMillis();
		store.talks.put(t.id, t);
		return t;
	}

	/**
	 * Type 4 is a reply message and counts under userMsgTv.
	 */
	private Store.Message message(Store.User to, String title) {
		Store.Message m = new Store.Message();
		m.id = "m" + store.newId();
		m.type = "4";
		m.userId = to.id;
		m.title = title;
		m.msg = "证券市场基础知识";
		m.time = System.currentTimeMillis();
		store.messages.add(m);
		return m;
	}

	/**
	 * Counts the type-3 system messages, including those the store starts with.
	 */
	private int systemMessages() {
		int n = 0;
		for (Store.Message m : store.messages) {
			n += "3".equals(m.type) ? 1 : 0;
		}
		return n;
	}

	/** Nickname, coins, subject and the counts; switching the subject through TradeActivity. */
	@Test
	public void moreTabShowsTheAccountAndSwitchesTheSubject() {
		Store.User user = newUser("小李");
		user.gold = 7;
		Store.User other = newUser("小张");
		// A reply to my question gives 新回答：1. My answer to the other user's question is not
		// counted there.
		Store.Talk mine = talk(user.id, null, "为什么？");
		talk(other.id, mine.id, "因为……");
		talk(user.id, talk(other.id, null, "怎么算？").id, "这样算");
		message(user, "新回答");
		login(user);
		assertEquals("小李", text(R.id.userInfoTv));
		assertEquals("7 外快币", text(R.id.goldRecordTv));
		assertEquals("证券市场基础知识", text(R.id.selectTrade));
		assertEquals("新回答：1", text(R.id.myAskTv));
		assertEquals("新消息：" + systemMessages(), text(R.id.sysMsgTv));
		assertEquals("新消息：1", text(R.id.userMsgTv));

		Host.click(R.id.selectTrade);
		pickSubject("102");
		Host.waitUntil("the new subject", () -> text(R.id.selectTrade).equals("证券交易"));
		assertEquals("102", user.tradeNow);
		// The saved user-trade id follows the new subject.
		assertEquals(store.userTrade(user, store.subjects.get("102")).id, ShareData.getUserTradeId(Host.app()));
	}

	/** A visitor, signed in through the login screen, is refused buying. */
	@Test
	public void visitorCannotBuy() {
		Host.launch(LoginActivity.class);
		// Signs in as a visitor, without an account.
		Host.click(R.id.vistor);
		pickSubject("101");
		Host.follow();
		Host.click(R.id.main_tab_more);
		Host.waitUntil("the More tab", () -> Host.tab() instanceof MoreActivity && text(R.id.goldRecordTv).length() > 0);
		Host.click(R.id.buyTradeTv);
		assertEquals("游客不能购买", ShadowToast.getTextOfLatestToast());
		// The refusal starts no screen.
		assertFalse(Host.hasStarted());
	}

	/** The row at the position of the list on the top activity, once the list shows it. */
	private static View row(int listId, int position) {
		// Waits until the list has laid out a row at that position.
		Host.waitUntil("the list", () -> ((ListView) Host.view(listId)).getChildCount() > position);
		return ((ListView) Host.view(listId)).getChildAt(position);
	}

	/**
	 * My questions (the replies open in accept mode; accepting credits the replier; a long
	 * press deletes the question) and my answers.
	 */
	@Test
	public void myQuestionsAcceptAndDeleteAndMyAnswers() throws Exception {
		Store.User user = newUser("小王");
		Store.User other = newUser("小赵");
		int gold = other.gold;
		Store.Talk mine = talk(user.id, null, "为什么股票是资本证券？");
		Store.Talk reply = talk(other.id, mine.id, "它代表所有权。");
		talk(user.id, talk(other.id, null, "汇票是什么？").id, "是货币证券。");
		login(user);
		Host.click(R.id.myAskLayout);
		assertEquals(MyCommentActivity.class, Host.follow().getClass());
		View question = row(R.id.askListView, 0);
		assertTrue(Host.screen(Host.current()).contains("为什么股票是资本证券？"));

		question.findViewById(R.id.askLayout).performClick();
		assertEquals(CommentActivity.class, Host.follow().getClass());
		// A long press on the reply opens the accept popup.
		row(R.id.talkListView, 0).findViewById(R.id.talkCommentLayout).performLongClick();
		PopupWindow take = shadowOf(Host.app()).getLatestPopupWindow();
		long t = SystemClock.uptimeMillis();
		// An up event on the popup's root view accepts the reply.
		take.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.waitUntil("the accept", () -> "采纳成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reply.bonus);
		// Accepting credits the replier 2 coins, recorded as queE.
		assertEquals(gold + 2, other.gold);
		assertEquals(2, other.ledger.get(0).getInt("queE"));

		Host.back();
		// A long press on the question opens the delete popup.
		row(R.id.askListView, 0).findViewById(R.id.askLayout).performLongClick();
		shadowOf(Host.app()).getLatestPopupWindow().getContentView().performClick();
		Host.waitUntil("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(store.talks.containsKey(mine.id));

		Host.back();
		Host.click(R.id.myCommentLayout);
		Host.follow();
		row(R.id.askListView, 0);
		assertTrue(Host.screen(Host.current()).contains("我的回答：是货币证券。"));
	}

	/** Texts of every entry of the list on the top activity, as its adapter draws them. */
	private static List<String> entries(int listId) {
		ListView list = Host.view(listId);
		Host.waitUntil("the list", () -> list.getAdapter() != null);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Drawn with no old view, so rows off the screen are included too.
			texts.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			// Non-breaking spaces read as spaces, and each text ends with |: texts a and b give
			// a|b|.
			return ((TextView) view).getText().toString().replace('\u00a0', ' ') + "|";
		}
		StringBuilder sb = new StringBuilder();
		// Views that are neither text nor groups add nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** Bought subjects with the predicted score, the dates, and expired or current. */
	@Test
	public void mySubjectsShowScoreDatesAndState() {
		Store.User user = newUser("小陈");
		long now = System.currentTimeMillis();
		Store.Bought current = store.buy(user, store.subjects.get("101"), now);
		// Bought 400 days ago, so it shows as expired.
		store.buy(user, store.subjects.get("102"), now - 400 * 86400000L);
		Store.UserTrade ut = store.userTrade(user, store.subjects.get("101"));
		// Four right answers give a predicted score of 36.
		for (String q : new String[] { "q1", "q2", "q3", "q4" }) {
			ut.answers.put(q, true);
		}
		login(user);
		Host.click(R.id.myTradeLayout);
		Host.follow();
		List<String> rows = entries(R.id.detailListView);
		assertEquals(2, rows.size());
		assertEquals("证券市场基础知识 [学习中]\n预测分：36分\n购买时间:" + Store.time(current.buyTime) + "  到期时间:"
				+ Store.time(current.endTime) + "|", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("证券交易 [已过期]\n预测分：0分"));
	}

	/** Every gain and spending the server recorded, with its sign and text. */
	@Test
	public void coinRecordShowsEachGainAndSpendingWithItsSign() {
		Store.User user = newUser("小刘");
		Object[][] rows = { { "friend", 3, null, "+3外快币|邀请好友注册" }, { "queC", -1, null, "-1外快币|提问消耗" },
				{ "queE", 2, null, "+2外快币|回复被采纳" }, { "input", 1.5, null, "+1.5外快币|上传试题" },
				{ "info", 5, null, "+5外快币|完善个人信息" }, { "wx", 5, null, "+5外快币|分享到微信朋友圈" },
				{ "zone", 5, null, "+5外快币|分享到QQ空间" }, { "sina", 5, null, "+5外快币|分享到新浪微博" },
				{ "qq", 5, null, "+5外快币|分享到腾讯微博" }, { "pk", 4, null, "+4外快币|pk成功" },
				{ "pk", -4, null, "-4外快币|pk失败" }, { "raceC", -10, "周末擂台赛", "-10外快币|周末擂台赛" },
				{ "raceE", 30, null, "+30外快币|真题竞赛奖励" }, { "buyG", 12.5, null, "+12.5外快币|购买充值" },
				{ "buyT", -20, "购买证券交易", "-20外快币|购买证券交易" }, { "sell", -3, "卖出试题", "-3外快币|卖出试题" },
				{ "sysC", -1, null, "-1外快币|系统扣除" }, { "sysE", 2, null, "+2外快币|系统奖励" } };
		// Recorded in reverse, because the list shows the newest first and must read in array
		// order.
		for (int i = rows.length - 1; i >= 0; i--) {
			// Goes through Number, so whole and fractional amounts both become doubles.
			store.ledger(user, (String) rows[i][0], ((Number) rows[i][1]).doubleValue(), (String) rows[i][2]);
		}
		login(user);
		Host.click(R.id.goldRecordLayout);
		Host.follow();
		List<String> shown = entries(R.id.detailListView);
		assertEquals(rows.length, shown.size());
		for (int i = 0; i < rows.length; i++) {
			assertTrue(shown.get(i), shown.get(i).endsWith("|" + rows[i][3] + "|"));
		}
	}

	/** System and reply messages with unread marks; a long press deletes one; listed is read. */
	@Test
	public void messagesShowUnreadMarksAndLongPressDeletes() {
		Store.User user = newUser("小孙");
		Store.Message old = message(user, "回答被采纳");
		// A minute older and already read, so it sorts second with no unread mark.
		old.time -= 60000;
		old.readBy.add(user.id);
		Store.Message fresh = message(user, "新回答");
		login(user);
		Host.click(R.id.sysMsgLayout);
		Host.follow();
		assertTrue(entries(R.id.detailListView).contains("欢迎使用|" + Store.time(store.messages.get(0).time) + "|每天练习一点，考试轻松通过。|"));
		Host.back();
		// Listing the messages marks them read, which clears the count.
		Host.waitUntil("system messages read", () -> text(R.id.sysMsgTv).isEmpty());

		assertEquals("新消息：1", text(R.id.userMsgTv));
		Host.click(R.id.userMsgLayout);
		Host.follow();
		TextView first = row(R.id.detailListView, 0).findViewById(R.id.titleTv);
		assertEquals("新回答", first.getText().toString());
		assertNotNull(first.getCompoundDrawables()[0]);
		assertNull(((TextView) row(R.id.detailListView, 1).findViewById(R.id.titleTv)).getCompoundDrawables()[0]);
		ListView list = Host.view(R.id.detailListView);
		// Row 1 is drawn into row 0's view, which had the unread mark, so the mark must be
		// cleared.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertNull(((TextView) recycled.findViewById(R.id.titleTv)).getCompoundDrawables()[0]);
		long t = SystemClock.uptimeMillis();
		// A 1000 ms hold counts as a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Host.advance(1000);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		Host.idle();
		assertTrue("the popup stays after the long press", shadowOf(Host.app()).getLatestPopupWindow().isShowing());
		t = SystemClock.uptimeMillis();
		synchronized (store) { // holds the server's reply while the list redraws
			shadowOf(Host.app()).getLatestPopupWindow().getContentView().getRootView()
					.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
			Host.advance(100);
			// The deleted row is gone before the server has answered.
			assertEquals("回答被采纳", ((TextView) row(R.id.detailListView, 0).findViewById(R.id.titleTv)).getText().toString());
		}
		Host.waitUntil("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(fresh.deletedBy.contains(user.id));
		Host.back();
		Host.waitUntil("reply messages read", () -> text(R.id.userMsgTv).isEmpty());
	}

	/** The profile loads, is edited and saved; a new password needs the right old one. */
	@Test
	public void profileSavesAndChecksTheOldPassword() {
		Store.User user = newUser("小周");
		user.tel = "";
		user.sex = "1";
		login(user);
		Host.click(R.id.userInfoLayout);
		Host.follow();
		Host.waitUntil("the profile", () -> text(R.id.nickName).equals("小周"));
		assertTrue(Host.view(R.id.userName).isEnabled());
		assertEquals(View.VISIBLE, Host.view(R.id.old_password_row).getVisibility());
		Host.type(R.id.userName, "13912345678");
		Host.type(R.id.eAddress, "zhou@exam.example");
		Host.type(R.id.nickName, "周周");
		Host.click(R.id.female);
		Host.click(R.id.job);
		// Item 4 is 会计/审计业, as saved below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Host.idle();
		Host.type(R.id.school, "财经大学");
		Host.type(R.id.field, "证券");
		user.password = "777777"; // changed on another device since the profile loaded
		Host.type(R.id.oldPassword, "123456");
		Host.type(R.id.newPassword1, "654321");
		Host.type(R.id.newPassword2, "654321");
		Host.click(R.id.submit);
		// The old password is checked against the server's current one, not the one loaded.
		Host.waitUntil("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("777777", user.password);

		Host.type(R.id.oldPassword, "777777");
		Host.click(R.id.submit);
		Host.waitUntil("the save", () -> user.password.equals("654321"));
		// Sex 2 is female.
		assertEquals("13912345678|zhou@exam.example|周周|2|会计/审计业|财经大学|证券",
				String.join("|", user.tel, user.email, user.nick, user.sex, user.job, user.school, user.field));
		Host.waitUntil("the saved profile", () -> text(R.id.job).equals("会计/审计业"));
	}

	/** Ticked options and the text reach the server, which keeps them. */
	@Test
	public void feedbackIsKept() throws Exception {
		Store.User user = newUser("小吴");
		login(user);
		Host.click(R.id.userAdviceLayout);
		Activity advice = Host.follow();
		// ui4 clicked twice ends unticked. Options are kept in click order, each followed by a
		// comma: out is 3,1, and ui is 1,.
		for (int id : new int[] { R.id.out3, R.id.out1, R.id.bad2, R.id.ui4, R.id.ui1, R.id.ui4 }) {
			Host.click(id);
		}
		Host.type(R.id.advice, "希望增加错题本");
		Host.click(R.id.submit);
		Host.waitUntil("the screen to close", advice::isFinishing);
		JSONObject kept = store.advice.get(store.advice.size() - 1);
		assertEquals(user.id + "|3,1,|2,|1,|希望增加错题本", String.join("|", kept.getString("userId"),
				kept.getString("out"), kept.getString("bad"), kept.getString("ui"), kept.getString("advice")));
	}

	/** The cache size shown, then cleared; log out ends the session. */
	@Test
	public void cacheAndLogOut() throws Exception {
		File clip = new File(FileUtil.getSDDir() + "clip.amr");
		// 2048 bytes show as 2KB.
		Files.write(clip.toPath(), new byte[2048]);
		login(newUser("小郑"));
		assertEquals("2KB", text(R.id.clearMemoryTv));
		Host.click(R.id.clearMemoryLayout);
		assertEquals("", text(R.id.clearMemoryTv));
		assertFalse(clip.exists());

		Host.click(R.id.quit);
		assertEquals(LoginActivity.class, Host.follow().getClass());
		// Logging out clears the session's user id.
		assertNull(HttpUtil.getUserId());
	}

	/** Gives the search screen the spoken text, presses 搜索 and waits for the reply. */
	private static void say(SearcherActivity searcher, String spoken) {
		Host.click(R.id.voiceTv);
		// Answers the recognizer intent the click started with the spoken text.
		shadowOf(searcher).receiveResult(Host.nextStarted(), Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(List.of(spoken))));
		Host.click(R.id.goSearcherTv);
		// The result shows the spoken text until the reply replaces it.
		Host.waitUntil("the search", () -> !text(R.id.searchResult).equals(spoken));
	}

	/**
	 * Nothing given sends nothing; a spoken question is found with its answer and analysis,
	 * a text like no question finds none; a knowledge point's picture finds that point's questions.
	 */
	@Test
	public void searchFindsQuestionsByVoiceAndByPicture() throws Exception {
		login(newUser("小孙"));
		Host.click(R.id.searcherTv);
		SearcherActivity searcher = Host.follow();
		Host.click(R.id.goSearcherTv);
		// With nothing spoken, a toast shows and no search is sent.
		assertEquals("请先说出要搜的题目", ShadowToast.getTextOfLatestToast());
		say(searcher, "明天天气怎么样");
		assertEquals("没有找到相关题目", text(R.id.searchResult));
		say(searcher, "股票属于哪类有价证券");
		assertTrue(text(R.id.searchResult).startsWith("股票属于下列哪一类有价证券？\nA、商品证券\n"));
		assertTrue(text(R.id.searchResult).contains("\n[答案]C\n[解析]股票、债券都属于资本证券。"));

		Host.click(R.id.changeMethodTv);
		File picture = new File(FileUtil.getSDDir() + "photo.png");
		// The picture is k1's own image from the server's files.
		Files.write(picture.toPath(), store.files.get("k1.png"));
		Host.click(R.id.choiceImgTv);
		shadowOf(searcher).receiveResult(Host.nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Host.click(R.id.goSearcherTv);
		Host.waitUntil("k1's questions", () -> text(R.id.searchResult).contains("下列属于资本证券的有（　）。"));
		assertTrue(text(R.id.searchResult).startsWith("股票属于下列哪一类有价证券？"));
		assertTrue(text(R.id.searchResult).contains("汇票属于货币证券。\n[答案]对"));
		// A question of another knowledge point is not included.
		assertFalse(text(R.id.searchResult).contains("证券市场最基本的功能是"));
	}
}
