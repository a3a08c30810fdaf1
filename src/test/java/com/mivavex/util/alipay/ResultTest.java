/*
 * Checks that Result takes the text inside the braces after resultStatus=, and gives null when
 * that key or the input is missing.
 */
package com.mivavex.util.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResultTest {

	@Test
	public void readsTheStatusOfThePayResult() {
		assertEquals("9000", new Result("resultStatus={9000};memo={};result={partner=\"1\";success=\"true\"}").resultStatus);
		assertEquals("6001", new Result("resultStatus={6001};memo={用户中途取消};result={}").resultStatus);
		assertNull(new Result("memo={}").resultStatus);
		assertNull(new Result(null).resultStatus);
	}
}
