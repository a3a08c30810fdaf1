/*
 * Checks Util's header parsing, mobile and email checks and MD5 digest, and ShareData's one-time
 * help flags, against the Robolectric application context so saved preferences are real.
 */
package com.mivavex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void getTopReadsTheHeaderAndSavesTheUserTrade() {
		// The reply is a two-element array whose first object holds the header fields: on 12 and
		// qn 340 turn into sentences, us and pay pass through, and tname comes first.
		String[] top = Util.getTop("[{\"utId\":\"77\",\"tname\":\"证券\",\"on\":\"12\",\"us\":\"58\","
				+ "\"qn\":\"340\",\"tn\":\"20小时\",\"pay\":\"0\"},[]]", context);
		assertArrayEquals(new String[] { "证券", "有12人与您并肩作战在线学习", "58",
				"　　剩余试题数：340　|　所需学习时间：20小时", "0" }, top);
		// Parsing also stores utId as the user trade id.
		assertEquals("77", ShareData.getUserTradeId(context));
	}

	@Test
	public void getTopAnswersNullOnAFailedReply() {
		assertNull(Util.getTop(null, context));
		// A reply without the second array element, or an object instead of an array, yields null,
		// as no reply does.
		assertNull(Util.getTop("[{\"utId\":\"1\"}]", context));
		assertNull(Util.getTop("{\"error\":-1}", context));
	}

	@Test
	public void mobileAndEmailFormats() {
		assertTrue(Util.isMobile("13800138000"));
		assertFalse(Util.isMobile("1380013800"));
		assertFalse(Util.isMobile("23800138000"));
		assertFalse(Util.isMobile("a@b.cn"));
		assertFalse(Util.isMobile(null));
		assertTrue(Util.isEmail("li.ming@mail.example.cn"));
		assertFalse(Util.isEmail("li.ming@mail"));
		assertFalse(Util.isEmail("13800138000"));
		assertFalse(Util.isEmail(null));
	}

	@Test
	public void md5IsLowercaseHexOfUtf8() {
		assertEquals("96e79218965eb72c92a549dd5a330112", Util.EncoderByMd5("111111"));
		assertEquals(32, Util.EncoderByMd5("中文").length());
		assertEquals(Util.EncoderByMd5("中文"), Util.EncoderByMd5("中文").toLowerCase());
	}

	@Test
	public void eachHelpShowsOnce() {
		// Each help index answers true only on its first call, and indexes do not affect each
		// other.
		assertTrue(ShareData.getHelp(context, 0));
		assertFalse(ShareData.getHelp(context, 0));
		assertTrue(ShareData.getHelp(context, 3));
		assertFalse(ShareData.getHelp(context, 3));
	}
}
