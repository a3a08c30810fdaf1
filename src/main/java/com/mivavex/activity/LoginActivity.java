/*
 * Runs the login screen: password login, visitor login after a trade is picked, password recovery,
 * registration, and QQ, WeChat and Weibo sign-in. Each network call runs on a new thread and posts
 * its reply to one main-thread Handler, and the message code (1 to 6) decides what happens next; a
 * successful login opens MainActivity and finishes this screen. Third-party sign-in fills the
 * static loginPo with type, nickname, token and open id, then calls either bind() or otherLogin()
 * directly. A bind reply leads to otherLogin(), either straight away or after BindActivity
 * returns. The shared params map is cleared and refilled before each request.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavex.po.Login;
import com.mivavex.service.MainService;
import com.mivavex.util.AccessTokenKeeper;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.LoginData;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.widget.LoginButton;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * 登录
 * 
 *
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	private EditText userName, password;
	private TextView message,forgetPassword,login,register,vistor,qqLogin,weixin;
	private LoginButton sina;
	private Tencent tencent;
	private UserInfo userQQ;
	private IWXAPI wxApi;
	private UsersAPI usersSina;
	private Oauth2AccessToken accessTokenSina;
	/**
	 * Holds the third-party login state across callbacks. It is loaded from LoginData in onCreate
	 * and reloaded in weiXinLogin, and written back only after a successful third-party login.
	 */
	private static Login loginPo;
	/**
	 * Shared request parameters. Every request path clears it and refills it on the main thread,
	 * then starts a worker thread that passes it to HttpUtil.connectNet.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	
	/**
	 * Assigned first in onCreate because getMessage() starts a thread that posts to it straight
	 * away.
	 */
	private Handler handler = null;
	
	/**
	 * These type codes are compared with loginPo.getType() and sent to the server as "type" and
	 * "loginType".
	 */
	private static final int QQ = 1;
	private static final int SINA = 2;
	private static final int WX = 3;
	/**
	 * Counts back-key presses. It is never reset, so every press after the first exits the app.
	 */
	private int isOut = 0;
	
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// Created on the main thread, so every handleMessage call runs there. View fields assigned
		// later in onCreate are already set when the first message is handled, because handling
		// waits until onCreate returns.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (Thread.currentThread().isInterrupted()) return;
				switch (msg.what) {
				// Text is built from the two counters in the bundle. These are either the server's
				// values or the cached or random fallback values set by getMessage().
				case 1://获取统计量
					StringBuilder sb = new StringBuilder();
					sb.append("启明学习平台已有").append(msg.getData().getString("userNum")).append("用户练习了").append(msg.getData().getString("queNum")).append("道试题");
					message.setText(sb.toString());
					break;
				case 2://登录结果
					try{
						Util.dismissDialog();
						String jsonStr=msg.getData().getString("jsonstr");
						// Any parse failure, including a reply that is missing because the request
						// threw, falls into the catch and shows the data-error toast. The dialog
						// was already dismissed above.
						JSONObject json = new JSONObject(jsonStr);
						// Success is detected by the raw reply text having no "error" substring
						// anywhere, not by checking a JSON key. Only on success is the typed user
						// name saved for the next launch.
						if (jsonStr.indexOf("error")==-1) {
							ShareData.setUserName(LoginActivity.this, userName.getText().toString().trim());
							String utId = json.getString("utId");
							if (!TextUtils.isEmpty(utId)) ShareData.setUserTradeId(LoginActivity.this, utId);
							Intent intent = new Intent(LoginActivity.this,MainActivity.class);
							intent.putExtra("model", json.getString("model"));
							startActivity(intent);
							finish();
						}else{
							String error = "";
							// The error value maps to a message: -4 wrong password, -3 frozen, -2
							// not activated, -1 no account. Any other code leaves error empty, and
							// no toast is shown.
							switch (Integer.parseInt(json.getString("error"))) {
							case -4:
								error = "密码错误";
								break;
							case -3:
								error = "账号已冻结";
								break;
							case -2:
								error = "账号未激活";
								break;
							case -1:
								error = "账号不存在";
								break;
							default:
								break;
							}
							if (!TextUtils.isEmpty(error)) Util.toastMessage(LoginActivity.this, error);
						}
					}catch(Exception e){
						Util.toastMessage(LoginActivity.this, "数据异常");
					}
					break;
				case 3://第三方登陆成功
					try{
						Util.dismissDialog();
						// The user id comes from HttpUtil, not from this reply. An empty id counts
						// as a failed login, and the break skips the id storage and navigation
						// below.
						String uId = HttpUtil.getUserId();
						if (TextUtils.isEmpty(uId)) {
							Util.toastMessage(LoginActivity.this, "登录失败");
							break;
						}
						loginPo.setuId(uId);
						switch (loginPo.getType()) {
						case QQ:
							loginPo.setQqId(uId);
							break;
						case SINA:
							loginPo.setSinaId(uId);;
							break;
						case WX:
							loginPo.setWxId(uId);;
							break;
						default:
							break;
						}
						// The id is copied into the field that matches the login type and then
						// stored. The next sign-in of the same type can then pass the stored-id
						// check and skip bind().
						LoginData.writeOpenId(LoginActivity.this, loginPo);
						JSONObject json = new JSONObject(msg.getData().getString("jsonstr"));
						String utId = json.getString("utId");
						if (!TextUtils.isEmpty(utId)) ShareData.setUserTradeId(LoginActivity.this, utId);
						Intent intent2 = new Intent(LoginActivity.this,MainActivity.class);
						intent2.putExtra("model", json.getString("model"));
						startActivity(intent2);
						finish();
					}catch(Exception e){
						e.printStackTrace();
						Util.toastMessage(LoginActivity.this, "登录失败");
					}
					break;
				case 4://游客登陆成功
					try{
						Util.dismissDialog();
						String jsonStr=msg.getData().getString("jsonstr");
						JSONObject json = new JSONObject(jsonStr);
						String utId = json.getString("utId");
						if (!TextUtils.isEmpty(utId)) ShareData.setUserTradeId(LoginActivity.this, utId);
						// Unlike the other login paths, no "model" extra is sent to MainActivity
						// for visitors.
						startActivity(new Intent(LoginActivity.this,MainActivity.class));
						finish();
					}catch(Exception e){
						e.printStackTrace();
						Util.toastMessage(LoginActivity.this, "登录失败");
					}
					break;
				case 5:
					userName.setText(msg.getData().getString("userName"));
					break;
				case 6://绑定结果
					try{
						JSONObject obj = new JSONObject(msg.getData().getString("jsonstr"));
						// A non-empty "newid" means the server bound the account. The id is stored
						// for the current type and the login goes ahead. Otherwise BindActivity is
						// opened with request code 3, and the old id and name are passed only when
						// "oldid" is present.
						if (!TextUtils.isEmpty(obj.getString("newid"))) {
							switch (loginPo.getType()) {
							case QQ:
								loginPo.setQqId(obj.getString("newid"));
								break;
							case SINA:
								loginPo.setSinaId(obj.getString("newid"));;
								break;
							case WX:
								loginPo.setWxId(obj.getString("newid"));;
								break;
							default:
								break;
							}
							otherLogin();
						}else{
							Intent inten = new Intent(LoginActivity.this,BindActivity.class);
							if (!TextUtils.isEmpty(obj.getString("oldid"))) {
								inten.putExtra("oldid", obj.getString("oldid"));
								inten.putExtra("name", obj.getString("name"));
							}
							startActivityForResult(inten, 3);
						}
					}catch(Exception e){
						e.printStackTrace();
						Util.dismissDialog();
						Util.toastMessage(LoginActivity.this, "登录失败");
					}
					break;
				default:
					break;
				}
			}
			
		};
		// The statistics request starts before the views are looked up. Its reply is handled only
		// after onCreate returns, so the message view exists by then.
		getMessage();
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
		userName = (EditText) findViewById(R.id.userName);
		userName.addTextChangedListener(whiteText);
		password = (EditText) findViewById(R.id.password);
		message = (TextView) findViewById(R.id.message);
		forgetPassword = (TextView) findViewById(R.id.forgetPassword);
		login = (TextView) findViewById(R.id.login);
		register = (TextView) findViewById(R.id.register);
		vistor = (TextView) findViewById(R.id.vistor);
		qqLogin = (TextView) findViewById(R.id.qqLogin);
		weixin = (TextView) findViewById(R.id.weixin);
		sina = (LoginButton) findViewById(R.id.sina);
		
		// Stored third-party ids and open ids are loaded here. The QQ and Weibo callbacks compare
		// them with the new sign-in to choose between bind() and otherLogin().
		loginPo = LoginData.readOpenId(LoginActivity.this);
		
		String userName2 = ShareData.getUserName(LoginActivity.this);
		if (userName2!=null) userName.setText(userName2);
		//找回密码
		forgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (MainService.checkNet(LoginActivity.this, false)) {
					Intent intent = new Intent(LoginActivity.this,PasswordActivity.class);
					String userName = LoginActivity.this.userName.getText().toString();
					if (!TextUtils.isEmpty(userName)) intent.putExtra("userName", userName);
					// Request code 2. onActivityResult shows the recovery status and fills the
					// user name field from the result.
					startActivityForResult(intent, 2);
				}
			}
		});
		//登录
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (MainService.checkNet(LoginActivity.this, true)){
					String userName = LoginActivity.this.userName.getText().toString().trim();
					// The login is sent only if the name is non-empty, is an email or a mobile
					// number, and the trimmed password has at least 6 characters. Otherwise the
					// click does nothing, with no message.
					if (!TextUtils.isEmpty(userName)) {
						boolean isEmail = Util.isEmail(userName);
						boolean isMobile = Util.isMobile(userName);
						if (isEmail || isMobile) {
							if (LoginActivity.this.password.getText().toString().trim().length()>=6) {
								Util.showDialog(LoginActivity.this, "登陆中...");
								params.clear();
								params.put("userName", userName);
								// The password is sent untrimmed, even though the length check
								// above used the trimmed text.
								params.put("password", LoginActivity.this.password.getText().toString());
								new Thread(new Runnable(){
									@Override
									public void run() {
										Message msg = new Message();
										try{
											Bundle bundle = new Bundle();
											bundle.putString("jsonstr", HttpUtil.connectNet("getLoginInfo.aspx", params, LoginActivity.this));
											msg.setData(bundle);
										}catch(Exception e){
											e.printStackTrace();
										}finally{
											// Set in finally, so the handler always gets code 2
											// and always dismisses the dialog, even when the
											// request threw and the bundle is empty.
											msg.what = 2;
											handler.sendMessage(msg);
										}
									}
								}).start();
							}
						}
					}
				}	
			}
		});
		//qq
		qqLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainService.checkNet(LoginActivity.this, true)) {
					Util.showDialog(LoginActivity.this, "登陆中...");
					// QQ sign-in runs in two steps: the login call returns an open id and token,
					// then the user-info call gets the nickname before deciding between
					// otherLogin() and bind().
					tencent.login(LoginActivity.this, "get_user_info",new IUiListener() {
						@Override
						public void onCancel() {
							Util.dismissDialog();
							Util.toastMessage(LoginActivity.this, getResources().getString(R.string.errcode_cancel));
						}
						@Override
						public void onComplete(Object arg0) {
							if (tencent!=null && !TextUtils.isEmpty(tencent.getOpenId())) {
								userQQ = new UserInfo(LoginActivity.this,tencent.getQQToken());
								userQQ.getUserInfo(new IUiListener() {
									@Override
									public void onError(UiError arg0) {
										Util.dismissDialog();
										Util.toastMessage(LoginActivity.this, getResources().getString(R.string.errcode_unknown));
									}
									@Override
									public void onComplete(Object arg0) {
										String nikeName = null;
										try {
											JSONObject jsonObject = new JSONObject(arg0.toString());
											// If the nickname can't be read, it stays null.
											// otherLogin() then leaves the "nickname" parameter
											// out.
											nikeName = jsonObject.getString("nickname");
										} catch (Exception e) {
											e.printStackTrace();
										}
										loginPo.setType(QQ);
										loginPo.setNike(nikeName);
										loginPo.setToken(tencent.getAccessToken());
										
										// The login goes ahead directly only when a QQ user id is
										// stored and the stored QQ open id matches the one just
										// returned. A new or different QQ account stores the new
										// open id and goes through bind() first.
										if (!TextUtils.isEmpty(loginPo.getQqId()) && loginPo.getOpenIdQQ().equals(tencent.getOpenId())) {
											otherLogin();
										}else{
											loginPo.setOpenIdQQ(tencent.getOpenId());
											bind();
										}
									}
									@Override
									public void onCancel() {
										Util.dismissDialog();
										Util.toastMessage(LoginActivity.this, getResources().getString(R.string.errcode_cancel));
									}
								});
							}
						}
						@Override
						public void onError(UiError arg0) {
							Util.dismissDialog();
							Util.toastMessage(LoginActivity.this, getResources().getString(R.string.errcode_unknown));
						}
					});
				}
			}
		});
		//注册
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (MainService.checkNet(LoginActivity.this, true)) startActivity(new Intent(LoginActivity.this,RegisterActivity.class));
			}
		});
		//游客登录
		vistor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 1. The trade id chosen in TradeActivity is sent as "utId" for the
				// visitor login.
				if (MainService.checkNet(LoginActivity.this, true)) startActivityForResult(new Intent(LoginActivity.this,TradeActivity.class), 1);
			}
		});
		//微信登录
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",true);
		wxApi.registerApp("YOUR_WX_APP_ID");
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (MainService.checkNet(LoginActivity.this, true)) {
					if (!wxApi.isWXAppInstalled()) {
						Util.toastMessage(LoginActivity.this, "您还未安装微信客户端");
					 }else{
						 Util.showDialog(LoginActivity.this, "登陆中...");
						 SendAuth.Req req = new SendAuth.Req();
						 req.scope = "snsapi_userinfo" ;
						 req.state = "com_mivavex_activity";
						 wxApi.sendReq(req);
					 }
				}
			}
		});	
		// Handles a WeChat result that came with the intent that launched this activity.
		weiXinLogin();
		//sina
		sina.setWeiboAuthInfo(new AuthInfo(this,"YOUR_WEIBO_APP_KEY", "http://www.study-portal.example", "email,direct_messages_read,direct_messages_write,"+"friendships_groups_read,friendships_groups_write,statuses_to_me_read,"+"follow_app_official_microblog,invitation_write"),new WeiboAuthListener() {
			@Override
			public void onWeiboException(WeiboException e) {
				Util.dismissDialog();
				Toast.makeText(LoginActivity.this, e.getMessage(),Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete(Bundle values) {
				accessTokenSina = Oauth2AccessToken.parseAccessToken(values);
                // The token is saved before its validity is checked.
                AccessTokenKeeper.writeAccessToken(getApplicationContext(), accessTokenSina); 
                if (accessTokenSina != null && accessTokenSina.isSessionValid()) {
                	Util.showDialog(LoginActivity.this, "登陆中...");
                    usersSina = new UsersAPI(LoginActivity.this, "YOUR_WEIBO_APP_KEY", accessTokenSina);
                    // The Weibo uid is parsed as a long for the user lookup. A non-numeric uid
                    // would throw inside this callback.
                    usersSina.show(Long.parseLong(accessTokenSina.getUid()), new RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                User user = User.parse(response);
                                if (user != null) {
                                	loginPo.setType(SINA);
            						loginPo.setNike(user.name);
            						loginPo.setToken(accessTokenSina.getToken());
            						
            						// Same rule as QQ: the login goes ahead directly only when a
            						// Weibo user id is stored and the stored open id equals the
            						// token's uid. Otherwise the uid is stored and bind() runs
            						// first.
            						if (!TextUtils.isEmpty(loginPo.getSinaId()) && loginPo.getOpenIdSina().equals(accessTokenSina.getUid())) {
            							otherLogin();
            						}else{
            							loginPo.setOpenIdSina(accessTokenSina.getUid());
            							bind();
            						}
                                }
                            }
                        }
						@Override
						public void onWeiboException(WeiboException arg0) {
							Util.dismissDialog();
		                    Util.toastMessage(LoginActivity.this, "无法获取用户信息");
						}
                    });
                }
			}
			@SuppressLint("ShowToast")
			@Override
			public void onCancel() {
				Util.dismissDialog();
				Toast.makeText(LoginActivity.this, R.string.errcode_deny,Toast.LENGTH_SHORT).show();
			}
		});
		// The sign-in button is restyled and its background removed so that it matches the other
		// login entries.
		sina.setStyle(3);
		sina.setBackgroundResource(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are handled only on RESULT_OK. A cancelled BindActivity therefore does not
		// continue the third-party login.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case 1:
				Util.showDialog(LoginActivity.this, null);
				params.clear();
				// The visitor login sends only the trade id returned by TradeActivity.
				params.put("utId",data.getExtras().getString("tId"));
				new Thread(new Runnable(){
					@Override
					public void run() {
						Message msg = new Message();
						try {
							Bundle bundle = new Bundle();
							bundle.putString("jsonstr", HttpUtil.connectNet(
									"getVistorLoginInfo.aspx", params,
									LoginActivity.this));
							msg.setData(bundle);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							msg.what = 4;
							handler.sendMessage(msg);
						}
					}
					
				}).start();
				break;
			case 2:
				// String.valueOf turns a missing status into "null", which has no "1", so the
				// failure toast is shown. Success needs a "1" after the first character, as in
				// "01".
				Util.toastMessage(this, String.valueOf(data.getExtras().getString("status")).indexOf("1")>0?"找回密码成功":"找回密码失败");
				// The user name is sent through the handler as code 5 instead of being set
				// directly, so it goes through the same main-thread path.
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("userName", data.getExtras().getString("userName"));
				msg.setData(bundle);
				msg.what = 5;
				handler.sendMessage(msg);
				break;
			case 3:
				// A returned uid is stored for the current type. otherLogin() still runs when no
				// uid comes back.
				if (data!=null && !TextUtils.isEmpty(data.getStringExtra("uid"))) {
					String uid = data.getStringExtra("uid");
					switch (loginPo.getType()) {
					case QQ:
						loginPo.setQqId(uid);
						break;
					case SINA:
						loginPo.setSinaId(uid);
						break;
					case WX:
						loginPo.setWxId(uid);
						break;
					default:
						break;
					}
				}
				otherLogin();
				break;
			default:
				break;
			}
		}
		// Every result is passed to the Weibo button, outside the RESULT_OK check, so its sign-in
		// callback can complete.
		if (sina!=null) sina.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 收到新的Intent时处理微信登录。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the current one, so weiXinLogin() reads the "openid_wx" extra
		// that WeChat just delivered.
		this.setIntent(intent);
		weiXinLogin();
	}
	
	// 监听输入内容
	private TextWatcher whiteText = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			// After each edit, the whole user name text is set to the white color span.
			if (s.length()>0) {
				ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.color_FFFFFF));
				s.setSpan(color, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.charAt(s.length()-1);
			}
		}
	};

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press only shows a toast. Any later press finishes the screen and exits
		// the app.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isOut++;
			if (isOut==1) {
				Util.toastMessage(this, "再按一次，退出系统");
			}else{
				finish();
				MainService.exitApp(this);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	// 获取微信OPENID登录
	private void weiXinLogin() {
		// Runs only when a WeChat open id extra is present. An empty value means no WeChat result
		// is pending.
		String unionId = getIntent().getStringExtra("openid_wx");
		if (!TextUtils.isEmpty(unionId)) {
			loginPo = LoginData.readOpenId(LoginActivity.this);
			loginPo.setType(WX);
			loginPo.setNike(getIntent().getStringExtra("nickname"));
			// bind() runs when no WeChat user id is stored, when no old open id is stored, or when
			// the stored old and new open ids differ. In both branches the old open id is set to
			// the value just received.
			if (TextUtils.isEmpty(loginPo.getWxId()) || TextUtils.isEmpty(loginPo.getOpenIdWxOld()) || !loginPo.getOpenIdWxOld().equals(loginPo.getOpenIdWxNew())) {
				loginPo.setOpenIdWxOld(unionId);
				bind();
			}else{
				loginPo.setOpenIdWxOld(unionId);
				otherLogin();
			}
			// Clears the extra so the same WeChat result is not handled a second time.
			getIntent().putExtra("openid_wx", "");
		}
	}
	
	private void getMessage(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				try {
					// A null params map is passed because the statistics request takes no
					// arguments. On success the counters are cached in ShareData for offline
					// fallback.
					JSONObject json = new JSONObject(HttpUtil.connectNet("getOnlineNum.aspx", null, LoginActivity.this));
					bundle.putString("userNum", json.getString("userNum"));
					bundle.putString("queNum", json.getString("queNum"));
					//共享统计量
					ShareData.setUserNumber(LoginActivity.this, json.getString("userNum"));
					ShareData.setUseNumber(LoginActivity.this, json.getString("queNum"));
				}catch (Exception e) {
					e.printStackTrace();
					String userNumber = ShareData.getUserNumber(LoginActivity.this);
					String useNumber = ShareData.getUseNumber(LoginActivity.this);
					// With no cached value, a random count is used: 100000 to 109999 for users and
					// 1000000 to 1099999 for questions. For example, Math.random() returning 0.5
					// gives 105000 users.
					if (userNumber==null) userNumber = (int)(Math.random()*10000+100000)+"";
					if (useNumber==null) useNumber = (int)(Math.random()*100000+1000000)+"";
					bundle.putString("userNum", userNumber);
					bundle.putString("queNum", useNumber);
				}finally{
					// Done in finally, so the handler gets code 1 with either the live or the
					// fallback counters.
					msg.setData(bundle);
					msg.what =1;
					handler.sendMessage(msg);
				}
			}
		 }).start();
	}
	
	//第一次联登陆，绑定信息
	private void bind() {
		params.clear();
		// The stored user id is sent only if present, so the server can tie the new open id to an
		// existing account.
		if (!TextUtils.isEmpty(loginPo.getuId())) params.put("uid", loginPo.getuId());
		switch (loginPo.getType()) {
		case QQ:
			params.put("openid", loginPo.getOpenIdQQ());
			break;
		case SINA:
			params.put("openid", loginPo.getOpenIdSina());
			break;
		case WX:
			// WeChat binds with the "new" open id, while weiXinLogin() above has just set the
			// "old" one.
			params.put("openid",loginPo.getOpenIdWxNew());
			break;
		default:
			break;
		}
		// The type is sent as its numeric text: "1" for QQ, "2" for Weibo, "3" for WeChat.
		params.put("type", loginPo.getType() + "");
		new Thread(new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				try{
					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", HttpUtil.connectNet("bind.aspx", params, LoginActivity.this));
					msg.setData(bundle);
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					msg.what = 6;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	//第三方登陆
	private void otherLogin(){
		// Nothing is sent when the network check fails, and the dialog opened by the caller is
		// left showing.
		if (MainService.checkNet(this, true)) {
			params.clear();
			if(loginPo.getType() == QQ) {
				if (!TextUtils.isEmpty(loginPo.getQqId())) params.put("userId", loginPo.getQqId());
				params.put("openId", loginPo.getOpenIdQQ());
			} else if (loginPo.getType() == SINA) {
				if (!TextUtils.isEmpty(loginPo.getSinaId())) params.put("userId", loginPo.getSinaId());
				params.put("openId", loginPo.getOpenIdSina());
			} else if (loginPo.getType() == WX) {
				if (!TextUtils.isEmpty(loginPo.getWxId())) params.put("userId", loginPo.getWxId());
				params.put("openId", loginPo.getOpenIdWxNew());
			} else return;
			params.put("loginType", loginPo.getType()+"");
			params.put("token", loginPo.getToken());
			if (!TextUtils.isEmpty(loginPo.getNike())) params.put("nickname", loginPo.getNike());
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNum = null;
			if (tm!=null && !TextUtils.isEmpty(tm.getLine1Number())) {
				phoneNum = tm.getLine1Number();
				// The mainland country prefix is removed from the phone number. For example,
				// "+8613800000000" becomes "13800000000". An empty or unavailable number leaves
				// "phoneNum" out.
				if(phoneNum.indexOf("+86")!=-1) phoneNum = phoneNum.replace("+86", "");
			}
			if (phoneNum!=null) params.put("phoneNum", phoneNum);
			new Thread(new Runnable(){
				@Override
				public void run() {
					Message msg = new Message();
					try{
						Bundle bundle = new Bundle();
						bundle.putString("jsonstr", HttpUtil.connectNet("otherLogin.aspx", params, LoginActivity.this));
						msg.setData(bundle);
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						// Code 3 is always sent, even when the request threw. The handler then
						// judges success by HttpUtil.getUserId() and by parsing the reply.
						msg.what = 3;
						handler.sendMessage(msg);
					}
				}
			}).start();
		}
	}
}
