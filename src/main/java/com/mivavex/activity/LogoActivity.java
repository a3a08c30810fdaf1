/*
 * Shows a splash image fading in, asks the server for the latest version code and then either
 * moves on or downloads and opens a new package. Worker threads never navigate themselves; they
 * post one message each to the handler, which runs on the main thread: 1 carries the version JSON,
 * 2 means the download finished and 3 means no network or a failed step. The handler, onRestart
 * and the no-network path share the same rule for the next screen: login, or the About screen on
 * first entry. apkName must be completed in case 1 before downFile runs, so that update() opens
 * the same file that was written.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.mivavex.service.MainService;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LogoActivity extends Activity {
	/**
	 * Next screen to start; it is replaced by the About screen whenever the first-enter flag in
	 * ShareData is not 1, and that flag is set to 1 at the same moment.
	 */
	private Intent inte;
	private Handler handler;
	private ImageView imageView;

	/**
	 * Set by the download thread just before it posts message 2; read and cleared in onRestart.
	 */
	private boolean isUpdate = false;
	/**
	 * Case 1 appends the server version and ".apk" to this prefix, so version 15 gives
	 * "com_sample_ck_15.apk".
	 */
	String apkName = "com_sample_ck_";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);

		@SuppressWarnings("deprecation")
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int densityDpi = metric.densityDpi;

		// Stored as 1 above 300 dpi and 0 otherwise: 320 gives 1 and 240 gives 0.
		ShareData.setIsBig(LogoActivity.this, densityDpi > 300 ? 1 : 0);

		inte = new Intent(this, LoginActivity.class);

		imageView = (ImageView) findViewById(R.id.logo_bg);

		// Receives every result from hasNewVersion and downFile; handling happens on the main
		// thread, so it can show screens and close this one.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!Thread.currentThread().isInterrupted()) {// 线程未被中断
					int version;
					switch (msg.what) {
					case 1:
						try {
							JSONObject json = new JSONObject(msg.getData().getString("jsonstr"));
							version = json.getInt("version");

							int currentCode = getVerCode(LogoActivity.this);
							// Only equality counts as up to date; any other server code, higher or
							// lower, leads to a download.
							if (currentCode == version) {// 已经是最新版本了
								if (ShareData.getIsFirstEnter(LogoActivity.this) != 1) {
									ShareData.setIsFirstEnter(LogoActivity.this, 1);
									inte = new Intent(LogoActivity.this, AboutActivity.class);
								}
								startActivity(inte);
								finish();
							} else {
								apkName = apkName + version + ".apk";
								// The download address comes from the system property
								// "mivavex.apk", with the given URL as the default.
								downFile(System.getProperty("mivavex.apk", "http://www.sample.example/ck/downapk"));
							}
						} catch (Exception e) {
							e.printStackTrace();

							startActivity(inte);
							finish();
						}
						break;
					case 2:
						Util.dismissDialog();
						// The progress dialog shown by downFile is closed before the installer is
						// opened.
						update();
						break;
					// Reached from a missing network at animation end, a failed version check or a
					// failed download; the app moves on without updating.
					case 3:
						Util.dismissDialog();
						if (ShareData.getIsFirstEnter(LogoActivity.this) != 1) {
							ShareData.setIsFirstEnter(LogoActivity.this, 1);
							inte = new Intent(LogoActivity.this, AboutActivity.class);
						}
						startActivity(inte);
						finish();
						break;
					}
				}
			}
		};

		// The logo fades from 10% to full opacity over 2500 ms.
		final AlphaAnimation alpha = new AlphaAnimation(0.1F, 1.0F);
		alpha.setDuration(2500);// 设置动画过渡时间
		imageView.startAnimation(alpha);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (MainService.checkNet(LogoActivity.this, false)) {// 检测有没有网络
					// With a network, the version check runs during the fade and its message
					// decides navigation.
					hasNewVersion();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without a network, navigation waits for the end of the fade and then takes the
				// no-update path of case 3.
				if (!MainService.checkNet(LogoActivity.this, false)) {// 检测有没有网络
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}
			}
		});

	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	public int getVerCode(Context context) {
		// Fallback returned when the package lookup fails.
		int verCode = 12;
		try {
			verCode = context.getPackageManager().getPackageInfo("com.mivavex.activity", 12).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return verCode;
	}

	private void hasNewVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				// The finally block makes sure exactly one message, 1 or 3, reaches the handler.
				try {
					Bundle bundle = new Bundle();
					bundle.putString("jsonstr", HttpUtil.connectNet("checkVersion.aspx", null, LogoActivity.this));
					msg.setData(bundle);
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 3;
				} finally {
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	public void updateApk() {
	}

	/*
	 * 从服务器中下载文件
	 */
	public void downFile(final String url) {
		// Cases 2 and 3 of the handler dismiss this dialog.
		Util.showDialog(this, "软件更新...");
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				Message msg = new Message();
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);
					// Any status other than 200 is thrown as an IOException, so the download ends
					// as message 3.
					if (response.getStatusLine().getStatusCode() != 200) {
						throw new IOException(response.getStatusLine().toString());
					}
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					if (is != null) {
						// 存在应用自己的目录，别的应用改不了；安装程序只能读
						fileOutputStream = openFileOutput(apkName, MODE_WORLD_READABLE);
						// The body is copied in blocks of up to 1024 bytes until read returns -1.
						byte[] b = new byte[1024];
						int charb = -1;
						while ((charb = is.read(b)) != -1) {
							fileOutputStream.write(b, 0, charb);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					// Set before message 2 is sent, so that onRestart continues once the user
					// comes back from the installer.
					isUpdate = true;
					msg.what = 2;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 3;// 下载失败，不更新
				} finally {
					// Close errors are ignored so that the message below is still sent.
					try {
						if (is != null) {
							is.close();
						}
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					} catch (IOException e) {
					}
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file is found by the same apkName that openFileOutput wrote in downFile.
		intent.setDataAndType(Uri.fromFile(getFileStreamPath(apkName)), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is cleared first, so that leaving the installer moves on only once.
		if (isUpdate) {// 是否执行更新
			isUpdate = false;
			if (ShareData.getIsFirstEnter(LogoActivity.this) != 1) {
				ShareData.setIsFirstEnter(LogoActivity.this, 1);
				inte = new Intent(LogoActivity.this, AboutActivity.class);
			}
			startActivity(inte);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips the default key handling in super, so the splash screen is not left by
		// pressing back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
