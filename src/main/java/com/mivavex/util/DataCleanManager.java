/*
 * Reports and clears the combined size of the app cache directory and one given directory. The
 * size walks both trees recursively, and clearing empties them while keeping the two top
 * directories.
 */
package com.mivavex.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存大小与清除
 */
public class DataCleanManager {

	/** 缓存大小，没有缓存时为空 */
	public static String getApplicationData(Context context, String dir) {
		// A dir that does not exist adds 0.
		long size = getSize(context.getCacheDir()) + getSize(new File(dir));
		if (size == 0) {
			return "";
		}
		DecimalFormat df = new DecimalFormat("0.##");
		// Sizes under 1 MiB are shown in KB with at most two decimals. For example, 1536 bytes
		// gives "1.5KB" and 2621440 bytes gives "2.5MB".
		if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		}
		return df.format(size / 1024.0 / 1024.0) + "MB";
	}

	/** 清除应用缓存和目录里的文件 */
	public static void cleanApplicationData(Context context, String dir) {
		delete(context.getCacheDir());
		delete(new File(dir));
	}

	private static long getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null on an I/O error, and that directory then counts as 0.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	/** 删除目录里的文件，保留目录 */
	private static void delete(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				delete(f);
			}
			// A subdirectory is emptied first, because delete only removes directories that are
			// empty.
			f.delete();
		}
	}
}
