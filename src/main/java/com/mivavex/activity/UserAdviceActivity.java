/*
 * Collects user feedback as option toggles in three groups plus free text, and posts it to the
 * server. Each group has four TextViews that share the ChangeOptionClick listener type. A tap
 * toggles that option's digit in the group's string and swaps its checkbox icon. Submit gathers
 * the non-empty strings and the typed text into params, adds the device model and OS release, and
 * sends them on a background thread. The main-thread handler closes the dialog and finishes on an
 * "ok" reply, otherwise it shows a toast. Nothing is sent when no option is chosen and no text is
 * typed.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.HashMap;

/**
 * 意见和建议界面
 * 1、发送意见和建议
 * 2、返回
 */
@SuppressLint("HandlerLeak")
public class UserAdviceActivity extends Activity {
	
	/**
	 * 返回按钮
	 */
	private RadioButton back;
	/**
	 * 功能待完善
	 */
	private TextView out1,out2,out3,out4;
	/**
	 * Selected options of the first group as comma-terminated digits; tapping out1 then out3 gives
	 * "1,3,", and an empty string means none selected.
	 */
	private String out = "";
	
	/**
	 * 产品性能需改善
	 */
	private TextView bad1,bad2,bad3,bad4;
	/**
	 * Same comma-terminated digit format as out, driven by bad1 to bad4.
	 */
	private String bad = "";
	
	/**
	 * 界面需改善
	 */
	private TextView ui1,ui2,ui3,ui4;
	/**
	 * Same comma-terminated digit format as out, driven by ui1 to ui4.
	 */
	private String ui = "";
	
	/**
	 * 意见输入框
	 */
	private EditText advice;
	/**
	 * 提交
	 */
	private TextView submit;
	
