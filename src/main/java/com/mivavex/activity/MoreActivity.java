/*
 * Builds the account screen: it fetches the user's record from the server on a background thread,
 * and a main-thread Handler fills the labels from the returned JSON. onCreate starts the first
 * fetch and wires each row to its target screen. onResume fetches again on every later return to
 * the screen. A trading platform picked in TradeActivity is remembered and sent with the next
 * fetch, and the utId saved from each reply goes with later fetches. Any failure while reading the
 * reply sends the user back through MainService.reLogin.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavex.service.MainService;
import com.mivavex.util.DataCleanManager;
import com.mivavex.util.FileUtil;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 更多
 */
@SuppressLint("HandlerLeak")
public class MoreActivity extends Activity {
    /**
     * Count of new answers from the last server reply; while it is 0, tapping the answers row only
     * shows a toast.
     */
    private int answer = 0;
    private TextView clearMemoryTv, myAskTv, userInfoTv, userMsgTv, sysMsgTv, goldRecordTv, quit, blackRoomTv,
            searcherTv, buyTradeTv;
    private TextView selectTrade;
    private LinearLayout userInfoLayout, clearMemoryLayout, userMsgLayout, sysMsgLayout, goldRecordLayout,
            myCommentLayout, myTradeLayout, userAdviceLayout, myAskLayout;
    /**
     * Platform id returned by TradeActivity; initData sends it as tId so the server switches the
     * user's trading platform.
     */
    private String newTid; // 切换交易平台
    private Handler handler = null;
    /**
     * Set false in onCreate so the first onResume, which follows immediately, does not fetch a
     * second time; later resumes fetch again.
     */
    private boolean isRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainService.addActivity(this);
        setContentView(R.layout.more);

