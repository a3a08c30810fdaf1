/*
 * Stores app settings and login details as key/value pairs in one private SharedPreferences file
 * named by APP_NAME. Each setter writes one key and calls commit, and each getter returns a fixed
 * default when the key is missing. getHelp both reads and sets a flag for each help id, so it
 * reports true only once per id. setButtonDrawableCenter posts a task to the UI queue that pads a
 * TextView so its left icon and text sit centred within the view's width.
 */
package com.mivavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.TextView;

/**
 * 存取数据
 */
public class ShareData {
	/** 字体大小 */
	private static final String FONT_SIZE = "findsize";
	/** 用户名 */
	private static final String USER_NAME = "username";
	/** 标识 */
	private static final String OPEN_ID = "openid";
	/** 密码 */
	private static final String PASSWORD = "password";
	/** 用户交易编号 */
	private static final String USER_TRADE = "usertrade";
	/** 是否是第一次打开 */
	private static final String IS_FIRST_ENTER = "isFirstEnter";
	/** 试卷时间 */
	private static final String PAPER_TIME = "paperTime";
	/** 是否高分辨率屏幕 */
	private static final String IS_BIG = "isBig";
	/** 已显示的帮助 */
	private static final String HELP = "help";
	/** 是否隐藏知识点 */
	private static final String IS_HIDEEN = "isHideen";
	/** 用户人数 */
	private static final String USER_NUMBER = "userNumber";
	/** 练习题数 */
	private static final String USE_NUMBER = "useNumber";
	/** 是否已启动消息通知 */
	private static final String NOTIFICATION = "notification";
	/** 自定义的设置文件名称 */
	private static final String APP_NAME = "CK00";

	/** 是否是第一次打开 */
	public static void setIsFirstEnter(Context context, int value) {
		// commit writes the value to disk synchronously, so a get made right after this call sees
		// the new value.
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(IS_FIRST_ENTER, value);
		editor.commit();
	}

	/** 是否是第一次打开 */
	public static int getIsFirstEnter(Context context) {
		// Returns 0 when the value was never set, so a stored 0 looks the same as no value.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(IS_FIRST_ENTER, 0);
	}

	/** 保存试卷时间 */
	public static void setPaperTime(Context context, int value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(PAPER_TIME, value);
		editor.commit();
	}

	/** 获取试卷时间 */
	public static int getPaperTime(Context context) {
		// Returns 0 when no paper time has been saved.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(PAPER_TIME, 0);
	}

	/** 保存用户名 */
	public static void setUserName(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(USER_NAME, value);
		editor.commit();
	}

	/** 获取用户名 */
	public static String getUserName(Context context) {
		// Returns null until setUserName has been called.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(USER_NAME, null);
	}

	/** 保存标识 */
	public static void setOpenId(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(OPEN_ID, value);
		editor.commit();
	}

	/** 获取标识 */
	public static String getOpenId(Context context) {
		// Returns null when no identifier has been saved.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(OPEN_ID, null);
	}

	/** 保存密码 */
	public static void setPassword(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(PASSWORD, value);
		editor.commit();
	}

	/** 获取密码 */
	public static String getPassword(Context context) {
		// Returns exactly the string that setPassword stored, or null if none was stored.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(PASSWORD, null);
	}

	/** 保存用户交易编号 */
	public static void setUserTradeId(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(USER_TRADE, value);
		editor.commit();
	}

	public static String getUserTradeId(Context context) {
		// Returns null when nothing has been saved. This value is separate from the tradeNowId
		// cookie that HttpUtil keeps in memory.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(USER_TRADE, null);
	}

