package com.mivavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.mivavex.standin.StandInServer;
import com.mivavex.util.HttpUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.mivavex.service.MainService;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host, in place of a device: it starts the stand-in server, launches
 * activities, follows the activities the app starts (with singleTask, single-top and results as
 * Android handles them), runs the main looper while the app's worker threads answer, and tells
 * what a screen shows. The start command (LauncherRun) and the tests drive the app through it.
 */
public class Host {
	/** Live activities, bottom first. */
	private static final List<Entry> stack = new ArrayList<Entry>();
	/** Prints each screen reached when set. */
	public static boolean verbose;

	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		/** the activity the result goes to */
		Activity resultTo;
		Intent intent;
		int requestCode = -1;
		/** a tab activity's tabs, by tag, and the one shown */
		final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<String, ActivityController<? extends Activity>>();
		String shownTab;

		ActivityController<? extends Activity> shown() {
			return shownTab == null ? null : tabs.get(shownTab);
		}

		void pause() {
			if (shown() != null) {
				shown().pause().stop();
			}
			controller.pause().stop();
		}

		void resume() {
			controller.restart().resume();
			if (shown() != null) {
				shown().restart().resume();
			}
		}
	}

	/** Starts the stand-in server (once) and resets the app's client state and the stand-ins. */
	public static StandInServer start() {
		StandInServer server = StandInServer.startForApp();
		MainService.exitApp(app());
		stack.clear();
		// What the last session's worker threads still send must land before the new one starts,
		// or their answers (a reLogin, a screen started) would reach it.
		waitUntil("the app's last requests", () -> server.quiet(200) && appThreadsIdle());
		HttpUtil.clearCookies();
		Tencent.signInAs(null, null);
		WXAPIFactory.signInAs(null, null);
		AuthInfo.signInAs(null, null);
		PayTask.answerPaid(false);
		shadowOf(app()).clearNextStartedActivities();
		while (shadowOf(app()).getNextStartedActivityForResult() != null) {
		}
		return server;
	}

	/**
	 * Whether no other thread is running the app's code. A worker starved of the CPU may not have
	 * sent its request yet when the server falls quiet; one that sleeps or waits (a timer, a
	 * service's pause) counts as idle.
	 */
	private static boolean appThreadsIdle() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread.State state = e.getKey().getState();
			if (e.getKey() == Thread.currentThread() || state == Thread.State.WAITING
					|| state == Thread.State.TIMED_WAITING) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				String cls = frame.getClassName();
				if (cls.startsWith("com.mivavex.") && !cls.startsWith("com.mivavex.standin.")
						&& !cls.startsWith("com.mivavex.host.")) {
					return false;
				}
			}
		}
		return true;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The launcher activity the manifest names. */
	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		ActivityInfo info = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL).activityInfo;
		return intent.setClassName(info.packageName, info.name);
	}

	/** Launches the activity and brings it up. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty()) {
				// The screen below is paused and stopped before the new one is created; Android
				// stops it only after the new one shows.
				top().pause();
			}
			Entry entry = new Entry();
			entry.intent = intent;
			entry.controller = Robolectric.buildActivity(cls, intent).setup();
			entry.activity = entry.controller.get();
			stack.add(entry);
			idle();
			print(entry.activity);
			return (T) entry.activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(new Intent(app(), cls));
	}

	/** The top activity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T current() {
		idle();
		return stack.isEmpty() ? null : (T) top().activity;
	}

	private static Entry top() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Runs what the main looper has due, closes the activities that have finished (handing on
	 * their results) and shows the tab a tab activity has chosen.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// A finished activity leaves the stack only here, when the host idles, not at finish() as
		// on a device.
		closeFinished();
		if (!stack.isEmpty() && top().activity instanceof TabActivity) {
			showTab(top());
		}
	}

	/**
	 * Robolectric's TabActivity only records its tabs, so the host starts a tab's activity when
	 * the tab is chosen and pauses the one it hides, as the tab activity does on a device.
	 */
	private static void showTab(Entry entry) {
		TabHost.TabSpec spec = shadowOf(((TabActivity) entry.activity).getTabHost()).getCurrentTabSpec();
		if (spec == null || spec.getTag().equals(entry.shownTab)) {
			return;
		}
		if (entry.shown() != null) {
			entry.shown().pause().stop();
		}
		entry.shownTab = spec.getTag();
		ActivityController<? extends Activity> tab = entry.tabs.get(spec.getTag());
		if (tab == null) {
			Intent intent = shadowOf(spec).getContentAsIntent();
			try {
				tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			entry.tabs.put(spec.getTag(), tab);
		} else {
			tab.restart().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
		print(tab.get());
	}

	/** The activity of the tab shown by the top (tab) activity, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab() {
		idle();
		ActivityController<? extends Activity> tab = stack.isEmpty() ? null : top().shown();
		return tab == null ? null : (T) tab.get();
	}

	/** Lets the clock advance, running what comes due (animations, delays). */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while worker threads and the server work. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// Real time passes here, but the looper's clock does not, so posted delays run only
		// through advance(), unlike on a device.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Whether the app has started an activity not yet followed. */
	public static boolean hasStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).peekNextStartedActivity() != null;
	}

	/**
	 * Waits for the app to start an activity, and follows it as Android would: a singleTask
	 * activity already running, or the top activity for a single-top start, gets the intent
	 * through onNewIntent (what is above it closes); otherwise a new activity is launched.
	 * Returns the activity that took the intent.
	 */
	public static <T extends Activity> T follow() {
		waitUntil("an activity to start", Host::hasStarted);
		return followStarted();
	}

	/** The next started intent without following it (an intent for another app, say). */
	public static Intent nextStarted() {
		waitUntil("an activity to start", Host::hasStarted);
		shadowOf(app()).getNextStartedActivityForResult();
		return shadowOf(app()).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T followStarted() {
		ShadowActivity.IntentForResult started = shadowOf(app()).getNextStartedActivityForResult();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent.getComponent() == null) {
			throw new AssertionError("started an intent outside the app: " + intent);
		}
		idle();
		String name = intent.getComponent().getClassName();
		Entry existing = null;
		for (Entry e : stack) {
			if (e.activity.getClass().getName().equals(name)) {
				existing = e;
			}
		}
		boolean singleTask = existing != null && launchMode(name) == ActivityInfo.LAUNCH_SINGLE_TASK;
		// Only FLAG_ACTIVITY_SINGLE_TOP is read from the intent's flags; FLAG_ACTIVITY_CLEAR_TOP,
		// which on Android closes the activities above a running instance, is ignored.
		boolean singleTop = existing != null && existing == top()
				&& ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
						|| launchMode(name) == ActivityInfo.LAUNCH_SINGLE_TOP);
		if (singleTask || singleTop) {
			boolean covered = top() != existing;
			while (top() != existing) {
				close(top());
			}
			if (!covered) {
				existing.controller.pause();
			}
			existing.controller.newIntent(intent);
			if (covered) {
				existing.resume();
			} else {
				existing.controller.resume();
			}
			idle();
			print(existing.activity);
			return (T) existing.activity;
		}
		Activity resultTo = null;
		if (!stack.isEmpty()) {
			resultTo = top().shown() != null ? top().shown().get() : top().activity;
		}
		T activity = launch(intent);
		top().resultTo = resultTo;
		top().requestCode = started == null ? -1 : started.requestCode;
		return activity;
	}

	private static int launchMode(String name) {
		try {
			return app().getPackageManager().getActivityInfo(
					new android.content.ComponentName(app(), name), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	/**
	 * Closes the activities that have finished, handing each result to the activity that asked
	 * for it, and brings the activity below back to the front.
	 */
	private static void closeFinished() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry entry = stack.get(i);
			if (entry.activity.isFinishing() || entry.activity.isDestroyed()) {
				boolean wasTop = entry == top();
				close(entry);
				if (wasTop && !stack.isEmpty()) {
					Entry below = top();
					below.resume();
					shadowOf(Looper.getMainLooper()).idle();
					print(below.activity);
				}
				i = Math.min(i, stack.size());
			}
		}
	}

	private static void close(Entry entry) {
		stack.remove(entry);
		for (ActivityController<? extends Activity> tab : entry.tabs.values()) {
			if (!tab.get().isDestroyed()) {
				tab.pause().stop().destroy();
			}
		}
		if (!entry.activity.isDestroyed()) {
			entry.controller.pause();
			entry.controller.stop();
			entry.controller.destroy();
		}
		if (entry.resultTo != null && entry.requestCode >= 0 && !entry.resultTo.isDestroyed()) {
			ShadowActivity shadow = shadowOf(entry.activity);
			shadowOf(entry.resultTo).receiveResult(entry.intent, shadow.getResultCode(),
					shadow.getResultIntent());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses Back on the top activity. */
	public static void back() {
		Activity activity = current();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Clicks the view with the id on the top activity (or its current tab). */
	public static void click(int id) {
		View view = view(id);
		// A disabled view fails the test here, where a tap on a device would do nothing.
		if (!view.isEnabled()) {
			throw new AssertionError("not enabled: " + app().getResources().getResourceEntryName(id));
		}
		view.performClick();
		idle();
	}

	/**
	 * On a screen whose question list renders the rows of its field listField: row 0's subject gets
	 * an image that loads late, row 1 reuses row 0's view, and row 1's subject is returned once the
	 * image has arrived.
	 */
	public static String reusedRowAfterImage(String listField) throws InterruptedException {
		String img = HttpUtil.BASE + "files/k1.png";
		List<Map<String, String>> rows = org.robolectric.util.ReflectionHelpers.getField(current(), listField);
		rows.get(0).put("sub", "甲<img src=\"" + img + "\"/>");
		com.mivavex.util.Util.imageCache.clear();
		android.widget.ListView list = view(com.mivavex.activity.R.id.questionListView);
		TextView subject = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list)
				.findViewById(com.mivavex.activity.R.id.subject);
		waitUntil("the image", () -> com.mivavex.util.Util.imageCache.containsKey(img));
		Thread.sleep(200);
		idle();
		return subject.getText().toString();
	}

	/** Picks the subject in TradeActivity (the top activity): opens its groups and taps the row. */
	public static void pickSubject(String subjectId) {
		waitUntil("the subjects", () -> ((android.widget.ExpandableListView) view(com.mivavex.activity.R.id.tradeList))
				.getExpandableListAdapter() != null);
		android.widget.ExpandableListView list = view(com.mivavex.activity.R.id.tradeList);
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.expandGroup(i);
		}
		advance(100);
		View row = current().findViewById(Integer.parseInt(subjectId));
		if (row == null) {
			throw new AssertionError("no subject " + subjectId);
		}
		row.performClick();
		idle();
	}

	/** Types the text into the EditText with the id. */
	public static void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** The view with the id, on the top activity or, on a tab activity, its current tab. */
	@SuppressWarnings("unchecked")
	public static <V extends View> V view(int id) {
		Activity activity = current();
		Activity tab = tab();
		View view = tab == null ? null : tab.findViewById(id);
		if (view == null) {
			view = activity.findViewById(id);
		}
		if (view == null) {
			throw new AssertionError("no view " + app().getResources().getResourceEntryName(id)
					+ " on " + activity.getClass().getSimpleName());
		}
		return (V) view;
	}

	/** The texts a screen shows, in order, one per visible text view (a tab's, then its host's). */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		for (Entry entry : stack) {
			if (entry.activity == activity && entry.shown() != null) {
				texts(entry.shown().get().getWindow().getDecorView(), sb);
				sb.append("|| ");
			}
		}
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString().trim();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0 && view instanceof EditText) {
				text = ((EditText) view).getHint() == null ? "" : "[" + ((EditText) view).getHint() + "]";
			}
			if (text.length() > 0) {
				sb.append(text.toString().replace('\n', ' ').replace('\uFFFC', '▣')).append(" | ");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), sb);
			}
		}
	}

	private static void print(Activity activity) {
		if (verbose) {
			System.out.println("== " + activity.getClass().getSimpleName() + " ==");
			System.out.println(screen(activity));
		}
	}
}
