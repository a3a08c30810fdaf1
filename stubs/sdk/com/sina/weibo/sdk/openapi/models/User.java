package com.sina.weibo.sdk.openapi.models;

import org.json.JSONObject;

/** Stand-in for Sina Weibo's SDK (not available here): a user profile. */
public class User {
	public String name;

	public static User parse(String json) {
		try {
			User user = new User();
			user.name = new JSONObject(json).getString("name");
			return user;
		} catch (Exception e) {
			return null;
		}
	}
}
