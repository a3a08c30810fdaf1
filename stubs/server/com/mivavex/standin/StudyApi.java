package com.mivavex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	/** Questions of the list answered right. */
	public static int right(Store.UserTrade ut, List<Store.Question> questions) {
		int right = 0;
		for (Store.Question q : questions) {
			if (Boolean.TRUE.equals(ut.answers.get(q.id))) {
				right++;
			}
		}
		return right;
	}

	/** The predicted score: the share of the subject's questions answered right, out of 100. */
	public static int predicted(Store.UserTrade ut) {
		int total = ut.subject.questions().size();
		return total == 0 ? 0 : right(ut, ut.subject.questions()) * 100 / total;
	}

	/** The header (the reply's first element) of the chapter, stage and paper tabs. */
	public static JSONObject top(Call call, Store.UserTrade ut) throws Exception {
		int left = ut.subject.questions().size() - right(ut, ut.subject.questions());
		int minutes = left * 2;
		return new JSONObject().put("utId", ut.id).put("tname", ut.subject.name)
				.put("on", (call.store.online + call.store.sessions.size()) + "")
				.put("us", predicted(ut) + "").put("qn", left + "")
				.put("tn", (minutes / 60 > 0 ? minutes / 60 + "小时" : "") + minutes % 60 + "分钟")
				.put("pay", !ut.user.visitor && call.store.paid(ut.user, ut.subject) ? "1" : "0");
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

	/** Right answers that pass stages 1-7; stage 8, the ladder, has no end. */
	public static final int STAGE_NEED = 3;
	private static final String[] STAGE_KEYS = { "one", "two", "three", "four", "five", "six", "seven", "gold" };

	/** Whether the chapter is past the first two free ones and the user may not study it. */
	private boolean locked(Store.User user, Store.Chapter chapter) {
		return chapter.subject.chapters.indexOf(chapter) > 1 && (user.visitor || !store.paid(user, chapter.subject));
	}

	/** "0" none of the point's questions answered, "1" a latest answer wrong, else "2". */
	public static String over(Store.UserTrade ut, Store.Point point) {
		boolean any = false;
		for (Store.Question q : point.questions) {
			Boolean right = ut.answers.get(q.id);
			if (Boolean.FALSE.equals(right)) {
				return "1";
			}
			any |= right != null;
		}
		return any ? "2" : "0";
	}

	/** The share of the chapter's questions answered right, in whole percent. */
	public static int completion(Store.UserTrade ut, Store.Chapter chapter) {
		List<Store.Question> qs = chapter.questions();
		return qs.isEmpty() ? 0 : right(ut, qs) * 100 / qs.size();
	}

	/** The chapter tab: the header and each chapter's completion. */
	public String getChapterStudy(Call call) throws Exception {
		Store.UserTrade ut = study(call);
		JSONArray chapters = new JSONArray();
		for (Store.Chapter c : ut.subject.chapters) {
			chapters.put(new JSONObject().put("cId", c.id).put("cName", c.name).put("over", completion(ut, c) + ""));
		}
		return new JSONArray().put(top(call, ut)).put(chapters).toString();
	}

	/** The stage tab: the header and the eight stages, the current one showing its progress. */
	public String getStategeStudy(Call call) throws Exception {
		Store.UserTrade ut = study(call);
		JSONObject stages = new JSONObject().put("curr", ut.stage).put("rate", rate(ut));
		for (int i = 0; i < STAGE_KEYS.length; i++) {
			stages.put(STAGE_KEYS[i], i + 1 < ut.stage ? "已通过" : i + 1 == ut.stage ? rate(ut) : "未开启");
		}
		return new JSONArray().put(top(call, ut)).put(stages).toString();
	}

	private static String rate(Store.UserTrade ut) {
		return ut.stage < 8 ? "已答对" + ut.stageRight + "/" + STAGE_NEED : "已答对" + ut.stageRight + "题";
	}

	/** The chapter (sent as utId) and its section: the one named by zktId, else the first. */
	public String getBook(Call call) throws Exception {
		Store.User user = call.member();
		Store.Chapter chapter = store.chapters.get(call.p("utId"));
		if (chapter == null || chapter.sections.isEmpty() || locked(user, chapter)) {
			return "";
		}
		Store.UserTrade ut = store.userTrade(user, chapter.subject);
		Store.Section section = section(chapter, call.p("zktId"));
		JSONArray points = new JSONArray();
		for (Store.Point p : section.points) {
			points.put(new JSONObject().put("kId", p.id).put("kContent", store.html(p.html)).put("over", over(ut, p)));
		}
		JSONArray catalog = new JSONArray();
		for (Store.Section s : chapter.sections) {
			catalog.put(new JSONObject().put("cId", s.id).put("cName", s.name));
		}
		return new JSONArray().put(points).put(catalog).toString();
	}

	private static Store.Section section(Store.Chapter chapter, String id) {
		for (Store.Section s : chapter.sections) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return chapter.sections.get(0);
	}

	/** The absolute URL of the section's audio, or "no" when it has none. */
	public String getSound(Call call) throws Exception {
		Store.User user = call.member();
		Store.Chapter chapter = store.chapters.get(call.p("ubsId"));
		if (chapter == null || chapter.sections.isEmpty() || locked(user, chapter)) {
			return "no";
		}
		Store.Section section = section(chapter, call.p("zktId"));
		return section.audio.isEmpty() || !store.files.containsKey(section.audio) ? "no"
				: store.base + "files/" + section.audio;
	}

	/** The point, when the user may study it. */
	private Store.Point point(Call call, Store.User user) {
		Store.Point point = store.points.get(call.p("kId"));
		return point == null || locked(user, point.section.chapter) ? null : point;
	}

	/** "ok" while the point has questions never answered. */
	public String canTest(Call call) throws Exception {
		Store.User user = call.member();
		Store.Point point = point(call, user);
		if (point == null) {
			return "no";
		}
		Store.UserTrade ut = store.userTrade(user, point.section.chapter.subject);
		for (Store.Question q : point.questions) {
			if (!ut.answers.containsKey(q.id)) {
				return "ok";
			}
		}
		return "no";
	}

	/** Forgets the user's answers to the point's questions. */
	public String kReset(Call call) throws Exception {
		Store.User user = call.member();
		Store.Point point = point(call, user);
		if (point == null) {
			return "fail";
		}
		Store.UserTrade ut = store.userTrade(user, point.section.chapter.subject);
		for (Store.Question q : point.questions) {
			ut.answers.remove(q.id);
		}
		return "ok";
	}

	/**
	 * Questions to answer. daan (a submit) is graded against the stored answers first. flag "0":
	 * the point's questions never answered; "1": up to 5 questions of the chapter not yet answered
	 * right, those of its first such point; "2": the current stage's next questions from the
	 * subject's pool; "3": up to 5 questions of the first weak point of the paper (points of its
	 * questions not answered right) not yet answered right.
	 */
	public String getQuestion(Call call) throws Exception {
		Store.User user = call.member();
		String flag = call.has("flag") ? call.p("flag") : "0";
		Store.Chapter chapter = store.chapters.get(call.p("ubsId"));
		Store.Point point = store.points.get(call.p("kId"));
		Store.UserPaper paper = flag.equals("3") ? PaperApi.sitting(store, user, call.p("pId")) : null;
		Store.UserTrade ut;
		if (flag.equals("2")) {
			ut = study(call);
		} else if (flag.equals("3")) {
			ut = paper == null ? study(call) : store.userTrade(user, paper.paper.subject);
		} else {
			if (flag.equals("0") && point != null) {
				chapter = point.section.chapter;
			}
			if (chapter == null || locked(user, chapter) || flag.equals("0") && point == null) {
				return "";
			}
			ut = store.userTrade(user, chapter.subject);
		}
		if (flag.equals("2") && ut.stage > 3 && (user.visitor || !store.paid(user, ut.subject))) {
			return "";
		}
		grade(call.p("daan"), ut, flag.equals("2"));
		List<Store.Question> list = new ArrayList<Store.Question>();
		JSONObject head = new JSONObject().put("us", predicted(ut) + "").put("top", "");
		if (flag.equals("0") || flag.equals("1")) {
			if (flag.equals("1")) {
				point = null;
				for (Store.Question q : chapter.questions()) {
					if (!Boolean.TRUE.equals(ut.answers.get(q.id)) && (point == null || q.point == point)
							&& list.size() < 5) {
						point = q.point;
						list.add(q);
					}
				}
			} else {
				for (Store.Question q : point.questions) {
					if (!ut.answers.containsKey(q.id)) {
						list.add(q);
					}
				}
			}
			head.put("cName", flag.equals("0") ? point.section.name : chapter.name)
					.put("over", completion(ut, chapter) + "%");
		} else if (flag.equals("2")) {
			List<Store.Question> pool = ut.subject.questions();
			for (int i = 0; i < Math.min(3, pool.size()); i++) {
				list.add(pool.get((ut.stageCursor + i) % pool.size()));
			}
			point = list.isEmpty() ? null : list.get(0).point;
			head.put("cName", ut.stage < 8 ? "第" + "一二三四五六七".charAt(ut.stage - 1) + "关" : "天梯")
					.put("over", rate(ut));
		} else {
			int weak = 0;
			point = null;
			for (Store.Point p : weakPoints(paper)) {
				boolean left = false;
				for (Store.Question q : p.questions) {
					if (!Boolean.TRUE.equals(ut.answers.get(q.id))) {
						left = true;
						if (point == null || point == p) {
							point = p;
							if (list.size() < 5) {
								list.add(q);
							}
						}
					}
				}
				weak += left ? 1 : 0;
			}
			head.put("us", weak + "").put("cName", "")
					.put("over", list.isEmpty() ? "2" : paper.score != null && paper.score >= 70 ? "1" : "0");
		}
		head.put("kId", point == null ? "" : point.id).put("kcon", point == null ? "" : store.html(point.html));
		JSONArray qs = new JSONArray();
		for (Store.Question q : list) {
			qs.put(row(q));
		}
		return new JSONArray().put(head).put(qs).toString();
	}

	/** A question as getQuestion and searchQuestion give it: stem, options, answer, analysis, threads. */
	private JSONObject row(Store.Question q) throws Exception {
		JSONObject o = new JSONObject().put("id", q.id).put("type", q.type).put("sub", store.html(q.sub))
				.put("da", q.da).put("jx", store.html(q.jx)).put("talk", threads(q.id).size() + "");
		for (int i = 0; i < 5; i++) {
			o.put("opt" + (i + 1), store.html(q.opts[i]));
		}
		return o;
	}

	/**
	 * The search screen: with "text", the answerable questions whose stem and options hold at least
	 * half of the text's two-character pieces, best first; with "img", the name of an uploaded
	 * picture, the questions of each knowledge point whose picture has the same bytes, and each
	 * question that shows such a picture itself.
	 */
	public String searchQuestion(Call call) throws Exception {
		call.member();
		List<Store.Question> found = new ArrayList<Store.Question>();
		if (call.has("img")) {
			byte[] picture = store.files.get(call.p("img"));
			for (Map.Entry<String, byte[]> file : store.files.entrySet()) {
				if (picture == null || file.getKey().equals(call.p("img")) || !Arrays.equals(picture, file.getValue())) {
					continue;
				}
				String shown = "files/" + file.getKey();
				for (Store.Point point : store.points.values()) {
					if (file.getKey().equals(point.id + ".png") || point.html.contains(shown)) {
						found.addAll(point.questions);
					}
				}
				for (Store.Question q : store.questions.values()) {
					if (!found.contains(q) && (q.sub + String.join("", q.opts) + q.jx).contains(shown)) {
						found.add(q);
					}
				}
			}
		} else {
			String text = call.p("text").replaceAll("[\\p{P}\\s]", "");
			final Map<Store.Question, Integer> hits = new HashMap<Store.Question, Integer>();
			for (Store.Question q : store.questions.values()) {
				String stem = (q.sub + String.join("", q.opts)).replaceAll("<[^>]*>", "");
				int hit = 0;
				for (int i = 0; i + 2 <= text.length(); i++) {
					hit += stem.contains(text.substring(i, i + 2)) ? 1 : 0;
				}
				if (q.children.isEmpty() && text.length() >= 2 && hit * 2 >= text.length() - 1) {
					hits.put(q, hit);
					found.add(q);
				}
			}
			Collections.sort(found, new Comparator<Store.Question>() {
				public int compare(Store.Question a, Store.Question b) {
					return hits.get(b) - hits.get(a);
				}
			});
		}
		JSONArray reply = new JSONArray();
		for (Store.Question q : found) {
			reply.put(row(q));
		}
		return reply.toString();
	}

	/**
	 * Records each "id_type_da_uda" answer to the subject's questions as right or wrong against the
	 * question's own answer; for a stage, counts the right ones and moves on.
	 */
	private void grade(String daan, Store.UserTrade ut, boolean stage) {
		if (daan.isEmpty()) {
			return;
		}
		for (String one : daan.split(",")) {
			String[] f = one.split("_", -1);
			Store.Question q = store.questions.get(f[0]);
			if (f.length < 4 || q == null || q.subject != ut.subject || f[3].isEmpty()) {
				continue;
			}
			boolean right = f[3].equals(q.da);
			ut.answers.put(q.id, right);
			if (stage) {
				ut.stageCursor++;
				ut.stageRight += right ? 1 : 0;
				if (ut.stage < 8 && ut.stageRight >= STAGE_NEED) {
					ut.stage++;
					ut.stageRight = 0;
				}
			}
		}
	}

	/** The points of the paper's questions the user didn't answer right, in paper order. */
	private static List<Store.Point> weakPoints(Store.UserPaper up) {
		List<Store.Point> list = new ArrayList<Store.Point>();
		for (Store.Question q : up == null ? new ArrayList<Store.Question>() : up.paper.answerable()) {
			if (q.point != null && !q.da.equals(up.answers.get(q.id)) && !list.contains(q.point)) {
				list.add(q.point);
			}
		}
		return list;
	}

	/** The threads on a question, newest first. */
	private List<Store.Talk> threads(String queId) {
		List<Store.Talk> list = new ArrayList<Store.Talk>();
		for (Store.Talk t : store.talks.values()) {
			if (t.parentId == null && t.queId.equals(queId)) {
				list.add(0, t);
			}
		}
		return list;
	}

	/** "刚刚", "N分钟前", "N小时前", or the date and time. */
	public static String smart(long created) {
		long minutes = (System.currentTimeMillis() - created) / 60000;
		return minutes < 1 ? "刚刚" : minutes < 60 ? minutes + "分钟前" : minutes < 1440 ? minutes / 60 + "小时前"
				: Store.time(created);
	}

	/** The user's gold, then the threads on the question. */
	public String getQuestionTalk(Call call) throws Exception {
		Store.User user = call.member();
		JSONArray reply = new JSONArray().put(new JSONObject().put("gold", user.gold + ""));
		for (Store.Talk t : threads(call.p("queId"))) {
			reply.put(new JSONObject().put("id", t.id).put("nikeName", t.nick).put("smartTime", smart(t.created))
					.put("content", t.content).put("audioUrl", t.audioUrl).put("audioTime", t.audioTime)
					.put("surplusTime", MoneyApi.surplus(t, System.currentTimeMillis())).put("size", replies(store, t).size() + ""));
		}
		return reply.toString();
	}

	/**
	 * A question as the question view shows it; a composite's child comes inside its group
	 * ("children", ids as strings). true_description names the paper a paper question is from.
	 */
	public String getComQue(Call call) throws Exception {
		call.member();
		Store.Question q = store.questions.get(call.p("queId"));
		if (q == null) {
			return "";
		}
		Store.Question shown = q.parent != null ? q.parent : q;
		String from = "";
		for (Store.Paper p : store.papers.values()) {
			for (List<Store.Question> section : p.sections) {
				if (section.contains(shown)) {
					from = p.name;
				}
			}
		}
		JSONObject reply = new JSONObject().put("subject", store.html(shown.sub)).put("true_description", from)
				.put("type", q.type);
		if (q.parent == null) {
			return fill(reply, q).toString();
		}
		JSONArray children = new JSONArray();
		for (Store.Question c : q.parent.children) {
			children.put(fill(new JSONObject().put("id", c.id).put("subject", store.html(c.sub)), c));
		}
		return reply.put("children", children).toString();
	}

	private JSONObject fill(JSONObject o, Store.Question q) throws Exception {
		for (int i = 0; i < 5; i++) {
			o.put("answer" + (i + 1), store.html(q.opts[i]));
		}
		return o.put("analysis", store.html(q.jx)).put("point", q.point == null ? "" : store.html(q.point.html));
	}
}
