/*
 * Shows the stage-challenge screen. It fetches the user's stage progress from getStategeStudy.aspx
 * on a background thread, then a main-thread Handler fills the header text views and the eight
 * stage buttons from the JSON reply. Only the current stage button ends up enabled: earlier ones
 * get fixed colours and later ones stay on the default background. Choosing a trade in
 * TradeActivity stores its tId in newTid, and the next onResume reloads with it. The isRefresh
 * flag stops onResume from repeating the load that onCreate already started, and isPay, set by
 * each reply, gates clicks on stages after the third.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.mivavex.service.MainService;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class StatgeActivity extends Activity {

	private TextView selectTrade;
	private TextView userScore;
	private TextView onlinNum;
	private TextView needStudy;
	private TextView oneStage;
	private TextView twoStage;
	private TextView threeStage;
	private TextView fourStage;
	private TextView fiveStage;
	private TextView sixStage;
	private TextView sevenStage;
	private TextView goldStage;
	/**
	 * One listener is shared by all eight stage buttons, which it tells apart by view id.
	 */
	private StatgeOnclick onclick = new StatgeOnclick();
	/**
	 * Payment flag copied from stres[4] of each reply. While it is "0", stages beyond the third
	 * show the purchase prompt instead of opening questions. It stays "0" until the first reply is
	 * parsed.
	 */
	private String isPay = "0";
	private Handler handler = null;
	/**
	 * Trade id returned by TradeActivity. The next load sends it once as tId and then clears it.
	 */
	private String newTid;
	/**
	 * False only between onCreate and the first onResume, so that resume does not start a second
	 * load.
	 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.addActivity(this);
		setContentView(R.layout.statge);
		// Created on the main thread, so handleMessage runs there and may touch views. It receives
		// the single message posted at the end of each initData run.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					try {
						Bundle data = msg.getData();
						// Null when the request threw, because the message then carries an empty
						// Bundle. The resulting exception leads to reLogin below.
						String jsonstr = data.getString("jsonstr");
						// Indices 0 to 3 of the returned array become the header texts and index 4
						// becomes the payment flag.
						String[] stres = Util.getTop(jsonstr, StatgeActivity.this);
						selectTrade.setText(stres[0]);
						onlinNum.setText(stres[1]);
						userScore.setText(stres[2]);
						needStudy.setText(stres[3]);
						isPay = stres[4];
						// Every stage is first disabled and given the default background, so a
						// reload never leaves an earlier stage clickable or highlighted.
						oneStage.setEnabled(false);
						oneStage.setBackgroundResource(R.drawable.stage_buttom);
						twoStage.setEnabled(false);
						twoStage.setBackgroundResource(R.drawable.stage_buttom);
						threeStage.setEnabled(false);
						threeStage.setBackgroundResource(R.drawable.stage_buttom);
						fourStage.setEnabled(false);
						fourStage.setBackgroundResource(R.drawable.stage_buttom);
						fiveStage.setEnabled(false);
						fiveStage.setBackgroundResource(R.drawable.stage_buttom);
						sixStage.setEnabled(false);
						sixStage.setBackgroundResource(R.drawable.stage_buttom);
						sevenStage.setEnabled(false);
						sevenStage.setBackgroundResource(R.drawable.stage_buttom);
						goldStage.setEnabled(false);
						goldStage.setBackgroundResource(R.drawable.stage_buttom);
						JSONArray arrary = new JSONArray(jsonstr);
						// The stage progress is read from the second element of the reply array;
						// its curr value picks which of the eight stages is active.
						JSONObject obj = arrary.getJSONObject(1);
						int current = obj.getInt("curr");
						// For curr n from 1 to 8, stages before n get their own colour and value,
						// and stage n shows the "rate" value on the dark colour and is the only
						// one enabled. Later stages keep the default background. For example, curr
						// 3 colours stages one and two, enables stage three with rate, and leaves
						// four through the ladder disabled. Any other value leaves every stage
						// disabled with its previous text.
						switch (current) {
						case 1:
							oneStage.setText("第一关" + "\n" + obj.getString("rate"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							oneStage.setEnabled(true);
							twoStage.setText("第二关" + "\n" + obj.getString("two"));
							threeStage.setText("第三关" + "\n" + obj.getString("three"));
							fourStage.setText("第四关" + "\n" + obj.getString("four"));
							fiveStage.setText("第五关" + "\n" + obj.getString("five"));
							sixStage.setText("第六关" + "\n" + obj.getString("six"));
							sevenStage.setText("第七关" + "\n" + obj.getString("seven"));
							goldStage.setText("天梯" + "\n" + obj.getString("gold"));
							break;
						case 2:
							oneStage.setText("第一关" + "\n" + obj.getString("one"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_F39C13));
							twoStage.setText("第二关" + "\n" + obj.getString("rate"));
							twoStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							twoStage.setEnabled(true);
							threeStage.setText("第三关" + "\n" + obj.getString("three"));
							fourStage.setText("第四关" + "\n" + obj.getString("four"));
							fiveStage.setText("第五关" + "\n" + obj.getString("five"));
							sixStage.setText("第六关" + "\n" + obj.getString("six"));
							sevenStage.setText("第七关" + "\n" + obj.getString("seven"));
							goldStage.setText("天梯" + "\n" + obj.getString("gold"));
							break;
						case 3:
							oneStage.setText("第一关" + "\n" + obj.getString("one"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_F39C13));
							twoStage.setText("第二关" + "\n" + obj.getString("two"));
							twoStage.setBackgroundColor(getResources().getColor(R.color.color_F37A00));
							threeStage.setText("第三关" + "\n" + obj.getString("rate"));
							threeStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							threeStage.setEnabled(true);
							fourStage.setText("第四关" + "\n" + obj.getString("four"));
							fiveStage.setText("第五关" + "\n" + obj.getString("five"));
							sixStage.setText("第六关" + "\n" + obj.getString("six"));
							sevenStage.setText("第七关" + "\n" + obj.getString("seven"));
							goldStage.setText("天梯" + "\n" + obj.getString("gold"));
							break;
						case 4:
							oneStage.setText("第一关" + "\n" + obj.getString("one"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_F39C13));
							twoStage.setText("第二关" + "\n" + obj.getString("two"));
							twoStage.setBackgroundColor(getResources().getColor(R.color.color_F37A00));
							threeStage.setText("第三关" + "\n" + obj.getString("three"));
							threeStage.setBackgroundColor(getResources().getColor(R.color.color_DB7713));
							fourStage.setText("第四关" + "\n" + obj.getString("rate"));
							fourStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							fourStage.setEnabled(true);
							fiveStage.setText("第五关" + "\n" + obj.getString("five"));
							sixStage.setText("第六关" + "\n" + obj.getString("six"));
							sevenStage.setText("第七关" + "\n" + obj.getString("seven"));
							goldStage.setText("天梯" + "\n" + obj.getString("gold"));
							break;
						case 5:
							oneStage.setText("第一关" + "\n" + obj.getString("one"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_F39C13));
							twoStage.setText("第二关" + "\n" + obj.getString("two"));
							twoStage.setBackgroundColor(getResources().getColor(R.color.color_F37A00));
							threeStage.setText("第三关" + "\n" + obj.getString("three"));
							threeStage.setBackgroundColor(getResources().getColor(R.color.color_DB7713));
							fourStage.setText("第四关" + "\n" + obj.getString("four"));
							fourStage.setBackgroundColor(getResources().getColor(R.color.color_0AAAC2));
							fiveStage.setText("第五关" + "\n" + obj.getString("rate"));
							fiveStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							fiveStage.setEnabled(true);
							sixStage.setText("第六关" + "\n" + obj.getString("six"));
							sevenStage.setText("第七关" + "\n" + obj.getString("seven"));
							goldStage.setText("天梯" + "\n" + obj.getString("gold"));
							break;
						case 6:
							oneStage.setText("第一关" + "\n" + obj.getString("one"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_F39C13));
							twoStage.setText("第二关" + "\n" + obj.getString("two"));
							twoStage.setBackgroundColor(getResources().getColor(R.color.color_F37A00));
							threeStage.setText("第三关" + "\n" + obj.getString("three"));
							threeStage.setBackgroundColor(getResources().getColor(R.color.color_DB7713));
							fourStage.setText("第四关" + "\n" + obj.getString("four"));
							fourStage.setBackgroundColor(getResources().getColor(R.color.color_0AAAC2));
							fiveStage.setText("第五关" + "\n" + obj.getString("five"));
							fiveStage.setBackgroundColor(getResources().getColor(R.color.color_0982DC));
							sixStage.setText("第六关" + "\n" + obj.getString("rate"));
							sixStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							sixStage.setEnabled(true);
							sevenStage.setText("第七关" + "\n" + obj.getString("seven"));
							goldStage.setText("天梯" + "\n" + obj.getString("gold"));
							break;
						case 7:
							oneStage.setText("第一关" + "\n" + obj.getString("one"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_F39C13));
							twoStage.setText("第二关" + "\n" + obj.getString("two"));
							twoStage.setBackgroundColor(getResources().getColor(R.color.color_F37A00));
							threeStage.setText("第三关" + "\n" + obj.getString("three"));
							threeStage.setBackgroundColor(getResources().getColor(R.color.color_DB7713));
							fourStage.setText("第四关" + "\n" + obj.getString("four"));
							fourStage.setBackgroundColor(getResources().getColor(R.color.color_0AAAC2));
							fiveStage.setText("第五关" + "\n" + obj.getString("five"));
							fiveStage.setBackgroundColor(getResources().getColor(R.color.color_0982DC));
							sixStage.setText("第六关" + "\n" + obj.getString("six"));
							sixStage.setBackgroundColor(getResources().getColor(R.color.color_0C68AC));
							sevenStage.setText("第七关" + "\n" + obj.getString("rate"));
							sevenStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							sevenStage.setEnabled(true);
							goldStage.setText("天梯" + "\n" + obj.getString("gold"));
							break;
						case 8:
							oneStage.setText("第一关" + "\n" + obj.getString("one"));
							oneStage.setBackgroundColor(getResources().getColor(R.color.color_F39C13));
							twoStage.setText("第二关" + "\n" + obj.getString("two"));
							twoStage.setBackgroundColor(getResources().getColor(R.color.color_F37A00));
							threeStage.setText("第三关" + "\n" + obj.getString("three"));
							threeStage.setBackgroundColor(getResources().getColor(R.color.color_DB7713));
							fourStage.setText("第四关" + "\n" + obj.getString("four"));
							fourStage.setBackgroundColor(getResources().getColor(R.color.color_0AAAC2));
							fiveStage.setText("第五关" + "\n" + obj.getString("five"));
							fiveStage.setBackgroundColor(getResources().getColor(R.color.color_0982DC));
							sixStage.setText("第六关" + "\n" + obj.getString("six"));
							sixStage.setBackgroundColor(getResources().getColor(R.color.color_0C68AC));
							sevenStage.setText("第七关" + "\n" + obj.getString("seven"));
							sevenStage.setBackgroundColor(getResources().getColor(R.color.color_5FCA06));
							goldStage.setText("天梯" + "\n" + obj.getString("rate"));
							goldStage.setBackgroundColor(getResources().getColor(R.color.color_13151D));
							goldStage.setEnabled(true);
							break;
						default:
							break;
						}
						// The explanatory dialog appears after the stages are drawn, whenever
						// ShareData.getHelp returns true for key 1.
						if (ShareData.getHelp(StatgeActivity.this, 1)) {
							AlertDialog dialog = new AlertDialog.Builder(StatgeActivity.this).setTitle("试题闯关").setMessage("优先学习高权重试题，通过一关后才能开启下一关。试题闯关是乱序学习，适合有基础的用户快速提升分数。").setPositiveButton("我了解了", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
							dialog.show();
						}
					} catch (Exception e) {
						// Any exception while parsing or drawing, including the one caused by a
						// null reply, sends the user through MainService.reLogin.
						e.printStackTrace();
						MainService.reLogin(StatgeActivity.this);
					} finally {
						// Closes the progress dialog opened by initData, whether parsing succeeded
						// or not.
						Util.dismissDialog();
					}
				}
			}
		};
		// initData is called directly here, so the first onResume must skip its own load.
		isRefresh = false;
		// The load starts before the views below are looked up. This works because the reply is
		// handled on the main thread, which is still busy with onCreate until it returns.
		initData();
		selectTrade = (TextView) findViewById(R.id.selectTrade);
		selectTrade.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Request code 1 is matched in onActivityResult to pick up the chosen trade.
				startActivityForResult(new Intent(StatgeActivity.this, TradeActivity.class), 1);
			}
		});
		userScore = (TextView) findViewById(R.id.userScore);
		onlinNum = (TextView) findViewById(R.id.onlinNum);
		needStudy = (TextView) findViewById(R.id.needStudy);
		oneStage = (TextView) findViewById(R.id.oneStage);
		oneStage.setOnClickListener(onclick);
		twoStage = (TextView) findViewById(R.id.twoStage);
		twoStage.setOnClickListener(onclick);
		threeStage = (TextView) findViewById(R.id.threeStage);
		threeStage.setOnClickListener(onclick);
		fourStage = (TextView) findViewById(R.id.fourStage);
		fourStage.setOnClickListener(onclick);
		fiveStage = (TextView) findViewById(R.id.fiveStage);
		fiveStage.setOnClickListener(onclick);
		sixStage = (TextView) findViewById(R.id.sixStage);
		sixStage.setOnClickListener(onclick);
		sevenStage = (TextView) findViewById(R.id.sevenStage);
		sevenStage.setOnClickListener(onclick);
		goldStage = (TextView) findViewById(R.id.goldStage);
		goldStage.setOnClickListener(onclick);
	}

	/**
	 * Shows the progress dialog, then runs the request on a new thread. It posts exactly one
	 * message to handler, with or without data, so the handler's finally step can close the
	 * dialog.
	 */
	private void initData() {
		Util.showDialog(this, null);
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				try {
					@SuppressWarnings("rawtypes")
					HashMap params = new HashMap<String, String>();
					String userTrade = ShareData.getUserTradeId(StatgeActivity.this);
					// model is always "1". utId is sent only when a trade id is stored, and tId
					// only right after TradeActivity returned one.
					params.put("model", "1");
					if (!TextUtils.isEmpty(userTrade)) {
						params.put("utId", userTrade);
					}
					if (!TextUtils.isEmpty(newTid)) {
						params.put("tId", newTid);
						// Cleared after use so later refreshes send only the stored trade id.
						newTid = null;
					}
					Bundle data = new Bundle();
					data.putString("jsonstr", HttpUtil.connectNet("getStategeStudy.aspx", params, StatgeActivity.this));
					msg.setData(data);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posted from finally so a failed request still reaches the handler, which
					// then takes the reLogin path.
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// TradeActivity must return an Intent with a tId extra on RESULT_OK, because getExtras()
		// is used without a check. This callback runs before onResume, so the load that onResume
		// starts picks up the new value.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			newTid = data.getExtras().getString("tId");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume after onCreate this only re-arms the flag. Each later resume,
		// including the one after TradeActivity returns, reloads when MainService.checkNet passes.
		if (isRefresh) {
			if (MainService.checkNet(this, true)) {
				initData();
			}
		} else {
			isRefresh = true;
		}
	}

	/**
	 * Disabled buttons deliver no clicks, so in practice only the current stage reaches this
	 * listener.
	 */
	private class StatgeOnclick implements OnClickListener {

		@Override
		public void onClick(View view) {
			// The first three stages open questions without checks; later stages require a
			// registered, paying user.
			if (view.getId() == R.id.oneStage || view.getId() == R.id.twoStage || view.getId() == R.id.threeStage) {
				Intent intent = new Intent(StatgeActivity.this, QuestionActivity.class);
				// flag "2" is passed to QuestionActivity for every stage, and the clicked stage
				// itself is not sent.
				intent.putExtra("flag", "2");
				startActivity(intent);
			} else if (HttpUtil.isVisitor()) {
				new AlertDialog.Builder(StatgeActivity.this).setMessage("您是游客，请注册！").setPositiveButton("注册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(StatgeActivity.this, RegisterActivity.class));
					}
				}).create().show();
			} else if (isPay.equals("0")) {
				// Reached by registered users while isPay is "0". Confirming opens MainActivity
				// with model "3".
				new AlertDialog.Builder(StatgeActivity.this).setMessage("\n有偿服务，请购买！\n").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(StatgeActivity.this, MainActivity.class);
						intent.putExtra("model", "3");
						startActivity(intent);
					}
				}).create().show();
			} else {
				// Registered, paying users on stage four or later reach the same QuestionActivity
				// launch as the first three stages.
				Intent intent = new Intent(StatgeActivity.this, QuestionActivity.class);
				intent.putExtra("flag", "2");
				startActivity(intent);
			}
		}
	}

	// Back goes to the home screen instead of closing this activity
	@Override
	public void onBackPressed() {
		// The activity is not finished, so coming back to the app resumes it and onResume reloads
		// the stages.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
}
