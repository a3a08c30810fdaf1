/*
 * Shows and edits the signed-in user's profile. getUserInfo runs a request on a worker thread, and
 * the Handler then applies the JSON reply to the form on the main thread. The first call sends no
 * parameters and loads the profile. Submit validates the form, fills params and calls getUserInfo
 * again, so an update's reply goes through the same path. getbitmap downloads the avatar on
 * another thread and hands the decoded image over through the bitmap field, using message 2.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivavex.util.CircularImage;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UserInfoActivity extends Activity {

	private RadioButton back;
	private CircularImage headerImg;
	private EditText userName;
	private EditText eAddress;
	private EditText nickName;
	private EditText oldPassword;
	private EditText newPassword1;
	private EditText newPassword2;
	private TextView male;
	private TextView female;
	private TextView job;
	private EditText school;
	private EditText field;
	private TextView submit;
	private TableRow oldRow;

	/**
	 * Handles three message codes: 1 is a profile reply, 2 means an avatar bitmap is ready, and 3
	 * means a job was picked from the list.
	 */
	private Handler handler;
	/**
	 * Request parameters shared by submit and the worker thread. When empty, the request is sent
	 * with null, which is a plain fetch.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	/**
	 * Index into jobes chosen in the job dialog. Since it comes from the dialog items, it stays
	 * within 0 to 5.
	 */
	private int jobIndex = 0;
	private String[] jobes = { "学生", "银行业", "保险业", "投资业", "会计/审计业", "其他业" };
	private String imgUrl;
	/**
	 * The current password from the reply, or null when the account has none. It decides whether
	 * submit asks for the old password.
	 */
	private String pw;
	/**
	 * Gender code sent as "sex": 1 selects male and 2 selects female. It starts at 2 until the
	 * reply or a click changes it.
	 */
	private int sex = 2;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userinfo);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (Thread.currentThread().isInterrupted()) {

				} else {
					JSONObject obj;
					switch (msg.what) {
					case 1:
						try {
							// If the request threw, the message carries no bundle. Parsing the
							// missing string then fails into the catch, which closes the screen.
							obj = new JSONObject(msg.getData().getString(
									"jsonstr"));
							// An "error" key in the reply is reported as a wrong old password. The
							// finally block still dismisses the progress dialog.
							if (obj.has("error")) {
								Util.toastMessage(UserInfoActivity.this, "原密码错误");
								break;
							}
							// getString throws when a key is absent, so a reply missing any of
							// these fields lands in the catch and finishes the activity.
							imgUrl = obj.getString("img");
							if (!TextUtils.isEmpty(imgUrl))
								getbitmap(imgUrl);
							String tel = obj.getString("tel");
							// With no phone number on the server, the field is enabled only if it
							// is still empty, meaning the device did not supply a line number in
							// onCreate.
							if (TextUtils.isEmpty(tel)) {
								String str = userName.getText().toString();
								if (TextUtils.isEmpty(str)) {
									userName.setEnabled(true);
								}
							} else {
								userName.setText(tel);
							}
							String email = obj.getString("email");
							if (!TextUtils.isEmpty(email)) {
								eAddress.setText(email);
							}
							String nn = obj.getString("nn");
							if (!TextUtils.isEmpty(nn)) {
								nickName.setText(nn);
							}
							String sexValue = obj.getString("sex");
							if (!TextUtils.isEmpty(sexValue)) {
								Drawable select = getResources().getDrawable(
										R.drawable.option2);
								select.setBounds(0, 0,
										select.getMinimumWidth(),
										select.getMinimumHeight());
								Drawable unselect = getResources().getDrawable(
										R.drawable.option);
								unselect.setBounds(0, 0,
										unselect.getMinimumWidth(),
										unselect.getMinimumHeight());
								// Only "1" means male; any other non-empty value selects female.
								// Without an avatar URL, a default image matching the gender is
								// fetched.
								if (sexValue.equals("1")) {
									male.setCompoundDrawables(select, null,
											null, null);
									female.setCompoundDrawables(unselect, null,
											null, null);
									sex = 1;
									if (TextUtils.isEmpty(imgUrl))
										getbitmap("http://img.avatar-cdn.example/img/headImg/pc_male.gif");
								} else {
									female.setCompoundDrawables(select, null,
											null, null);
									male.setCompoundDrawables(unselect, null,
											null, null);
									if (TextUtils.isEmpty(imgUrl))
										getbitmap("http://img.avatar-cdn.example/img/headImg/pc_female.gif");
									sex = 2;
								}
							}
							pw = obj.getString("pw");
							// Account without a password of its own (pw ""): no old password is asked for
							if (TextUtils.isEmpty(pw)) {
								// With pw null, submit skips the "unchanged" shortcut. Such an
								// account must therefore enter and confirm a new password before
								// anything can be saved.
								pw = null;
								oldRow.setVisibility(View.GONE);
							} else {
								oldRow.setVisibility(View.VISIBLE);
							}
							String jobStr = obj.getString("job");
							if (!TextUtils.isEmpty(jobStr)) {
								job.setText(jobStr);
							}
							String schoolValue = obj.getString("school");
							if (!TextUtils.isEmpty(schoolValue)) {
								school.setText(schoolValue);
							}
							String fieldValue = obj.getString("field");
							if (!TextUtils.isEmpty(fieldValue)) {
								field.setText(fieldValue);
							}
						} catch (Exception e) {
							e.printStackTrace();
							finish();
						} finally {
							Util.dismissDialog();
						}
						break;
					case 2:
						// bitmap was written by the download thread. It is cleared after display
						// so a stale image is not shown twice.
						if (bitmap != null)
							headerImg.setImageBitmap(bitmap);
						bitmap = null;
						break;
					case 3:
						job.setText(jobes[jobIndex]);
						break;
					}
				}
			}
		};
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Safe to call before the views are looked up: the reply is handled by the main thread's
		// Handler, which cannot run until onCreate returns.
		getUserInfo();
		back = (RadioButton) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		headerImg = (CircularImage) findViewById(R.id.headerImg);
		userName = (EditText) findViewById(R.id.userName);
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (!TextUtils.isEmpty(tm.getLine1Number()))
				userName.setText(tm.getLine1Number());
		}
		eAddress = (EditText) findViewById(R.id.eAddress);
		nickName = (EditText) findViewById(R.id.nickName);
		oldPassword = (EditText) findViewById(R.id.oldPassword);
		oldRow = (TableRow) findViewById(R.id.old_password_row);
		newPassword1 = (EditText) findViewById(R.id.newPassword1);
		newPassword2 = (EditText) findViewById(R.id.newPassword2);
		ChangeSexClick csc = new ChangeSexClick();
		male = (TextView) findViewById(R.id.male);
		male.setOnClickListener(csc);
		female = (TextView) findViewById(R.id.female);
		female.setOnClickListener(csc);
		job = (TextView) findViewById(R.id.job);
		job.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(UserInfoActivity.this)
						.setTitle("选择职业")
						.setItems(jobes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										jobIndex = which;
										Message msg = new Message();
										msg.what = 3;
										handler.sendMessage(msg);
									}
								}).show();
			}
		});
		school = (EditText) findViewById(R.id.school);
		field = (EditText) findViewById(R.id.field);
		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cleared on every click, so values from a rejected attempt, such as oldPw, are
				// never sent. A validation failure can leave params half-filled until the next
				// click.
				params.clear();
				// Marks the request as an update rather than a fetch.
				params.put("isUp", "1");
				String un = userName.getText().toString();
				if (TextUtils.isEmpty(un)) {
					Util.toastMessage(UserInfoActivity.this, "手机号不能为空");
					return;
				}
				if (!Util.isMobile(un)) {
					Util.toastMessage(UserInfoActivity.this, "手机号格式错误");
					return;
				}
				params.put("tel", un);
				String email = eAddress.getText().toString();
				if (TextUtils.isEmpty(email)) {
					Util.toastMessage(UserInfoActivity.this, "邮箱不能为空");
					return;
				}
				if (!Util.isEmail(email)) {
					Util.toastMessage(UserInfoActivity.this, "邮箱格式错误");
					return;
				}
				params.put("email", email);
				String nn = nickName.getText().toString();
				if (TextUtils.isEmpty(nn)) {
					Util.toastMessage(UserInfoActivity.this, "昵称不能为空");
					return;
				}
				params.put("nn", nn);
				// Concatenation turns the code into "1" or "2".
				params.put("sex", sex + "");
				String np1 = newPassword1.getText().toString();
				// When the account has a password and the first new-password box is empty, no
				// password fields are sent. newPassword2 is not checked in that case.
				if (pw != null && TextUtils.isEmpty(np1)) {
					// password left unchanged
				} else {
					if (pw != null) {
						String old = oldPassword.getText().toString();
						if (TextUtils.isEmpty(old)) {
							Util.toastMessage(UserInfoActivity.this, "请输入原密码");
							return;
						}
						params.put("oldPw", old);
					}
					String np2 = newPassword2.getText().toString();
					if (TextUtils.isEmpty(np2)) {
						Util.toastMessage(UserInfoActivity.this, "请确认新密码");
						return;
					}
					// Both entries must be at least 6 characters. For example, "abc12" fails here
					// even when both boxes match.
					if (np1.length() < 6 || np2.length() < 6) {
						Util.toastMessage(UserInfoActivity.this, "密码长度不能少于6位");
						return;
					}
					if (!np1.equals(np2)) {
						Util.toastMessage(UserInfoActivity.this, "两次密码不一致");
						return;
					}
					params.put("pw", np1);
				}
				String jobStr = job.getText().toString();
				if (!TextUtils.isEmpty(jobStr)) {
					params.put("job", jobStr);
				}
				String sl = school.getText().toString();
				if (!TextUtils.isEmpty(sl)) {
					params.put("school", sl);
				}
				String fl = field.getText().toString();
				if (!TextUtils.isEmpty(fl)) {
					params.put("field", fl);
				}
				// Sends the update. The reply is handled by case 1 like a fetch, so the form is
				// refilled from the server's answer.
				getUserInfo();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly and reports the key as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("static-access")
	private void getUserInfo() {
		// Shows a progress dialog. The finally block in case 1 dismisses it, whether parsing
		// succeeds or fails.
		Util.showDialog(UserInfoActivity.this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Bundle bundle = new Bundle();
					String json = HttpUtil.connectNet("getUserInfo.aspx",
							((params != null) && (!params.isEmpty())) ? params
									: null,UserInfoActivity.this);
					bundle.putString("jsonstr", json);
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Set in finally so a reply message is always posted. This ensures the dialog
					// is dismissed even when the network call throws.
					msg.what = 1;
					handler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * Downloads and decodes an image, then posts message 2. A failure posts nothing, so the
	 * current avatar stays.
	 */
	private void getbitmap(final String imageUri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				URL myFileUrl;
				try {
					myFileUrl = new URL(imageUri);

					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();

					InputStream is = conn.getInputStream();
					// Stored in a field, not in the message. The Handler reads it when it
					// processes code 2.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Shared by the male and female views. Any view other than male is treated as female and sets
	 * sex to 2.
	 */
	private class ChangeSexClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			Drawable select = getResources().getDrawable(R.drawable.option2);
			select.setBounds(0, 0, select.getMinimumWidth(),
					select.getMinimumHeight());
			Drawable unselect = getResources().getDrawable(R.drawable.option);
			unselect.setBounds(0, 0, unselect.getMinimumWidth(),
					unselect.getMinimumHeight());
			if (v.getId() == R.id.male) {
				male.setCompoundDrawables(select, null, null, null);
				female.setCompoundDrawables(unselect, null, null, null);
				sex = 1;
			} else {
				female.setCompoundDrawables(select, null, null, null);
				male.setCompoundDrawables(unselect, null, null, null);
				sex = 2;
			}

		}
	}

}
