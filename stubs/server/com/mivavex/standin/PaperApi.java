package com.mivavex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The stand-in server's endpoints of the paper screens (papers, a timed paper, its result and review). */
public class PaperApi {
	private static final String[] SECTIONS = { "one", "two", "three", "four" };
	private final Store store;

	public PaperApi(Store store) {
		this.store = store;
	}

	/** The paper tab: the header, then the subject's papers with the score of the user's sitting. */
	public String getPaperStudy(Call call) throws Exception {
		Store.UserTrade ut = StudyApi.study(call);
		JSONArray papers = new JSONArray();
		for (Store.Paper paper : ut.subject.papers) {
			Store.UserPaper up = find(store, ut.user, paper);
			String score = up == null || up.score == null ? "" : Store.format(up.score);
			papers.put(new JSONObject().put("id", paper.id).put("name", paper.name)
					.put("time", paper.minutes + "分钟").put("score", score));
		}
		return new JSONArray().put(StudyApi.top(call, ut)).put(papers).toString();
	}

	/**
	 * A paper to take: with one=1 the minutes left and section one (a submitted paper starts a new
	 * sitting), else sections two to four.
	 */
	public String goPaper(Call call) throws Exception {
		Store.UserPaper up = sitting(call, true);
		if (up == null) {
			return "";
		}
		if (call.has("one")) {
			if (up.raceId == null && up.submitted > 0) {
				up.answers.clear();
				up.marks.clear();
				up.minutesLeft = up.paper.minutes;
				up.score = null;
				up.submitted = 0;
			}
			return new JSONObject().put("time", up.minutesLeft + "").put("one", section(up, 0, false)).toString();
		}
		return new JSONObject().put("two", section(up, 1, false)).put("three", section(up, 2, false))
				.put("four", section(up, 3, false)).toString();
	}

	/** The minutes left, saved each minute while the paper is taken. */
	public String upPaperTime(Call call) throws Exception {
		Store.UserPaper up = sitting(call, false);
		if (up != null && up.submitted == 0) {
			up.minutesLeft = Integer.parseInt(call.p("time"));
		}
		return "ok";
	}

	/**
	 * Saves answers ("id,answer|…"), flags ("id,logo|…") and the minutes left; a submit grades
	 * the stored answers: each answerable question has equal weight, out of 100.
	 */
	public String commitPaper(Call call) throws Exception {
		Store.UserPaper up = sitting(call, false);
		if (up == null) {
			return "";
		}
		if (up.submitted == 0) {
			Set<String> ids = new HashSet<String>();
			for (Store.Question q : up.paper.answerable()) {
				ids.add(q.id);
			}
			for (String[] pair : pairs(call.p("answer"), ids)) {
				if (pair[1].isEmpty()) {
					up.answers.remove(pair[0]);
				} else {
					up.answers.put(pair[0], pair[1]);
				}
			}
			for (String[] pair : pairs(call.p("marks"), ids)) {
				up.marks.put(pair[0], pair[1]);
			}
			if (call.has("time")) {
				up.minutesLeft = Integer.parseInt(call.p("time"));
			}
			if (call.p("type").equals("submit")) {
				List<Store.Question> all = up.paper.answerable();
				int right = 0;
				for (Store.Question q : all) {
					right += right(up, q) ? 1 : 0;
				}
				up.score = (double) Math.round(right * 100.0 / all.size());
				up.submitted = System.currentTimeMillis();
			}
		}
		if (!call.p("type").equals("submit")) {
			return "ok";
		}
		if (up.raceId != null) {
			return "ok";
		}
		List<Store.Paper> papers = up.paper.subject.papers;
		int at = papers.indexOf(up.paper);
		String next = at + 1 < papers.size() ? papers.get(at + 1).id : "";
		return new JSONObject().put("score", up.score).put("nextPid", next)
				.put("time", Math.max(0, up.paper.minutes - up.minutesLeft)).toString();
	}

	/**
	 * The review: with one=1 each section's states ("1" right, "0" wrong, joined by "_") and the
	 * first question; else the question at index of section type (1-4).
	 */
	public String seePaper(Call call) throws Exception {
		Store.UserPaper up = sitting(call, false);
		if (up == null) {
			return "";
		}
		if (call.has("one")) {
			JSONObject reply = new JSONObject();
			for (int s = 0; s < 4; s++) {
				StringBuilder states = new StringBuilder();
				for (Store.Question q : up.paper.sections.get(s)) {
					states.append(states.length() > 0 ? "_" : "").append(right(up, q) ? "1" : "0");
				}
				reply.put(SECTIONS[s], states.toString());
			}
			return reply.put("que", section(up, 0, true).getJSONObject(0)).toString();
		}
		int type = Integer.parseInt(call.p("type"));
		int index = Integer.parseInt(call.p("index"));
		if (type < 1 || type > 4 || index < 0 || index >= up.paper.sections.get(type - 1).size()) {
			return "";
		}
		return question(up, up.paper.sections.get(type - 1).get(index), true).toString();
	}

