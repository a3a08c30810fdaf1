/*
 * Reads images only from the shared soft-reference cache and never downloads. A hit gets bounds
 * from its intrinsic size, doubled when isBig is 1.
 */
package com.mivavex.util;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.lang.ref.SoftReference;

/**
 * 从图片缓存中取图片，不下载
 */
public class MyImageGetter implements Html.ImageGetter {
	private int isBig;

	/**
	 * @param isBig
	 *            1：高分辨率屏幕，图片放大一倍
	 */
	public MyImageGetter(int isBig) {
		this.isBig = isBig;
	}

	@Override
	public Drawable getDrawable(String source) {
		SoftReference<Drawable> ref;
		// The lock is shared with AsyncImageLoader, which writes to this cache from its download
		// thread.
		synchronized (Util.imageCache) {
			ref = Util.imageCache.get(source);
		}
		// A missing entry and an entry whose soft reference the collector has cleared are both
		// treated as a miss.
		Drawable drawable = ref == null ? null : ref.get();
		if (drawable != null) {
			// For example, a 40x30 image is bounded at 80x60 when isBig is 1, and at 40x30 for any
			// other value.
			int scale = isBig == 1 ? 2 : 1;
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * scale,
					drawable.getIntrinsicHeight() * scale);
		}
		return drawable;
	}
}
