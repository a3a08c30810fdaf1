/*
 * Shows the result of a finished paper from the intent extras "pId" and "jsonstr": the score, the
 * answering time, and buttons to review or retake the paper. A score of 70 or more also shows a
 * button that opens the next paper. If the JSON cannot be read, the activity finishes.
 */
package com.mivavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class PaperResultActivity extends Activity {
	private TextView back, score, time, seePaper, testPaper, nextPaper;
	private String pId, nextPid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paperresult);

		// 返回
		back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		score = (TextView) findViewById(R.id.score);
		time = (TextView) findViewById(R.id.time);

		// 下一个
		nextPaper = (TextView) findViewById(R.id.nextPaper);
		// The button stays hidden unless the score reaches 70.
		nextPaper.setVisibility(View.INVISIBLE);
		try {
			pId = getIntent().getStringExtra("pId");
			String jsonstr = getIntent().getStringExtra("jsonstr");
			JSONObject j = new JSONObject(jsonstr);
			double dscore = j.getDouble("score");
			score.setText(dscore + "");

			// 满足条件的跳转到下一个试卷
			if (dscore >= 70) {
				nextPid = j.getString("nextPid");
				nextPaper.setVisibility(View.VISIBLE);
				nextPaper.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// If no next id was supplied, a tap does nothing.
						if (!TextUtils.isEmpty(nextPid)) {
							Intent i = new Intent(PaperResultActivity.this, GoPaperActivity.class);
							i.putExtra("pId", nextPid);
							startActivity(i);
							finish();
						}
					}
				});
			}
			// The time value is split into hours and minutes, each padded to two digits: 75 gives
			// "01小时15分钟".
			int ti = j.getInt("time");
			int hour = ti / 60;
			int minute = ti % 60;
			time.setText("作答时间：" + (hour < 10 ? "0" : "") + hour + "小时" + (minute < 10 ? "0" : "") + minute + "分钟");
		} catch (Exception e) {
			e.printStackTrace();
			// finish() does not stop onCreate, so the buttons below are still wired up.
			finish();
		}

		// 试卷讲析
		seePaper = (TextView) findViewById(R.id.seePaper);
		seePaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PaperResultActivity.this, SeePaperActivity.class);
				i.putExtra("pId", pId);
				startActivity(i);
				finish();
			}
		});

		// 试卷重测
		testPaper = (TextView) findViewById(R.id.testPaper);
		testPaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PaperResultActivity.this, QuestionActivity.class);
				i.putExtra("pId", pId);
				// The retake reopens the same pId in QuestionActivity with flag "3".
				i.putExtra("flag", "3");
				startActivity(i);
				finish();
			}
		});
	}

	/** 监听返回键 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen and returns without passing the event on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
