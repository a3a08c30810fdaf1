package com.mivavex.standin;

import org.json.JSONObject;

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
}
