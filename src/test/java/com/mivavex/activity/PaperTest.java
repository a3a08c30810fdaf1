package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavex.host.Host;
import com.mivavex.standin.StandInServer;
import com.mivavex.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaperTest {
	private StandInServer server;

	@Before
	public void setUp() {
		server = Host.start();
	}

	/** A new user of subject 101, paid or not, whose first tab is the paper tab. */
	private Store.User user(boolean paid) {
		// Every user gets the password "123456", the one login() types.
		Store.User user = server.store.newUser(server.store.newId(), "1390000" + server.store.newId(), "123456",
				"考生", "101");
		user.model = "2";
		if (paid) {
			server.store.buy(user, server.store.subjects.get("101"), System.currentTimeMillis());
		}
		return user;
	}

	/** Logs the user in through the login screen and waits for the paper tab. */
	private Store.User login(Store.User user) {
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, user.userName);
		Host.type(R.id.password, "123456");
		Host.click(R.id.login);
		Host.follow();
		Host.waitUntil("the paper tab", () -> Host.tab() instanceof PaperActivity && papers().getCount() > 0);
		return user;
	}

	/** The user's sitting of a paper of the list, as the server keeps it. */
	private Store.UserPaper sitting(Store.User user, String paperId) {
		for (Store.UserPaper up : server.store.userPapers.values()) {
			// Sittings with a raceId belong to an exam room and are skipped, so this finds only
			// the plain sitting of a listed paper; the last test relies on that.
			if (up.user == user && up.paper.id.equals(paperId) && up.raceId == null) {
				return up;
			}
		}
		return null;
	}

	/** A sitting as earlier saves left it: the answers given and the minutes left. */
	private Store.UserPaper saved(Store.User user, String paperId, int minutesLeft, String... answers) {
		Store.UserPaper up = new Store.UserPaper();
		up.id = server.store.newId();
		up.user = user;
		up.paper = server.store.papers.get(paperId);
		up.minutesLeft = minutesLeft;
		// Answers come as question id and answer pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last id.
		for (int i = 0; i < answers.length; i += 2) {
			up.answers.put(answers[i], answers[i + 1]);
		}
		server.store.userPapers.put(up.id, up);
		return up;
	}

	private static ListView papers() {
		return Host.view(R.id.paperListView);
	}

	private static String screen() {
		return Host.screen(Host.current());
	}

	private static void shows(String text) {
		try {
			Host.waitUntil("\"" + text + "\"", () -> screen().contains(text));
		} catch (AssertionError e) {
			// The message carries the visible screen text, so a failed wait shows what was there
			// instead.
			throw new AssertionError(e.getMessage() + " on " + Host.current().getClass().getSimpleName() + ": " + screen());
		}
	}

	/** Scrolls the question list to the row (0 = first) and returns its view. */
	private static View row(int row) {
		ListView list = Host.view(R.id.questionListView);
		list.setSelection(row);
		Host.advance(50);
		// getChildAt takes the index among the laid-out rows, hence the offset from the first
		// visible position; the 50 ms advance lets the list lay out after setSelection.
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	/** Taps the view in the row of the question list. */
	private static void tap(int row, int id) {
		row(row).findViewById(id).performClick();
		Host.idle();
	}

	/** Taps "next" below the question and waits for the text of the next. */
	private static void next(String nextText) {
		tapNext();
		shows(nextText);
	}

	private static void tapNext() {
		// "next" is the list's last row, below the question's own rows.
		row(((ListView) Host.view(R.id.questionListView)).getCount() - 1).findViewById(R.id.nextStep).performClick();
		Host.idle();
	}

	/** Waits for the server to hold the answer (a save runs while the next question shows). */
	private static void answered(Store.UserPaper up, String id, String answer) {
		Host.waitUntil(id + " saved as " + answer, () -> answer.equals(up.answers.get(id)));
	}

	private static AlertDialog dialog(String message) {
		// The latest dialog stays set after an earlier one closes, so this waits for the expected
		// message rather than for any dialog; String.valueOf lets a null message compare without
		// throwing.
		Host.waitUntil("the dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The picker's cell backgrounds of the section shown, as drawable names. */
	private static String cells() {
		ListView list = Host.view(R.id.numListView);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.num1, R.id.num2, R.id.num3 }) {
			View cell = list.getChildAt(0).findViewById(id);
			if (cell.getVisibility() == View.VISIBLE) {
				// The name of the resource each background was created from, such as
				// question_answer; hidden cells are left out, so a section of two questions gives
				// two names.
				sb.append(Host.app().getResources().getResourceEntryName(
						shadowOf(cell.getBackground()).getCreatedFromResId())).append(' ');
			}
		}
		return sb.toString().trim();
	}

	/** Opens the picker, shows the section and picks the question numbered n. */
	private static void pick(int section, int n) {
		// The picker button is disabled until the sections have loaded.
		Host.waitUntil("the sections", () -> Host.view(R.id.choice).isEnabled());
		Host.click(R.id.choice);
		assertEquals(SelectQuestionActivity.class, Host.follow().getClass());
		Host.click(section);
		((ListView) Host.view(R.id.numListView)).getChildAt(0).findViewById(
				new int[] { R.id.num1, R.id.num2, R.id.num3 }[n - 1]).performClick();
		Host.idle();
	}

	/** Picks the subject on the subject list (TradeActivity) and goes back with it. */
	private static void chooseSubject(String id) {
		assertEquals(TradeActivity.class, Host.follow().getClass());
		Host.pickSubject(id);
	}

	/** The header and the papers (GO or the score), the pay check, a subject switch. */
	@Test
	public void paperTabListsPapersChecksPayAndSwitchesSubject() {
		Store.User user = login(user(false));
		assertEquals("证券市场基础知识", ((TextView) Host.view(R.id.selectTrade)).getText().toString());
		assertTrue(screen(), screen().contains("模拟试卷一　　　　　　60分钟 | GO | 证券市场基础知识》 模拟试卷二　　　　　　30分钟 | GO"));
		papers().getChildAt(0).findViewById(R.id.toDo).performClick();
		dialog("\n有偿服务，请购买！\n").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent buy = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("3", buy.getStringExtra("model"));

		server.store.buy(user, server.store.subjects.get("101"), System.currentTimeMillis());
		// A scored sitting shows its score instead of GO and opens the review, as checked at the
		// end of this test.
		saved(user, "p2", 12, "pq9", "B").score = 85.0;
		Host.click(R.id.selectTrade);
		chooseSubject("102");
		Host.waitUntil("subject 102", () -> ((TextView) Host.view(R.id.selectTrade)).getText().toString().equals("证券交易"));
		assertEquals("102", user.tradeNow);
		// Subject 102 has no papers.
		assertEquals(0, papers().getCount());
		Host.click(R.id.selectTrade);
		chooseSubject("101");
		// Waits for laid-out rows, not just the adapter's count, since the rows are read right
		// after.
		Host.waitUntil("the papers again", () -> papers().getChildCount() == 2);
		assertEquals("101", user.tradeNow);
		assertTrue(screen(), screen().contains("模拟试卷二　　　　　　30分钟 | 85分"));
		papers().getChildAt(0).findViewById(R.id.toDo).performClick();
		Intent go = Host.nextStarted();
		assertEquals(GoPaperActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("p1", go.getStringExtra("pId"));
		papers().getChildAt(1).findViewById(R.id.toDo).performClick();
		Intent see = Host.nextStarted();
		assertEquals(SeePaperActivity.class.getName(), see.getComponent().getClassName());
		assertEquals("p2", see.getStringExtra("pId"));
	}

	/** A visitor is asked to register; the server, too, refuses him a paper. */
	@Test
	public void visitorIsSentToRegisterAndRefusedAPaper() {
		Host.launch(LoginActivity.class);
		Host.click(R.id.vistor);
		chooseSubject("101");
		assertEquals(MainActivity.class, Host.follow().getClass());
		Host.click(R.id.main_tab_paper);
		Host.waitUntil("the paper tab", () -> Host.tab() instanceof PaperActivity && papers().getChildCount() > 0);
		papers().getChildAt(0).findViewById(R.id.toDo).performClick();
		dialog("您是游客，请注册！").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(RegisterActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		int sittings = server.store.userPapers.size();
		Activity go = Host.launch(new Intent(Host.app(), GoPaperActivity.class).putExtra("pId", "p1"));
		Host.waitUntil("the paper to close", go::isFinishing);
		// The refused paper closes without the server making a sitting.
		assertEquals(sittings, server.store.userPapers.size());
	}

	/**
	 * The four sections in order, each answer saved by "next", a flag, the picker's marks
	 * and its jumps (which save the answer left), and the submit.
	 */
	@Test
	public void takingAPaperSavesEachAnswerAndSubmits() {
		Store.User user = login(user(true));
		papers().getChildAt(0).findViewById(R.id.toDo).performClick();
		assertEquals(GoPaperActivity.class, Host.follow().getClass());
		shows("债券属于");
		assertTrue(((TextView) Host.view(R.id.time)).getText().toString().startsWith("00:59:"));
		Store.UserPaper up = sitting(user, "p1");
		tap(0, R.id.option3);
		next("上海证券交易所成立于");
		answered(up, "pq1", "C");
		Host.click(R.id.flag);
		tap(0, R.id.option1);
		next("证券市场的功能包括");
		answered(up, "pq2", "A");
		// The flag was set before pq2 was answered and is saved as "1" with the answer.
		Host.waitUntil("pq2 flagged", () -> "1".equals(up.marks.get("pq2")));
		tap(0, R.id.option3);
		tap(0, R.id.option1);
		tap(0, R.id.option2);
		next("机构投资者包括");
		answered(up, "pq3", "ABC");
		next("竞价成交遵循");
		// Passing a question with "next" and no answer saves nothing for it.
		assertFalse(up.answers.containsKey("pq4"));
		tap(0, R.id.option1);
		next("提货单属于资本证券");
		// True/false answers are saved as "1" for the first option and "0" for the second.
		answered(up, "pq5", "1");
		tap(0, R.id.option2);
		next("某投资者在证券公司开户后买入股票");
		answered(up, "pq6", "0");
		// The composite pq7 shows its sub-questions pq71 and pq72 as rows 0 and 1.
		assertTrue(((TextView) row(1).findViewById(R.id.subject)).getText().toString().contains("该投资者买入股票要经过"));
		tap(0, R.id.option1);
		tap(1, R.id.option1);
		tap(1, R.id.option2);
		tap(1, R.id.option3);
		next("证券市场最基本的功能是");
		answered(up, "pq71", "A");
		answered(up, "pq72", "ABC");

		Host.click(R.id.choice);
		assertEquals(SelectQuestionActivity.class, Host.follow().getClass());
		// In section one pq1 is answered and pq2 flagged; the flag's mark wins over the answered
		// mark.
		assertEquals("question_answer question_falg", cells());
		Host.click(R.id.twoQuestion);
		assertEquals("question_answer question_unanswer", cells());
		Host.click(R.id.fourQuestion);
		assertEquals("question_answer question_unanswer", cells());
		Host.back();
		pick(R.id.twoQuestion, 2);
		shows("机构投资者包括");
		tap(0, R.id.option1);
		tap(0, R.id.option2);
		tap(0, R.id.option3);
		// Jumping away saves the answer left on pq4, which no "next" saved.
		pick(R.id.fourQuestion, 2);
		shows("证券市场最基本的功能是");
		answered(up, "pq4", "ABC");
		tap(0, R.id.option2);
		// On the last question "next" asks to submit instead of moving on.
		tapNext();
		dialog("已完成组卷，是否交卷？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(PaperResultActivity.class, Host.follow().getClass());
		answered(up, "pq8", "B");
		assertEquals(Double.valueOf(89), up.score);
		assertEquals("89.0", ((TextView) Host.view(R.id.score)).getText().toString());
	}

	/**
	 * The countdown from the minutes left, pause, the save each whole minute (a real
	 * minute), and the submit when the time has run out.
	 */
	@Test
	public void countdownPausesSavesEachMinuteAndSubmitsWhenTimeRunsOut() throws Exception {
		Store.User user = user(true);
		// No minutes left, so opening p2 submits at once. The first follow() is the paper and the
		// second is the result, and the time taken shows the paper's whole 30 minutes.
		saved(user, "p2", 0, "pq9", "B", "pq10", "ABC");
		login(user);
		papers().getChildAt(1).findViewById(R.id.toDo).performClick();
		Host.follow();
		assertEquals(PaperResultActivity.class, Host.follow().getClass());
		Store.UserPaper p2 = sitting(user, "p2");
		assertEquals(Double.valueOf(67), p2.score);
		assertEquals("作答时间：00小时30分钟", ((TextView) Host.view(R.id.time)).getText().toString());
		Host.click(R.id.seePaper);
		assertEquals(SeePaperActivity.class, Host.follow().getClass());
		shows("政府发行的证券是");
		Host.back();
		Host.waitUntil("the score", () -> screen().contains("30分钟 | 67分"));

		papers().getChildAt(0).findViewById(R.id.toDo).performClick();
		Host.follow();
		shows("债券属于");
		Host.click(R.id.stop);
		String paused = ((TextView) Host.view(R.id.time)).getText().toString();
		// More than two real seconds, so a countdown that kept running would change the shown
		// time.
		Thread.sleep(2100);
		Host.idle();
		assertEquals(paused, ((TextView) Host.view(R.id.time)).getText().toString());
		Host.click(R.id.stop);
		Host.waitUntil("the time to run again", () -> !((TextView) Host.view(R.id.time)).getText().toString().equals(paused));
		Store.UserPaper p1 = sitting(user, "p1");
		assertEquals(60, p1.minutesLeft);
		// The minutes left are saved once a whole real minute has passed; 70 s leaves a margin of
		// 10 s before the wait gives up.
		long end = System.currentTimeMillis() + 70000;
		while (p1.minutesLeft == 60 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertEquals(59, p1.minutesLeft);
	}

	/** A sitting (as saved makes it) of a paper kept off the store, whose sections hold the questions named. */
	private Store.UserPaper practice(Store.User user, String[]... sections) {
		// The sitting starts as one of p1 and is then given a new paper that is never put in the
		// store, with one section per array; NONE makes a section empty.
		Store.UserPaper up = saved(user, "p1", 30);
		up.paper = new Store.Paper();
		up.paper.id = server.store.newId();
		up.paper.minutes = 30;
		up.paper.subject = server.store.subjects.get("101");
		for (String[] ids : sections) {
			java.util.List<Store.Question> list = new java.util.ArrayList<Store.Question>();
			for (String id : ids) {
				list.add(server.store.questions.get(id));
			}
			up.paper.sections.add(list);
		}
		return up;
	}

	private static final String[] NONE = {};

	/**
	 * A section four of plain questions takes answers; a cancelled submit leaves the question
	 * shown, and a save or submit the server doesn't answer leaves the paper open to submit again.
	 */
	@Test
	public void plainSectionFourIsAnsweredAndAnUnansweredSubmitKeepsThePaper() {
		Store.UserPaper up = practice(login(user(true)), new String[] { "pq1" }, NONE, NONE, new String[] { "pq8" });
		Activity go = Host.launch(new Intent(Host.app(), GoPaperActivity.class).putExtra("pId", up.id));
		shows("债券属于");
		tap(0, R.id.option3);
		next("证券市场最基本的功能是");
		tap(0, R.id.option1);
		tapNext();
		dialog("已完成组卷，是否交卷？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the question and "next", as the list's next layout draws them
		assertEquals(2, ((ListView) Host.view(R.id.questionListView)).getAdapter().getCount());
		tap(0, R.id.option2);
		// With the sitting gone the server doesn't answer, so the submit fails and the paper must
		// stay open.
		server.store.userPapers.remove(up.id);
		tapNext();
		dialog("已完成组卷，是否交卷？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Two toasts are expected, one for the save and one for the submit that the server didn't
		// answer.
		Host.waitUntil("the failed submit", () -> server.quiet(100) && ShadowToast.shownToastCount() == 2);
		assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
		assertFalse(go.isFinishing());
		// With the sitting back, the same submit succeeds; pq1 as C and pq8 as B give the 100
		// checked below.
		server.store.userPapers.put(up.id, up);
		tapNext();
		dialog("已完成组卷，是否交卷？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(PaperResultActivity.class, Host.follow().getClass());
		assertEquals(Double.valueOf(100), up.score);
	}

	/** Section four reached straight from section one shows a composite's questions. */
	@Test
	public void sectionFourAfterSectionOneShowsACompositesQuestions() {
		Store.UserPaper up = practice(login(user(true)), new String[] { "pq1" }, NONE, NONE, new String[] { "pq7" });
		Host.launch(new Intent(Host.app(), GoPaperActivity.class).putExtra("pId", up.id));
		shows("债券属于");
		// Sections two and three are empty, so "next" from section one lands on section four.
		next("某投资者在证券公司开户后买入股票");
		assertTrue(((TextView) row(1).findViewById(R.id.subject)).getText().toString().contains("该投资者买入股票要经过"));
	}

	/** A composite's second row, reused before the first row's image loads, keeps its question. */
	@Test
	public void compositeRowReusedBeforeItsImageLoadsKeepsItsQuestion() throws Exception {
		Store.UserPaper up = practice(login(user(true)), new String[] { "pq1" }, NONE, NONE, new String[] { "pq7" });
		Host.launch(new Intent(Host.app(), GoPaperActivity.class).putExtra("pId", up.id));
		shows("债券属于");
		next("某投资者在证券公司开户后买入股票");
		String sub = Host.reusedRowAfterImage("showList");
		assertTrue(sub, sub.contains("该投资者买入股票要经过"));
	}

	/** A paper destroyed without finishing (a rotation, say) stops its countdown. */
	@Test
	public void destroyedPaperStopsItsCountdown() throws Exception {
		login(user(true));
		// Built through a controller so the activity can be destroyed without finish() being
		// called; p2 runs 30 minutes, so the countdown starts at 00:29.
		org.robolectric.android.controller.ActivityController<GoPaperActivity> paper = org.robolectric.Robolectric
				.buildActivity(GoPaperActivity.class, new Intent(Host.app(), GoPaperActivity.class).putExtra("pId", "p2"))
				.setup();
		TextView time = paper.get().findViewById(R.id.time);
		Host.waitUntil("the countdown", () -> time.getText().toString().startsWith("00:29:"));
		paper.pause().stop().destroy();
		String left = time.getText().toString();
		// Longer than one tick of a one-second countdown.
		Thread.sleep(1500);
		Host.idle();
		assertEquals(left, time.getText().toString());
	}

	/** The picker shows a section with no questions as empty, so no number of another is picked for it. */
	@Test
	public void pickerShowsASectionWithoutQuestionsEmpty() {
		Host.launch(new Intent(Host.app(), SelectQuestionActivity.class).putExtra("jsonstr",
				"{\"key\":\"one|two\",\"one\":[{\"bj\":" + R.drawable.question_answer + "}],\"two\":[]}"));
		Host.click(R.id.twoQuestion);
		assertEquals(0, ((ListView) Host.view(R.id.numListView)).getCount());
	}

	/**
	 * The score the server computes from the saved answers, the time taken, the next paper
	 * at 70 and above (none below) and the retest of the weak points.
	 */
	@Test
	public void resultShowsTheScoreAndLeadsOn() {
		Store.User user = user(true);
		saved(user, "p1", 45, "pq1", "C", "pq2", "B", "pq3", "ABC", "pq4", "AB", "pq5", "1", "pq6", "0", "pq71", "A",
				"pq72", "ABC");
		login(user);
		papers().getChildAt(0).findViewById(R.id.toDo).performClick();
		Host.follow();
		shows("债券属于");
		// 45 of 60 minutes were left, so the countdown resumes at 00:44 and the result below reads
		// 16 minutes taken.
		assertTrue(((TextView) Host.view(R.id.time)).getText().toString().startsWith("00:44:"));
		pick(R.id.fourQuestion, 2);
		shows("证券市场最基本的功能是");
		tapNext();
		// pq8 has no saved answer, so the submit prompt counts one unanswered composite question.
		dialog("1道综合题，没有作答；是否交卷？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(PaperResultActivity.class, Host.follow().getClass());
		assertEquals("78.0", ((TextView) Host.view(R.id.score)).getText().toString());
		assertEquals("作答时间：00小时16分钟", ((TextView) Host.view(R.id.time)).getText().toString());
		// The next paper is offered at 70 and above; 78 qualifies and leads to p2.
		Host.click(R.id.nextPaper);
		assertEquals(GoPaperActivity.class, Host.follow().getClass());
		shows("政府发行的证券是");
		tap(0, R.id.option1);
		next("下列城市设有证券交易所的有");
		next("证券市场具有资本配置功能");
		tap(0, R.id.option1);
		tapNext();
		dialog("1道多选，没有作答；是否交卷？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(PaperResultActivity.class, Host.follow().getClass());
		assertEquals("33.0", ((TextView) Host.view(R.id.score)).getText().toString());
		// 33 is below 70, so no next paper is offered.
		assertEquals(View.INVISIBLE, Host.view(R.id.nextPaper).getVisibility());
		Host.click(R.id.testPaper);
		Intent retest = Host.nextStarted();
		assertEquals(QuestionActivity.class.getName(), retest.getComponent().getClassName());
		assertEquals("p2", retest.getStringExtra("pId"));
		assertEquals("3", retest.getStringExtra("flag"));
	}

	/** Every question in turn with the answers, analysis and point; the picker; retest. */
	@Test
	public void reviewWalksEveryQuestionAndPicks() {
		Store.User user = user(true);
		saved(user, "p1", 40, "pq1", "C", "pq2", "A", "pq3", "ABC", "pq5", "1", "pq6", "1", "pq71", "A", "pq72",
				"ABC", "pq8", "B").score = 78.0;
		login(user);
		assertTrue(screen(), screen().contains("模拟试卷一　　　　　　60分钟 | 78分"));
		papers().getChildAt(0).findViewById(R.id.toDo).performClick();
		assertEquals(SeePaperActivity.class, Host.follow().getClass());
		shows("债券属于");
		TextView daan = Host.view(R.id.daan);
		assertEquals("您的答案：C　　正确答案：C", daan.getText().toString());
		// A right answer has this background; a wrong one has color_EF7070, as checked below.
		assertEquals(Host.app().getResources().getColor(R.color.color_E3FDDF), ((ColorDrawable) daan.getBackground()).getColor());
		assertEquals("债券是资本证券。", ((TextView) Host.view(R.id.jiexi)).getText().toString());
		assertTrue(((TextView) Host.view(R.id.zsd)).getText().toString().contains("有价证券分为商品证券"));
		String[] questions = { "上海证券交易所成立于", "证券市场的功能包括", "机构投资者包括", "竞价成交遵循", "提货单属于资本证券",
				"某投资者在证券公司开户后买入股票" };
		for (String question : questions) {
			next(question);
		}
		View child = row(1);
		assertEquals("您的答案：ABC　　正确答案：ABC", ((TextView) child.findViewById(R.id.daan)).getText().toString());
		assertTrue(((TextView) child.findViewById(R.id.zsd)).getText().toString().contains("竞价成交"));
		next("证券市场最基本的功能是");
		tapNext();
		// In the review, "next" on the last question only shows a toast.
		assertEquals("最后一题了", ShadowToast.getTextOfLatestToast());

		pick(R.id.threeQuestion, 2);
		shows("提货单属于资本证券");
		daan = Host.view(R.id.daan);
		// pq5 was saved as "1", shown as 对, while the right answer is 错.
		assertEquals("您的答案：对　　正确答案：错", daan.getText().toString());
		assertEquals(Host.app().getResources().getColor(R.color.color_EF7070), ((ColorDrawable) daan.getBackground()).getColor());
		Host.click(R.id.choice);
		Host.follow();
		// In the review the cells mark each question right or wrong: pq1 is right and pq2 wrong.
		assertEquals("question_correct question_incorrect", cells());
		Host.click(R.id.twoQuestion);
		assertEquals("question_correct question_incorrect", cells());
		Host.back();
		Host.click(R.id.test);
		Intent retest = Host.nextStarted();
		assertEquals(QuestionActivity.class.getName(), retest.getComponent().getClassName());
		assertEquals("3", retest.getStringExtra("flag"));
	}

	/** A composite's second row, reused before the first row's image loads, keeps its question. */
	@Test
	public void reviewRowReusedBeforeItsImageLoadsKeepsItsQuestion() throws Exception {
		Store.UserPaper up = practice(login(user(true)), new String[] { "pq7" }, NONE, NONE, NONE);
		Host.launch(new Intent(Host.app(), SeePaperActivity.class).putExtra("pId", up.id));
		shows("该投资者首先应");
		String sub = Host.reusedRowAfterImage("showList");
		assertTrue(sub, sub.contains("该投资者买入股票要经过"));
	}

	/**
	 * An exam room's paper (the UserPaper inRoom makes): saves stay on the paper, the submit
	 * answers "ok" and opens the review without the retest.
	 */
	@Test
	public void examRoomPaperSavesThenSubmitsToTheReview() {
		Store.User user = login(user(true));
		Store.Room room = server.store.rooms.get("r1");
		// Built as an exam room's sitting: raceId and orderId are set, and the sitting is entered
		// in the room under the user's id.
		Store.UserPaper up = new Store.UserPaper();
		up.id = server.store.newId();
		up.raceId = room.id;
		up.orderId = server.store.newId();
		up.user = user;
		up.paper = room.paper;
		up.minutesLeft = room.paper.minutes;
		server.store.userPapers.put(up.id, up);
		room.entries.put(user.id, up);
		Host.launch(new Intent(Host.app(), GoPaperActivity.class).putExtra("pId", up.id).putExtra("raceId", room.id)
				.putExtra("orderId", up.orderId));
		shows("本票属于");
		tap(0, R.id.option2);
		next("证券交易的最后环节是");
		answered(up, "pq12", "B");
		tap(0, R.id.option4);
		next("证券发行人包括");
		pick(R.id.threeQuestion, 1);
		shows("世界上第一个股票交易所在伦敦");
		tap(0, R.id.option2);
		tapNext();
		dialog("1道多选，没有作答；是否交卷？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A room's submit opens the review instead of the result, and the review hides the retest.
		assertEquals(SeePaperActivity.class, Host.follow().getClass());
		shows("本票属于");
		assertEquals(Double.valueOf(75), up.score);
		assertTrue(up.submitted > 0);
		assertEquals(View.GONE, Host.view(R.id.test).getVisibility());
		// The room's submit made no plain sitting of p3.
		assertNull(sitting(user, "p3"));
	}
}
