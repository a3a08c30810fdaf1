/*
 * Gives the app's folder on external storage and moves audio files to and from the server at
 * HttpUtil.BASE. uploadFile POSTs the raw file bytes under "upload/" and returns the reply text.
 * Download saves "files/" plus the name into that folder. Both return null on a non-200 reply or
 * an exception.
 */
package com.mivavex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 本地目录与音频的上传、下载（与HttpUtil同一服务器）
 */
public class FileUtil {

	/** 应用在存储卡上的目录，以"/"结尾 */
	public static String getSDDir() {
		// mkdirs runs on every call, so the folder is recreated if it was removed.
		File dir = new File(Environment.getExternalStorageDirectory(), "mivavex");
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	/** 上传录音，成功时服务器返回ok */
	public static String uploadFile(File file) {
		try {
			// The file name is URL-encoded into the path, so spaces and Chinese characters reach
			// the server intact.
			HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtil.BASE
					+ "upload/" + URLEncoder.encode(file.getName(), "utf-8"))
					.openConnection();
			// Only a 4-second connect timeout is set here.
			conn.setConnectTimeout(4 * 1000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			OutputStream out = conn.getOutputStream();
			// The request body is the file's bytes with no multipart wrapping.
			FileUtils.copyFile(file, out);
			out.close();
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			String result = IOUtils.toString(in, "utf-8");
			in.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 下载录音到本地目录，失败时返回null */
	public static File Download(String audioUrl, Context context) {
		// Locally the name is used as given, while the URL uses its encoded form.
		File file = new File(getSDDir() + audioUrl);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtil.BASE
					+ "files/" + URLEncoder.encode(audioUrl, "utf-8"))
					.openConnection();
			conn.setConnectTimeout(4 * 1000);
			// A non-200 reply returns before any local file is opened.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			IOUtils.copy(in, out);
			out.close();
			in.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is removed so a failed download leaves nothing behind.
			file.delete();
			return null;
		}
	}
}
