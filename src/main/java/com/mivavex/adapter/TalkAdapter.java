/*
 * Shows a list of questions; each row gives the asker, when it was asked, the time left before it
 * closes and the answer count. A question with text content shows that text rendered as HTML; one
 * without text shows a voice-clip label with its duration. Tapping the label plays a local .amr
 * copy or downloads one first through DownloadTalk. Every row shares one MediaPlayer, so starting
 * a clip stops any clip already playing, and release() is meant for when the screen is torn down.
 * Tapping the answer count opens CommentActivity with the question's fields.
 */
package com.mivavex.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavex.activity.CommentActivity;
import com.mivavex.activity.R;
import com.mivavex.po.TalkPo;
import com.mivavex.util.FileUtil;

import java.io.File;
import java.util.List;

public class TalkAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<TalkPo> coll;
    private Context context;
    private String queId;
    /**
     * Shared by every row; after release() it cannot play again, and later play attempts fail
     * inside playMusic's catch.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();

    static class ViewHolder {
        public TextView startTime;
        public TextView talkContent;
        public TextView talkSound;
        public TextView endTime;
        public TextView talkComment;
    }

    public TalkAdapter(Context context, List<TalkPo> coll, String queId) {
        this.context = context;
        this.coll = coll;
        this.queId = queId;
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

    /**
     * Declares two view types, but BaseAdapter's default getItemViewType gives 0 for every row,
     * which all use the single talk_list layout.
     */
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final TalkPo talkPo = coll.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.talk_list, null);
            viewHolder = new ViewHolder();
            viewHolder.startTime = (TextView) convertView.findViewById(R.id.startTime);
            viewHolder.talkContent = (TextView) convertView.findViewById(R.id.talkContent);
            viewHolder.talkSound = (TextView) convertView.findViewById(R.id.talkSound);
            viewHolder.endTime = (TextView) convertView.findViewById(R.id.endTime);
            viewHolder.talkComment = (TextView) convertView.findViewById(R.id.talkComment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.startTime.setText(talkPo.getNikeName() + " " + talkPo.getSmartTime() + "提问");
        // For text rows the sound label is hidden, so a click listener left on it by an earlier
        // audio row cannot fire.
        if (!TextUtils.isEmpty(talkPo.getContent())) {
            viewHolder.talkContent.setText(Html.fromHtml(talkPo.getContent()));
            viewHolder.talkContent.setVisibility(View.VISIBLE);
            viewHolder.talkSound.setVisibility(View.GONE);
        } else {
            viewHolder.talkContent.setVisibility(View.GONE);
            // The duration label is written in both places, and both are guarded. When the
            // duration is empty, the label is cleared so a recycled row drops the previous clip's.
            if (!TextUtils.isEmpty(talkPo.getAudioTime()))
                viewHolder.talkSound.setText(talkPo.getAudioTime() + "\"");
            else
                viewHolder.talkSound.setText("");
            viewHolder.talkSound.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(talkPo.getAudioTime()))
                viewHolder.talkSound.setText(talkPo.getAudioTime() + "\"");
            viewHolder.talkSound.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only URLs containing ".amr" are played; any other clip shows the toast
                    // "暂不支持的音频" (unsupported audio).
                    if (talkPo.getAudioUrl().contains(".amr")) {
                        // If a copy already exists under the SD directory it is played; otherwise
                        // it is downloaded in the background and played when that finishes.
                        File file = new File(FileUtil.getSDDir() + talkPo.getAudioUrl());
                        if (file.exists()) {
                            playMusic(FileUtil.getSDDir() + "/" + talkPo.getAudioUrl());
                        } else
                            new DownloadTalk().execute(talkPo.getAudioUrl());
                    } else {
                        Toast.makeText(context, "暂不支持的音频", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        viewHolder.endTime.setText("距离问题关闭还有 " + talkPo.getSurplusTime());
        viewHolder.talkComment.setText(talkPo.getSize() + "条回答");
        viewHolder.talkComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing adds FLAG_ACTIVITY_NEW_TASK, so the context must be an Activity for
                // startActivity to work.
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("queId", queId);
                intent.putExtra("id", talkPo.getId());
                intent.putExtra("nikeName", talkPo.getNikeName());
                intent.putExtra("smartTime", talkPo.getSmartTime());
                intent.putExtra("content", talkPo.getContent());
                intent.putExtra("audioUrl", talkPo.getAudioUrl());
                intent.putExtra("audioTime", talkPo.getAudioTime());
                intent.putExtra("surplusTime", talkPo.getSurplusTime());
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    // 播放音乐
    private void playMusic(String path) {
        try {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** 释放播放器，界面销毁时调用 */
    public void release() {
        mMediaPlayer.release();
    }

    /**
     * Downloads the clip off the main thread through FileUtil.Download, then checks the result on
     * the main thread.
     */
    class DownloadTalk extends AsyncTask<String, Integer, File> {

        @Override
        protected File doInBackground(String... params) {
            return FileUtil.Download(params[0], context);
        }

        @Override
        protected void onPostExecute(File result) {
            // A null, missing or zero-length file counts as a failed download: any leftover file
            // is deleted and "音频加载失败" (audio failed to load) is shown.
            if (result == null || !result.exists() || result.length() == 0) {// 下载音频失败
                if (result != null) // 删除已下载的音频
                    result.delete();
                Toast.makeText(context, "音频加载失败", Toast.LENGTH_SHORT).show();
            } else
                playMusic(result.getPath());

        }

    }
}
