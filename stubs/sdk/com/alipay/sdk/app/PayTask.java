package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Alipay's SDK (payments can't be made here). It answers every payment as unpaid
 * (the user left the payment), unless a test's own call of {@link #answerPaid} set it to pay:
 * then, as Alipay does, it tells the merchant server at the order's notify_url that the order
 * (out_trade_no) was paid, and answers 9000.
 */
public class PayTask {
	private static boolean paid;

	/** Only for a test: whether the next payments are answered as paid. */
	public static void answerPaid(boolean value) {
		paid = value;
	}

	public PayTask(Activity activity) {
	}

	/** Blocking, as the real one: call it off the main thread. */
	public String pay(String orderInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(("out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "utf-8")
					+ "&trade_status=TRADE_SUCCESS").getBytes("utf-8"));
			out.close();
			if (conn.getResponseCode() != 200) {
				return "resultStatus={4000};memo={系统繁忙}";
			}
			conn.getInputStream().close();
		} catch (Exception e) {
			return "resultStatus={6002};memo={网络连接出错}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}

	private static String field(String orderInfo, String key) {
		Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(orderInfo);
		return m.find() ? m.group(1) : "";
	}
}