	/**
	 * 发送数据容器
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	
	/**
	 * Created on the main thread in onCreate; the submit thread posts its outcome here.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.useradvice);
		
		handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					// Only the server's "ok" (what 1) closes the screen; a failure keeps the advice
					// on screen and says so.
					Util.dismissDialog();
					if (msg.what == 1) {
						UserAdviceActivity.this.finish();
					} else {
						Util.toastMessage(UserAdviceActivity.this, "提交失败，请稍后再试");
					}
				}
			};
		};
		
		back = (RadioButton)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserAdviceActivity.this.finish();
			}
		});
		
		out1 = (TextView)findViewById(R.id.out1);
		out1.setOnClickListener(new ChangeOptionClick());
		out2 = (TextView)findViewById(R.id.out2);
		out2.setOnClickListener(new ChangeOptionClick());
		out3 = (TextView)findViewById(R.id.out3);
		out3.setOnClickListener(new ChangeOptionClick());
		out4 = (TextView)findViewById(R.id.out4);
		out4.setOnClickListener(new ChangeOptionClick());
		
		bad1 = (TextView)findViewById(R.id.bad1);
		bad1.setOnClickListener(new ChangeOptionClick());
		bad2 = (TextView)findViewById(R.id.bad2);
		bad2.setOnClickListener(new ChangeOptionClick());
		bad3 = (TextView)findViewById(R.id.bad3);
		bad3.setOnClickListener(new ChangeOptionClick());
		bad4 = (TextView)findViewById(R.id.bad4);
		bad4.setOnClickListener(new ChangeOptionClick());
		
		ui1 = (TextView)findViewById(R.id.ui1);
		ui1.setOnClickListener(new ChangeOptionClick());
		ui2 = (TextView)findViewById(R.id.ui2);
		ui2.setOnClickListener(new ChangeOptionClick());
		ui3 = (TextView)findViewById(R.id.ui3);
		ui3.setOnClickListener(new ChangeOptionClick());
		ui4 = (TextView)findViewById(R.id.ui4);
		ui4.setOnClickListener(new ChangeOptionClick());
		
		advice = (EditText)findViewById(R.id.advice);
		submit = (TextView)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rebuilt on every press, so an option deselected or text cleared since an earlier
				// attempt is not resent.
				params.clear();
				if (!TextUtils.isEmpty(out)) {
					params.put("out", out);
				}
				if (!TextUtils.isEmpty(bad)) {
					params.put("bad", bad);
				}
				if (!TextUtils.isEmpty(ui)) {
					params.put("ui", ui);
				}
				// Blank advice text is left out of params, just like an empty option group.
				String advice_ = advice.getText().toString() != null?advice.getText().toString() : "";
				if (!TextUtils.isEmpty(advice_)) {
					params.put("advice", advice_);
				}
				
				// Checked before the device fields are added, so the model and version alone never
				// trigger a request.
				if (!params.isEmpty()) {
					Util.showDialog(UserAdviceActivity.this, "正在提交...");
					
					// Device model and Android release string travel with every submission.
					params.put("pmodel", Build.MODEL);
					params.put("pversion", Build.VERSION.RELEASE);
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// what stays 0 unless the reply is exactly "ok", so an exception, a
							// null reply and any other reply all count as failure.
							Message msg = new Message();
							try {
								String str = HttpUtil.connectNet("addUserAdvice.aspx", (params != null && !params.isEmpty()) ? params:null, UserAdviceActivity.this);
								if (str != null && str.equals("ok")) {
									msg.what = 1;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								// Sent in finally so the dialog closes even when the request
								// throws.
								handler.sendMessage(msg);
							}
							
						}
					}).start();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes straight away, even while a submission is still running.
			UserAdviceActivity.this.finish();
		} else
			rs = super.onKeyDown(keyCode, event);

		return rs;
	}
	
	/**
	 * 选项点击监听，切换选中状态
	 */
	private class ChangeOptionClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// checkbox2 marks a selected option and checkbox an unselected one;
			// setCompoundDrawables draws using the drawable's own bounds, so both need setBounds
			// first or they would not show.
			Drawable drawable2 = getResources().getDrawable(R.drawable.checkbox2);
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
			Drawable drawable = getResources().getDrawable(R.drawable.checkbox);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			switch (v.getId()) {
			case R.id.out1:
				// If the digit is present the option is selected, so it is removed via getNewStr
				// and the empty box shown; otherwise the digit and a comma are appended and the
				// checked box shown. Every case below repeats this for its own group string and
				// view.
				if (out.indexOf("1") != -1) {
					out = getNewStr(out, "1");
					out1.setCompoundDrawables(drawable, null, null, null);
				}else {
					out = out+"1,";
					out1.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.out2:
				if (out.indexOf("2") != -1) {
					out = getNewStr(out, "2");
					out2.setCompoundDrawables(drawable, null, null, null);
				}else {
					out = out+"2,";
					out2.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.out3:
				if (out.indexOf("3") != -1) {
					out = getNewStr(out, "3");
					out3.setCompoundDrawables(drawable, null, null, null);
				}else {
					out = out+"3,";
					out3.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.out4:
				if (out.indexOf("4") != -1) {
					out = getNewStr(out, "4");
					out4.setCompoundDrawables(drawable, null, null, null);
				}else {
					out = out+"4,";
					out4.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
				
			case R.id.bad1:
				if (bad.indexOf("1") != -1) {
					bad = getNewStr(bad, "1");
					bad1.setCompoundDrawables(drawable, null, null, null);
				}else {
					bad = bad+"1,";
					bad1.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.bad2:
				if (bad.indexOf("2") != -1) {
					bad = getNewStr(bad, "2");
					bad2.setCompoundDrawables(drawable, null, null, null);
				}else {
					bad = bad+"2,";
					bad2.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.bad3:
				if (bad.indexOf("3") != -1) {
					bad = getNewStr(bad, "3");
					bad3.setCompoundDrawables(drawable, null, null, null);
				}else {
					bad = bad+"3,";
					bad3.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.bad4:
				if (bad.indexOf("4") != -1) {
					bad = getNewStr(bad, "4");
					bad4.setCompoundDrawables(drawable, null, null, null);
				}else {
					bad = bad+"4,";
					bad4.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
				
			case R.id.ui1:
				if (ui.indexOf("1") != -1) {
					ui = getNewStr(ui, "1");
					ui1.setCompoundDrawables(drawable, null, null, null);
				}else {
					ui = ui+"1,";
					ui1.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.ui2:
				if (ui.indexOf("2") != -1) {
					ui = getNewStr(ui, "2");
					ui2.setCompoundDrawables(drawable, null, null, null);
				}else {
					ui = ui+"2,";
					ui2.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.ui3:
				if (ui.indexOf("3") != -1) {
					ui = getNewStr(ui, "3");
					ui3.setCompoundDrawables(drawable, null, null, null);
				}else {
					ui = ui+"3,";
					ui3.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
			case R.id.ui4:
				if (ui.indexOf("4") != -1) {
					ui = getNewStr(ui, "4");
					ui4.setCompoundDrawables(drawable, null, null, null);
				}else {
					ui = ui+"4,";
					ui4.setCompoundDrawables(drawable2, null, null, null);
				}
				break;
				
			default:
				break;
			}
		}
		
	}
	
	/**
	 * 获得去掉的新的字符串
	 */
	private String getNewStr(String oldStr, String deleteStr){
		 // Splits on commas, which drops the trailing empty piece, and keeps each entry not equal
		 // to deleteStr, followed by a comma. Example: ("1,3,", "3") splits to [1, 3] and returns
		 // "1,". An empty oldStr returns empty.
		 String str = "";
		 if (!oldStr.equals("")) {
			 String[] ok = oldStr.split(",");
			 for (int i = 0; i < ok.length; i++) {
				if (!ok[i].equals(deleteStr)) {
					str += ok[i]+",";
				}
			}
		}
		 
		 return str;
	}
}
