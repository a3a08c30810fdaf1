/*
 * Lets the user supply a question by speech recognition or by an image (camera or gallery), sends
 * it to the server's question search, and renders every match as HTML with its options, answer and
 * explanation. The isVoice flag picks the mode, and onActivityResult fills either text or img.
 * search reads those fields and works on a background thread, uploading the image first in picture
 * mode. It then hands the reply to the handler, which builds HTML with question and displays it
 * through show.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavex.util.AsyncImageLoader;
import com.mivavex.util.FileUtil;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.MyImageGetter;
import com.mivavex.util.MyTagHandler;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜题：用语音或图片给出题目，搜索后显示找到的题目及其答案、解析。
 */
@SuppressLint("HandlerLeak")
public class SearcherActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell speech,
	 * camera and gallery results apart.
	 */
	private static final int VOICE = 1, TAKE_IMG = 2, CHOICE_IMG = 3;
	private LinearLayout searchResultLayout;
	private TextView searchResult, voiceHelperTv, voiceTv, takeImgTv, choiceImgTv;
	private ImageView showImgIv;
	/**
	 * True shows the voice controls and makes search use the recognized text; false shows the
	 * image controls and makes it use img. Only the mode button flips it.
	 */
	private boolean isVoice = true;
	/** 语音识别出的文字 */
	private String text;
	/** 拍下或选中的图片 */
	private File img;
	/** 搜索的回复在jsonstr中，请求失败时没有 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closes the progress dialog before parsing, so it also closes when the reply is
			// missing or malformed and the catch shows a toast instead.
			Util.dismissDialog();
			try {
				JSONArray array = new JSONArray(msg.getData().getString("jsonstr"));
				StringBuilder html = new StringBuilder();
				// Concatenates the rendered HTML of each returned question in server order.
				for (int i = 0; i < array.length(); i++) {
					html.append(question(array.getJSONObject(i)));
				}
				// An empty array shows a plain "nothing found" text instead of the empty HTML.
				show(array.length() == 0 ? "没有找到相关题目" : html.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Util.toastMessage(SearcherActivity.this, "数据加载异常");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searcher);
		searchResultLayout = (LinearLayout) findViewById(R.id.searchResultLayout);
		searchResult = (TextView) findViewById(R.id.searchResult);
		voiceHelperTv = (TextView) findViewById(R.id.voiceHelperTv);
		voiceTv = (TextView) findViewById(R.id.voiceTv);
		takeImgTv = (TextView) findViewById(R.id.takeImgTv);
		choiceImgTv = (TextView) findViewById(R.id.choiceImgTv);
		showImgIv = (ImageView) findViewById(R.id.showImgIv);
		findViewById(R.id.goSearcherTv).setOnClickListener(this);
		findViewById(R.id.changeMethodTv).setOnClickListener(this);
		voiceTv.setOnClickListener(this);
		takeImgTv.setOnClickListener(this);
		choiceImgTv.setOnClickListener(this);
		// Applies the starting mode (voice) to the views before any click.
		showMethod();
	}

	/** 语音与图片两种方式切换显示 */
	private void showMethod() {
		// Voice and image controls are always opposite: with isVoice true the two voice views are
		// VISIBLE and the three image views GONE, and the reverse when false.
		int voice = isVoice ? View.VISIBLE : View.GONE;
		int img = isVoice ? View.GONE : View.VISIBLE;
		voiceHelperTv.setVisibility(voice);
		voiceTv.setVisibility(voice);
		takeImgTv.setVisibility(img);
		choiceImgTv.setVisibility(img);
		showImgIv.setVisibility(img);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.changeMethodTv) {
			// Switching modes keeps the earlier text and img, so switching back can search them
			// again.
			isVoice = !isVoice;
			showMethod();
		} else if (id == R.id.voiceTv) {
			start(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), VOICE);
		} else if (id == R.id.takeImgTv) {
			start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_IMG);
		} else if (id == R.id.choiceImgTv) {
			start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CHOICE_IMG);
		} else if (id == R.id.goSearcherTv) {
			// Makes the results area visible before search runs, so its outcome is shown there.
			searchResultLayout.setVisibility(View.VISIBLE);
			search();
		}
	}

	/** 把所给的文字或上传后的图片名发给服务器，回复交给handler */
	private void search() {
		// Takes the mode, text and image into final locals on the main thread, so the worker uses
		// the input present at click time even if the user switches mode or picks a new image
		// meanwhile.
		final boolean byVoice = isVoice;
		// Voice mode needs non-empty text and image mode needs an image file; otherwise a toast
		// names the missing input and no request is sent.
		if (byVoice ? TextUtils.isEmpty(text) : img == null) {
			Util.toastMessage(this, byVoice ? "请先说出要搜的题目" : "请先拍照或选择图片");
			return;
		}
		Util.showDialog(this, "正在搜索...");
		final String given = text;
		final File picture = img;
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					if (byVoice) {
						params.put("text", given);
					} else if (String.valueOf(FileUtil.uploadFile(picture)).trim().equals("ok")) {
						// After a successful upload the search request carries only the file name,
						// not the image data.
						params.put("img", picture.getName());
					} else {
						// Jumps to the catch, leaving the message without a bundle so the handler
						// reports a load error.
						throw new IllegalStateException("upload failed");
					}
					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", HttpUtil.connectNet("searchQuestion.aspx", params, SearcherActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent on every path, so the handler always runs and dismisses the progress
				// dialog.
				handler.sendMessage(msg);
			}
		}).start();
	}

	/** 一道题的HTML：题干、选项、答案和解析，颜色与题目页相同 */
	private static String question(JSONObject q) throws Exception {
		StringBuilder html = new StringBuilder(q.getString("sub")).append("<br />");
		// Type "3" is rendered as true/false: no options are listed, and answer "1" becomes 对
		// while any other value becomes 错.
		boolean judge = q.getString("type").equals("3");
		// Options opt1 to opt5 are lettered by their index, not by how many were shown: if opt2 is
		// empty, opt3 is still labeled C ('A' + 3 - 1).
		for (int i = 1; !judge && i <= 5; i++) {
			if (!TextUtils.isEmpty(q.optString("opt" + i))) {
				html.append((char) ('A' + i - 1)).append("、").append(q.getString("opt" + i)).append("<br />");
			}
		}
		String da = judge ? (q.getString("da").equals("1") ? "对" : "错") : q.getString("da");
		return html.append("<font color=\"#81B91C\">[答案]</font>").append(da).append("<br />")
				.append("<font color=\"#0079AA\">[解析]</font>").append(q.getString("jx")).append("<br /><br />")
				.toString();
	}

	/** 像题目页一样显示HTML：先显示，图片下载完后再显示一次 */
	private void show(final String html) {
		final int isBig = ShareData.getIsBig(this);
		// The first render uses AsyncImageLoader as image getter; once it reports an image loaded,
		// the callback renders the same HTML again with MyImageGetter and MyTagHandler, both sized
		// by isBig.
		searchResult.setText(Html.fromHtml(html, new AsyncImageLoader(isBig, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				searchResult.setText(Html.fromHtml(html, new MyImageGetter(isBig), new MyTagHandler(SearcherActivity.this, isBig)));
			}
		}), null));
	}

	private void start(Intent intent, int requestCode) {
		// When no installed app handles the intent, startActivityForResult throws
		// ActivityNotFoundException; the catch shows "设备不支持" in the results text instead of
		// crashing.
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			searchResult.setText("设备不支持");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a null result leaves the previous text and img unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == VOICE) {
			ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (texts != null && !texts.isEmpty()) {
				// Keeps only the first recognition candidate and echoes it in the results text.
				text = texts.get(0);
				searchResult.setText(text);
			}
			return;
		}
		try {
			// The file name includes the current time in milliseconds, so each capture or pick
			// gets its own file under the SD directory.
			File file = new File(FileUtil.getSDDir() + "search" + System.currentTimeMillis() + ".img");
			if (requestCode == TAKE_IMG && data.getExtras() != null) {
				// Without an output URI the camera returns only a small bitmap under the "data"
				// extra; it is previewed and saved as PNG, a lossless format that ignores the
				// quality value 100.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				showImgIv.setImageBitmap(bitmap);
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				// img is set only after the stream is closed, so a failed write leaves the
				// previous image in place.
				img = file;
			} else if (requestCode == CHOICE_IMG && data.getData() != null) {
				Uri uri = data.getData();
				// Copies the picked content through the content resolver into a local file, since
				// the upload needs a File, then decodes that file for the preview.
				InputStream in = getContentResolver().openInputStream(uri);
				FileUtils.copyInputStreamToFile(in, file);
				img = file;
				showImgIv.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.toastMessage(this, "图片读取失败");
		}
	}
}