	/** 保存设置的字体大小 */
	public static void setFontSize(Context context, int value) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(FONT_SIZE, value);
		editor.commit();
	}

	/** 获取设置的字体大小 */
	public static int getFontSize(Context context) {
		// Returns -1 when no size has been saved, which is distinct from any real font size.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(FONT_SIZE, -1);
	}

	/** 是否高分辨率屏幕 */
	public static void setIsBig(Context context, int value) {
		// A chained form of the same edit, put and commit sequence used above.
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
				.putInt(IS_BIG, value).commit();
	}

	/** 是否高分辨率屏幕 */
	public static int getIsBig(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(IS_BIG, 0);
	}

	/** 帮助只显示一次：第一次返回true并记下已显示 */
	public static boolean getHelp(Context context, int key) {
		SharedPreferences sp = context.getSharedPreferences(APP_NAME,
				Context.MODE_PRIVATE);
		// Each help id has its own key, so key 3 reads and writes "help3".
		if (sp.getBoolean(HELP + key, false)) {
			return false;
		}
		// The flag is written before true is returned, so a second call with the same key returns
		// false even if the caller never showed the help.
		sp.edit().putBoolean(HELP + key, true).commit();
		return true;
	}

	/** 是否隐藏知识点，"1"隐藏 */
	public static void setIsHideen(Context context, String value) {
		// Stored as a string, so readers compare it with "1" rather than testing a boolean.
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
				.putString(IS_HIDEEN, value).commit();
	}

	/** 是否隐藏知识点，默认"0" */
	public static String getIsHideen(Context context) {
		// Returns "0", meaning not hidden, when nothing has been saved.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(IS_HIDEEN, "0");
	}

	/** 保存用户人数 */
	public static void setUserNumber(Context context, String value) {
		// The value is stored as given, with no parsing into a number.
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
				.putString(USER_NUMBER, value).commit();
	}

	/** 获取用户人数 */
	public static String getUserNumber(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(USER_NUMBER, null);
	}

	/** 保存练习题数 */
	public static void setUseNumber(Context context, String value) {
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
				.putString(USE_NUMBER, value).commit();
	}

	/** 获取练习题数 */
	public static String getUseNumber(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getString(USE_NUMBER, null);
	}

	/** 是否已启动消息通知 */
	public static void setNotification(Context context, int value) {
		// An int flag, read back as 0 when it was never set.
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit()
				.putInt(NOTIFICATION, value).commit();
	}

	/** 是否已启动消息通知 */
	public static int getNotification(Context context) {
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE)
				.getInt(NOTIFICATION, 0);
	}

	/**
	 * 设置textview的按钮水平居中
	 * 
	 * @param context
	 *            context
	 * @param imageID
	 *            图片id
	 */
	public static void setButtonDrawableCenter(final Context context,
			final TextView textView, final int imageID) {
		// new Handler() binds to the calling thread's Looper, so this method must be called from a
		// thread that has one, normally the UI thread.
		final Handler mHandler = new Handler();
		Runnable mUpdate = new Runnable() {
			public void run() {
				Drawable img = context.getResources().getDrawable(imageID);
				// The measured width is 0 before layout. In that case the task changes nothing and
				// is not posted again.
				int w = textView.getMeasuredWidth();
				if (w != 0) {
					int paddingWidth = 0, contentWidth = 0;
					// 获得文本的长度，包括汉字
					Rect bounds = new Rect();
					Paint paint = textView.getPaint();
					paint.getTextBounds(textView.getText().toString(), 0,
							textView.getText().length(), bounds);
					contentWidth = bounds.width();
					// 获得图片的长度
					int contentIconWidth = img.getIntrinsicWidth();
					// 计算图标文本长度
					contentWidth += contentIconWidth;
					if (w >= contentWidth) {
						// Example: w=300, text width 100 and icon width 40 give contentWidth 140
						// and padding 150-70=80. Content wider than the view leaves the padding at
						// 0.
						paddingWidth = w / 2 - contentWidth / 2;
					}
					textView.setCompoundDrawablesWithIntrinsicBounds(img, null,
							null, null);
					textView.setPadding(paddingWidth, textView.getPaddingTop(),
							0, textView.getPaddingBottom());
					textView.setCompoundDrawablePadding(-paddingWidth);
				}
			}
		};
		// Even with a delay of 0, the task runs after the messages already queued rather than
		// immediately.
		mHandler.postDelayed(mUpdate, 0);
	}

}
