package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for Alipay's SDK (payments can't be made here). It answers every payment as unpaid
 * (the user left the payment), unless a test's own call of {@link #answerPaid} set it to pay:
 * then it answers 9000 and tells nobody; the test itself settles the order on the stand-in server.
 */
public class PayTask {
	private static boolean paid;

	/** Only for a test: whether the next payments are answered as paid. */
	public static void answerPaid(boolean value) {
		paid = value;
	}

	/**
	 * Ignores the activity; no payment screen opens.
	 */
	public PayTask(Activity activity) {
	}

	/** Blocking, as the real one: call it off the main thread. */
	public String pay(String orderInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}
}
