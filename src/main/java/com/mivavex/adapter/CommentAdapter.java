/*
 * Shows TalkPo comments as rows holding either HTML text or an audio clip, marking a comment whose
 * bonus is "1" as the best answer. The adapter runs in one of two modes fixed at construction: in
 * take mode a long press opens a popup to accept a comment, otherwise one to delete it. Releasing
 * a touch in that popup passes the comment id through the Handler to ComCallback. Clips whose URL
 * contains ".amr" are played with one shared MediaPlayer, from a local file when present or after
 * DownloadTalk fetches it.
 */
package com.mivavex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavex.activity.R;
import com.mivavex.po.TalkPo;
import com.mivavex.util.FileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class CommentAdapter extends BaseAdapter {

	private Context context;
	private String userId;
	private List<TalkPo> coll;
	private LayoutInflater mInflater;

	/**
	 * True selects take mode and false delete mode; it picks the popup layout, the long-press
	 * checks and which callback method runs.
	 */
	private boolean canTake;
	private boolean hasAnswer = false; // 是否已有采纳答案

	private Handler handler;
	/**
	 * A single player for all rows, so starting one clip stops whatever was playing.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	public CommentAdapter(Context context, String userId, boolean cantake,
			List<TalkPo> coll, final ComCallback callback) {
		this.context = context;
		this.userId = userId;
		this.canTake = cantake;
		// Worked out once here, stopping at the first comment whose bonus is "1"; later changes to
		// the list do not update hasAnswer.
		Iterator<TalkPo> it = coll.iterator();
		while (it.hasNext()) {
			TalkPo tp = it.next();
			if ("1".equals(tp.getBonus())) {
				hasAnswer = true;
				break;
			}
		}
		this.coll = coll;
		this.mInflater = LayoutInflater.from(context);
		// Created without a Looper, so it is tied to the constructing thread; the popup calls
		// handleMessage directly instead of sending, so the callback runs at once on the touch
		// thread.
		handler = new Handler() { 
			public void handleMessage(Message msg) {
				String comdId = msg.getData().getString("comId");
				// A message without a comment id is ignored.
				if (!TextUtils.isEmpty(comdId)) {
					if (canTake) {
						callback.takeComment(comdId);
					} else {
						callback.deletComment(comdId);
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
 
	public int getViewTypeCount() {
		return 2;
	}

	@SuppressLint("SdCardPath")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final TalkPo talkPo = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_list, null);
			viewHolder = new ViewHolder();
			viewHolder.talkCommentLayout = (LinearLayout) convertView
					.findViewById(R.id.talkCommentLayout);

			viewHolder.startTime = (TextView) convertView
					.findViewById(R.id.startTime);
			viewHolder.talkContent = (TextView) convertView
					.findViewById(R.id.talkContent);
			viewHolder.talkSound = (TextView) convertView
					.findViewById(R.id.talkSound);
			viewHolder.comBestLayout = (LinearLayout) convertView
					.findViewById(R.id.comBestLayout);
			viewHolder.comBest = (TextView) convertView
					.findViewById(R.id.comBest);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A new content view and PopupWindow are built on every bind, so each popup captures the
		// TalkPo at the row's current position.
		View contentView = LayoutInflater.from(context).inflate(
				canTake ? R.layout.take_sound_window
						: R.layout.delete_sound_window, null);

		final LinearLayout ll = viewHolder.talkCommentLayout;
		final PopupWindow popupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		// Any release inside the popup counts as confirming, wherever it lands, and false is
		// returned so the popup still handles the touch normally.
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("comId", talkPo.getId());
					msg.setData(bundle);
					handler.handleMessage(msg);

					popupWindow.dismiss();
				}
				return false;
			}
		});
		// A transparent background drawable, so only the content view is visible.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOnDismissListener(new OnDismissListener() {
			// 关闭时恢复背景
			public void onDismiss() {
				// Undoes the highlight set when the popup opened.
				ll.setBackgroundResource(R.drawable.talk_comment);
			}
		});

		viewHolder.talkCommentLayout.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						// Taking is refused once an answer has been accepted, or when the comment
						// belongs to the current user. A refused press returns false, so the click
						// listener fires as well; a shown popup consumes it, so the release does
						// not dismiss it.
						if (canTake) {
							if (hasAnswer) { 
								return false;
							}

							if (userId.equals(talkPo.getUserId())) {
								Toast.makeText(context, "无法采纳", Toast.LENGTH_SHORT).show();
								return false;
							}
						} else {
							// In delete mode the press is refused when the comment is the accepted
							// answer (bonus "1") or belongs to someone other than userId.
							if (!(talkPo.getBonus() == null || !talkPo.getBonus().equals("1"))
									|| !userId.equals(talkPo.getUserId())) { 
								Toast.makeText(context, "无法删除", Toast.LENGTH_SHORT) .show();
								return false;
							}
						}

						// Highlights the row while the popup is open; the dismiss listener resets
						// it.
						v.setBackgroundResource(R.drawable.talk_comment_delete);

						int[] location = { -1, -1 };
						v.getLocationOnScreen(location);
						// The popup's top-left lands 70% across the row and 55 pixels above its
						// top edge; a row at screen (0, 400) that is 1000 wide puts it at (700,
						// 345).
						int x = (int) (v.getWidth() * 0.7);
						popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
								location[0] + x, location[1] - 55);
						return true;
					}
				});

		// A plain click on the row closes its open popup.
		viewHolder.talkCommentLayout.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});

		viewHolder.startTime.setText(talkPo.getNikeName() + " "
				+ talkPo.getCreateTime() + "回复说：");
		// A comment with text is shown as text; an empty one is treated as an audio comment.
		if (!TextUtils.isEmpty(talkPo.getContent())) {
			viewHolder.talkContent.setVisibility(View.VISIBLE);
			viewHolder.comBestLayout.setVisibility(View.GONE);
			// Only a bonus of exactly "1" marks the best answer; null or any other value is an
			// ordinary comment.
			if (talkPo.getBonus() == null || !talkPo.getBonus().equals("1")) { //未设置采纳答案 

				viewHolder.talkCommentLayout
						.setBackgroundResource(R.drawable.talk_comment);
				viewHolder.talkContent.setText(Html.fromHtml(talkPo.getContent()));
			} else {
				viewHolder.talkCommentLayout
						.setBackgroundResource(R.drawable.talk_comment_best);
				viewHolder.talkContent.setText(Html.fromHtml(
						talkPo.getContent()
								+ "&nbsp;&nbsp;<font color=\"#31d000\">[最佳答案]</font>"));
			}
		} else {
			viewHolder.talkContent.setVisibility(View.GONE);
			viewHolder.comBestLayout.setVisibility(View.VISIBLE);
			viewHolder.talkSound.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(talkPo.getAudioTime())) {
				// The duration gets a trailing double quote, so "12" shows as 12".
				viewHolder.talkSound.setText(talkPo.getAudioTime() + "\"");
			} else {
				viewHolder.talkSound.setText("");
			}
			if (talkPo.getBonus() == null || !talkPo.getBonus().equals("1")) {
				viewHolder.talkCommentLayout
						.setBackgroundResource(R.drawable.talk_comment);
				viewHolder.comBest.setVisibility(View.GONE);
			} else {
				viewHolder.talkCommentLayout .setBackgroundResource(R.drawable.talk_comment_best);
				viewHolder.comBest.setVisibility(View.VISIBLE);
			}
			viewHolder.talkSound.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only URLs containing ".amr" are played; others get a notice. A local file is
					// played when it exists, otherwise DownloadTalk fetches the clip and plays it
					// afterwards.
					if (talkPo.getAudioUrl().contains(".amr")) {
						File file = new File(FileUtil.getSDDir()
								+ talkPo.getAudioUrl());
						if (file.exists()) {
							playMusic(FileUtil.getSDDir() + "/"
									+ talkPo.getAudioUrl());
						} else {
							new DownloadTalk().execute(talkPo.getAudioUrl());
						}
					} else {
						Toast.makeText(context, "暂不支持的音频", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
		return convertView;
	}

	static class ViewHolder {
		public LinearLayout talkCommentLayout;
		public TextView startTime;
		public TextView talkContent;
		public TextView talkSound;
		public LinearLayout comBestLayout;
		public TextView comBest;
	}

	/**
	 * Any current clip is stopped, then reset returns the player to idle so a new data source can
	 * be set; prepare() blocks until the file is ready. Errors are only printed.
	 */
	private void playMusic(String name) {
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
		// After this the shared player cannot be used again, so later playMusic calls fail and are
		// caught there.
		mMediaPlayer.release();
	}

	/**
	 * Runs FileUtil.Download off the main thread and handles the result on it in onPostExecute.
	 */
	class DownloadTalk extends AsyncTask<String, Integer, File> {

		@Override
		protected File doInBackground(String... params) {

			return FileUtil.Download(params[0], context);
		}

		@Override
		protected void onPostExecute(File file) {

			// A null, missing or empty result counts as failure; an empty file is deleted so it is
			// not taken for a finished download.
			if (file == null || !file.exists() || file.length() == 0) {
				if (file != null && file.exists()) {
					file.delete();
				}
				Toast.makeText(context, "音频加载失败", Toast.LENGTH_SHORT).show();
			} else {
				playMusic(file.getPath());
			}
		}

	}

	/**
	 * Implemented by the owner: takeComment is called in take mode and deletComment otherwise,
	 * each with the comment's id.
	 */
	public interface ComCallback {

		public void takeComment(String comId);

		public void deletComment(String comId);

	}
}
