package com.mivavex.standin;

import org.json.JSONObject;

/** The stand-in server's endpoints of the money tab, shares, good-at subjects, buying and exam rooms. */
public class MoneyApi {
	/** A thread is open for 24 h after it is asked. */
	public static final long OPEN_MS = 24 * 3600 * 1000L;

	private final Store store;

	public MoneyApi(Store store) {
		this.store = store;
	}

	/** Whether the thread (parentId null) is still open at the time. */
	public static boolean open(Store.Talk thread, long now) {
		return thread.created + OPEN_MS > now;
	}

	/** The time left before the thread closes, "HH:mm:ss" ("00:00:00" once closed). */
	public static String surplus(Store.Talk thread, long now) {
		long s = Math.max(0, thread.created + OPEN_MS - now) / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/**
	 * One row of getMoneyUi's {@code ask} (and myTalk's): a thread with its question, subject,
	 * asker, times and reply count.
	 */
	public static JSONObject askRow(Store store, Store.Talk thread) throws Exception {
		long now = System.currentTimeMillis();
		Store.Question q = store.questions.get(thread.queId);
		int replies = 0;
		for (Store.Talk t : store.talks.values()) {
			if (thread.id.equals(t.parentId)) {
				replies++;
			}
		}
		return new JSONObject().put("questiontype", q == null ? "1" : q.type)
				.put("questionid", thread.queId).put("id", thread.id)
				.put("tradename", q == null || q.subject == null ? "" : q.subject.name)
				.put("topictitle", q == null ? "" : q.sub).put("nikename", thread.nick == null ? "" : thread.nick)
				.put("createtime", Store.time(thread.created)).put("closeTime", Store.time(thread.created + OPEN_MS))
				.put("content", thread.content == null ? "" : thread.content)
				.put("audiourl", thread.audioUrl == null ? "" : thread.audioUrl)
				.put("audioTime", thread.audioTime == null ? "" : thread.audioTime)
				.put("surplustime", surplus(thread, now)).put("childrensize", replies + "");
	}
}
