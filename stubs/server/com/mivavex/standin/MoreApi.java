package com.mivavex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The stand-in server's endpoints of the More tab (account, records, messages, profile, feedback, my threads). */
public class MoreApi {
	private final Store store;

	public MoreApi(Store store) {
		this.store = store;
	}

	/**
	 * The More tab: the subject (a picked tId wins), coins, nickname and the counts: ask = replies
	 * by others on the user's threads since the user last listed them, answer = threads the user
	 * replied to, ummsg / ccmsg = unread system / reply messages.
	 */
	public String getUser(Call call) throws Exception {
		Store.UserTrade ut = StudyApi.study(call);
		Store.User user = ut.user;
		int ask = 0;
		for (Store.Talk reply : store.talks.values()) {
			Store.Talk thread = reply.parentId == null ? null : store.talks.get(reply.parentId);
			if (thread != null && user.id.equals(thread.userId) && !user.id.equals(reply.userId)
					&& reply.created > user.talksSeen) {
				ask++;
			}
		}
		return new JSONObject().put("utId", ut.id).put("tName", ut.subject.name).put("ask", ask + "")
				.put("answer", repliedThreads(user).size() + "").put("gold", user.gold + "")
				.put("uName", user.nick).put("ummsg", unread(user, "3") + "").put("ccmsg", unread(user, "4") + "")
				.toString();
	}

	/** Type 1 bought subjects, 2 the coin ledger, 3 system and 4 reply messages (listing marks them read). */
	public String getMoreDetail(Call call) throws Exception {
		Store.User user = call.member();
		JSONArray reply = new JSONArray();
		String type = call.p("type");
		if (type.equals("1")) {
			long now = System.currentTimeMillis();
			for (String tId : user.bought.keySet()) {
				Store.Bought b = user.bought.get(tId);
				Store.UserTrade ut = store.userTrade(user, store.subjects.get(tId));
				reply.put(new JSONObject().put("tId", tId).put("tName", ut.subject.name)
						.put("status", b.endTime > now ? "1" : "2").put("score", StudyApi.predicted(ut) + "")
						.put("buyTime", Store.time(b.buyTime)).put("endTime", Store.time(b.endTime)));
			}
		} else if (type.equals("2")) {
			for (JSONObject row : user.ledger) {
				reply.put(row);
			}
		} else if (type.equals("3") || type.equals("4")) {
			for (Store.Message m : messages(user, type)) {
				reply.put(new JSONObject().put("id", m.id).put("title", m.title)
						.put("status", m.readBy.contains(user.id) ? "1" : "0").put("time", Store.time(m.time))
						.put("msg", m.msg));
				m.readBy.add(user.id);
			}
		}
		return reply.toString();
	}

	public String deleteMsg(Call call) throws Exception {
		Store.User user = call.member();
		for (Store.Message m : messages(user, call.p("type"))) {
			if (m.id.equals(call.p("msgId"))) {
				m.deletedBy.add(user.id);
				return "ok";
			}
		}
		return "fail";
	}

	/** Loads the profile, or saves it when isUp is "1"; a new password comes as plain pw, the old one as oldPw. */
	public String getUserInfo(Call call) throws Exception {
		Store.User user = call.member();
		// no password of its own (none, or the default 111111): no old password is asked for
		boolean ownPassword = !user.password.isEmpty() && !user.password.equals("111111");
		if (call.p("isUp").equals("1")) {
			if (call.has("pw") && ownPassword && !user.password.equals(call.p("oldPw"))) {
				return new JSONObject().put("error", "-4").toString();
			}
			user.tel = call.p("tel");
			user.email = call.p("email");
			user.nick = call.p("nn");
			user.sex = call.p("sex");
			if (call.has("pw")) {
				user.password = call.p("pw");
			}
			user.job = call.p("job");
			user.school = call.p("school");
			user.field = call.p("field");
		}
		return new JSONObject().put("img", user.img.isEmpty() ? store.base + "files/avatar.png" : user.img)
				.put("tel", user.tel).put("email", user.email)
				.put("nn", user.nick).put("sex", user.sex)
				.put("pw", ownPassword ? "1" : "")
				.put("job", user.job).put("school", user.school).put("field", user.field).toString();
	}

	public String addUserAdvice(Call call) throws Exception {
		Store.User user = call.member();
		JSONObject advice = new JSONObject().put("userId", user.id).put("time", Store.time(System.currentTimeMillis()));
		for (String key : new String[] { "out", "bad", "ui", "advice", "pmodel", "pversion" }) {
			advice.put(key, call.p(key));
		}
		store.advice.add(advice);
		return "ok";
	}

	/** flag "1": the user's threads; "0": the threads the user replied to, with the latest reply as myanswer. */
	public String myTalk(Call call) throws Exception {
		Store.User user = call.member();
		JSONArray reply = new JSONArray();
		if (call.p("flag").equals("1")) {
			user.talksSeen = System.currentTimeMillis();
			List<Store.Talk> mine = new ArrayList<Store.Talk>();
			for (Store.Talk t : store.talks.values()) {
				if (t.parentId == null && user.id.equals(t.userId)) {
					mine.add(0, t);
				}
			}
			for (Store.Talk t : mine) {
				reply.put(MoneyApi.askRow(store, t));
			}
		} else {
			for (Store.Talk t : repliedThreads(user)) {
				Store.Talk last = null;
				for (Store.Talk r : StudyApi.replies(store, t)) {
					if (user.id.equals(r.userId)) {
						last = r;
					}
				}
				reply.put(MoneyApi.askRow(store, t).put("myanswer", last.content.isEmpty() ? "[语音] " + last.audioTime + "\"" : last.content));
			}
		}
		return reply.toString();
	}

	/** Threads the user replied to, newest reply first. */
	private List<Store.Talk> repliedThreads(Store.User user) {
		Set<Store.Talk> threads = new LinkedHashSet<Store.Talk>();
		List<Store.Talk> all = new ArrayList<Store.Talk>(store.talks.values());
		for (int i = all.size() - 1; i >= 0; i--) {
			Store.Talk r = all.get(i);
			if (r.parentId != null && user.id.equals(r.userId) && store.talks.containsKey(r.parentId)) {
				threads.add(store.talks.get(r.parentId));
			}
		}
		return new ArrayList<Store.Talk>(threads);
	}

	/** The user's messages of the type, not deleted, newest first. */
	private List<Store.Message> messages(Store.User user, String type) {
		List<Store.Message> list = new ArrayList<Store.Message>();
		for (Store.Message m : store.messages) {
			if (type.equals(m.type) && (m.userId == null || m.userId.equals(user.id))
					&& !m.deletedBy.contains(user.id)) {
				list.add(m);
			}
		}
		list.sort((a, b) -> Long.compare(b.time, a.time));
		return list;
	}

	private int unread(Store.User user, String type) {
		int n = 0;
		for (Store.Message m : messages(user, type)) {
			if (!m.readBy.contains(user.id)) {
				n++;
			}
		}
		return n;
	}
}
