/*
 * Sends form-encoded POST requests to endpoint names under one base address, and keeps session
 * cookies in a single static map that every call shares. connectNet builds the request and
 * attaches all stored cookies through addCookies. It then runs the request on a fresh client from
 * getHttpClient, and on status 200 it merges the Set-Cookie headers back through saveCookies
 * before reading the body. getTradeId, getUserId and isVisitor read that same map, so they see
 * only cookies from earlier successful responses, and clearCookies empties it. isJsonArray and
 * isJsonObject test whether a body string parses as JSON.
 */
package com.mivavex.util;

import android.content.Context;

import com.mivavex.service.MainService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {

	/** 服务器地址，可由系统属性 mivavex.server 指定 */
	public static final String BASE = System.getProperty("mivavex.server", "http://www.exam-service.example/ck/android/");
	/**
	 * The endpoint name is appended after this prefix, so connectNet("x", ...) posts to BASE +
	 * "android_x".
	 */
	private static String URL = BASE + "android_";
	/**
	 * Holds every name=value segment of each Set-Cookie header, attributes such as Path included,
	 * because saveCookies splits on every semicolon.
	 */
	private static HashMap<String, String> CookieContiner = new HashMap<String, String>();

	public static String connectNet(String name,
			Map<String, String> nameValuePairs, Context context) {
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(URL + name);

			// With a null or empty map, the POST is sent with no body.
			if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (String key : nameValuePairs.keySet()) {
					params.add(new BasicNameValuePair(key, nameValuePairs
							.get(key)));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			}
			addCookies(httpPost);

			// A new client is built for each request, so session state carries over only through
			// the cookie header added above.
			HttpResponse httpResponse = getHttpClient().execute(httpPost);
			if (httpResponse != null
					&& httpResponse.getStatusLine().getStatusCode() == 200) {
				saveCookies(httpResponse);
				result = EntityUtils.toString(httpResponse.getEntity());
				// A body that is empty or the literal text "null" counts as no result, the same as
				// a non-200 status.
				if (result == null || result.equals("null")
						|| result.equals("")) {
					result = null;
				}
			}
			// When the body contains the RELOGIN marker, MainService.reLogin is started, and the
			// body is still returned unchanged.
			if (result != null && result.indexOf(StaticDate.RELOGIN) != -1) {
				MainService.reLogin(context);
				return result;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void clearCookies() {
		if (CookieContiner != null) {
			CookieContiner.clear();
		}
	}

	private static void saveCookies(HttpResponse httpResponse) {
		Header[] cookieheads = httpResponse.getHeaders("Set-Cookie");
		for (int i = 0; i < cookieheads.length; i++) {
			String cookie = cookieheads[i].getValue();
			// Example: "userId=42; Path=/" stores userId→"42" and Path→"/". A segment without '='
			// gets an empty value, and a later header overwrites an earlier value for the same
			// key.
			String Cookie2keyPairs[] = cookie.split(";");
			for (int k = 0; k < Cookie2keyPairs.length; k++) {
				// The limit of 2 keeps any '=' inside the value, so "t=a=b" stores t→"a=b".
				String keyPair[] = Cookie2keyPairs[k].split("=", 2);
				String key = keyPair[0].trim();
				String value;
				if (keyPair.length > 1) {
					value = keyPair[1].trim();
				} else {
					value = "";
				}
				CookieContiner.put(key, value);
			}
		}
	}

	private static void addCookies(HttpPost request) {
		StringBuilder strCookie = new StringBuilder();
		Iterator<Entry<String, String>> iter = CookieContiner.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String val = entry.getValue();
			strCookie.append(key).append("=").append(val).append(";");
		}
		// The header is added even when the map is empty, and then its value is empty. Each pair
		// ends with ';', as in "a=1;b=2;", and the pairs follow HashMap order.
		request.addHeader("cookie", strCookie.toString());
	}

	/**
	 * A cookie spec whose validate does nothing, so cookies are kept without domain or path
	 * checks.
	 */
	private static CookieSpecFactory csf = new CookieSpecFactory() {
		public CookieSpec newInstance(HttpParams params) {
			return new BrowserCompatSpec() {
				@Override
				public void validate(Cookie cookie, CookieOrigin origin)
						throws MalformedCookieException {
					// 不校验，接受所有cookie
				}
			};
		}
	};

	private static HttpClient getHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The spec is registered under the name "mivavex", and the next line makes that name the
		// client's cookie policy.
		httpClient.getCookieSpecs().register("mivavex", csf);
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "mivavex");
		// Sets a four-second connection timeout; no socket read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				4 * 1000);
		return httpClient;
	}

	/**
	 * Returns the tradeNowId cookie value, or null if the last responses set none.
	 */
	public static String getTradeId() {
		Iterator<Entry<String, String>> iter = CookieContiner.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			if ("tradeNowId".equals(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	/** 登录用户的编号，未登录时为null */
	public static String getUserId() {
		return CookieContiner.get("userId");
	}

	/**
	 * Returns true when any visitorId key is present, whatever its value, including an empty one.
	 */
	public static boolean isVisitor() {
		Iterator<Entry<String, String>> iter = CookieContiner.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			if ("visitorId".equals(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when the whole string parses as a JSON array; a parse exception is
	 * swallowed and gives false.
	 */
	public static boolean isJsonArray(String result) {
		if (result == null || result.equals("")) {
			return false;
		}
		try {
			JSONArray jsonArray = new JSONArray(result);
			if (jsonArray != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Works the same way for JSON objects, so a string holding an array returns false here.
	 */
	public static boolean isJsonObject(String result) {
		if (result == null || result.equals("")) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject != null) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

}
