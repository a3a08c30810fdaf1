/*
 * Runs account registration. The login may be a mobile number or an email address, and a
 * verification code is needed before registering. The code request (message code 1), the
 * registration call (code 2), SMS auto-fill (code 4) and the 60-second re-enable of the request
 * button (code 5) all reach the main thread through one Handler. A subject picked in TradeActivity
 * (request code 1) supplies tId, which registration requires. The number that received the last
 * code, tempUserName, must still match the login field when Register is pressed. On success the
 * screen opens MainActivity and closes itself.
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
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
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
public class RegisterActivity extends Activity {
	
	/**
	 * Both the keyword query in getSmsFromPhone and the SmsObserver registered in onCreate use
	 * this URI.
	 */
	private static final Uri SMS_INBOX = Uri.parse("content://sms");
	
	private TextView tradeName, register, login, validateNum;

	private EditText userName, password, password2, nickName, getValidataNum;
	
	/**
	 * tId is filled only by onActivityResult. tempUserName is copied from params whenever a code
	 * response parses, including a refused one.
	 */
	private String tId, tempValidateNum, tempUserName;
	
	/**
	 * This map is refilled before each request. The code response handler reads "userName" from it
	 * to learn which account the code was sent to.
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
		// A TimerTask cannot be rescheduled once used, so each countdown takes a new one.
		return new TimerTask() {
			
			@Override
			public void run() {
				// This runs on the timer thread and only posts code 5, leaving the view change to
				// the handler.
				Message msg = new Message();
				msg.what = 5;
				handler.sendMessage(msg);
			}
		};
	}
	
	/**
	 * One shared watcher for the login, nickname and code fields.
	 */
	private TextWatcher whiteText = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
		
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				// After every edit the whole text is recoloured with the white resource colour
				// from index 0 to its end.
				s.setSpan(new ForegroundColorSpan(
						RegisterActivity.this.getResources().getColor(R.color.color_FFFFFF)),
						0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.charAt(s.length() - 1);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		// Created before any worker thread, timer or observer can post to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 1:
						try {
							// This string is null when connectNet threw, because the message then
							// carries no bundle.
							String jsonStr = msg.getData().getString("jsonstr");
							JSONObject json = new JSONObject(jsonStr);
							tempValidateNum = json.getString("code");
							tempUserName = params.get("userName");
							// A "code" of "0" means the request was refused. The message is the
							// server's "error" text if the response contains that word, otherwise
							// a fixed "number exists" text. The break skips the countdown, so the
							// button stays clickable.
							if (tempValidateNum != null && tempValidateNum.equals("0")) {
								Util.toastMessage(RegisterActivity.this, jsonStr.indexOf("error")!=-1?json.getString("error"):"手机号已存在");
								break;
							} 
							validateNum.setText("重新获取验证码");
							validateNum.setClickable(false);
							// For an email login, a mail compose screen is opened addressed to
							// that account.
							if(Util.isEmail(tempUserName)){
							Intent data=new Intent(Intent.ACTION_SENDTO); 
							data.setData(Uri.parse("mailto:"+tempUserName));
							startActivity(data);
							}
							// Any earlier countdown is cancelled so only one code-5 message stays
							// pending; it arrives 60000 ms after this request.
							if(timer!=null){
								timer.cancel();
							}
							timer =new Timer();
							timerTask = newTimerTask();
							timer.schedule(timerTask, 60000);
						} catch (Exception e) {
							e.printStackTrace();
							Util.toastMessage(RegisterActivity.this, "验证码发送失败");
						} 
						break;
					case 2:
						String jsonStr = msg.getData().getString("jsonstr");
						try {
						JSONObject json = new JSONObject(jsonStr);
						// A missing "uId" key throws and shows the failure toast. An empty one
						// leaves the user on this screen with no message; in both cases the dialog
						// is dismissed in finally.
						String uId = json.getString("uId");
						if (!TextUtils.isEmpty(uId)){
							startActivity(new Intent(RegisterActivity.this, MainActivity.class));
							finish();
						} 
						} catch (Exception e) {
							e.printStackTrace();
							Util.toastMessage(RegisterActivity.this, "注册失败");
						} finally {
							Util.dismissDialog();
						}
						break;
					case 4:
						String smscode = msg.getData().getString("smscode");
					    // The auto-filled code is used only while a login is entered.
					    if(!TextUtils.isEmpty(smscode)&&!TextUtils.isEmpty(userName.getText().toString().trim())){
					    	getValidataNum.setText(smscode);
					    	validateNum.setClickable(false);
					    	Util.toastMessage(RegisterActivity.this, "验证码获取成功");
					    }
						break;
					case 5:
						validateNum.setClickable(true);
						break;
					}
				}
			}
		};
	
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		userName = (EditText) findViewById(R.id.userName);
		userName.addTextChangedListener(whiteText);
		//获取本机号码
		TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Prefills the login with the device's line number, removing "+86" if present; for example
		// "+8613800000000" becomes "13800000000".
		if (tm!=null&&!TextUtils.isEmpty(tm.getLine1Number())) {
			String phoneNumber = tm.getLine1Number();
			if(phoneNumber.indexOf("+86")!=-1){
				phoneNumber=phoneNumber.replace("+86", "");
			}
			userName.setText(phoneNumber);
		}
		password = (EditText) findViewById(R.id.password);
		password2 = (EditText) findViewById(R.id.password2);
		nickName = (EditText) findViewById(R.id.nickName);
		nickName.addTextChangedListener(whiteText);
		getValidataNum = (EditText)findViewById(R.id.getValidataNum);
		getValidataNum.addTextChangedListener(whiteText);
		validateNum = (TextView) findViewById(R.id.validateNum);
		tradeName = (TextView) findViewById(R.id.tradeName);
		register = (TextView) findViewById(R.id.register);
		login = (TextView) findViewById(R.id.login);
		
		//获取验证码
		validateNum.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String un = userName.getText().toString().trim();
				if (TextUtils.isEmpty(un)) {
					Util.toastMessage(RegisterActivity.this, "登录账号不能为空");
					return;
				} else {
					// This branch runs only when the input is neither a mobile number nor an
					// email, so the isMobile term is always false here. All-digit input such as
					// "1234" gets the phone error; anything else, such as "abc@", gets the email
					// error.
					if (!Util.isMobile(un)&&!Util.isEmail(un)) {
						Util.toastMessage(RegisterActivity.this, Util.isMobile(un)||isNumber(un)?"手机号有误":"邮箱有误");
						return;
					} 
				}
				params.clear();
				params.put("userName", un);
				// "type" tells the server how to send the code: "0" for a mobile number, "1" for
				// an email address.
				params.put("type", Util.isMobile(un)?"0":"1");
				// The thread sends a copy, so later changes to params on the main thread do not
				// affect the request.
				final HashMap<String, String> sent = new HashMap<String, String>(params);
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						try {
							Bundle bundle = new Bundle();
							bundle.putString("jsonstr", HttpUtil.connectNet("getValidataNum.aspx", sent, RegisterActivity.this));
							msg.setData(bundle);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});
		
		tradeName.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this, TradeActivity.class);
				// Request code 1 is the one onActivityResult checks to read the chosen subject.
				startActivityForResult(intent, 1);
			}
		});
		
		register.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String un = userName.getText().toString().trim();
				// Validation stops at the first failure in this order: login format, both
				// passwords non-empty, at least 6 characters and equal, nickname, code, unchanged
				// login, then subject.
				if (TextUtils.isEmpty(un)) {
					Util.toastMessage(RegisterActivity.this, "登录账号不能为空");
					return;
				} 
				if(!Util.isEmail(un)&&!Util.isMobile(un)){
					Util.toastMessage(RegisterActivity.this, Util.isMobile(un)||isNumber(un)?"手机号有误":"邮箱有误");
					return;
				}
				String pw = password.getText().toString();
				String pw2 = password2.getText().toString();
				if (TextUtils.isEmpty(pw) || TextUtils.isEmpty(pw2)) {
					Util.toastMessage(RegisterActivity.this, "密码不能为空");
					return;
				} 
				if(pw.length()<6||pw2.length()<6){
					Util.toastMessage(RegisterActivity.this, "密码不能少于6位");
					return;
				}
				if (!pw.equals(pw2)) {
					Util.toastMessage(RegisterActivity.this, "密码不一致");
					return ;
				}
				String nn = nickName.getText().toString();
				if (TextUtils.isEmpty(nn)) {
					Util.toastMessage(RegisterActivity.this, "昵称不能为空");
					return ;
				} 
				String vn = getValidataNum.getText().toString();
				if(TextUtils.isEmpty(vn)){
					Util.toastMessage(RegisterActivity.this, "短信验证码不能为空");
					return ;
				} 
				// The login must be exactly the account the last code was requested for.
				if(!un.equals(tempUserName)){
					Util.toastMessage(RegisterActivity.this, "请重新获取验证码");
					return ;
				}
				if(TextUtils.isEmpty(tId)) {
					Util.toastMessage(RegisterActivity.this, "请选择学习科目");
					return ;
				}
				Util.showDialog(RegisterActivity.this, "正在提交...");
				params.clear();
				params.put("userName", un);
				params.put("password", pw);
				params.put("code", vn);
				params.put("nickName", nn);
				params.put("utId", tId);
				final HashMap<String, String> sent = new HashMap<String, String>(params);
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						try {
							Bundle bundle = new Bundle();
							bundle.putString("jsonstr", HttpUtil.connectNet("register.aspx",
									sent, RegisterActivity.this));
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
		
		login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		getContentResolver().registerContentObserver(SMS_INBOX, true,  
                smsObserver = new SmsObserver(handler));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick with request code 1 updates tId. The label changes only if a name
		// came back.
		if(requestCode==1&&resultCode==RESULT_OK){
			tId = data.getExtras().getString("tId");
			String tName = data.getExtras().getString("tName");
			if(!TextUtils.isEmpty(tName)){
				tradeName.setText(tName);
			}
		}
	}
	
	/**
	 * This pattern also matches an empty string, but isNumber is only called with a non-empty
	 * login.
	 */
	private static final String REGEX_NUM = "^[0-9]*$";
	
	private boolean isNumber(String str) {
		return Pattern.matches(REGEX_NUM, str);
	}
	
	public void finish() {
		// Cancelling the timer here stops it from posting code 5 after the screen closes, since
		// back, login and successful registration all exit through finish.
		if(timer!=null){
			timer.cancel();
		}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration at the end of onCreate.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroy();
	}
	
    public void getSmsFromPhone() {  
        ContentResolver cr = getContentResolver();  
        String[] projection = new String[] { "body" };
        String where = " body like ? ";  
        // The newest inbox message containing the fixed keyword is checked, and no other.
        Cursor cur = cr.query(SMS_INBOX, projection, where, new String[]{"%卧考%"}, "date desc");  
        if (null == cur)  
            return;  
        if (cur.moveToNext()) {  
            String body = cur.getString(cur.getColumnIndex("body"));  
            // The code is the first four consecutive digits; "code 98765" yields "9876".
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
	        // Runs on the handler's thread, which is the main thread, every time the provider
	        // reports a change.
	        getSmsFromPhone();  
	        super.onChange(selfChange);  
	    }  
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is routed through finish so the countdown is cancelled, and false is returned
			// without calling the superclass.
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, e);
		}
	}
}
