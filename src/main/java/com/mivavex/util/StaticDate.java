/*
 * Holds shared constants: the marker that connectNet looks for in a response to start re-login,
 * and a static image cache.
 */
package com.mivavex.util;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * The image cache holds soft references, so the garbage collector may clear cached drawables when
 * memory runs low.
 */
public interface StaticDate {
	/** 需要重新登陆 */
	public static final String RELOGIN = "reLogin";
	/** 图片缓存 */
	public static final HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

}
