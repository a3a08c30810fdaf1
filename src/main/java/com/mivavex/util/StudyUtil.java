package com.mivavex.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudyUtil {
	/**
	 * 解析顶部显示的学习信息，并保存用户交易编号
	 * 
	 * @param jsons
	 *            JSON数组字符串
	 * @return 五个显示用的字符串，解析失败时为null
	 */
	public static String[] getTop(String jsons, Context context) {
		try {
			String[] str = new String[5];
			JSONObject json = new JSONArray(jsons).getJSONObject(0);
			StaticMethod.setUserTradeId(context, json.getString("utId"));
			str[0] = json.getString("tname");
			str[1] = "有" + json.getString("on") + "人与您并肩作战在线学习";// on 人数
			str[2] = json.getString("us");
			str[3] = "　　剩余试题数：" + json.getString("qn") + "　|　所需学习时间："
					+ json.getString("tn");// qn题目数量 tn 时间
			str[4] = json.getString("pay");
			return str;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
