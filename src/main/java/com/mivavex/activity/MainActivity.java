/*
 * Hosts five embedded screens as tabs tagged chapter, statge, paper, more and money, chosen
 * through a radio group. Each tab is added to the TabHost only the first time it is needed; a
 * non-null intentN field marks that its tab exists. The string "model" picks a tab, "0" to "3" for
 * the first four and any other non-empty value for money, at launch from the intent extra and
 * later through onNewIntent, which passes it to the handler. On creation it also starts
 * MessageService once, when a user id is known, and records that in ShareData.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.mivavex.service.MainService;
import com.mivavex.service.MessageService;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;

@SuppressLint("HandlerLeak")
public class MainActivity extends TabActivity {
	/**
	 * Empty or missing means chapter; "0" chapter, "1" statge, "2" paper, "3" more, anything else
	 * money.
	 */
	private String model;// 标识　进行跳转到哪个主标签
	private TabHost tabHost;
	private TabHost.TabSpec spec;
	/**
	 * intent0 to intent4 map to chapter, statge, paper, more and money; each stays null until its
	 * tab has been added.
	 */
	private Intent intent0;
	private Intent intent1;
	private Intent intent2;
	private Intent intent3;
	private Intent intent4;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainService.addActivity(this);
		// Must come before setContentView, or Android refuses the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		tabHost = getTabHost();

		// Handles the model sent by onNewIntent; a null or empty model leaves the current tab as
		// it is.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					model = msg.getData().getString("model");
					if (!TextUtils.isEmpty(model)) {
						RadioButton rb = (RadioButton) findViewById(R.id.main_tab_chapter);
						if (model.equals("0")) {
							rb = (RadioButton) findViewById(R.id.main_tab_chapter);
							tabHost.setCurrentTabByTag("chapter");
						} else if (model.equals("1")) {
							rb = (RadioButton) findViewById(R.id.main_tab_statge);
							tabHost.setCurrentTabByTag("statge");
						} else if (model.equals("2")) {
							rb = (RadioButton) findViewById(R.id.main_tab_paper);
							tabHost.setCurrentTabByTag("paper");
						} else if (model.equals("3")) {
							rb = (RadioButton) findViewById(R.id.main_tab_more);
							tabHost.setCurrentTabByTag("more");
						} else {
							rb = (RadioButton) findViewById(R.id.main_tab_money);
							tabHost.setCurrentTabByTag("money");
						}
						// Checking a different button fires the group listener from onCreate,
						// which adds the tab if its intent is still null and selects it, as long
						// as checkNet passes.
						rb.setChecked(true);
						rb.setCompoundDrawablePadding(0);
					}
				}
			}
		};

		// Only the tab for the starting model is added here; the listener adds each other tab on
		// its first selection.
		RadioButton rb = (RadioButton) findViewById(R.id.main_tab_chapter);

		model = getIntent().getStringExtra("model");
		if (!TextUtils.isEmpty(model)) {
			if (model.equals("0")) {
				rb = (RadioButton) findViewById(R.id.main_tab_chapter);
				intent0 = new Intent().setClass(this, ChapterActivity.class);
				spec = tabHost.newTabSpec("chapter").setIndicator("chapter").setContent(intent0);
				tabHost.addTab(spec);
				tabHost.setCurrentTabByTag("chapter");
			} else if (model.equals("1")) {
				rb = (RadioButton) findViewById(R.id.main_tab_statge);
				intent1 = new Intent().setClass(this, StatgeActivity.class);
				spec = tabHost.newTabSpec("statge").setIndicator("statge").setContent(intent1);
				tabHost.addTab(spec);
				tabHost.setCurrentTabByTag("statge");
			} else if (model.equals("2")) {
				rb = (RadioButton) findViewById(R.id.main_tab_paper);
				intent2 = new Intent().setClass(this, PaperActivity.class);
				spec = tabHost.newTabSpec("paper").setIndicator("paper").setContent(intent2);
				tabHost.addTab(spec);
				tabHost.setCurrentTabByTag("paper");
			} else if (model.equals("3")) {
				rb = (RadioButton) findViewById(R.id.main_tab_more);
				intent3 = new Intent().setClass(this, MoreActivity.class);
				spec = tabHost.newTabSpec("more").setIndicator("more").setContent(intent3);
				tabHost.addTab(spec);
				tabHost.setCurrentTabByTag("more");
			} else {
				rb = (RadioButton) findViewById(R.id.main_tab_money);
				intent4 = new Intent().setClass(this, MoneyActivity.class);
				spec = tabHost.newTabSpec("money").setIndicator("money").setContent(intent4);
				tabHost.addTab(spec);
				tabHost.setCurrentTabByTag("money");
			}
		} else {
			// With no model extra the app opens on chapter, the same as "0".
			model = "0";
			intent0 = new Intent().setClass(this, ChapterActivity.class);
			spec = tabHost.newTabSpec("chapter").setIndicator("chapter").setContent(intent0);
			tabHost.addTab(spec);
			tabHost.setCurrentTabByTag("chapter");
		}
		// Done before the listener is set, so this check does not fire it or add the same tab a
		// second time.
		rb.setChecked(true);
		rb.setCompoundDrawablePadding(0);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.main_tab_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// When checkNet fails, the button still shows as checked but the visible tab does
				// not change.
				if (MainService.checkNet(MainActivity.this, true)) {// 检测上网方式，弹出提示框
					switch (checkedId) {
					case R.id.main_tab_chapter:
						if (intent0 == null) {
							intent0 = new Intent().setClass(MainActivity.this, ChapterActivity.class);
							spec = tabHost.newTabSpec("chapter").setIndicator("chapter").setContent(intent0);
							tabHost.addTab(spec);
						}
						tabHost.setCurrentTabByTag("chapter");
						break;
					case R.id.main_tab_statge:
						if (intent1 == null) {
							intent1 = new Intent().setClass(MainActivity.this, StatgeActivity.class);
							spec = tabHost.newTabSpec("statge").setIndicator("statge").setContent(intent1);
							tabHost.addTab(spec);
						}
						tabHost.setCurrentTabByTag("statge");
						break;
					case R.id.main_tab_paper:
						if (intent2 == null) {
							intent2 = new Intent().setClass(MainActivity.this, PaperActivity.class);
							spec = tabHost.newTabSpec("paper").setIndicator("paper").setContent(intent2);
							tabHost.addTab(spec);
						}
						tabHost.setCurrentTabByTag("paper");
						break;
					case R.id.main_tab_money:
						if (intent4 == null) {
							intent4 = new Intent().setClass(MainActivity.this, MoneyActivity.class);
							spec = tabHost.newTabSpec("money").setIndicator("money").setContent(intent4);
							tabHost.addTab(spec);
						}
						tabHost.setCurrentTabByTag("money");
						break;
					case R.id.main_tab_more:
						if (intent3 == null) {
							intent3 = new Intent().setClass(MainActivity.this, MoreActivity.class);
							spec = tabHost.newTabSpec("more").setIndicator("more").setContent(intent3);
							tabHost.addTab(spec);
						}
						tabHost.setCurrentTabByTag("more");
						break;
					}
				}
			}
		});

		// The flag is 0 until the service has been started once; it is set to 1 before
		// startService, so later launches skip this block, and with no user id it stays 0 and is
		// checked again next time.
		if(ShareData.getNotification(this) == 0){// 是否开启过消息接收服务
			String uId = HttpUtil.getUserId();
			if(!TextUtils.isEmpty(uId)){//检测用户是否已经登录
				ShareData.setNotification(this, 1);
				Intent it = new Intent(this, MessageService.class);
				it.putExtra("uId", uId);
				startService(it);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is not stored with setIntent, so getIntent still returns the launch
		// intent; the model goes to the handler and is applied on the main thread.
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("model", intent.getStringExtra("model"));
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