	/** The user's paper of one subject's list (not an exam room's), or null. */
	private static Store.UserPaper find(Store store, Store.User user, Store.Paper paper) {
		for (Store.UserPaper up : store.userPapers.values()) {
			if (up.user == user && up.paper == paper && up.raceId == null) {
				return up;
			}
		}
		return null;
	}

	/**
	 * The user's sitting that pId names: a UserPaper id (an exam room's) or a Paper id of the
	 * subject's list; null when there is none.
	 */
	public static Store.UserPaper sitting(Store store, Store.User user, String pId) {
		Store.UserPaper up = store.userPapers.get(pId);
		if (up != null) {
			return up.user == user ? up : null;
		}
		Store.Paper paper = store.papers.get(pId);
		return paper == null || paper.race ? null : find(store, user, paper);
	}

	/**
	 * The sitting pId names (see above); a paper of the list gets its sitting on first take, and
	 * taking one needs a paid, non-visitor user.
	 */
	private Store.UserPaper sitting(Call call, boolean take) {
		Store.User user = call.member();
		Store.Paper paper = store.papers.get(call.p("pId"));
		boolean listed = !store.userPapers.containsKey(call.p("pId")) && paper != null && !paper.race;
		if (take && listed && (user.visitor || !store.paid(user, paper.subject))) {
			return null;
		}
		Store.UserPaper up = sitting(store, user, call.p("pId"));
		if (up == null && take && listed) {
			up = new Store.UserPaper();
			up.id = store.newId();
			up.user = user;
			up.paper = paper;
			up.minutesLeft = paper.minutes;
			store.userPapers.put(up.id, up);
		}
		return up;
	}

	/** "id,value" pairs joined by "|", kept when the id is one of ids. */
	private static List<String[]> pairs(String text, Set<String> ids) {
		List<String[]> list = new ArrayList<String[]>();
		for (String part : text.split("\\|")) {
			int comma = part.indexOf(',');
			if (comma > 0 && ids.contains(part.substring(0, comma))) {
				list.add(new String[] { part.substring(0, comma), part.substring(comma + 1) });
			}
		}
		return list;
	}

	/** Whether the stored answer is right; a composite is right when all its children are. */
	private static boolean right(Store.UserPaper up, Store.Question q) {
		if (!q.children.isEmpty()) {
			for (Store.Question c : q.children) {
				if (!right(up, c)) {
					return false;
				}
			}
			return true;
		}
		return q.da.equals(up.answers.get(q.id));
	}

	private JSONArray section(Store.UserPaper up, int s, boolean review) throws Exception {
		JSONArray array = new JSONArray();
		for (Store.Question q : up.paper.sections.get(s)) {
			array.put(question(up, q, review));
		}
		return array;
	}

	/**
	 * A question as goPaper (logo, uda) or seePaper (uda, da, jx and zsd, the knowledge point's
	 * text) sends it; a composite carries its children, and while taking, the flag of its first
	 * child and, once every child is answered, the last child's answer.
	 */
	private JSONObject question(Store.UserPaper up, Store.Question q, boolean review) throws Exception {
		JSONObject o = new JSONObject().put("id", q.id).put("type", q.type).put("sub", store.html(q.sub));
		String uda = up.answers.containsKey(q.id) ? up.answers.get(q.id) : "";
		if (!q.children.isEmpty()) {
			JSONArray child = new JSONArray();
			int answered = 0;
			for (Store.Question c : q.children) {
				child.put(question(up, c, review));
				answered += up.answers.containsKey(c.id) ? 1 : 0;
			}
			o.put("child", child);
			if (!review) {
				String logo = up.marks.get(q.children.get(0).id);
				uda = answered < q.children.size() ? "" : up.answers.get(q.children.get(answered - 1).id);
				o.put("logo", logo == null ? "0" : logo).put("uda", uda);
			}
			return o;
		}
		for (int i = 0; i < 5; i++) {
			o.put("opt" + (i + 1), store.html(q.opts[i]));
		}
		o.put("uda", uda);
		if (review) {
			o.put("da", q.da).put("jx", store.html(q.jx))
					.put("zsd", q.point == null ? "" : store.html(q.point.html));
		} else {
			String logo = up.marks.get(q.id);
			o.put("logo", logo == null ? "0" : logo);
		}
		return o;
	}
}
