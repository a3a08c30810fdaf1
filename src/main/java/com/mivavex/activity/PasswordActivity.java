/*
 * Runs a password-reset screen in two steps: first request an SMS code for a mobile number, then
 * send the number, a new password and the code to the server. Each network call runs on its own
 * thread and reports back through the Handler by message code: 1 for the code request, 2 for the
 * reset, 4 for a code read from the SMS inbox and 5 for the end of the 60-second countdown. The
 * fields params and tempUserName link the two steps, because the reset is sent only for the number
 * that last received a code. A ContentObserver on the SMS provider fills in the code field
 * automatically when a matching message arrives.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PasswordActivity extends Activity {

	/**
	 * Both the inbox query and the observer use this URI; the observer is registered for
	 * descendants, so changes to any row under it trigger onChange.
	 */
	private static final Uri SMS_INBOX = Uri.parse("content://sms");
	
	private ImageView close;
	
	private EditText userName, password, password2, getValidataNum;
	
	private TextView validateNum, ok;
	
	/**
	 * tempUserName is the number the last parsed code response belongs to, and the OK button
	 * compares against it; tempValidateNum holds that response's "code" value.
	 */
	private String tempUserName, tempValidateNum;
	
	/**
	 * Rebuilt before each request and shared by both buttons; the handler reads "userName" back
	 * from it when a code response arrives.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	
	private SmsObserver smsObserver;
	
	// 定义Handler对象
	private Handler handler;
	
	// 倒计时定时器
	private Timer timer = null;
	
	private TimerTask timerTask = null;
	
	// 60秒后重新允许获取验证码
	private TimerTask newTimerTask() {
		// A TimerTask cannot be scheduled a second time, so every countdown needs a fresh instance
		// from here.
		return new TimerTask() {
			
			@Override
			public void run() {
				// The task runs on the Timer's thread, so it only posts code 5 and lets the
				// main-thread handler re-enable the button.
				Message msg = new Message();
				msg.what = 5;
				handler.sendMessage(msg);
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		
		// The handler must exist before the observer and the worker threads, which all post to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 1:
						try {
							// If connectNet threw, the message was sent with no data, so this
							// string is null.
							String jsonStr = msg.getData().getString("jsonstr");
							JSONObject json = new JSONObject(jsonStr);
							tempValidateNum = json.getString("code");
							tempUserName = params.get("userName");
							// A "code" of "0" means the request was refused; the server's "error"
							// text is shown when the raw response contains that word, and
							// otherwise a fixed "number exists" message.
							if (tempValidateNum != null&& tempValidateNum.equals("0")) {
								Util.toastMessage(PasswordActivity.this, jsonStr.indexOf("error")!=-1?json.getString("error"):"手机号已存在");
							} else {
								validateNum.setText("重新获取验证码");
								// The button stays disabled until the timer's code 5 arrives 60000
								// ms later.
								validateNum.setClickable(false);
								// Cancelling any earlier timer keeps only one countdown pending,
								// so a repeated request restarts the full 60 seconds.
								if(timer!=null){
									timer.cancel();
								}
								timer =new Timer();
								timerTask = newTimerTask();
								timer.schedule(timerTask, 60000);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Util.toastMessage(PasswordActivity.this, "验证码发送失败");
							// A response that is missing or cannot be parsed closes the screen.
							finish();
						} finally {
							Util.dismissDialog();
						}
						break;
					case 2:
						Util.dismissDialog();
						Intent intent = new Intent();
						// The caller receives the raw reset response, which may be null, and
						// interprets it; this screen does not check it.
						intent.putExtra("status", msg.getData().getString("jsonstr"));
						intent.putExtra("userName", userName.getText().toString().trim());
						setResult(RESULT_OK, intent);
						finish();
						break;
					case 4:
						String smscode = msg.getData().getString("smscode");
					    // The SMS code is accepted only while a number is entered, and it also
					    // disables the request button.
					    if(!TextUtils.isEmpty(smscode)&&!TextUtils.isEmpty(userName.getText().toString().trim())){
					    	getValidataNum.setText(smscode);
					    	validateNum.setClickable(false);
					    	Util.toastMessage(PasswordActivity.this, "验证码获取成功");
					    }
						break;
					case 5:
						validateNum.setClickable(true);
						break;
					}
				}
			}
		};
		
		userName = (EditText) findViewById(R.id.userName);
		// The caller can pass a number to prefill the field.
		String userNameExtra = getIntent().getStringExtra("userName");
		if(!TextUtils.isEmpty(userNameExtra)){
			userName.setText(userNameExtra);
		}
		password = (EditText) findViewById(R.id.password);
		password2 = (EditText) findViewById(R.id.password2);
		getValidataNum = (EditText)findViewById(R.id.getValidataNum);
		validateNum = (TextView) findViewById(R.id.validateNum);
		
		close = (ImageView) findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		ok = (TextView) findViewById(R.id.ok);
		
		//获取验证码
		validateNum.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String un = userName.getText().toString().trim();
				// Only a valid mobile number can request a code here.
				if(Util.isMobile(un)){
				params.clear();
				params.put("userName", un);
				params.put("findPw", "1");
				// The worker thread gets a copy, so a later params.clear() on the main thread
				// cannot change what it sends.
				final HashMap<String, String> sent = new HashMap<String, String>(params);
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						try {
							Bundle bundle = new Bundle();
							bundle.putString("jsonstr", HttpUtil.connectNet("getValidataNum.aspx", sent, PasswordActivity.this));
							msg.setData(bundle);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
				}).start();
				}else{
					Util.toastMessage(PasswordActivity.this, "手机号有误");
				}
			}
		});
		
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: the number is non-empty, both
				// passwords are non-empty and at least 6 characters long and equal, and a code has
				// been entered.
				String un = userName.getText().toString().trim();
				if (TextUtils.isEmpty(un)) {
					Util.toastMessage(PasswordActivity.this, "手机号不能为空");
					return;
				} 
				String pw = password.getText().toString();
				String pw2 = password2.getText().toString();
				if (TextUtils.isEmpty(pw) || TextUtils.isEmpty(pw2)) {
					Util.toastMessage(PasswordActivity.this, "密码不能为空");
					return;
				} 
				if(pw.length()<6||pw2.length()<6){
					Util.toastMessage(PasswordActivity.this, "密码不能少于6位");
					return;
				}
				if (!pw.equals(pw2)) {
					Util.toastMessage(PasswordActivity.this, "密码不一致");
					return ;
				}
				String vn = getValidataNum.getText().toString();
				if(TextUtils.isEmpty(vn)){
					Util.toastMessage(PasswordActivity.this, "短信验证码不能为空");
					return ;
				} 
				// Stops the reset if the number was edited after the code was requested, for
				// example a code sent to one number being used with another.
				if(!un.equals(tempUserName)){
					Util.toastMessage(PasswordActivity.this, "请重新获取验证码");
					return ;
				}
				Util.showDialog(PasswordActivity.this, "正在提交...");
				params.clear();
				params.put("userName", un);
				params.put("password", pw);
				params.put("code", vn);
				final HashMap<String, String> sent = new HashMap<String, String>(params);
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						try {
							Bundle bundle = new Bundle();
							bundle.putString("jsonstr", HttpUtil.connectNet("updatePassword.aspx",
									sent, PasswordActivity.this));
							msg.setData(bundle);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							msg.what = 2;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});
	
		// Passing the handler makes onChange, and so the inbox query, run on the main thread.
		getContentResolver().registerContentObserver(SMS_INBOX, true,  
		                smsObserver = new SmsObserver(handler));
	}
	
    public void getSmsFromPhone() {  
        ContentResolver cr = getContentResolver();  
        String[] projection = new String[] { "body" };
        String where = " body like ? ";  
        // Only messages containing the fixed keyword are matched, newest first, and only the first
        // row is read.
        Cursor cur = cr.query(SMS_INBOX, projection, where, new String[]{"%卧考%"}, "date desc");  
        if (null == cur)  
            return;  
        if (cur.moveToNext()) {  
            String body = cur.getString(cur.getColumnIndex("body"));  
            // The first run of four digits is taken as the code; a body with "...123456..." yields
            // "1234".
            Pattern pattern = Pattern.compile("[0-9]{4}");
            Matcher matcher = pattern.matcher(body);
            if(matcher.find()){
            Bundle bundle = new Bundle();
			bundle.putString("smscode", matcher.group());
			Message msg = new Message();
			msg.setData(bundle);
			msg.what = 4;
			handler.sendMessage(msg);
            }
        }  
        cur.close();
    }  
  
	class SmsObserver extends ContentObserver {  
	    public SmsObserver(Handler handler) {  
	        super(handler);  
	    }  
	    @Override  
	    public void onChange(boolean selfChange) {  
	        getSmsFromPhone();  
	        super.onChange(selfChange);  
	    }  
	}
	
	public void finish() {
		// Every exit path goes through finish, so a pending countdown task is cancelled before the
		// screen closes.
		if(timer!=null){
			timer.cancel();
		}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// The observer is registered in onCreate and removed here.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Back calls finish so the timer is cancelled, then returns false instead of passing the
		// key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, e);
		}
	}
}
