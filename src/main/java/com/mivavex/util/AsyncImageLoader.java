/*
 * Answers Html image requests from the shared soft-reference cache through MyImageGetter. On a
 * miss it downloads the URL on a new thread, puts the decoded Drawable in Util.imageCache and
 * passes it to imageCallback on the main thread. The miss itself returns null, so the caller
 * learns of the image only through imageLoaded.
 */
package com.mivavex.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;

/**
 * 取缓存中的图片；没有时在后台下载，存入缓存后在主线程回调
 */
public class AsyncImageLoader implements Html.ImageGetter {
	private int isBig;
	private ImageCallback imageCallback;

	public AsyncImageLoader(int isBig, ImageCallback imageCallback) {
		this.isBig = isBig;
		this.imageCallback = imageCallback;
	}

	@Override
	public Drawable getDrawable(final String source) {
		// A hit comes back already scaled by isBig through MyImageGetter.
		Drawable drawable = new MyImageGetter(isBig).getDrawable(source);
		if (drawable != null) {
			return drawable;
		}
		// The Handler is bound to the main looper, whatever thread getDrawable runs on.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(source).openStream();
					final Drawable loaded = Drawable.createFromStream(in, source);
					in.close();
					// If the bytes do not decode, nothing is cached and the callback is not
					// called.
					if (loaded == null) {
						return;
					}
					// This is the same lock MyImageGetter takes to read the cache.
					synchronized (Util.imageCache) {
						Util.imageCache.put(source, new SoftReference<Drawable>(loaded));
					}
					handler.post(new Runnable() {
						public void run() {
							// No bounds are set on the drawable handed to the callback.
							imageCallback.imageLoaded(loaded);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return null;
	}

	/** 图片下载完成 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable);
	}
}