        // Created on the UI thread, so messages from the worker in initData run here on the main
        // thread, where the views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        // A failed fetch sends a message with no bundle, so jsonstr is null here,
                        // parsing fails and the catch below calls reLogin.
                        String jsonstr = msg.getData().getString("jsonstr");
                        JSONObject obj = new JSONObject(jsonstr);
                        // 保存utId
                        ShareData.setUserTradeId(MoreActivity.this, obj.getString("utId"));// utId
                        selectTrade.setText(obj.getString("tName"));// 交易名称
                        String ask = obj.getString("ask");// 新回答
                        // A missing key or a non-numeric value throws and takes the reLogin path.
                        answer = Integer.parseInt(obj.getString("answer"));
                        // A count of "0" leaves the label empty, which the click listeners read as
                        // nothing to open; for example "3" shows 新回答：3.
                        myAskTv.setText(ask.equals("0") ? "" : "新回答：" + ask);
                        goldRecordTv.setText(obj.getString("gold") + " 外快币");// 个人外快币
                        userInfoTv.setText(obj.getString("uName"));// 个人昵称
                        String ummsg = obj.getString("ummsg");// 系统消息
                        sysMsgTv.setText(ummsg.equals("0") ? "" : "新消息：" + ummsg);
                        String ccmsg = obj.getString("ccmsg");// 回复信息
                        userMsgTv.setText(ccmsg.equals("0") ? "" : "新消息：" + ccmsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MainService.reLogin(MoreActivity.this);
                    } finally {
                        // Closes the dialog that initData opened, whether the parse succeeded or
                        // failed.
                        Util.dismissDialog();
                    }
                }
            }

        }; // handler结束

        // initData runs before the views below are looked up; this works because the reply is
        // handled on the main looper only after onCreate returns, by which time every field is
        // assigned.
        isRefresh = false;
        initData();
        selectTrade = (TextView) findViewById(R.id.selectTrade);
        selectTrade.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, TradeActivity.class);
                // Request code 1 is the one onActivityResult checks for a chosen platform.
                startActivityForResult(intent, 1);
            }
        });

        // 黑屋
        blackRoomTv = (TextView) findViewById(R.id.blackRoomTv);
        blackRoomTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, BackroomActivity.class);
                startActivity(intent);
            }
        });

        // 购买交易平台
        buyTradeTv = (TextView) findViewById(R.id.buyTradeTv);
        buyTradeTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Visitor accounts may not buy a platform, so only a toast is shown.
                if (HttpUtil.isVisitor()) {
                    Util.toastMessage(MoreActivity.this, "游客不能购买");
                } else {
                    Intent intent = new Intent(MoreActivity.this, BuyTradeActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 我的提问
        myAskTv = (TextView) findViewById(R.id.myAskTv);
        myAskLayout = (LinearLayout) findViewById(R.id.myAskLayout);
        myAskLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The label is empty when the server reported "0" new answers, so the list opens
                // only when there is something new.
                if (!TextUtils.isEmpty(myAskTv.getText().toString())) {
                    Intent myCommentIntent = new Intent(MoreActivity.this, MyCommentActivity.class);
                    myCommentIntent.putExtra("isAsk", "1");
                    startActivity(myCommentIntent);
                } else {
                    Util.toastMessage(MoreActivity.this, "暂无我的问题");
                }
            }
        });

        // 我的回答
        myCommentLayout = (LinearLayout) findViewById(R.id.myCommentLayout);
        myCommentLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Uses the parsed count rather than the label, unlike the other message rows.
                if (answer != 0) {
                    Intent myAnswerIntent = new Intent(MoreActivity.this, MyCommentActivity.class);
                    myAnswerIntent.putExtra("isAsk", "0");
                    myAnswerIntent.putExtra("talk", "0");
                    startActivity(myAnswerIntent);
                } else {
                    Util.toastMessage(MoreActivity.this, "暂无我的回答");
                }
            }
        });

        // 我的外快
        myTradeLayout = (LinearLayout) findViewById(R.id.myTradeLayout);
        myTradeLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent myCllectionTrade = new Intent(MoreActivity.this, MoreDetailActivity.class);
                // The int extra type selects what MoreDetailActivity shows: 1 here, 2 for the coin
                // record, 3 for system messages and 4 for replies.
                myCllectionTrade.putExtra("type", 1);
                startActivity(myCllectionTrade);
            }
        });

        // 外快币详情
        goldRecordTv = (TextView) findViewById(R.id.goldRecordTv);
        goldRecordLayout = (LinearLayout) findViewById(R.id.goldRecordLayout);
        goldRecordLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, MoreDetailActivity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });

        // 用户基本信息
        userInfoTv = (TextView) findViewById(R.id.userInfoTv);
        userInfoLayout = (LinearLayout) findViewById(R.id.userInfoLayout);
        userInfoLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, UserInfoActivity.class);
                startActivity(intent);
            }
        });

        // 系统消息
        sysMsgTv = (TextView) findViewById(R.id.sysMsgTv);
        sysMsgLayout = (LinearLayout) findViewById(R.id.sysMsgLayout);
        sysMsgLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(sysMsgTv.getText().toString())) {
                    Intent intent = new Intent(MoreActivity.this, MoreDetailActivity.class);
                    intent.putExtra("type", 3);
                    startActivity(intent);
                } else {
                    Util.toastMessage(MoreActivity.this, "暂无系统消息");
                }
            }
        });

        // 回复消息
        userMsgTv = (TextView) findViewById(R.id.userMsgTv);
        userMsgLayout = (LinearLayout) findViewById(R.id.userMsgLayout);
        userMsgLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!TextUtils.isEmpty(userMsgTv.getText().toString())) {
                    Intent intent = new Intent(MoreActivity.this, MoreDetailActivity.class);
                    intent.putExtra("type", 4);
                    startActivity(intent);
                } else {
                    Util.toastMessage(MoreActivity.this, "暂无回复消息");
                }
            }
        });

        // 清理缓存
        clearMemoryTv = (TextView) findViewById(R.id.clearMemoryTv);
        // Shows the size of the app's data, including the directory from FileUtil.getSDDir, as
        // text; an empty result leaves the row with nothing to clear.
        clearMemoryTv.setText(DataCleanManager.getApplicationData(this, FileUtil.getSDDir()));
        clearMemoryLayout = (LinearLayout) findViewById(R.id.clearMemoryLayout);
        clearMemoryLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clears only while a size is shown, then blanks the label so a second tap does
                // nothing.
                if (!TextUtils.isEmpty(clearMemoryTv.getText().toString())) {
                    DataCleanManager.cleanApplicationData(MoreActivity.this, FileUtil.getSDDir());
                    clearMemoryTv.setText("");
                }
            }

        });

        // 意见反馈
        userAdviceLayout = (LinearLayout) findViewById(R.id.userAdviceLayout);
        userAdviceLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, UserAdviceActivity.class);
                startActivity(intent);
            }
        });

        // 搜索
        searcherTv = (TextView) findViewById(R.id.searcherTv);
        searcherTv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreActivity.this, SearcherActivity.class);
                startActivity(intent);
            }
        });

        // 退出
        quit = (TextView) findViewById(R.id.quit);
        quit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Quitting uses the same reLogin call as a failed data load.
                MainService.reLogin(MoreActivity.this);
            }

        });

    }

    /**
     * Shows a dialog, builds the request from saved and pending ids, and fetches getUser.aspx off
     * the main thread; the reply always reaches the handler.
     */
    private void initData() {
        Util.showDialog(this, null);
        final HashMap<String, String> params = new HashMap<String, String>();
        String utId = ShareData.getUserTradeId(this);
        // Empty ids are left out of the request rather than sent as blank values.
        if (!TextUtils.isEmpty(utId)) {
            params.put("utId", utId);
        }
        if (!TextUtils.isEmpty(newTid)) {
            params.put("tId", newTid);
        }
        // The network call runs on its own thread because Android does not allow networking on the
        // main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = new Message();
                try {
                    Bundle bundle = new Bundle();
                    String jsonstr = HttpUtil.connectNet("getUser.aspx", params, MoreActivity.this);
                    bundle.putString("jsonstr", jsonstr);
                    msg.setData(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    // what is set to 3 and no bundle is attached; the handler does not read what,
                    // so it sees only the missing data.
                    msg.what = 3;
                } finally {
                    // Sent from finally so the handler always runs and the dialog is always
                    // dismissed.
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the platform picker, request 1, carries a tId extra.
        // onResume runs after this result and sends the new tId with its fetch.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            newTid = data.getExtras().getString("tId");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again only when the network check passes; the first resume after onCreate just
        // re-arms the flag.
        if (isRefresh) {
            if (MainService.checkNet(this, true)) {
                initData();
            }
        } else {
            isRefresh = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the launcher instead of finishing, so this activity stays in the task and
        // resumes with a fresh fetch.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }
}
