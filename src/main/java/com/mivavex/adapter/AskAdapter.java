/*
 * Binds question rows for a ListView. Each row shows the question stem, asker and time, and either
 * text content or a tappable voice clip. Below that it shows a countdown or the user's own answer,
 * plus the reply count. Tapping a row opens CommentActivity with the question's fields. One shared
 * MediaPlayer plays clips: a clip is read from the SD cache or downloaded first by DownloadTalk.
 * The owner must call release when the list is dropped.
 */
package com.mivavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavex.activity.CommentActivity;
import com.mivavex.activity.R;
import com.mivavex.po.TalkPo;
import com.mivavex.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Adapter for open questions (money tab) and the user's own questions or answers. A tap opens
 * the replies; with a callback, the list is the user's own questions: the replies open in accept
 * mode and a long press offers to delete the question.
 */
public class AskAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<TalkPo> coll;
    private Context context;
    /**
     * Null means a public list; non-null marks the user's own questions, enabling the long-press
     * delete and the "take" extra.
     */
    private AskCallback askCallback;
    /**
     * Shared by all rows, so starting a clip stops any clip already playing.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();

    static class ViewHolder {
        public LinearLayout askLayout;
        public TextView queSub;
        public TextView startTime;
        public TextView talkContent;
        public TextView talkSound;
        public TextView endTime;
        public TextView talkComment;
    }

    public AskAdapter(Context context, List<TalkPo> coll, AskCallback askCallback) {
        this.context = context;
        this.coll = coll;
        this.askCallback = askCallback;
        this.mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final TalkPo talkPo = coll.get(position);
        // Inflates and caches the row's views only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ask_list, null);
            viewHolder = new ViewHolder();
            viewHolder.askLayout = (LinearLayout) convertView.findViewById(R.id.askLayout);
            viewHolder.queSub = (TextView) convertView.findViewById(R.id.queSub);
            viewHolder.startTime = (TextView) convertView.findViewById(R.id.startTime);
            viewHolder.talkContent = (TextView) convertView.findViewById(R.id.talkContent);
            viewHolder.talkSound = (TextView) convertView.findViewById(R.id.talkSound);
            viewHolder.endTime = (TextView) convertView.findViewById(R.id.endTime);
            viewHolder.talkComment = (TextView) convertView.findViewById(R.id.talkComment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.queSub.setText(Html.fromHtml(talkPo.getQueSub()));
        viewHolder.startTime.setText(talkPo.getNikeName() + " " + talkPo.getSmartTime() + "提问");
        // Non-empty text content wins; otherwise the voice bubble is used, shown only when an
        // audio URL exists.
        if (!TextUtils.isEmpty(talkPo.getContent())) {
            viewHolder.talkContent.setText(Html.fromHtml(talkPo.getContent()));
            viewHolder.talkContent.setVisibility(View.VISIBLE);
            viewHolder.talkSound.setVisibility(View.GONE);
        } else {
            viewHolder.talkContent.setVisibility(View.GONE);
            // Appends a seconds mark to the duration, so "12" shows as 12"; an empty duration
            // shows nothing.
            viewHolder.talkSound.setText(TextUtils.isEmpty(talkPo.getAudioTime()) ? "" : talkPo.getAudioTime() + "\"");
            viewHolder.talkSound.setVisibility(TextUtils.isEmpty(talkPo.getAudioUrl()) ? View.GONE : View.VISIBLE);
            // Listeners are reset on every bind, so a recycled row always acts on the item now
            // shown in it.
            viewHolder.talkSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cached file name is the audio URL appended to the SD directory; a cached
                    // clip plays at once, otherwise it is downloaded first.
                    File file = new File(FileUtil.getSDDir() + talkPo.getAudioUrl());
                    if (file.exists()) {
                        playMusic(file.getPath());
                    } else {
                        new DownloadTalk().execute(talkPo.getAudioUrl());
                    }
                }
            });
        }
        // An empty myanswer shows the time left before the question closes; otherwise the user's
        // answer is shown as HTML.
        viewHolder.endTime.setText(TextUtils.isEmpty(talkPo.getMyanswer())
                ? "距离问题关闭还有 " + talkPo.getSurplusTime()
                : Html.fromHtml("我的回答：" + talkPo.getMyanswer()));
        viewHolder.talkComment.setText(talkPo.getSize() + "条回答");
        viewHolder.askLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("queId", talkPo.getQueId());
                intent.putExtra("queType", talkPo.getQueType());
                intent.putExtra("tName", talkPo.gettName());
                intent.putExtra("id", talkPo.getId());
                intent.putExtra("queSub", talkPo.getQueSub());
                intent.putExtra("nikeName", talkPo.getNikeName());
                intent.putExtra("smartTime", talkPo.getSmartTime());
                intent.putExtra("content", talkPo.getContent());
                intent.putExtra("surplusTime", talkPo.getSurplusTime());
                // The "take" extra is added only for the user's own questions, so replies open in
                // accept mode there.
                if (askCallback != null) {
                    intent.putExtra("take", "1");
                }
                context.startActivity(intent);
            }
        });
        if (askCallback != null) {
            viewHolder.askLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    View contentView = mInflater.inflate(R.layout.delete_sound_window, null);
                    // -2 is WRAP_CONTENT for both sizes, and the popup takes focus; tapping the
                    // popup's view deletes the question through the callback.
                    final PopupWindow popupWindow = new PopupWindow(contentView, -2, -2, true);
                    // A background drawable, here fully transparent, lets the popup close on
                    // outside touches.
                    popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            askCallback.deletAsk(talkPo.getId());
                        }
                    });
                    popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
                    // Returning true consumes the long press, so the row's click does not also
                    // fire.
                    return true;
                }
            });
        }
        return convertView;
    }

    // 播放音频
    private void playMusic(String path) {
        try {
            // Stops any clip in progress, returns the player to idle with reset, then sets the
            // source and prepares synchronously before starting; any failure is only logged.
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 释放播放器，列表换掉或界面销毁时调用 */
    public void release() {
        // Once released, the player cannot play again, so the adapter must not be used for
        // playback afterwards.
        mMediaPlayer.release();
    }

    /** 下载音频后播放 */
    class DownloadTalk extends AsyncTask<String, Integer, File> {

        @Override
        protected File doInBackground(String... params) {
            return FileUtil.Download(params[0], context);
        }

        @Override
        protected void onPostExecute(File result) {
            // A null, missing or zero-length file counts as a failed download; an empty file is
            // deleted so the next tap downloads again instead of playing it.
            if (result == null || !result.exists() || result.length() == 0) {
                if (result != null)
                    result.delete();
                Toast.makeText(context, "音频加载失败", Toast.LENGTH_SHORT).show();
            } else
                playMusic(result.getPath());
        }
    }

    /** 删除自己的提问 */
    public interface AskCallback {
        void deletAsk(String askId);
    }
}
