package com.mivavex.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

/** The stand-in server's start and account endpoints. */
public class AccountApi {
	private final Store store;
	private final Random random = new Random();

	public AccountApi(Store store) {
		this.store = store;
	}

	public String checkVersion(Call call) throws Exception {
		return new JSONObject().put("version", store.version).toString();
	}

	/** Users and the answers they have given. */
	public String getOnlineNum(Call call) throws Exception {
		int users = 0;
		for (Store.User user : store.users.values()) {
			if (!user.visitor) {
				users++;
			}
		}
		int answers = 0;
		for (Store.UserTrade ut : store.userTrades.values()) {
			answers += ut.answers.size();
		}
		return new JSONObject().put("userNum", users + "").put("queNum", answers + "").toString();
	}

	public String getLoginInfo(Call call) throws Exception {
		Store.User user = store.findUser(call.p("userName"));
		if (user == null) {
			return new JSONObject().put("error", "-1").toString();
		}
		if (!user.password.equals(call.p("password"))) {
			return new JSONObject().put("error", "-4").toString();
		}
		call.startSession(user);
		return new JSONObject().put("utId", store.userTrade(user, call.subject(user)).id)
				.put("model", user.model).toString();
	}

	/** A visitor studying the subject whose id comes as utId. */
	public String getVistorLoginInfo(Call call) throws Exception {
		Store.Subject subject = store.subjects.get(call.p("utId"));
		if (subject == null) {
			return new JSONObject().put("utId", "").toString();
		}
		Store.User visitor = store.newUser("v" + store.newId(), null, "", "游客", subject.id);
		visitor.visitor = true;
		call.startSession(visitor);
		return new JSONObject().put("utId", store.userTrade(visitor, subject).id).toString();
	}

	/** First sign-in through QQ (1), Weibo (2) or WeChat (3): the bound account, or one to offer. */
	public String bind(Call call) throws Exception {
		String openId = call.p("type") + ":" + call.p("openid");
		JSONObject reply = new JSONObject().put("newid", "").put("oldid", "").put("name", "");
		Store.User bound = bound(openId);
		if (bound != null) {
			return reply.put("newid", bound.id).toString();
		}
		Store.User old = store.users.get(call.p("uid"));
		if (old != null && !old.visitor) {
			store.offered.put(openId, old.id);
			reply.put("oldid", old.id).put("name", old.nick);
		}
		return reply.toString();
	}

	/**
	 * Sign-in through QQ, Weibo or WeChat: the account bound to the open id; else the account the
	 * user just proved (the session's) or was offered, which gets bound; else a new account.
	 */
	public String otherLogin(Call call) throws Exception {
		String openId = call.p("loginType") + ":" + call.p("openId");
		if (call.p("openId").isEmpty()) {
			return "";
		}
		Store.User user = bound(openId);
		if (user == null) {
			String userId = call.p("userId");
			Store.User session = call.user();
			if (session != null && !session.visitor && session.id.equals(userId)
					|| userId.equals(store.offered.get(openId))) {
				user = store.users.get(userId);
			} else {
				user = store.newUser(store.newId(), null, "", call.has("nickname") ? call.p("nickname") : "新用户",
						store.subjects.keySet().iterator().next());
				user.tel = call.p("phoneNum");
			}
			user.openIds.put(openId, call.p("token"));
		}
		call.startSession(user);
		return new JSONObject().put("utId", store.userTrade(user, call.subject(user)).id)
				.put("model", user.model).toString();
	}

	private Store.User bound(String openId) {
		for (Store.User user : store.users.values()) {
			if (user.openIds.containsKey(openId)) {
				return user;
			}
		}
		return null;
	}

	/** "Sends" a code: sentCodes records it (the phone's inbox); the reply only says it was sent. */
	public String getValidataNum(Call call) throws Exception {
		String userName = call.p("userName");
		boolean exists = store.findUser(userName) != null;
		if (call.has("findPw") && !exists) {
			return new JSONObject().put("code", "0").put("error", "账号不存在").toString();
		}
		if (!call.has("findPw") && exists) {
			return new JSONObject().put("code", "0").put("error", "账号已存在").toString();
		}
		String code = String.valueOf(1000 + random.nextInt(9000));
		store.sentCodes.put(userName, code);
		return new JSONObject().put("code", "1").toString();
	}

	public String register(Call call) throws Exception {
		String userName = call.p("userName").trim();
		if (!call.p("code").equals(store.sentCodes.get(userName))) {
			return new JSONObject().put("error", "验证码错误").toString();
		}
		if (userName.isEmpty() || call.p("password").length() < 6 || store.findUser(userName) != null) {
			return new JSONObject().put("uId", "").toString();
		}
		Store.Subject subject = store.subjects.get(call.p("utId"));
		Store.User user = store.newUser(store.newId(), userName, call.p("password"), call.p("nickName"),
				subject != null ? subject.id : store.subjects.keySet().iterator().next());
		call.startSession(user);
		return new JSONObject().put("uId", user.id).toString();
	}

	/** {"status":"1"} when the password was changed with the code sent to the user name, {"status":"0"} otherwise. */
	public String updatePassword(Call call) throws Exception {
		Store.User user = store.findUser(call.p("userName").trim());
		boolean ok = user != null && call.p("password").length() >= 6
				&& call.p("code").equals(store.sentCodes.get(call.p("userName").trim()));
		if (ok) {
			user.password = call.p("password");
		}
		return new JSONObject().put("status", ok ? "1" : "0").toString();
	}

	public String getTradeList(Call call) throws Exception {
		JSONArray reply = new JSONArray();
		for (Store.Category category : store.categories) {
			JSONArray children = new JSONArray();
			for (Store.Subject subject : category.subjects) {
				children.put(new JSONObject().put("id", subject.id).put("name", subject.name));
			}
			reply.put(new JSONObject().put("name", category.name).put("children", children));
		}
		return reply.toString();
	}
}
