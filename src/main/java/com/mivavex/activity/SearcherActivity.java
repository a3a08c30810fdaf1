package com.mivavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 搜题：用语音或图片给出题目。服务器没有搜索接口，所以只显示所给的题目。
 */
public class SearcherActivity extends Activity implements View.OnClickListener {
	private static final int VOICE = 1, TAKE_IMG = 2, CHOICE_IMG = 3;
	private LinearLayout searchResultLayout;
	private TextView searchResult, voiceHelperTv, voiceTv, takeImgTv, choiceImgTv;
	private ImageView showImgIv;
	private boolean isVoice = true;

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
		showMethod();
	}

	/** 语音与图片两种方式切换显示 */
	private void showMethod() {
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
			isVoice = !isVoice;
			showMethod();
		} else if (id == R.id.voiceTv) {
			start(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), VOICE);
		} else if (id == R.id.takeImgTv) {
			start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_IMG);
		} else if (id == R.id.choiceImgTv) {
			start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), CHOICE_IMG);
		} else if (id == R.id.goSearcherTv) {
			searchResultLayout.setVisibility(View.VISIBLE);
		}
	}

	private void start(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			searchResult.setText("设备不支持");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == VOICE) {
			ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (texts != null && !texts.isEmpty()) {
				searchResult.setText(texts.get(0));
			}
		} else if (requestCode == TAKE_IMG && data.getExtras() != null) {
			showImgIv.setImageBitmap((android.graphics.Bitmap) data.getExtras().get("data"));
		} else if (requestCode == CHOICE_IMG) {
			Uri uri = data.getData();
			showImgIv.setImageURI(uri);
		}
	}
}
