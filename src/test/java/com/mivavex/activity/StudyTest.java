package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StudyTest {
	private StandInServer server;

	@Before
	public void setUp() {
		// Runs before each test, so every test starts from the server this call returns; users
		// made afterwards get their ids from store.newId.
		server = Host.start();
	}

	/** A new user of the subject, paid or not, with answers: question id to right. */
	private Store.User user(String subject, boolean paid, Object... answers) {
		// The store is only read or changed while holding its monitor, the same lock the tests
		// take before asserting on it, so creating the user, the purchase and the answers all
		// happen inside one locked block.
		synchronized (server.store) {
			String id = server.store.newId();
			// The phone-style user name is "139" plus the id padded to eight digits, so id "7"
			// gives "13900000007"; Integer.parseInt throws unless newId returns digits. The
			// password "123456" is the one login types.
			Store.User u = server.store.newUser(id, String.format("139%08d", Integer.parseInt(id)), "123456",
					"学员" + id, subject);
			if (paid) {
				// A paid user buys the subject at the current time; an unpaid one gets no purchase
				// at all.
				server.store.buy(u, server.store.subjects.get(subject), System.currentTimeMillis());
			}
			// The varargs come in pairs of question id and Boolean, so ("q1", true, "q4", false)
			// stores q1→true and q4→false; an odd count runs past the end of the array, and wrong
			// types fail the casts.
			for (int i = 0; i < answers.length; i += 2) {
				ut(u).answers.put((String) answers[i], (Boolean) answers[i + 1]);
			}
			return u;
		}
	}

	private Store.UserTrade ut(Store.User u) {
		// Looks up the user's record for the subject named in u.tradeNow, so it follows whichever
		// subject the user currently has.
		return server.store.userTrade(u, server.store.subjects.get(u.tradeNow));
	}

	private Activity login(Store.User u) {
		// Login goes through the real form; the typed password must match the one user() stored.
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, u.userName);
		Host.type(R.id.password, "123456");
		Host.click(R.id.login);
		// The activity started by the login click is returned, and the wait below ends only once
		// the chapter list has an adapter, meaning the chapters have arrived.
		Activity main = Host.follow();
		Host.waitUntil("the chapters", () -> ((ListView) Host.view(R.id.chapterListView)).getAdapter() != null);
		return main;
	}

	private static String text(int id) {
		return ((TextView) Host.view(id)).getText().toString();
	}

	/** The view at the position of the list's adapter, drawn afresh. */
	private static View row(int listId, int position) {
		ListView list = Host.view(listId);
		// With a null convertView the adapter builds a new view, separate from the row on screen:
		// clicks on it run the listeners the adapter binds, but on-screen state such as visibility
		// is not on it.
		return list.getAdapter().getView(position, null, list);
	}

	private static AlertDialog dialog() {
		// Returns the most recent alert dialog, so a check made after a step that showed no new
		// dialog reads an older one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The latest dialog's title and message. */
	private static String said() {
		ShadowAlertDialog d = shadowOf(dialog());
		// Joins title and message with "|"; the visitor test expects "|您是游客，请注册！", where the title
		// part is empty.
		return d.getTitle() + "|" + d.getMessage();
	}

	/** How many dialogs with the title have shown. */
	private static int shown(String title) {
		int n = 0;
		// Counts every dialog shown so far, not only the latest one, so a help dialog that appears
		// again would raise the count from 1 to 2.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			n += d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle()) ? 1 : 0;
		}
		return n;
	}

	private static void press(int button) {
		// Idling afterwards runs whatever work the button posted before the next check.
		dialog().getButton(button).performClick();
		Host.idle();
	}

	@Test
	public void chapterTabShowsHeaderAndCompletionSwitchesSubjectAndGatesPaidChapters() {
		login(user("101", false, "q1", true, "q2", true, "q4", false));
		assertTrue(said().startsWith("章节学习|"));
		assertEquals("证券市场基础知识", text(R.id.selectTrade));
		assertEquals("18", text(R.id.userScore));
		assertTrue(text(R.id.onlinNum).matches("有\\d+人与您并肩作战在线学习"));
		assertEquals("　　剩余试题数：9　|　所需学习时间：18分钟", text(R.id.needStudy));
		String screen = Host.screen(Host.current());
		assertTrue(screen, screen.contains("证券市场概述") && screen.contains("考点完成度：28%"));
		assertTrue(screen, screen.contains("证券市场运行") && screen.contains("考点完成度：0%"));
		// Closing the help dialog clears the way, so the later said() calls read dialogs shown
		// after it.
		dialog().dismiss();
		// another subject, picked in TradeActivity, reloads the tab; the help doesn't show again
		Host.click(R.id.selectTrade);
		Host.follow();
		Host.pickSubject("102");
		// The new subject loads asynchronously, so the test waits for the header to change before
		// reading the chapter screen.
		Host.waitUntil("the new subject", () -> text(R.id.selectTrade).equals("证券交易"));
		assertTrue(Host.screen(Host.current()).contains("证券交易概述"));
		// After a subject reload the help count stays at one.
		assertEquals(1, shown("章节学习"));
		Host.click(R.id.selectTrade);
		Host.follow();
		Host.pickSubject("101");
		Host.waitUntil("the first subject", () -> text(R.id.selectTrade).equals("证券市场基础知识"));
		// the third chapter: an unpaid user is asked to buy or earn coins
		row(R.id.chapterListView, 1).findViewById(R.id.singleChapterInfo).performClick();
		// Lets the click's dialog appear before said() reads it.
		Host.idle();
		assertTrue(said().startsWith("请购买课程|"));
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button on the purchase prompt leads to BuyTradeActivity.
		assertEquals(BuyTradeActivity.class, Host.follow().getClass());
	}

	/** Logs in and opens the first chapter's book. */
	private BookActivity book(Store.User u) {
		login(u);
		// The chapter row is drawn afresh by row(), and the click goes through the listener its
		// adapter binds.
		row(R.id.chapterListView, 0).findViewById(R.id.singleChapterInfo).performClick();
		BookActivity book = Host.follow();
		// The book uses the same list id as the chapter screen, so the wait ends once the book's
		// own list gets an adapter.
		Host.waitUntil("the book", () -> ((ListView) Host.view(R.id.chapterListView)).getAdapter() != null);
		return book;
	}

	private static int background(View v) {
		// Expects a plain color background; any other drawable fails the cast.
		return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
	}

	private static int color(int id) {
		return Host.app().getResources().getColor(id);
	}

	private static int drawable(TextView v) {
		// Index 0 of getCompoundDrawables is the left drawable, and the shadow reports which
		// resource it was made from, such as R.drawable.pause.
		return shadowOf(v.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void bookShowsPointsByProgressChoosesSectionsPlaysAudioAndOpensTests() throws Exception {
		// q1 wrong and q2 right, so the first two points are expected to show different progress
		// colors.
		book(user("101", false, "q1", false, "q2", true));
		assertEquals("证券与证券市场", text(R.id.smallChapter));
		TextView k1 = row(R.id.chapterListView, 0).findViewById(R.id.chapterContent);
		TextView k2 = row(R.id.chapterListView, 1).findViewById(R.id.chapterContent);
		assertTrue(k1.getText().toString().startsWith("证券是各类财产所有权"));
		assertEquals(color(R.color.color_FCE1E1), background(k1));
		assertEquals(color(R.color.color_E3FDDF), background(k2));
		assertEquals("下一节", text(R.id.nextStep));
		// the section's audio, downloaded from the stand-in, plays and pauses
		java.io.File clip = new java.io.File(com.mivavex.util.FileUtil.getSDDir(), "s10111.wav");
		// ShadowMediaPlayer can only prepare a data source that has MediaInfo registered; here
		// that is a 1000 ms clip with no preparation delay, at the path the book downloads to.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(clip.getAbsolutePath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		Host.click(R.id.smallChapter);
		// The first play asks for confirmation with a dialog that mentions WIFI; its positive
		// button starts the download.
		assertTrue(said().contains("WIFI"));
		press(DialogInterface.BUTTON_POSITIVE);
		Host.waitUntil("the audio", () -> drawable(Host.view(R.id.smallChapter)) == R.drawable.pause);
		assertEquals(server.store.files.get("s10111.wav").length, clip.length());
		Host.click(R.id.smallChapter);
		// A second click pauses playback and the drawable goes back to play.
		assertEquals(R.drawable.play, drawable(Host.view(R.id.smallChapter)));
		// the next section is the last: its footer opens the smart test
		Host.click(R.id.nextStep);
		Host.waitUntil("the next section", () -> text(R.id.smallChapter).equals("证券市场的发展"));
		assertEquals("智能测试", text(R.id.nextStep));
		Host.click(R.id.nextStep);
		Host.follow();
		// The question screen's close button carries the chapter name, and that text is what shows
		// the test has loaded.
		Host.waitUntil("the smart test", () -> text(R.id.close).equals("证券市场概述"));
		Host.back();
		// choosing the first section again, and the chapter test
		Host.click(R.id.xuanJie);
		// Picks the first entry in the section chooser dialog.
		shadowOf(dialog()).clickOnItem(0);
		Host.waitUntil("the first section", () -> text(R.id.smallChapter).equals("证券与证券市场"));
		Host.click(R.id.chapterTest);
		Host.follow();
		Host.waitUntil("the chapter test", () -> text(R.id.close).equals("证券市场概述"));
		// The chapter test's header ends with the chapter completion, 14% for these answers.
		assertTrue(text(R.id.chapterStudyInfo), text(R.id.chapterStudyInfo).endsWith("本章完成率：14%"));
	}

	@Test
	public void bookAudioCutOffIsFetchedAgainTheBarFollowsThePlayAndAPauseHolds() throws Exception {
		BookActivity book = book(user("101", false));
		java.io.File clip = new java.io.File(com.mivavex.util.FileUtil.getSDDir(), "s10111.wav");
		// Deleting any clip left behind forces the first play to download it.
		clip.delete();
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(clip.getAbsolutePath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		// the connection drops after the clip's first bytes
		try (java.net.ServerSocket cut = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			// It reads the request headers up to the blank line, claims a Content-Length of 8044
			// but writes only four body bytes, then closes the socket when the try block ends, so
			// the client sees a body that is cut short.
			new Thread(() -> {
				try (java.net.Socket s = cut.accept()) {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					while (!in.readLine().isEmpty()) {
					}
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8044\r\n\r\nRIFF".getBytes());
				} catch (java.io.IOException e) {
				}
			}).start();
			String base = server.store.base;
			server.store.base = "http://127.0.0.1:" + cut.getLocalPort() + StandInServer.PATH;
			Host.click(R.id.smallChapter);
			press(DialogInterface.BUTTON_POSITIVE);
			// The download's dialog closing is the sign that the failed fetch has finished.
			Host.waitUntil("the download to fail", () -> !ShadowDialog.getLatestDialog().isShowing());
			server.store.base = base;
		}
		// A fresh click has to fetch the clip again in full; the length check below rules out a
		// leftover partial file being played.
		Host.click(R.id.smallChapter);
		Host.waitUntil("the audio", () -> drawable(Host.view(R.id.smallChapter)) == R.drawable.pause);
		assertEquals(server.store.files.get("s10111.wav").length, clip.length());
		android.widget.ProgressBar bar = Host.view(R.id.sound_progress);
		// Moves the clock on 600 ms while the 1000 ms clip plays; the bar's progress is compared
		// against that played time.
		Host.advance(600);
		// a tick already due may show an earlier position; the bar must reach the played 600 ms
		Host.waitUntil("the bar to reach 600 ms", () -> bar.getProgress() >= 600);
		// paused, the clip stays paused when the book comes back to the front
		Host.click(R.id.smallChapter);
		Host.click(R.id.bookMore);
		Host.follow();
		Host.back();
		// Reads the book's private field "player" by reflection, so renaming that field breaks
		// this check.
		assertTrue(!((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(book, "player")).isPlaying());
	}

	@Test
	public void bookRowRecycledBeforeItsImageArrivesKeepsItsNewPoint() throws Exception {
		book(user("101", false));
		ListView list = Host.view(R.id.chapterListView);
		// Clearing the cache makes the first point's image go to the network, so it arrives after
		// the row has been reused.
		com.mivavex.util.Util.imageCache.clear();
		// Drawing row 0 starts its image load; the same view is then bound to row 1, as a
		// scrolling list recycles rows.
		View recycled = list.getAdapter().getView(0, null, list);
		TextView k2 = list.getAdapter().getView(1, recycled, list).findViewById(R.id.chapterContent);
		Host.waitUntil("k1's image", () -> !com.mivavex.util.Util.imageCache.isEmpty());
		// After the image is cached, the short real sleep and the idle let the loader's reply
		// reach the main looper before the text is checked.
		Thread.sleep(50);
		Host.idle();
		assertTrue(k2.getText().toString(), k2.getText().toString().startsWith("证券市场具有"));
	}

	@Test
	public void bookWithAnEmptyCatalogOffersTheSmartTestAtTheFooter() {
		BookActivity book = book(user("101", false));
		// Message 1 is sent to the book's own private handler, found by reflection, carrying a
		// reply in its "jsonstr" bundle: one point in the first array and an empty second array.
		android.os.Message reply = ((android.os.Handler) org.robolectric.util.ReflectionHelpers.getField(book, "handler"))
				.obtainMessage(1);
		reply.getData().putString("jsonstr", "[[{\"kId\":\"k1\",\"kContent\":\"证券\",\"over\":\"0\"}],[]]");
		reply.sendToTarget();
		Host.idle();
		// With nothing in the second array the footer offers the smart test.
		assertEquals("智能测试", text(R.id.nextStep));
		Host.click(R.id.nextStep);
		Host.follow();
		Host.waitUntil("the smart test", () -> text(R.id.close).equals("证券市场概述"));
	}

	@Test
	public void longPressOnAnAnsweredPointOpensItsQuestionsOrOffersAReset() {
		// q1 wrong and q2 to q4 right.
		Store.User u = user("101", false, "q1", false, "q2", true, "q3", true, "q4", true);
		book(u);
		// k2 still has a question never answered: canTest lets it through
		row(R.id.chapterListView, 1).findViewById(R.id.chapterContent).performLongClick();
		Host.follow();
		Host.waitUntil("k2's questions", () -> Host.screen(Host.current()).contains("证券市场的定价功能"));
		Host.back();
		// k1 is answered through and still wrong: a reset is offered, then its questions open
		row(R.id.chapterListView, 0).findViewById(R.id.chapterContent).performLongClick();
		Host.waitUntil("the reset offer", () -> said().contains("清除已作答的试题记录"));
		// Accepting the reset clears the answers before the questions open; afterwards q4 is the
		// only stored answer left.
		press(DialogInterface.BUTTON_POSITIVE);
		Host.follow();
		Host.waitUntil("k1's questions", () -> Host.screen(Host.current()).contains("股票属于下列哪一类有价证券"));
		synchronized (server.store) {
			assertEquals(java.util.Collections.singleton("q4"), ut(u).answers.keySet());
		}
	}

	/** Clicks the options (ids) of the question shown at the position. */
	private static void choose(int position, int... options) {
		// The options are clicked on a freshly drawn row, in the order given; the idle runs the
		// adapter's follow-up work.
		View row = row(R.id.questionListView, position);
		for (int option : options) {
			row.findViewById(option).performClick();
		}
		Host.idle();
	}

	private static String review(int position) {
		// The review line (the daan view) shows the user's answer next to the right one.
		return ((TextView) row(R.id.questionListView, position).findViewById(R.id.daan)).getText().toString();
	}

	@Test
	public void questionSessionAnswersEachKindReviewsAndSubmitsForTheNextBatch() {
		Store.User u = user("101", false);
		book(u);
		Host.click(R.id.chapterTest);
		Host.follow();
		Host.waitUntil("the smart test", () -> text(R.id.close).equals("证券市场概述"));
		// A user with no answers starts at a predicted score of 0 and 0% completion.
		assertEquals("预测分：0分　|　本章完成率：0%", text(R.id.chapterStudyInfo));
		// a single choice goes to its review at once
		choose(0, R.id.option3);
		// A single choice is reviewed as soon as it is picked.
		assertEquals("您的答案：C　　正确答案：C", review(0));
		Host.click(R.id.nextStep);
		// then the multiple choice and the true/false, reviewed together
		choose(0, R.id.option2, R.id.option1);
		choose(1, R.id.option1);
		Host.click(R.id.nextStep);
		assertEquals("您的答案：AB　　正确答案：ABD", review(0));
		assertEquals("您的答案：对　　正确答案：对", review(1));
		assertTrue(((TextView) row(R.id.questionListView, 0).findViewById(R.id.jiexi)).getText().toString()
				.contains("提货单是商品证券"));
		Host.click(R.id.nextStep);
		// the server counted them: the next batch is the question still wrong
		Host.waitUntil("the next batch", () -> text(R.id.chapterStudyInfo).equals("预测分：18分　|　本章完成率：28%"));
		assertTrue(Host.screen(Host.current()).contains("下列属于资本证券的有"));
		synchronized (server.store) {
			// "AB" against "ABD" is stored as wrong and the true/false as right.
			assertEquals(false, ut(u).answers.get("q2"));
			assertEquals(true, ut(u).answers.get("q3"));
		}
	}

	@Test
	public void pointQuestionsCloseOnceAllAreAnswered() {
		// q1 wrong and q2 right, so k1's only unanswered question is left.
		Store.User u = user("101", false, "q1", false, "q2", true);
		book(u);
		row(R.id.chapterListView, 0).findViewById(R.id.chapterContent).performLongClick();
		QuestionActivity questions = Host.follow();
		Host.waitUntil("k1's last question", () -> Host.screen(questions).contains("汇票属于货币证券"));
		assertEquals("证券与证券市场", text(R.id.close));
		choose(0, R.id.option1);
		Host.click(R.id.nextStep);
		// Answering the last open question and going on closes the question screen and leaves the
		// book in front.
		Host.waitUntil("the screen to close", questions::isFinishing);
		assertEquals(BookActivity.class, Host.current().getClass());
		synchronized (server.store) {
			assertEquals(true, ut(u).answers.get("q3"));
		}
	}

	@Test
	public void questionRowReusedBeforeItsImageLoadsKeepsItsQuestion() throws Exception {
		// The row check is done inside Host.reusedRowAfterImage, which looks at the screen's
		// "tempList" field and must return the question text.
		reviewFirst(user("101", false), R.id.option3);
		Host.click(R.id.nextStep);
		assertEquals("汇票属于货币证券。", Host.reusedRowAfterImage("tempList"));
	}

	@Test
	public void paperWeakPointsAreDrilledThenTheAppGoesBackToPapers() {
		Store.User u = user("101", true);
		login(u);
		synchronized (server.store) {
			Store.UserPaper up = new Store.UserPaper();
			up.id = server.store.newId();
			up.user = u;
			up.paper = server.store.papers.get("p1");
			for (Store.Question q : up.paper.answerable()) {
				up.answers.put(q.id, q.id.equals("pq1") ? "A" : q.da);
			}
			up.score = 90.0;
			server.store.userPapers.put(up.id, up);
		}
		// The result screen is opened with the same pId and a result JSON, as if the paper had
		// just been handed in.
		Host.launch(new android.content.Intent(Host.app(), PaperResultActivity.class).putExtra("pId", "p1")
				.putExtra("jsonstr", "{\"score\":90,\"nextPid\":\"p2\",\"time\":20}"));
		Host.click(R.id.testPaper);
		Host.follow();
		Host.waitUntil("the drill", () -> text(R.id.chapterStudyInfo).equals("强化知识点数　1"));
		assertEquals("组卷错误知识点强化", text(R.id.close));
		assertEquals(View.VISIBLE, Host.view(R.id.next_paper).getVisibility());
		choose(0, R.id.option3);
		Host.click(R.id.nextStep);
		choose(0, R.id.option1, R.id.option2, R.id.option4);
		choose(1, R.id.option1);
		Host.click(R.id.nextStep);
		Host.click(R.id.nextStep);
		// Finishing the drill asks MainActivity for model "2", which selects the paper tab, as
		// mainShell shows.
		assertEquals("2", Host.nextStarted().getStringExtra("model"));
	}

	@Test
	public void stageTabOpensTheCurrentStageWhoseQuestionsMoveItOn() {
		Store.User u = user("101", false);
		login(u);
		Host.click(R.id.main_tab_statge);
		assertEquals(StatgeActivity.class, Host.tab().getClass());
		// Stage one opens with 0 of 3 right, while stage two stays locked until it is passed.
		Host.waitUntil("the stages", () -> text(R.id.oneStage).equals("第一关\n已答对0/3"));
		assertTrue(said().startsWith("试题闯关|"));
		assertTrue(Host.view(R.id.oneStage).isEnabled());
		assertEquals("第二关\n未开启", text(R.id.twoStage));
		assertTrue(!Host.view(R.id.twoStage).isEnabled());
		Host.click(R.id.oneStage);
		Host.follow();
		Host.waitUntil("stage one", () -> text(R.id.close).equals("第一关"));
		assertEquals("预测分：0分　|　本关进度：已答对0/3", text(R.id.chapterStudyInfo));
		choose(0, R.id.option3);
		Host.click(R.id.nextStep);
		choose(0, R.id.option1, R.id.option2, R.id.option4);
		choose(1, R.id.option1);
		Host.click(R.id.nextStep);
		Host.click(R.id.nextStep);
		// Submitting stage one's answers moves the session straight on to stage two.
		Host.waitUntil("stage two", () -> text(R.id.close).equals("第二关"));
		assertEquals("预测分：27分　|　本关进度：已答对0/3", text(R.id.chapterStudyInfo));
		Host.back();
		// Back on the tab, the stages reload: one shows as passed and two is now open.
		Host.waitUntil("the stages again", () -> text(R.id.twoStage).equals("第二关\n已答对0/3"));
		assertEquals("第一关\n已通过", text(R.id.oneStage));
		assertTrue(Host.view(R.id.twoStage).isEnabled());
		// The stage help dialog was shown only once, even though the tab loaded again.
		assertEquals(1, shown("试题闯关"));
	}

	/** Picks the option in BookMoreActivity, which closes back to the book. */
	private static void bookOption(int id) {
		// Each call opens the options screen again, so options can be applied one after another.
		Host.click(R.id.bookMore);
		Host.follow();
		Host.click(id);
		// Called after the option has closed the options screen; its result is not used.
		Host.current();
	}

	@Test
	public void bookOptionsHidePointsShowAllAndSetTheFontWhenTheBookRedraws() {
		book(user("101", false, "q1", true));
		ListView list = Host.view(R.id.chapterListView);
		bookOption(R.id.hideenMastered);
		// getChildAt reads the rows that are actually shown, unlike row(), so their visibility is
		// the one the user sees.
		assertEquals(View.GONE, list.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
		bookOption(R.id.showAll);
		assertEquals(View.VISIBLE, list.getChildAt(1).getVisibility());
		// Text sizes are read after each font change, and small, middle and big must increase in
		// that order.
		float[] sizes = new float[3];
		int[] fonts = { R.id.fontSmall, R.id.fontMiddle, R.id.fontBig };
		for (int i = 0; i < 3; i++) {
			bookOption(fonts[i]);
			sizes[i] = ((TextView) list.getChildAt(0).findViewById(R.id.chapterContent)).getTextSize();
		}
		assertTrue(sizes[0] + " " + sizes[1] + " " + sizes[2], sizes[0] < sizes[1] && sizes[1] < sizes[2]);
	}

	/** Logs in, opens the first chapter's test and answers its first question, showing its review. */
	private void reviewFirst(Store.User u, int option) {
		book(u);
		Host.click(R.id.chapterTest);
		Host.follow();
		// The wait is on the question list's adapter, which is set once the first questions have
		// loaded.
		Host.waitUntil("the chapter test", () -> ((ListView) Host.view(R.id.questionListView)).getAdapter() != null);
		choose(0, option);
	}

	/** Holds the record button for a while: the test writes the clip (if any) where SoundMeter would have. */
	private static void record(byte[] clip) throws Exception {
		Activity screen = Host.current();
		// The first click shows the recording controls and the last one hides them again.
		Host.click(R.id.addTalk);
		Host.advance(20);
		int[] at = new int[2];
		Host.view(R.id.addTalkSound).getLocationInWindow(at);
		long t = android.os.SystemClock.uptimeMillis();
		// Action 0 is ACTION_DOWN and 1 is ACTION_UP, both 5 px inside the record button, sent
		// through the activity so its touch handling runs.
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, at[0] + 5, at[1] + 5, 0));
		// The screen's private "soundName" field is read by reflection once the press has started.
		String name = org.robolectric.util.ReflectionHelpers.getField(screen, "soundName");
		// With null no file is written, and the send that follows fails, as sendFailed expects.
		if (clip != null) {
			java.nio.file.Files.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), name).toPath(), clip);
		}
		// The real sleep gives background threads time to run; advancing 1200 ms makes the hold as
		// long as the up event's time says.
		Thread.sleep(150);
		Host.advance(1200);
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1200, 1, at[0] + 5, at[1] + 5, 0));
		Host.click(R.id.addTalk);
	}

	/** The list's row at the position, scrolled into view. */
	private static View shownRow(ListView list, int position) {
		// setSelection scrolls the row into view and the short advance lets the list lay it out.
		list.setSelection(position);
		Host.advance(20);
		// The child index is relative to the first visible row: position 2 with row 1 first
		// visible gives child 1. This returns the row on screen, so views such as popups are tied
		// to it.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The list's row count, or -1 while the list has no adapter yet. */
	private static int rows(int listId) {
		ListView list = Host.view(listId);
		// The -1 keeps waits such as rows(...) == 1 from passing before any data has arrived.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void knowledgeViewShowsThePointWithItsImage() {
		reviewFirst(user("101", false), R.id.option3);
		row(R.id.questionListView, 0).findViewById(R.id.zsd).performClick();
		Host.follow();
		TextView zsd = Host.view(R.id.zsdContnet);
		assertTrue(zsd.getText().toString().startsWith("证券是各类财产所有权或债权凭证的通称"));
		// The knowledge text shows first; its image span is filled in later, so the test waits for
		// one span whose drawable is 120 wide.
		Host.waitUntil("the image", () -> {
			android.text.style.ImageSpan[] img = ((android.text.Spanned) zsd.getText()).getSpans(0, zsd.length(),
					android.text.style.ImageSpan.class);
			return img.length == 1 && img[0].getDrawable().getIntrinsicWidth() == 120;
		});
	}

	@Test
	public void threadsListAskingCostsGoldByTextAndVoiceAndNoGoldLeadsToTheMoneyTab() throws Exception {
		// Three gold coins: each of the two questions asked below costs one.
		Store.User u = user("201", false);
		u.gold = 3;
		reviewFirst(u, R.id.option1);
		row(R.id.questionListView, 0).findViewById(R.id.talk).performClick();
		Host.follow();
		Host.waitUntil("the threads", () -> ((ListView) Host.view(R.id.talkListView)).getAdapter() != null);
		Host.type(R.id.addTalkText, "会计核算的前提是什么？");
		Host.click(R.id.talkSend);
		// The text thread must appear as a row before the voice one is recorded.
		Host.waitUntil("the new thread", () -> rows(R.id.talkListView) == 1);
		record(new byte[] { 1, 2, 3 });
		Host.waitUntil("the voice thread", () -> rows(R.id.talkListView) == 2);
		synchronized (server.store) {
			// 3 coins less two asks leaves 1, and the first ledger entry records a change of -1.
			assertEquals(1, u.gold);
			assertEquals(-1, u.ledger.get(0).getInt("queC"));
			// Adapter item 0 is taken as the voice thread, the one posted last.
			Store.Talk voice = server.store.talks.get(((com.mivavex.po.TalkPo) ((ListView) Host.view(R.id.talkListView))
					.getAdapter().getItem(0)).getId());
			assertEquals("q14", voice.queId);
			assertEquals(3, server.store.files.get(voice.audioUrl).length);
		}
		Host.launch(new android.content.Intent(Host.app(), TalkActivity.class).putExtra("queId", "q14"));
		Host.waitUntil("the threads", () -> rows(R.id.talkListView) == 2);
		assertTrue(Host.screen(Host.current()).contains("会计核算的前提是什么？"));
		// With the coins left after the two questions, a send now brings the 外快币不足 dialog.
		Host.click(R.id.talkSend);
		assertTrue(said().startsWith("外快币不足|"));
		press(DialogInterface.BUTTON_POSITIVE);
		android.content.Intent money = Host.nextStarted();
		assertEquals(MainActivity.class.getName(), money.getComponent().getClassName());
		// Its positive button asks MainActivity for model "4".
		assertEquals("4", money.getStringExtra("model"));
	}

	@Test
	public void repliesListPostByTextAndVoiceDeleteOwnPlayVoiceAndOpenTheQuestion() throws Exception {
		// Three users of subject 201: u replies, asker opens the thread, other answers it once by
		// text and once by voice.
		Store.User u = user("201", false), asker = user("201", false), other = user("201", false);
		String thread = talk(asker, null, "错账更正有哪些方法？", null);
		talk(other, thread, "划线更正法、红字更正法和补充登记法。", null);
		// The voice reply's clip name is "t" plus the thread id plus ".amr".
		String voice = talk(other, thread, "", "t" + thread + ".amr");
		login(u);
		Host.launch(new android.content.Intent(Host.app(), TalkActivity.class).putExtra("queId", "q15"));
		Host.waitUntil("the thread", () -> rows(R.id.talkListView) == 1);
		// The thread row shows the two seeded replies.
		assertTrue(Host.screen(Host.current()).contains("2条回答"));
		row(R.id.talkListView, 0).findViewById(R.id.talkComment).performClick();
		CommentActivity replies = Host.follow();
		Host.waitUntil("the replies", () -> rows(R.id.talkListView) == 2);
		assertTrue(Host.screen(replies).contains("划线更正法"));
		// a voice reply is downloaded from the stand-in and played
		java.io.File clip = new java.io.File(com.mivavex.util.FileUtil.getSDDir() + "t" + thread + ".amr");
		// Registers media info for the path the reply's clip is downloaded to, so the shadow
		// player can prepare it.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(clip.getPath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
		ListView list = Host.view(R.id.talkListView);
		shownRow(list, 1).findViewById(R.id.talkSound).performClick();
		// The player is a private field of the adapter; if the list wraps it for headers, the
		// wrapped adapter is read.
		android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(list.getAdapter() instanceof
				android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) list.getAdapter())
						.getWrappedAdapter() : list.getAdapter(), "mMediaPlayer");
		Host.waitUntil("the voice reply to play", player::isPlaying);
		// replying by text and by voice
		Host.type(R.id.addTalkText, "还有红字冲销。");
		Host.click(R.id.talkSend);
		Host.waitUntil("the text reply", () -> rows(R.id.talkListView) == 3);
		record(new byte[] { 4, 5 });
		Host.waitUntil("the voice reply", () -> rows(R.id.talkListView) == 4);
		synchronized (server.store) {
			// Two seeded replies and the two just posted make 4.
			assertEquals(4, com.mivavex.standin.StudyApi.replies(server.store, server.store.talks.get(thread)).size());
			assertEquals(0, u.gold);
		}
		// deleting one's own reply
		shownRow(list, 2).findViewById(R.id.talkCommentLayout).performLongClick();
		android.widget.PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		// An ACTION_UP at (1,1) on the popup's root view triggers the delete.
		popup.getContentView().getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, 1, 1, 0));
		Host.waitUntil("the delete", () -> "删除成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		synchronized (server.store) {
			// One reply fewer in the store after the delete.
			assertEquals(3, com.mivavex.standin.StudyApi.replies(server.store, server.store.talks.get(thread)).size());
		}
		// the question behind the thread
		Host.click(R.id.queSub);
		assertEquals(ComQueActivity.class, Host.follow().getClass());
		Host.waitUntil("the question", () -> Host.screen(Host.current()).contains("会计以货币为主要计量单位"));
	}

	/** Waits for the toasts shown to reach the count: the last says the send failed, its dialog gone. */
	private static void sendFailed(int toasts) {
		// The toast count adds up over the whole test, so the second failure waits for a count of
		// 2.
		Host.waitUntil("the failure", () -> org.robolectric.shadows.ShadowToast.shownToastCount() == toasts);
		assertEquals("发送失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aVoiceThreadOrReplyWhoseClipWasNotRecordedFailsAndClosesItsDialog() throws Exception {
		// Enough gold, so the only thing that can fail is the missing clip.
		Store.User u = user("201", false);
		u.gold = 3;
		String thread = talk(user("201", false), null, "错账更正有哪些方法？", null);
		login(u);
		Host.launch(new android.content.Intent(Host.app(), TalkActivity.class).putExtra("queId", "q15"));
		Host.waitUntil("the threads", () -> ((ListView) Host.view(R.id.talkListView)).getAdapter() != null);
		// No clip is written, so the voice thread cannot be sent.
		record(null);
		sendFailed(1);
		Host.launch(new android.content.Intent(Host.app(), CommentActivity.class).putExtra("queId", "q15")
				.putExtra("id", thread));
		Host.waitUntil("the replies", () -> ((ListView) Host.view(R.id.talkListView)).getAdapter() != null);
		// The same for a voice reply, this time from the replies screen.
		record(null);
		sendFailed(2);
	}

	@Test
	public void aLongPressOnOwnReplyKeepsItsPopupWhenTheFingerLifts() {
		Store.User u = user("201", false);
		String thread = talk(user("201", false), null, "错账更正有哪些方法？", null);
		talk(u, thread, "划线更正法。", null);
		login(u);
		Activity replies = Host.launch(new android.content.Intent(Host.app(), CommentActivity.class)
				.putExtra("queId", "q15").putExtra("id", thread));
		// Waits until the single reply is laid out, so its position on screen can be read.
		Host.waitUntil("the reply", () -> ((ListView) Host.view(R.id.talkListView)).getChildCount() == 1);
		View reply = Host.view(R.id.talkCommentLayout);
		int[] at = new int[2];
		reply.getLocationInWindow(at);
		long t = android.os.SystemClock.uptimeMillis();
		replies.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, at[0] + 5, at[1] + 5, 0));
		// The finger stays down past the long-press timeout, and the up event comes 800 ms after
		// the down.
		Host.advance(android.view.ViewConfiguration.getLongPressTimeout() + 200);
		replies.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 800, 1, at[0] + 5, at[1] + 5, 0));
		Host.idle();
		// The popup opened by the long press must still be showing after the finger lifts.
		assertTrue(shadowOf(Host.app()).getLatestPopupWindow().isShowing());
	}

	/** A thread (parent null) or reply on q15, by text or voice (a stored clip). */
	private String talk(Store.User by, String parent, String content, String audio) {
		// Talks are written while holding the store's lock, like all other store changes.
		synchronized (server.store) {
			Store.Talk t = new Store.Talk();
			t.id = server.store.newId();
			// All talks are attached to q15, the question the thread screens are opened with.
			t.queId = "q15";
			t.parentId = parent;
			t.userId = by.id;
			t.nick = by.nick;
			t.content = content;
			// A voice talk gets a stored clip of three bytes and a stored time of "2".
			if (audio != null) {
				t.audioUrl = audio;
				t.audioTime = "2";
				server.store.files.put(audio, new byte[] { 7, 7, 7 });
			}
			// Creation time is now, so talks made later have later times.
			t.created = System.currentTimeMillis();
			server.store.talks.put(t.id, t);
			return t.id;
		}
	}

	@Test
	public void questionViewShowsPlainAndCompositeQuestions() {
		login(user("101", false));
		// A plain question, q2, with queType "2" and the subject name as tName.
		Host.launch(new android.content.Intent(Host.app(), ComQueActivity.class).putExtra("queId", "q2")
				.putExtra("queType", "2").putExtra("tName", "证券市场基础知识"));
		Host.waitUntil("the question", () -> rows(R.id.queListView) == 1);
		String plain = Host.screen(Host.current());
		// The screen must show the subject name before the stem, an option, the explanation and
		// the knowledge point.
		assertTrue(plain, plain.contains("证券市场基础知识 下列属于资本证券的有（　）。") && plain.contains("D、基金份额")
				&& plain.contains("[解析]提货单是商品证券。") && plain.contains("[知识点]  证券是各类财产"));
		// A composite question, pq72, with queType "0"; its stem is shown with the paper's name in
		// brackets.
		Host.launch(new android.content.Intent(Host.app(), ComQueActivity.class).putExtra("queId", "pq72")
				.putExtra("queType", "0").putExtra("tName", "证券市场基础知识"));
		Host.waitUntil("the composite", () -> rows(R.id.queListView) == 1);
		String group = Host.screen(Host.current());
		assertTrue(group, group.contains("[证券市场基础知识》模拟试卷一]该投资者买入股票要经过") && group.contains("[知识点]  证券交易一般经过"));
	}

	@Test
	public void aQuestionRowReusedBeforeItsImageLoadsKeepsTheNewQuestion() throws Exception {
		// An empty cache makes question 0's image load asynchronously.
		com.mivavex.util.Util.imageCache.clear();
		com.mivavex.po.Question[] qs = new com.mivavex.po.Question[2];
		for (int i = 0; i < 2; i++) {
			qs[i] = new com.mivavex.po.Question();
			// The other fields are set to empty strings, so every part the adapter draws has text.
			qs[i].setOpt1("");
			qs[i].setJx("");
			qs[i].setZsd("");
		}
		String img = com.mivavex.util.HttpUtil.BASE + "files/k1.png";
		qs[0].setSub("甲<img src=\"" + img + "\"/>");
		qs[1].setSub("乙");
		com.mivavex.adapter.ComQuetionAdapter adapter = new com.mivavex.adapter.ComQuetionAdapter(Host.app(),
				java.util.Arrays.asList(qs));
		ListView list = new ListView(Host.app());
		// Row 0's view, which starts the image load, is reused at once for row 1.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		Host.waitUntil("the image", () -> com.mivavex.util.Util.imageCache.containsKey(img));
		// After the image is cached, the real sleep and the idle let the loader's reply run; the
		// subject must still be row 1's.
		Thread.sleep(200);
		Host.idle();
		assertEquals("乙", ((TextView) row.findViewById(R.id.subject)).getText().toString());
	}

	@Test
	public void mainShellTabsOpenTheirScreensAndTheModelExtraPicksTheTab() {
		login(user("101", false));
		// Login opens MainActivity on the chapter tab.
		assertEquals(ChapterActivity.class, Host.tab().getClass());
		int[] tabs = { R.id.main_tab_statge, R.id.main_tab_paper, R.id.main_tab_money, R.id.main_tab_more,
				R.id.main_tab_chapter };
		Class<?>[] screens = { StatgeActivity.class, PaperActivity.class, MoneyActivity.class, MoreActivity.class,
				ChapterActivity.class };
		// Clicking each tab puts its activity in front, as Host.tab reports.
		for (int i = 0; i < tabs.length; i++) {
			Host.click(tabs[i]);
			assertEquals(screens[i], Host.tab().getClass());
		}
		// an open MainActivity gets the model through onNewIntent
		Host.app().startActivity(new android.content.Intent(Host.app(), MainActivity.class).putExtra("model", "2")
				.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
		Host.follow();
		// Model "2" selects the paper tab and checks its radio button.
		assertEquals(PaperActivity.class, Host.tab().getClass());
		assertTrue(((android.widget.RadioButton) Host.view(R.id.main_tab_paper)).isChecked());
		// a new one takes it from its intent
		Host.launch(new android.content.Intent(Host.app(), MainActivity.class).putExtra("model", "3"));
		assertEquals(MoreActivity.class, Host.tab().getClass());
	}

	/** Waits for the stage tab to show the stage open, and clicks it. */
	private static void openStage(int id) {
		Host.click(R.id.main_tab_statge);
		// The stages load asynchronously, so the click waits until the stage's button is enabled.
		Host.waitUntil("the stage open", () -> Host.view(id).isEnabled());
		Host.click(id);
	}

	@Test
	public void visitorsAreAskedToRegisterPastTheFreeChaptersAndStages() {
		Host.launch(LoginActivity.class);
		// Entering as a visitor leads to subject selection before the chapter list.
		Host.click(R.id.vistor);
		Host.follow();
		Host.pickSubject("101");
		Host.follow();
		// The visitor's chapter list is expected to have 2 rows.
		Host.waitUntil("the chapters", () -> rows(R.id.chapterListView) == 2);
		row(R.id.chapterListView, 1).findViewById(R.id.singleChapterInfo).performClick();
		// Opening the chapter at row 1 asks the visitor to register; the dialog's title is empty.
		assertEquals("|您是游客，请注册！", said());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(RegisterActivity.class, Host.follow().getClass());
		Host.back();
		synchronized (server.store) {
			Store.User visitor = null;
			// Of all users the loop keeps the last one marked visitor.
			for (Store.User v : server.store.users.values()) {
				visitor = v.visitor ? v : visitor;
			}
			// Stage 4 is set on the server, so the stage tab offers the fourth stage when it
			// reloads.
			ut(visitor).stage = 4;
		}
		openStage(R.id.fourStage);
		assertEquals("|您是游客，请注册！", said());
		// the first chapter is free
		Host.click(R.id.main_tab_chapter);
		// The chapter at row 0 opens the book for the visitor without a prompt.
		row(R.id.chapterListView, 0).findViewById(R.id.singleChapterInfo).performClick();
		assertEquals(BookActivity.class, Host.follow().getClass());
	}

	@Test
	public void laterStagesAndChaptersOpenOnlyForPaidUsers() {
		Store.User unpaid = user("101", false);
		// The unpaid user is moved to stage 4 before logging in, so the fourth stage is offered.
		ut(unpaid).stage = 4;
		login(unpaid);
		openStage(R.id.fourStage);
		// The paid-service prompt has an empty title.
		assertEquals("|\n有偿服务，请购买！\n", said());
		press(DialogInterface.BUTTON_POSITIVE);
		Host.follow();
		// Its positive button switches MainActivity to the more tab.
		assertEquals(MoreActivity.class, Host.tab().getClass());
		// the server keeps the gates as well
		BookActivity book = Host.launch(new android.content.Intent(Host.app(), BookActivity.class).putExtra("cId", "1013"));
		Host.waitUntil("the book to close", book::isFinishing);
		// A stage session started directly (flag "2") closes the same way.
		QuestionActivity stage = Host.launch(new android.content.Intent(Host.app(), QuestionActivity.class)
				.putExtra("flag", "2"));
		Host.waitUntil("the stage to close", stage::isFinishing);
		// a paid user goes through
		Host.start();
		Store.User paid = user("101", true);
		ut(paid).stage = 4;
		login(paid);
		openStage(R.id.fourStage);
		Host.follow();
		// The paid user's fourth stage loads with its own title.
		Host.waitUntil("stage four", () -> text(R.id.close).equals("第四关"));
		Host.back();
		Host.click(R.id.main_tab_chapter);
		row(R.id.chapterListView, 1).findViewById(R.id.singleChapterInfo).performClick();
		Host.follow();
		// The same chapter row that prompted before now opens its book.
		Host.waitUntil("the third chapter", () -> text(R.id.smallChapter).equals("证券交易程序"));
	}
}
