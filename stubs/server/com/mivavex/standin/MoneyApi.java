package com.mivavex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The stand-in server's endpoints of the money tab, shares, good-at subjects, buying and exam rooms. */
public class MoneyApi {
	/** A thread is open for 24 h after it is asked. */
	public static final long OPEN_MS = 24 * 3600 * 1000L;

	private final Store store;
	/**
	 * Orders sent to Alipay and not yet settled, by out_trade_no in the order they were made:
	 * user, subject, prices, coins and name.
	 */
	private final Map<String, Object[]> orders = new LinkedHashMap<String, Object[]>();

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
		return new JSONObject().put("questiontype", q == null ? "1" : q.type)
				.put("questionid", thread.queId).put("id", thread.id)
				.put("tradename", q == null || q.subject == null ? "" : q.subject.name)
				.put("topictitle", q == null ? "" : q.sub).put("nikename", thread.nick == null ? "" : thread.nick)
				.put("createtime", Store.time(thread.created)).put("closeTime", Store.time(thread.created + OPEN_MS))
				.put("content", thread.content == null ? "" : thread.content)
				.put("audiourl", thread.audioUrl == null ? "" : thread.audioUrl)
				.put("audioTime", thread.audioTime == null ? "" : thread.audioTime)
				.put("surplustime", surplus(thread, now)).put("childrensize", StudyApi.replies(store, thread).size() + "");
	}

	/** The week a share is credited in, e.g. "2026-50". */
	static String week(long now) {
		java.time.LocalDate d = java.time.Instant.ofEpochMilli(now).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
		return d.get(java.time.temporal.IsoFields.WEEK_BASED_YEAR) + "-"
				+ d.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/** Share flags: "1" Tencent Weibo, "2" Sina Weibo, "3" WeChat moments, "4" Qzone; their ledger keys. */
	private static final String[][] SHARES = { { "1", "qq", "qqWb" }, { "2", "sina", "sinaWb" },
			{ "3", "wx", "weixin" }, { "4", "zone", "qqSpace" } };

	/** The money tab: the good-at label, the open threads on the good-at subjects, this week's shares. */
	public String getMoneyUi(Call call) throws Exception {
		Store.User user = call.member();
		long now = System.currentTimeMillis();
		StringBuilder goodAt = new StringBuilder();
		for (Store.Subject s : store.subjects.values()) {
			if (user.goodAt.contains(s.id)) {
				goodAt.append(goodAt.length() == 0 ? "" : "、").append(s.name);
			}
		}
		List<Store.Talk> threads = new ArrayList<Store.Talk>();
		for (Store.Talk t : store.talks.values()) {
			Store.Question q = store.questions.get(t.queId);
			if (t.parentId == null && open(t, now) && q != null && q.subject != null
					&& user.goodAt.contains(q.subject.id)) {
				threads.add(0, t);
			}
		}
		JSONArray ask = new JSONArray();
		for (Store.Talk t : threads) {
			ask.put(askRow(store, t));
		}
		JSONObject task = new JSONObject();
		for (String[] share : SHARES) {
			task.put(share[2], week(now).equals(user.shares.get(share[0])) ? "1" : "0");
		}
		return new JSONObject().put("goodat", goodAt.length() == 0 ? "擅长科目：未设置" : "擅长科目：" + goodAt)
				.put("ask", ask).put("task", task).toString();
	}

	/** A share done: 5 coins, once a week per flag. Tencent Weibo comes with the QQ token and open id. */
	public String taskShare(Call call) throws Exception {
		Store.User user = call.member();
		String week = week(System.currentTimeMillis());
		for (String[] share : SHARES) {
			if (share[0].equals(call.p("flag"))) {
				if (week.equals(user.shares.get(share[0]))
						|| share[0].equals("1") && (!call.has("ats") || !call.has("openid"))) {
					return "fail";
				}
				user.shares.put(share[0], week);
				user.gold += 5;
				store.ledger(user, share[1], 5, null);
				return "ok";
			}
		}
		return "fail";
	}

	/** Every subject, ticked when the user is good at it. */
	public String getGoodAt(Call call) throws Exception {
		Store.User user = call.member();
		JSONArray reply = new JSONArray();
		for (Store.Subject s : store.subjects.values()) {
			reply.put(new JSONObject().put("id", s.id).put("name", s.name)
					.put("checked", user.goodAt.contains(s.id) ? "1" : "0"));
		}
		return reply.toString();
	}

	/** The subjects the user is good at, as "id,id,"; they replace the old ones. */
	public String setGoodAt(Call call) throws Exception {
		Store.User user = call.member();
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : call.p("goodAt").split(",")) {
			if (store.subjects.containsKey(id.trim())) {
				ids.add(id.trim());
			}
		}
		if (ids.isEmpty()) {
			return "fail";
		}
		user.goodAt.clear();
		user.goodAt.addAll(ids);
		return "ok";
	}

	private Store.Subject subject(Call call, Store.User user) {
		Store.Subject subject = store.subjects.get(call.p("tid"));
		return subject != null ? subject : call.subject(user);
	}

	private static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	/**
	 * What the user can buy of the subject: 4 the subject (and its pass guarantee), 3 owned, only
	 * the guarantee; 0 owned with the guarantee; -1 a visitor. With the prices, the expiry and coins.
	 */
	public String getTradePrice(Call call) throws Exception {
		Store.User user = call.member();
		Store.Subject subject = subject(call, user);
		boolean paid = store.paid(user, subject);
		Store.Bought b = user.bought.get(subject.id);
		int status = user.visitor ? -1 : !paid ? 4 : b.baoguo ? 0 : 3;
		long now = System.currentTimeMillis();
		return new JSONObject().put("status", status).put("tname", subject.name).put("kprice", subject.kprice)
				.put("oprice", subject.oprice).put("bprice", subject.bprice)
				.put("dtime", day(paid ? b.endTime : now + subject.days * 86400000L)).put("tprice", user.gold)
				.toString();
	}

	/** The pass guarantee's agreement for the current subject, as HTML. */
	public String getAm(Call call) throws Exception {
		Store.User user = call.member();
		Store.Subject subject = subject(call, user);
		return "<h3>保过符协议</h3><p>保过符随《" + subject.name + "》课程购买，价格" + Store.format(subject.bprice)
				+ "元。</p><p>一、课程有效期内预测分达到70分；二、在课程有效期内参加过考试而未通过。"
				+ "同时满足以上两点，凭成绩单申请，对当前订单全额退款。</p>";
	}

	private static double amount(String s) {
		return s.isEmpty() ? 0 : Double.parseDouble(s.replace(',', '.'));
	}

	/**
	 * An order of the subject (kprice) and/or its pass guarantee (bprice), tprice of it paid in
	 * coins. Paid wholly in coins: debited and unlocked ("success"). Otherwise an Alipay order for
	 * the cash left; nothing is debited or unlocked until a test settles it (settleNewestOrder).
	 */
	public String addOrder(Call call) throws Exception {
		Store.User user = call.member();
		Store.Subject subject = subject(call, user);
		JSONObject fail = new JSONObject().put("status", "");
		double kprice = amount(call.p("kprice")), bprice = amount(call.p("bprice")), coins = amount(call.p("tprice"));
		boolean paid = store.paid(user, subject);
		Store.Bought bought = user.bought.get(subject.id);
		if (user.visitor || kprice + bprice == 0 || kprice != 0 && (kprice != subject.kprice || paid)
				|| bprice != 0 && (bprice != subject.bprice || !paid && kprice == 0 || paid && bought.baoguo)
				|| coins < 0 || coins != Math.floor(coins) || coins > user.gold || coins > kprice + bprice) {
			return fail.toString();
		}
		String name = subject.name + (kprice > 0 ? "科目" : "") + (bprice > 0 ? "保过符" : "");
		if (coins < kprice + bprice) {
			String trade = store.newId();
			orders.put(trade, new Object[] { user, subject, kprice, bprice, coins, name });
			String info = "partner=\"2088000000000000\"&seller_id=\"pay@exam-service.example\"&out_trade_no=\""
					+ trade + "\"&subject=\"" + name + "\"&body=\"" + user.id + "\"&total_fee=\""
					+ Store.format(kprice + bprice - coins) + "\"&coins=\"" + Store.format(coins)
					+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
			return new JSONObject().put("status", info + "&sign=\"" + Store.md5(info) + "\"&sign_type=\"MD5\"")
					.toString();
		}
		settle(user, subject, kprice, bprice, coins, name);
		return new JSONObject().put("status", "success").toString();
	}

	/** An order paid: the coins are spent and the subject or guarantee unlocked. */
	private void settle(Store.User user, Store.Subject subject, double kprice, double bprice, double coins, String name) {
		user.gold -= (int) coins;
		store.ledger(user, "buyT", -coins, "购买" + name);
		Store.Bought bought = user.bought.get(subject.id);
		if (kprice > 0) {
			bought = store.buy(user, subject, System.currentTimeMillis());
		}
		if (bprice > 0) {
			bought.baoguo = true;
		}
	}

	/**
	 * Not an endpoint: only a test in this process calls it, standing for Alipay's word that the
	 * user's newest order was paid. The order's coins are spent then, if the user still has them.
	 */
	public boolean settleNewestOrder(Store.User user) {
		synchronized (store) {
			String newest = null;
			for (Map.Entry<String, Object[]> e : orders.entrySet()) {
				if (e.getValue()[0] == user) {
					newest = e.getKey();
				}
			}
			if (newest == null || user.gold < (Double) orders.get(newest)[4]) {
				return false;
			}
			Object[] order = orders.remove(newest);
			settle(user, (Store.Subject) order[1], (Double) order[2], (Double) order[3], (Double) order[4], (String) order[5]);
			return true;
		}
	}

	/** "1" not started, "2" running, "3" ended. */
	private static String state(Store.Room room, long now) {
		return now < room.start ? "1" : now < room.end ? "2" : "3";
	}

	public String getRooms(Call call) throws Exception {
		call.member();
		long now = System.currentTimeMillis();
		JSONArray reply = new JSONArray();
		for (Store.Room room : store.rooms.values()) {
			reply.put(new JSONObject().put("id", room.id).put("name", room.name).put("cost", room.cost + "")
					.put("status", state(room, now)).put("stime", Store.time(room.start))
					.put("etime", Store.time(room.end)));
		}
		return reply.toString();
	}

	/**
	 * Entering a room: 4 (review) once the user's paper is submitted; 3 (the race paper) for a
	 * running room, after paying its coins (1 asks to pay, 2 too few coins); 0 otherwise.
	 */
	public String inRoom(Call call) throws Exception {
		Store.User user = call.member();
		Store.Room room = store.rooms.get(call.p("raceId"));
		JSONObject reply = new JSONObject().put("status", "0").put("userPapersId", "").put("orderId", "");
		if (room == null) {
			return reply.toString();
		}
		Store.UserPaper entry = room.entries.get(user.id);
		if (entry != null && entry.submitted > 0) {
			return reply.put("status", "4").put("userPapersId", entry.id).put("orderId", entry.orderId).toString();
		}
		if (!state(room, System.currentTimeMillis()).equals("2")) {
			return reply.toString();
		}
		if (entry == null) {
			if (room.cost > 0 && !call.p("pay").equals("1")) {
				return reply.put("status", "1").toString();
			}
			if (room.cost > user.gold) {
				return reply.put("status", "2").toString();
			}
			if (room.cost > 0) {
				user.gold -= room.cost;
				store.ledger(user, "raceC", -room.cost, "进入" + room.name);
			}
			entry = new Store.UserPaper();
			entry.id = store.newId();
			entry.raceId = room.id;
			entry.orderId = store.newId();
			entry.user = user;
			entry.paper = room.paper;
			entry.minutesLeft = room.paper.minutes;
			store.userPapers.put(entry.id, entry);
			room.entries.put(user.id, entry);
		}
		return reply.put("status", "3").put("userPapersId", entry.id).put("orderId", entry.orderId).toString();
	}

	/**
	 * A room's ranking: its seeded results and its submitted entries, by score, then time. Each row:
	 * name, status the score, stime the minutes taken, cost the award.
	 */
	public String roomResult(Call call) throws Exception {
		call.member();
		Store.Room room = store.rooms.get(call.p("raceId"));
		if (room == null) {
			return "";
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject r : room.results) {
			rows.add(new JSONObject().put("name", r.getString("name")).put("status", r.get("score") + "")
					.put("stime", r.get("minutes") + "").put("cost", r.get("award") + ""));
		}
		for (Store.UserPaper up : room.entries.values()) {
			if (up.submitted > 0) {
				rows.add(new JSONObject().put("name", up.user.nick)
						.put("status", Store.format(up.score == null ? 0 : up.score))
						.put("stime", Math.max(0, up.paper.minutes - up.minutesLeft) + "").put("cost", "0"));
			}
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int c = Double.compare(b.optDouble("status"), a.optDouble("status"));
				return c != 0 ? c : Double.compare(a.optDouble("stime"), b.optDouble("stime"));
			}
		});
		return new JSONArray(rows).toString();
	}
}
