/*
 * Shows the comments on one question and lets the user post a new comment as text or as a
 * held-down voice recording. onCreate builds a main-thread Handler that receives the results of
 * every network call made on worker threads. Message 1 loads the list from a JSON array whose
 * first element carries the gold count. Message 2 puts the pending comment tp at the top of the
 * list, and message 3 shows a failure toast. Text is sent from the send button, while recording is
 * driven from onTouchEvent, which starts SoundMeter on press, redraws the volume image every 300
 * ms, and on release cancels the recording, rejects it as too short, or moves and uploads the file
 * before posting. The fields tp and hasGold are written on both the UI thread and worker threads.
 */
package com.mivavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavex.adapter.TalkAdapter;
import com.mivavex.po.TalkPo;
import com.mivavex.util.CircularImage;
import com.mivavex.util.FileUtil;
import com.mivavex.util.HttpUtil;
import com.mivavex.util.ShareData;
import com.mivavex.util.SoundMeter;
import com.mivavex.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论界面
 * @类名 TalkActivity
 */
@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class TalkActivity extends Activity {
    /** 文字或语音标识 */
    private boolean isVocie = false;
    /** 录音过短标识 */
    private boolean isShosrt = false;
    /** 关闭按钮 */
    private ImageView close;
    /** 文字/语音切换按钮 */
    private CircularImage addTalk;
    /** 评论内容 */
    private EditText addTalkText;
    /** 回答按钮 */
    private TextView talkSend;
    /** 录音 */
    private TextView addTalkSound;
    /** 评论列表 */
    private ListView talkListView;
    /** 评论数据 */
    private List<TalkPo> talkList = new ArrayList<TalkPo>();
    // Rebuilt every time message 1 arrives, and used by message 2 to redraw after a prepend, so it
    // stays null until the first load succeeds.
    private TalkAdapter talkAdapter;
    /** 问题ID */
    private String queId;
    // Assigned in onCreate before initData starts its thread, so the worker always has a target
    // for sendMessage.
    private Handler handler;
    // Created when the field is initialised on the UI thread, so its delayed tasks (panel swaps,
    // volume polling) run on the main thread and may touch views.
    private Handler soundHandler = new Handler();
    /** 录音结束时间 */
    private long endTime;
    /** 录音按住时间戳 */
    private long startTime;
    /** 录音状态：1 未录音，2 正在录音 */
    private int flag = 1;
    /** 外快币是否足够 */
    private boolean hasGold = false;
    /** 新增的评论 */
    private TalkPo tp;
    /** 录音文件 */
    private String soundName;
    // Used only to build recording file names: the start time in epoch milliseconds is followed by
    // this 14-digit formatted form of the same instant and ".amr".
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
    /** 录音过程 */
    private LinearLayout soundHintLayout;
    /** 正在加载... */
    private LinearLayout soundHintLoadingLayout;
    /** 录音过短 */
    private LinearLayout soundTooshortLayout;
    /** 取消录音 */
    private LinearLayout soundHintDeleteLayout;
    /** 取消声音图 */
    private ImageView soundCancel;
    /** 话筒声音大小图 */
    private ImageView soundHintAmp;
    /** 根的view */
    private View sound_popup;
    /** 录音实例 */
    private SoundMeter soundMeter;
    /** 轮询间隔 */
    private static final int POLL_INTERVAL = 300;

    // Views are looked up after initData has started, which is still in time: the fetch result
    // arrives through handler on the main looper, and it cannot be handled until onCreate has
    // returned.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk);

        // Each case maps to one worker outcome: 1 is the list fetch (always sent, even on
        // failure), 2 is a successful post of tp, and 3 is a failed post.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (!Thread.currentThread().isInterrupted()) {
                    // Every message closes the progress dialog, whether it was opened by initData
                    // or by a send.
                    Util.dismissDialog();
                    switch (msg.what) {
                    case 1:
                        try {
                            // If the fetch failed, the bundle has no "jsonstr" entry, and any
                            // exception while parsing lands in the catch below, which closes the
                            // screen.
                            JSONArray jsonArray = new JSONArray(msg.getData().getString("jsonstr"));
                            JSONObject objGold = jsonArray.getJSONObject(0);
                            // Only a count above 1 enables posting: a gold of "1" gives false and
                            // "2" gives true, and the same rule is applied again to the count
                            // returned after each post.
                            hasGold = Integer.parseInt(objGold.getString("gold")) > 1 ? true : false;
                            // Clearing first keeps a reload from duplicating the entries already
                            // shown.
                            talkList.clear();
                            // Index 0 holds the gold object, so comments are read from index 1
                            // onward; an array with only the gold entry gives an empty list.
                            for (int i = 1; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                TalkPo talkPo = new TalkPo(obj.getString("id"), obj.getString("nikeName"),
                                        obj.getString("smartTime"), obj.getString("content"), obj.getString("audioUrl"),
                                        obj.getString("audioTime"), obj.getString("surplusTime"), obj.getString("size"));
                                talkList.add(talkPo);
                            }
                            // A fresh adapter receives queId along with the list, so the rows can
                            // refer back to the same question.
                            talkAdapter = new TalkAdapter(TalkActivity.this, talkList, queId);
                            talkListView.setAdapter(talkAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any malformed field, missing key or absent payload ends the activity
                            // instead of showing a partial list.
                            TalkActivity.this.finish();
                        }
                        break;
                    case 2:
                        // tp is cleared once it has been applied, so a second message 2 with
                        // nothing pending changes nothing.
                        if (tp != null) {
                            // Adding at index 0 and selecting row 0 puts the user's new comment at
                            // the top and scrolls to it.
                            talkList.add(0, tp);
                            talkAdapter.notifyDataSetChanged();
                            talkListView.setSelection(0);

                            // Both send paths end here: the voice popup is hidden and the text box
                            // emptied.
                            sound_popup.setVisibility(View.GONE);
                            addTalkText.setText("");

                            // Clearing tp lets the next send build a fresh object, and the
                            // workers' null checks rely on it.
                            tp = null;
                        }
                        break;
                    case 3:
                        Util.toastMessage(TalkActivity.this, "发送失败");
                        break;
                    }
                }
            }
        };

        // queId is sent with the list fetch and with every post, so it must be in the starting
        // intent.
        queId = getIntent().getStringExtra("queId");

        initData();

        // Keeps the keyboard closed when the screen opens, even though the text box is visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        close = (ImageView) findViewById(R.id.close);
        addTalk = (CircularImage) findViewById(R.id.addTalk);
        addTalkText = (EditText) findViewById(R.id.addTalkText);
        talkSend = (TextView) findViewById(R.id.talkSend);
        addTalkSound = (TextView) findViewById(R.id.addTalkSound);
        talkListView = (ListView)findViewById(R.id.talkListView);

        soundHintLayout = (LinearLayout) findViewById(R.id.soundHintLayout);
        soundHintLoadingLayout = (LinearLayout) findViewById(R.id.soundHintLoadingLayout);
        soundTooshortLayout = (LinearLayout) findViewById(R.id.soundTooshortLayout);
        soundHintDeleteLayout = (LinearLayout) findViewById(R.id.soundHintDeleteLayout);
        soundCancel = (ImageView) findViewById(R.id.soundCancel);
        soundHintAmp = (ImageView) findViewById(R.id.soundHintAmp);

        sound_popup = findViewById(R.id.sound_popup);

        // 关闭按钮点击事件
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 文字和语音切换按钮点击事件
        addTalk.setOnClickListener(new View.OnClickListener() {
            // isVocie picks the input mode: true shows the hold-to-talk button, false shows the
            // text box and send button, and the icon changes to offer the other mode.
            public void onClick(View v) {
                if (isVocie) {
                    isVocie = false;
                    addTalk.setBackgroundResource(R.drawable.pinglun_yuyin);
                    addTalkText.setVisibility(View.VISIBLE);
                    talkSend.setVisibility(View.VISIBLE);
                    addTalkSound.setVisibility(View.GONE);
                } else {
                    // The keyboard is hidden before the text box disappears, so it does not stay
                    // open over the voice button.
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);

                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    isVocie = true;
                    addTalk.setBackgroundResource(R.drawable.pinglun_wenzi);
                    addTalkText.setVisibility(View.GONE);
                    talkSend.setVisibility(View.GONE);
                    addTalkSound.setVisibility(View.VISIBLE);
                }
            }
        });

        // 回答按钮点击事件
        talkSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Gold is checked before anything is sent, and hasGold starts false until the list
                // load reports a count.
                if (!hasGold) {// 无外币，不可以回答
                    noGold();
                } else {// 有外币
                    final String conStr = addTalkText.getText().toString().trim();
                    // Whitespace-only input is trimmed to empty and ignored: no dialog, no request
                    // and no message.
                    if (!TextUtils.isEmpty(conStr)) {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                                INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }

                        // The comment is built locally before the server answers, using
                        // placeholder time, expiry and size, and its id is filled in from the
                        // reply.
                        tp = new TalkPo();
                        tp.setNikeName(ShareData.getUserName(TalkActivity.this));
                        if (TextUtils.isEmpty(tp.getNikeName())) {
                            // If no user name is stored, the user id is shown in its place.
                            tp.setNikeName(HttpUtil.getUserId());
                        }
                        tp.setSmartTime("刚刚");
                        tp.setContent(conStr);
                        tp.setAudioUrl("");
                        tp.setSurplusTime("23:59:59");
                        tp.setSize("0");

                        Util.showDialog(TalkActivity.this, "正在发送...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message msg = new Message();
                                try {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("queId", queId);
                                    params.put("content", tp.getContent());
                                    // A successful reply is expected as "id,gold": for "57,3" the
                                    // new id becomes "57" and hasGold becomes true, since 3 is
                                    // above 1.
                                    String str = HttpUtil.connectNet("addQuestionTalk.aspx", params, TalkActivity.this);
                                    if (TextUtils.isEmpty(str) || str.equals("fail")) {
                                        msg.what = 3;
                                    } else {
                                        if (tp != null) {
                                            // A reply without a comma, or with a non-numeric
                                            // count, throws here, and the catch reports it as a
                                            // failed send.
                                            String[] stres = str.split(",");
                                            tp.setId(stres[0]);
                                            hasGold = Integer.parseInt(stres[1]) > 1 ? true : false;
                                        }

                                        msg.what = 2;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    msg.what = 3;
                                } finally {
                                    // Sent in every case, so the progress dialog opened above is
                                    // always closed by the handler.
                                    handler.sendMessage(msg);
                                }
                            }
                        }).start();
                    }
                }
            }
        });

        // 录音按钮触摸事件，交由onTouchEvent处理
        addTalkSound.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the touch to the view's own handling, and the activity's
            // onTouchEvent receives it when no view consumes the event.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              return false;
            }
        });

        // Created last in onCreate, and used only by start(), stop() and the volume poll.
        soundMeter = new SoundMeter();
    }
    
    /** 获取数据 */
    private void initData() {
        // Opens the loading dialog that message 1 closes, and it does so whether the fetch
        // succeeds or not.
        Util.showDialog(this, null);
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("queId", queId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    Bundle bundle = new Bundle();
                    // Any exception leaves the bundle unset, but the finally block still sends
                    // message 1, so the handler's parse failure ends the activity.
                    bundle.putString("jsonstr", HttpUtil.connectNet("getQuestionTalk.aspx", params, TalkActivity.this));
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

    // 按下返回键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This local flag is the key-handling result and is unrelated to the recording field of
        // the same name.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, since false is returned after finishing, instead of being
            // passed to the default handling.
            finish();
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        // The adapter exists only after a successful list load, hence the null check.
        if (talkAdapter != null) {
            talkAdapter.release();
        }
        super.onDestroy();
    }

    /** 显示无外币提示框 */
    private void noGold() {
        // The message says one gold is spent, and the positive button opens MainActivity with
        // model "4" while this screen stays open underneath.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("外快币不足")
                .setMessage("提问需要消耗您1个外快币，您可以通过做任务赚取外快币！")
                .setPositiveButton("去做任务", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(TalkActivity.this, MainActivity.class);
                        intent.putExtra("model", "4");
                        TalkActivity.this.startActivity(intent);
                    }
                }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    // 触屏事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recording runs only when external storage exists, hasGold is true and voice mode is on;
        // in the first two cases the event is refused and the superclass is not called.
        boolean handled = true;
        if (!Environment.getExternalStorageDirectory().exists()) {
            Toast.makeText(TalkActivity.this, "No SDCard", Toast.LENGTH_LONG).show();
            handled = false;
        } else {
            if (!hasGold) {
                noGold();
                handled = false;
            } else {
                if (isVocie) {
                    // The record button and the cancel area are located in window coordinates and
                    // compared directly with the event's position.
                    int[] location = new int[2];
                    addTalkSound.getLocationInWindow(location);

                    int btn_rc_Y = location[1];
                    int btn_rc_X = location[0];

                    int[] del_location = new int[2];
                    soundHintDeleteLayout.getLocationInWindow(del_location);
                    int del_Y = del_location[1];
                    int del_x = del_location[0];
                    
                    // Requiring flag 1 keeps a second press from starting a new recording while
                    // one is running.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
                        if (!Environment.getExternalStorageDirectory().exists()) {
                            Toast.makeText(TalkActivity.this, "No SDCard", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // Only the button's top and left edges are checked: a press at y 900 with
                        // the button's top at 850 counts, and so does any point further right or
                        // further down.
                        if (event.getY() > btn_rc_Y && event.getX() > btn_rc_X) {// 判断手势按下的位置是否是语音录制按钮的范围内
                            addTalkSound.setHint(R.string.send_talk_sound);
                            addTalkSound.setBackgroundResource(R.drawable.talk_sound_pressed);
                            // The popup opens on the loading panel, and after 300 ms it switches
                            // to the recording panel unless the too-short panel is showing.
                            sound_popup.setVisibility(View.VISIBLE);
                            soundHintLayout.setVisibility(View.GONE);
                            soundHintLoadingLayout.setVisibility(View.VISIBLE);
                            soundTooshortLayout.setVisibility(View.GONE);
                            soundHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isShosrt) {
                                        soundHintLoadingLayout.setVisibility(View.GONE);
                                        soundHintLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 300);
                            soundHintDeleteLayout.setVisibility(View.GONE);
                            startTime = System.currentTimeMillis();
                            // The name is handed to the recorder unchanged, and every later step
                            // looks for it under the external storage root.
                            soundName = startTime + sdf.format(new Date(startTime)) + ".amr";
                            start(soundName);
                            // flag 2 marks a running recording, so only a release seen in this
                            // state stops and handles it.
                            flag = 2;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {// 松开手势时执行录制完成
                        addTalkSound.setHint(R.string.add_talk_sound);
                        addTalkSound.setBackgroundResource(R.drawable.talk_sound_nor);
                        // Releasing inside the cancel area's bounds, in window coordinates,
                        // discards the recording. The file is deleted from the storage root,
                        // where the recorder wrote it.
                        if (event.getY() >= del_Y && event.getY() <= del_Y + soundHintDeleteLayout.getHeight()
                                && event.getX() >= del_x && event.getX() <= (del_x + soundHintDeleteLayout.getWidth())) {// 松开手势时执行取消录音操作
                            sound_popup.setVisibility(View.GONE);
                            soundHintDeleteLayout.setVisibility(View.GONE);
                            stop();
                            flag = 1;
                            File file = new File(Environment.getExternalStorageDirectory() + "/" + soundName);
                            if (file.exists()) {
                                file.delete();
                            }
                        } else {
                            // This is a normal release outside the cancel area: recording stops
                            // before the hold time is measured.
                            soundHintLayout.setVisibility(View.GONE);
                            stop();
                            // 松开手势后录制完成
                            endTime = System.currentTimeMillis();
                            flag = 1;
                            // The hold time is in milliseconds, so a 2350 ms press gives time
                            // 2350, which is long enough to send.
                            int time = (int) (endTime - startTime);
                            // Holds under 100 ms are rejected and the recorded file is removed. The
                            // "too short" panel shows for 500 ms, then the popup closes.
                            if (time < 100) {
                                new File(Environment.getExternalStorageDirectory() + "/" + soundName).delete();
                                isShosrt = true;
                                soundHintLayout.setVisibility(View.GONE);
                                soundHintLoadingLayout.setVisibility(View.GONE);
                                soundTooshortLayout.setVisibility(View.VISIBLE);
                                soundHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        soundTooshortLayout.setVisibility(View.GONE);
                                        sound_popup.setVisibility(View.GONE);
                                        isShosrt = false;
                                    }
                                }, 500);
                                // Returning early skips both the cancel-area update and the
                                // superclass call for this release.
                                return false;
                            }
                            // A voice comment has empty content, and its audioUrl is the local
                            // file name, which is also the name uploaded to the server.
                            tp = new TalkPo();
                            tp.setNikeName(ShareData.getUserName(TalkActivity.this));
                            if(TextUtils.isEmpty(tp.getNikeName())){
                                tp.setNikeName(HttpUtil.getUserId());
                            }
                            tp.setSmartTime("刚刚");
                            tp.setContent("");
                            tp.setAudioUrl(soundName);
                            // The stored length is the raw hold time in milliseconds, for example
                            // "2350".
                            tp.setAudioTime((endTime - startTime) + "");
                            tp.setSurplusTime("23:59:59");
                            tp.setSize("0");

                            // This dialog is closed by the handler's message, including when the
                            // file is missing and only message 3 is sent.
                            Util.showDialog(TalkActivity.this, "正在发送...");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = new Message();
                                    try {
                                        // The recorder is started with the bare name, and this
                                        // thread expects the file at the external storage root. It
                                        // is copied into FileUtil.getSDDir() before upload, and
                                        // the root copy is deleted. If the file is missing, the
                                        // send is reported as failed (what = 3).
                                        final File oldFile = new File(Environment.getExternalStorageDirectory() + "/" + soundName);
                                        // The early return skips the sendMessage at the end, so
                                        // message 3 is sent only once.
                                        if (!oldFile.exists()) {
                                            handler.sendEmptyMessage(3);
                                            return;
                                        }

                                        File newFile = new File(FileUtil.getSDDir() + soundName);
                                        // The root copy is removed only after copyFile returns,
                                        // and a failed copy throws into the catch, which reports a
                                        // failure.
                                        FileUtils.copyFile(oldFile, newFile);
                                        oldFile.delete();

                                        // The upload counts as a success only when its reply, once
                                        // trimmed, is exactly "ok"; anything else is reported as a
                                        // failed send without posting the comment.
                                        if (newFile.exists() && FileUtil.uploadFile(newFile).toString().trim().equals("ok")) {
                                            HashMap<String, String> params = new HashMap<String, String>();
                                            params.put("queId", queId);
                                            params.put("audioUrl", soundName);
                                            // The same hold duration stored on tp is sent to the
                                            // server, so the new row and the server agree on the
                                            // length.
                                            params.put("audioTime", endTime - startTime + "");

                                            String str = HttpUtil.connectNet("addQuestionTalk.aspx", params, TalkActivity.this);
                                            if (TextUtils.isEmpty(str) || str.equals("fail")) {
                                                msg.what = 3;
                                            } else {
                                                if (tp != null) {
                                                    // The reply is parsed as in the text path: the id
                                                    // comes from the first field and the gold check from
                                                    // the second.
                                                    String[] stres = str.split(",");
                                                    tp.setId(stres[0]);
                                                    hasGold = Integer.parseInt(stres[1]) > 1 ? true : false;
                                                }

                                                msg.what = 2;
                                            }
                                        } else {
                                            msg.what = 3;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        msg.what = 3;
                                    }
                                    // Outside a finally block, so it is reached after the try or
                                    // the catch unless the missing-file return ran earlier.
                                    handler.sendMessage(msg);
                                }
                            }).start();
                        }
                    }

                    // Checked on every event in voice mode, including moves: a finger above the
                    // button's top shows the cancel area, and one inside the cancel area's bounds
                    // gets the focused background and the animations.
                    if (event.getY() < btn_rc_Y) {// 手势位置移到语音录制按钮上方
                        Animation mLitteAnimation = AnimationUtils.loadAnimation(TalkActivity.this, R.anim.cancel_rc);
                        Animation mBigAnimation = AnimationUtils.loadAnimation(TalkActivity.this, R.anim.cancel_rc2);
                        soundHintDeleteLayout.setVisibility(View.VISIBLE);
                        soundHintDeleteLayout.setBackgroundResource(R.drawable.sound_cancel_bg);
                        if (event.getY() >= del_Y && event.getY() <= del_Y + soundHintDeleteLayout.getHeight()
                                && event.getX() >= del_x && event.getX() <= (del_x + soundHintDeleteLayout.getWidth())) {
                            soundHintDeleteLayout.setBackgroundResource(R.drawable.sound_cancel_bg_focused);
                            soundCancel.startAnimation(mLitteAnimation);
                            soundCancel.startAnimation(mBigAnimation);
                        }
                    } else {
                        // Below the button's top the cancel area is hidden and its background
                        // cleared, so sliding back down undoes the warning.
                        soundHintDeleteLayout.setVisibility(View.GONE);
                        soundHintDeleteLayout.setBackgroundResource(0);
                    }
                }
                // Events handled in voice mode still reach the default Activity handling, and its
                // result becomes the return value.
                handled = super.onTouchEvent(event);
            }
        }
        return handled;
    }

    /** 开始录音 */
    private void start(String name) {
        // The first volume poll runs 300 ms after recording starts, and then repeats on its own.
        soundMeter.start(name);
        soundHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /** 结束录音 */
    private void stop() {
        // Both callbacks are removed before the meter stops, so no poll reads the meter after it
        // has stopped, and the volume image returns to its lowest level.
        soundHandler.removeCallbacks(mSleepTask);
        soundHandler.removeCallbacks(mPollTask);
        soundMeter.stop();
        soundHintAmp.setImageResource(R.drawable.amp1);
    }

    /** 停止录音任务 */
    private Runnable mSleepTask = new Runnable() {
        // Calls stop(), and stop() itself removes any pending post of this task.
        public void run() {
            stop();
        }
    };

    /** 轮询音量并刷新话筒图 */
    private Runnable mPollTask = new Runnable() {
        // Re-posts itself every POLL_INTERVAL until stop() removes it, so the volume image updates
        // about three times a second while recording.
        public void run() {
            double amp = soundMeter.getAmplitude();
            updateDisplay(amp);
            soundHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };

    // The amplitude is truncated to an int and mapped in pairs: 4.7 becomes 4 and shows amp3.
    // Values of 12 and above, and any negative result after truncation, fall through to amp7.
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
        case 0:
        case 1:
            soundHintAmp.setImageResource(R.drawable.amp1);
            break;
        case 2:
        case 3:
            soundHintAmp.setImageResource(R.drawable.amp2);
            break;

        case 4:
        case 5:
            soundHintAmp.setImageResource(R.drawable.amp3);
            break;
        case 6:
        case 7:
            soundHintAmp.setImageResource(R.drawable.amp4);
            break;
        case 8:
        case 9:
            soundHintAmp.setImageResource(R.drawable.amp5);
            break;
        case 10:
        case 11:
            soundHintAmp.setImageResource(R.drawable.amp6);
            break;
        default:
            soundHintAmp.setImageResource(R.drawable.amp7);
            break;
        }
    }
}
