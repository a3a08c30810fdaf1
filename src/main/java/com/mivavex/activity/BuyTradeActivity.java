/*
 * Purchase screen that loads prices for the current trade id, lets the user tick the subject and
 * the bPrice item, caps how many coins are spent, then submits an order and, when the server asks
 * for it, passes the returned order string to Alipay's PayTask. Each network call runs on its own
 * thread and posts a Message to the single handler, which switches on what: 1 price data, 2
 * agreement text, 4 order result, 5 payment result. The selection lives in userKprice and
 * userBprice, where 0 means not chosen and any other value is the server price. status decides
 * what a tap on the subject may do.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.Util;
import com.mivavex.util.alipay.Result;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class BuyTradeActivity extends Activity{

	private EditText userTip;
	private TextView buySubject,agreement,seeagreement,submit,surplusTip,buyBaoguo,bgPicture,buyBaoguoText;
	private TableRow agreementRow;
	private RadioButton back;
	/**
	 * kPrice, bPrice and tipPrice hold the server values from reply 1, with tipPrice being the
	 * coin balance. The user* fields hold what is chosen, and userTipPrice holds the coins to
	 * spend after capping.
	 */
	private double kPrice = 0.0,userKprice = 0.0,bPrice = 0.0,userBprice = 0.0,tipPrice = 0.0,userTipPrice = 0.0;
	/**
	 * 4 is the starting value and the only one that lets the subject be ticked or unticked; 3
	 * shows it ticked and blocks toggling.
	 */
	private int status = 4;//订单状态 -1 服务器异常 0 购买过当前科目，无需重复购买 1 当前帐号有退费申请单正在处理，禁止购买科目 2 满足退费条件
	private String tradeName,aPrice;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buytrade);
		// Built with the no-arg constructor inside onCreate, so handleMessage runs on the main
		// thread and the worker threads reach the views only through it.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(!Thread.currentThread().isInterrupted()){
					// Every reply closes the progress dialog opened by the request that produced
					// it, before its case runs.
					Util.dismissDialog();
					switch (msg.what) {
					case 1:
						try {
							String json = msg.getData().getString("jsonstr");
							JSONObject obj = new JSONObject(json);
							status = obj.getInt("status");
							// Any status below 3 shows a toast and leaves the switch, so no prices
							// are filled in. A value not listed, such as -2, keeps the default
							// network error text.
							if(status<3){
								String str = "网络异常";
								switch (status) {
								case 0:
									str = "已经买过当前科目";
									break;
								case 1:
									str = "退费申请处理中";
									break;
								case 2:
									str = "满足退费条件，您可以退费";
									break;
								case -1:
									str = "服务异常";
									break;

								default:
									break;
								}
								Util.toastMessage(BuyTradeActivity.this, str);
								break;
							}else if(status == 3){
								Drawable select = BuyTradeActivity.this.getResources().getDrawable(R.drawable.checkbox2);
								select.setBounds(0, 0, select.getMinimumWidth(), select.getMinimumHeight());
								buySubject.setCompoundDrawables(select, null, null, null);
							}
							// Reached for status 3 or above; the prices and the three formatted
							// texts are filled from the same object.
							kPrice = obj.getDouble("kprice");
							tradeName = obj.getString("tname");
							buySubject.setText(getBuySubject(buySubject, tradeName, obj.getDouble("oprice"), kPrice, obj.getString("dtime")));
							bPrice = obj.getDouble("bprice");
							tipPrice = obj.getDouble("tprice");
							buyBaoguoText.setText(getBuyBaoguoText(bPrice));
							surplusTip.setText(getSurplusTip(tipPrice));
						} catch (Exception e) {
							// A failed request sends its message without data, so json is null and
							// parsing throws here, which closes the screen.
							e.printStackTrace();
							finish();
						}
						break;
					case 2:
						// A screen already left shows no agreement: its window is gone.
						if(!isFinishing() && !TextUtils.isEmpty(msg.getData().getString("jsonstr"))){
							View agreementView=LayoutInflater.from(BuyTradeActivity.this).inflate(R.layout.agreement, null);
							TextView tv = (TextView) agreementView.findViewById(R.id.amContnet);
							tv.setText(Html.fromHtml(msg.getData().getString("jsonstr")));
							new AlertDialog.Builder(BuyTradeActivity.this).
							            setView(agreementView).
							            setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
							}).create().show();
							} 
						break;
					case 3://finish
						finish();
						break;
					case 4:
						try {
							String json = msg.getData().getString("jsonstr");
							JSONObject obj = new JSONObject(json);
							// A status of "success" ends the purchase at once. Any other non-empty
							// value is taken as an order string for PayTask. An empty value or a
							// parse error skips the break inside the branch and reaches the
							// failure toast.
							json = obj.getString("status");
							if(!TextUtils.isEmpty(json)){
								if(json.equals("success")){
									Util.toastMessage(BuyTradeActivity.this, "购买成功！");
									finish();
								}else{
									final String orderInfo = json;
									// pay blocks, so it runs off the main thread. Its result
									// returns as what 5 with the raw string in msg.obj rather than
									// in a Bundle.
									new Thread(new Runnable() {
										@Override
										public void run() {
											PayTask alipay = new PayTask(BuyTradeActivity.this);
											Message msg = new Message();
											msg.what = 5;
											msg.obj = alipay.pay(orderInfo);
											handler.sendMessage(msg);
										}
									}).start();
								}
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Util.toastMessage(BuyTradeActivity.this, "创建订单失败，请稍后再试。");
						break;
					case 5:
						// Result parses the raw string, and only a resultStatus equal to "9000"
						// counts as a successful payment.
						Result resultObj = new Result((String) msg.obj);
						String resultStatus = resultObj.resultStatus;
						if (TextUtils.equals(resultStatus, "9000")){
							Util.toastMessage(BuyTradeActivity.this, "购买成功！");
							finish();
						}else{
							Util.toastMessage(BuyTradeActivity.this, "支付订单失败，请稍后再试。");
						}
						break;
					default:
						break;
					}
				}
			}
		};
		back = (RadioButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		userTip = (EditText) findViewById(R.id.userTip);
		buySubject = (TextView) findViewById(R.id.buySubject);
		buySubject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(status == 4){
					TextView tv = (TextView) v;
					Drawable unselect = tv.getResources().getDrawable(R.drawable.checkbox);
					unselect.setBounds(0, 0, unselect.getMinimumWidth(), unselect.getMinimumHeight());
					Drawable select = tv.getResources().getDrawable(R.drawable.checkbox2);
					select.setBounds(0, 0, select.getMinimumWidth(), select.getMinimumHeight());
					// Unticking is only allowed while no guarantee is chosen, and it hides the
					// agreement row again. This keeps a guarantee from standing alone unless the
					// subject is already owned (status 3).
					if(userKprice==0.0){
						userKprice = kPrice;
						tv.setCompoundDrawables(select, null, null, null);
					}else if(userBprice==0){
						userKprice = 0.0;
						tv.setCompoundDrawables(unselect, null, null, null);
						agreementRow.setVisibility(TableRow.GONE);
					}
				}else if(status == 3){
					Util.toastMessage(BuyTradeActivity.this, "已经购买过！");
				}
			}
		});
		buyBaoguo = (TextView) findViewById(R.id.buyBaoguo);
		bgPicture = (TextView) findViewById(R.id.bgPicture);
		buyBaoguoText = (TextView) findViewById(R.id.buyBaoguoText);
		agreementRow = (TableRow) findViewById(R.id.agreement_row);
		// One listener is shared by three views, and tapping any of them only reveals the
		// agreement row; the actual tick of bPrice happens in the agreement listener.
		BaoGuoClick bgc = new BaoGuoClick();
		buyBaoguo.setOnClickListener(bgc);
		bgPicture.setOnClickListener(bgc);
		buyBaoguoText.setOnClickListener(bgc);
		agreement = (TextView) findViewById(R.id.agreement);
		agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				Drawable unselect = tv.getResources().getDrawable(R.drawable.checkbox);
				unselect.setBounds(0, 0, unselect.getMinimumWidth(), unselect.getMinimumHeight());
				Drawable select = tv.getResources().getDrawable(R.drawable.checkbox2);
				select.setBounds(0, 0, select.getMinimumWidth(), select.getMinimumHeight());
				// The agreement and buyBaoguo icons always change together. Unticking also hides
				// the row, so it has to be opened again through BaoGuoClick.
				if(userBprice == 0){
					userBprice = bPrice;
					buyBaoguo.setCompoundDrawables(select, null, null, null);
					tv.setCompoundDrawables(select, null, null, null);
				}else{
					userBprice = 0;
					buyBaoguo.setCompoundDrawables(unselect, null, null, null);
					tv.setCompoundDrawables(unselect, null, null, null);
					agreementRow.setVisibility(TableRow.GONE);
				}
			}
		});
		seeagreement = (TextView) findViewById(R.id.seeagreement);
		seeagreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.showDialog(BuyTradeActivity.this, null);
				// On a network error an empty string is sent, so case 2 skips the dialog but still
				// closes the progress dialog.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						Bundle bundle = new Bundle();  
						try {
							bundle.putString("jsonstr", HttpUtil.connectNet("getAm.aspx", null, BuyTradeActivity.this));
						} catch (Exception e) {
							e.printStackTrace();
							bundle.putString("jsonstr", "");
						}finally{
							 msg.setData(bundle);
							 msg.what = 2;
							 handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});
		surplusTip = (TextView) findViewById(R.id.surplusTip);
		submit = (TextView) findViewById(R.id.submit);
		initData();
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = userTip.getText().toString();
				if(!TextUtils.isEmpty(str)){
					try {
						// Non-numeric input lands in the catch and counts as 0 coins.
						userTipPrice = Double.parseDouble(str);
						// The coin input is capped first at the balance from the server, then at
						// the chosen subject price plus the chosen guarantee price. For example, with
						// kPrice 100 chosen, no guarantee, balance 200 and input 150, the value becomes 100.
						if(userTipPrice>tipPrice){
							// The cast truncates the text shown: a balance of 12.5 puts 12 in the
							// box, while userTipPrice keeps 12.5.
							userTip.setText((int)tipPrice+"");
							userTipPrice = tipPrice;
						}
						double dd = userKprice+userBprice;
						if(dd<=userTipPrice){
							userTip.setText(dd+"");
							userTipPrice = dd;
						}
					} catch (Exception e) {
						e.printStackTrace();
						userTipPrice = 0.0;
					}
				}else{
					userTipPrice = 0.0;
				}
				// Cash due is the chosen total minus the coins, never below 0. With kPrice 100,
				// bPrice 30 and 50 coins, bd4 is 130, and bd5 is 80, shown as "80" because the
				// pattern "0.##" drops trailing zeros and keeps at most two decimals.
				BigDecimal bd1 = new BigDecimal(userKprice);
				BigDecimal bd2 = new BigDecimal(userBprice);
				BigDecimal bd3 = new BigDecimal(userTipPrice);
				BigDecimal bd4 = bd1.add(bd2);
				// With nothing ticked no dialog is shown and no order is sent.
				if(bd4.doubleValue()==0)return;
				BigDecimal bd5 = new BigDecimal(0);
				// compareTo returns 1 only when the total is greater than the coins. Otherwise the
				// cash stays 0, as when the coins cover the whole amount.
				if(bd4.compareTo(bd3)==1){
					bd5 = bd4.subtract(bd3);
				}
				final DecimalFormat df = new DecimalFormat("0.##");
				aPrice = df.format(bd5.doubleValue());
				// orderName only feeds the confirmation text and is not sent to the server.
				String orderName = tradeName;
				if(userKprice>0){
					if(userBprice>0){
						orderName = "卧考"+tradeName+"科目+保过符";
					}else{
						orderName = "卧考"+tradeName+"科目";
					}
				}else if(userBprice>0){
					orderName = "卧考"+tradeName+"保过符";
				}
				StringBuilder sb = new StringBuilder("亲，购买"+orderName+"\n需要支付");
				if(userTipPrice>0){
					// The coin count is truncated to a whole number for display, while the exact
					// value is what gets submitted.
					sb.append("外快比：").append(bd3.intValue()).append("个及");
				}
				sb.append("现金：").append(aPrice).append("元\n");
				new AlertDialog.Builder(BuyTradeActivity.this).
			                setMessage(sb.toString()).
			                setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                	public void onClick(DialogInterface dialog, int which) { 
			                		// The amounts are formatted with the same "0.##" pattern as
			                		// aPrice and are read when the button is pressed, after
			                		// capping.
			                		addOrder(df.format(userKprice),df.format(userBprice),df.format(userTipPrice));
								}
			                }).
			                setNegativeButton("取消", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {}
				            }).create().show();
			}
		});
	}
	
	/**
	 * The row opens only when bPrice is not yet chosen, the server offers a positive bPrice, and
	 * the subject is either owned (status 3) or ticked.
	 */
	private class BaoGuoClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(userBprice==0&&bPrice>0&&(status == 3||userKprice!=0))agreementRow.setVisibility(TableRow.VISIBLE);
		}
	}
	
	/**
	 * Sends only the trade id. A failure leaves the message without data, which makes case 1 close
	 * the screen.
	 */
	private void initData(){
		Util.showDialog(BuyTradeActivity.this, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Bundle bundle = new Bundle();  
					Map<String,String> map = new HashMap<String, String>();
					map.put("tid", HttpUtil.getTradeId());
					bundle.putString("jsonstr", HttpUtil.connectNet("getTradePrice.aspx", map, BuyTradeActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					msg.what = 1;
					handler.sendMessage(msg);
				 }
			}
		}).start();
	}
	
	/**
	 * tradeName is enlarged 1.5 times. The rest is set at normal size, starting after the two line
	 * breaks, so a two-character tradeName gets the range 0–2 and the second span starts at 4.
	 */
	private SpannableString getBuySubject(View view,String tradeName,double shamPrice,double truePrice,String time){
		String str = tradeName+"\n\n体验价："+truePrice+"元　原价："+shamPrice+"元\n\n课程到期日期："+time;
		SpannableString ss = new SpannableString(str);
		ss.setSpan(new RelativeSizeSpan(1.5f),0,tradeName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(1f),tradeName.length()+2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
	
	/**
	 * The price line is enlarged 1.2 times and coloured. The explanation after the two line breaks
	 * is shrunk to 0.8 and set in grey.
	 */
	private SpannableString getBuyBaoguoText(double price){
		String first = "价格："+price+"元";
		String str = first+"\n\n保过符是卧考对您的最好承诺，只要您满足两点：一、预测分达到70分；二、在课程有效期内参加过考试，而未通过考试，卧考将对当前订单进行全额退款！";
		SpannableString ss = new SpannableString(str);
		ss.setSpan(new RelativeSizeSpan(1.2f),0,first.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#DD9941")),0,first.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(0.8f),first.length()+2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#404040")),first.length()+2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}
	
	/**
	 * Three colour spans mark the label, the number and the trailing text. The number uses the
	 * default double text, so a balance of 200 shows as "200.0".
	 */
	private SpannableString getSurplusTip(double sTip){
		String first = "剩余";
		String str = first+sTip;
		String str2 = str+"外快币　使用";
		SpannableString ss = new SpannableString(str2);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#404040")),0,first.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#DD9941")),first.length(),str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#404040")),str.length(), str2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return ss;
	}
	
	/**
	 * 提交订单
	 */
	 public void addOrder(String kprice,String bprice,String tprice) {
		 // The map is final because the worker thread reads it after this method returns.
		 final HashMap<String,String> param = new HashMap<String, String>();
		 param.put("tid", HttpUtil.getTradeId());
		 param.put("kprice", kprice);
		 param.put("bprice", bprice);
		 param.put("tprice", tprice);
		 Util.showDialog(this, "提交订单中...");
		 new Thread(new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				try {
					Bundle bundle = new Bundle();  
					bundle.putString("jsonstr", HttpUtil.connectNet("addOrder.aspx",param,BuyTradeActivity.this));
					msg.setData(bundle);
				} catch (Exception e) {
				}finally{
					// The finally block sends what 4 even on failure. The message then has no
					// data, so case 4 fails to parse and shows the order-failure toast.
					msg.what = 4;
					handler.sendMessage(msg);
				 }
			}
		 }).start();
	 }
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly instead of going through the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
