/*
 * Pulls resultStatus out of the payment result string.
 */
package com.mivavex.util.alipay;

/**
 * 支付结果，格式：resultStatus={9000};memo={...};result={...}
 */
public class Result {
	/** 结果码，9000为支付成功；无法解析时为null */
	public String resultStatus;

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		// Every part in the "resultStatus={...}" form is read, and the last one wins. For example,
		// "resultStatus={9000};memo={}" gives "9000".
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={") && part.endsWith("}")) {
				resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
			}
		}
	}
}
