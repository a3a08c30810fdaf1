package com.mivavex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server's endpoints of the study screens (chapters, stages, the book, questions and
 * their threads), and the header that the chapter, stage and paper tabs share.
 */
public class StudyApi {
	private final Store store;

	public StudyApi(Store store) {
		this.store = store;
	}

	/**
	 * The user's study of the subject the request names: a picked subject (tId) wins over the
	 * stored utId, and without either it is the user's current subject. It becomes current.
	 */
	public static Store.UserTrade study(Call call) {
		Store.User user = call.member();
		Store.Subject subject = call.store.subjects.get(call.p("tId"));
		if (subject == null) {
			Store.UserTrade ut = call.store.userTrades.get(call.p("utId"));
			subject = ut != null && ut.user == user ? ut.subject : call.subject(user);
		}
		call.switchSubject(user, subject);
		return call.store.userTrade(user, subject);
	}

	/** Questions of the subject answered right. */
	public static int right(Store.UserTrade ut) {
		int right = 0;
		for (Store.Question q : ut.subject.questions()) {
			if (Boolean.TRUE.equals(ut.answers.get(q.id))) {
				right++;
			}
		}
		return right;
	}

	/** The predicted score: the share of the subject's questions answered right, out of 100. */
	public static int predicted(Store.UserTrade ut) {
		int total = ut.subject.questions().size();
		return total == 0 ? 0 : right(ut) * 100 / total;
	}

	/** The header (the reply's first element) of the chapter, stage and paper tabs. */
	public static JSONObject top(Call call, Store.UserTrade ut) throws Exception {
		int left = ut.subject.questions().size() - right(ut);
		int minutes = left * 2;
		return new JSONObject().put("utId", ut.id).put("tname", ut.subject.name)
				.put("on", (call.store.online + call.store.sessions.size()) + "")
				.put("us", predicted(ut) + "").put("qn", left + "")
				.put("tn", (minutes / 60 > 0 ? minutes / 60 + "小时" : "") + minutes % 60 + "分钟")
				.put("pay", !ut.user.visitor && call.store.paid(ut.user, ut.subject) ? "1" : "0");
	}
	/** A thread is open this long after it was asked. */
	public static final long OPEN_MS = 24 * 3600 * 1000L;

	/** Time left before the thread closes, "HH:mm:ss" ("00:00:00" once closed). */
	public static String surplus(Store.Talk thread) {
		long left = Math.max(0, thread.created + OPEN_MS - System.currentTimeMillis()) / 1000;
		return String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
	}

	/** The replies to a thread, oldest first. */
	public static List<Store.Talk> replies(Store store, Store.Talk thread) {
		List<Store.Talk> list = new ArrayList<Store.Talk>();
		for (Store.Talk t : store.talks.values()) {
			if (thread.id.equals(t.parentId)) {
				list.add(t);
			}
		}
		return list;
	}

	/** A question's stem as plain text, cut to 20 characters, to name it in a message. */
	public static String named(Store.Question q) {
		String text = q.sub.replaceAll("<[^>]*>", "").trim();
		return text.length() > 20 ? text.substring(0, 20) + "…" : text;
	}

	private void message(String userId, String title, String msg) {
		Store.Message m = new Store.Message();
		m.id = store.newId();
		m.type = "4";
		m.userId = userId;
		m.title = title;
		m.msg = msg;
		m.time = System.currentTimeMillis();
		store.messages.add(m);
	}

	/** The replies to a thread. */
	public String getQuestionTalkChilden(Call call) throws Exception {
		call.member();
		Store.Talk thread = store.talks.get(call.p("talkId"));
		if (thread == null || thread.parentId != null) {
			return "";
		}
		JSONArray reply = new JSONArray();
		for (Store.Talk t : replies(store, thread)) {
			reply.put(new JSONObject().put("id", t.id).put("userId", t.userId).put("nikeName", t.nick)
					.put("content", t.content).put("audioUrl", t.audioUrl).put("audioTime", t.audioTime)
					.put("createTime", Store.time(t.created)).put("bonus", t.bonus ? "1" : "0"));
		}
		return reply.toString();
	}

	/**
	 * A new thread on a question (costs 1 coin; "id,goldLeft") or, with talkId, a reply to one
	 * ("id"; the asker gets a reply message). Text comes as content; voice as audioUrl, the name
	 * of a clip uploaded before, and audioTime in ms (kept in seconds).
	 */
	public String addQuestionTalk(Call call) throws Exception {
		Store.User user = call.member();
		Store.Question question = store.questions.get(call.p("queId"));
		Store.Talk thread = call.has("talkId") ? store.talks.get(call.p("talkId")) : null;
		boolean voice = call.has("audioUrl");
		if (question == null || call.has("talkId") && (thread == null || thread.parentId != null)
				|| (voice ? !store.files.containsKey(call.p("audioUrl")) : call.p("content").trim().isEmpty())
				|| thread == null && user.gold < 1) {
			return "fail";
		}
		Store.Talk talk = new Store.Talk();
		talk.id = store.newId();
		talk.queId = question.id;
		talk.parentId = thread == null ? null : thread.id;
		talk.userId = user.id;
		talk.nick = user.nick;
		talk.created = System.currentTimeMillis();
		if (voice) {
			talk.audioUrl = call.p("audioUrl");
			long ms = call.p("audioTime").matches("\\d+") ? Long.parseLong(call.p("audioTime")) : 0;
			talk.audioTime = Math.max(1, (ms + 500) / 1000) + "";
		} else {
			talk.content = call.p("content").trim();
		}
		store.talks.put(talk.id, talk);
		if (thread == null) {
			user.gold -= 1;
			store.ledger(user, "queC", -1, null);
			return talk.id + "," + user.gold;
		}
		if (!thread.userId.equals(user.id)) {
			message(thread.userId, "新回答", user.nick + "回答了您在试题“" + named(question) + "”下的提问");
		}
		return talk.id;
	}

	/** Deletes the user's own reply, or own thread with its replies. */
	public String delQuestionTalk(Call call) throws Exception {
		Store.User user = call.member();
		Store.Talk talk = store.talks.get(call.p("talkId"));
		if (talk == null || !talk.userId.equals(user.id)) {
			return "fail";
		}
		if (talk.parentId == null) {
			for (Store.Talk t : replies(store, talk)) {
				store.talks.remove(t.id);
			}
		}
		store.talks.remove(talk.id);
		return "ok";
	}

	/**
	 * The asker accepts a reply to the thread as the best answer, once per thread: the replier
	 * gets 2 coins and a message.
	 */
	public String takeAnswer(Call call) throws Exception {
		Store.User user = call.member();
		Store.Talk reply = store.talks.get(call.p("talkId"));
		Store.Talk thread = reply == null || reply.parentId == null ? null : store.talks.get(reply.parentId);
		if (thread == null || !thread.userId.equals(user.id) || reply.userId.equals(user.id)) {
			return "fail";
		}
		for (Store.Talk t : replies(store, thread)) {
			if (t.bonus) {
				return "fail";
			}
		}
		reply.bonus = true;
		Store.User replier = store.users.get(reply.userId);
		replier.gold += 2;
		store.ledger(replier, "queE", 2, null);
		message(replier.id, "回答被采纳", "您在试题“" + named(store.questions.get(thread.queId)) + "”下的回答被采纳，获得2个外快币");
		return "ok";
	}
}
