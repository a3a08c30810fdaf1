package com.mivavex.standin;

import java.util.LinkedHashMap;
import java.util.Map;

/** One request to the stand-in server: its form parameters, its cookies and the cookies to set. */
public class Call {
	/** Thrown when a request needs a session it doesn't carry; the reply is "reLogin". */
	public static class ReLogin extends RuntimeException {
	}

	public final Store store;
	public final Map<String, String> params;
	public final Map<String, String> cookies;
	public final Map<String, String> setCookies = new LinkedHashMap<String, String>();

	public Call(Store store, Map<String, String> params, Map<String, String> cookies) {
		this.store = store;
		this.params = params;
		this.cookies = cookies;
	}

	/** The parameter, or "" when absent. */
	public String p(String key) {
		String value = params.get(key);
		return value == null ? "" : value;
	}

	public boolean has(String key) {
		return !p(key).isEmpty();
	}

	/** The session's user or visitor, or null. */
	public Store.User user() {
		String userId = store.sessions.get(cookies.get("sid"));
		return userId == null ? null : store.users.get(userId);
	}

	/** The session's user or visitor; a request without one is answered "reLogin". */
	public Store.User member() {
		Store.User user = user();
		if (user == null) {
			throw new ReLogin();
		}
		return user;
	}

	/** The subject being studied: the tradeNowId cookie's, else the user's current one. */
	public Store.Subject subject(Store.User user) {
		Store.Subject subject = store.subjects.get(user.tradeNow);
		return subject != null ? subject : store.subjects.values().iterator().next();
	}

	/** Starts a session for the user (or visitor) and sets the cookies the client reads. */
	public void startSession(Store.User user) {
		String sid = "S" + store.newId() + Long.toHexString(System.nanoTime());
		store.sessions.put(sid, user.id);
		setCookies.put("sid", sid);
		setCookies.put(user.visitor ? "visitorId" : "userId", user.id);
		setCookies.put("tradeNowId", user.tradeNow);
	}

	/** Switches the user's current subject and tells the client. */
	public void switchSubject(Store.User user, Store.Subject subject) {
		user.tradeNow = subject.id;
		setCookies.put("tradeNowId", subject.id);
	}
}
