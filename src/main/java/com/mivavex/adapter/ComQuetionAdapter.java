/*
 * Turns a list of Question objects into list rows that show the question text, its options, the
 * explanation and the zsd text, each parsed from HTML. getView reuses rows through a ViewHolder
 * kept as the view's tag and rebinds every field on each call, since a recycled row may still hold
 * another question's state. Each HTML field is first parsed with an AsyncImageLoader as the image
 * getter. When it reports an image, its callback parses the same HTML again with MyImageGetter and
 * MyTagHandler. ShareData.getIsBig(context) is read anew for every parse and passed to each of
 * these helpers.
 */
package com.mivavex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavex.activity.R;
import com.mivavex.po.Question;
import com.mivavex.util.AsyncImageLoader;
import com.mivavex.util.AsyncImageLoader.ImageCallback;
import com.mivavex.util.MyImageGetter;
import com.mivavex.util.MyTagHandler;
import com.mivavex.util.ShareData;

import java.util.List;

public class ComQuetionAdapter extends BaseAdapter {

	/**
	 * Kept for the ShareData lookups and for building MyTagHandler inside the image callbacks.
	 */
	private Context context;

	/**
	 * Held by reference, not copied, so getCount and getView see any changes the owner makes to
	 * this list.
	 */
	private List<Question> list;

	private LayoutInflater mInflater;

	public ComQuetionAdapter(Context context, List<Question> list) {
		this.context = context;
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a question when the list order
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Read before the row is inflated or reused, so the callbacks below can capture it as a
		// final local.
		final Question question = list.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.question_list, null);
			viewHolder = new ViewHolder();
			viewHolder.subject = (TextView) convertView
					.findViewById(R.id.subject);
			viewHolder.option1 = (TextView) convertView
					.findViewById(R.id.option1);
			viewHolder.option2 = (TextView) convertView
					.findViewById(R.id.option2);
			viewHolder.option3 = (TextView) convertView
					.findViewById(R.id.option3);
			viewHolder.option4 = (TextView) convertView
					.findViewById(R.id.option4);
			viewHolder.option5 = (TextView) convertView
					.findViewById(R.id.option5);
			viewHolder.daan = (TextView) convertView.findViewById(R.id.daan);
			viewHolder.jiexi = (TextView) convertView.findViewById(R.id.jiexi);

			viewHolder.zsdTv = (TextView) convertView.findViewById(R.id.zsdTv);
			viewHolder.zsdLayout = (LinearLayout) convertView
					.findViewById(R.id.zsdLayout);
			// The holder saves the findViewById lookups on later binds; a reused convertView is
			// expected to carry such a tag, which holds for rows inflated here.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// These are copied into final locals so the image callbacks can reach them. Because rows
		// are recycled, a late callback writes only while the row still shows its question.
		final ViewHolder holder = viewHolder;
		// The comparison in the callbacks is by reference: the same Question object bound again
		// still counts as current, while an equal but different object does not.
		holder.question = question;
		final TextView subject = viewHolder.subject;
		final TextView jiexi = viewHolder.jiexi;
		final TextView zsdTv = viewHolder.zsdTv;
		// The first parse passes no tag handler, so custom tags are handled only on the callback's
		// reparse; the loaded Drawable argument is ignored and the whole string is parsed again
		// instead.
		viewHolder.subject.setText(Html.fromHtml(question.getSub(),
				new AsyncImageLoader(ShareData.getIsBig(context),
						new ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable) {
								if (holder.question != question) {
									return;
								}
								subject.setText(Html
										.fromHtml(
												question.getSub(),
												new MyImageGetter(
														ShareData
																.getIsBig(context)),
												new MyTagHandler(
														context,
														ShareData
																.getIsBig(context))));
							}
						}), null));

		// An empty first option marks a true/false question: option1 and option2 get the fixed
		// labels "对" and "错", and options three to five are hidden.
		if (TextUtils.isEmpty(question.getOpt1())) {
			viewHolder.option1.setText("对");
			viewHolder.option2.setText("错");
			viewHolder.option3.setVisibility(View.GONE);
			viewHolder.option4.setVisibility(View.GONE);
			viewHolder.option5.setVisibility(View.GONE);
		} else {
			final TextView option1 = viewHolder.option1;
			final TextView option2 = viewHolder.option2;
			final TextView option3 = viewHolder.option3;
			final TextView option4 = viewHolder.option4;

			// Types "1", "4" and "6" get the option drawable and any other type gets the checkbox
			// one; for example type "4" yields R.drawable.option and type "2" yields
			// R.drawable.checkbox.
			Drawable drawable = convertView
					.getResources()
					.getDrawable(
							(question.getType().equals("1")
									|| question.getType().equals("4") || question
									.getType().equals("6")) ? R.drawable.option
									: R.drawable.checkbox);
			// setCompoundDrawables draws with the drawable's own bounds, so without this call the
			// marker would have zero size; this one bounded instance is shared by every option of
			// the row.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			option1.setText(Html.fromHtml(question.getOpt1(),
					new AsyncImageLoader(ShareData.getIsBig(context),
							new ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable) {
									if (holder.question != question) {
										return;
									}
									option1.setText(Html
											.fromHtml(
													question.getOpt1(),
													new MyImageGetter(
															ShareData
																	.getIsBig(context)),
													new MyTagHandler(
															context,
															ShareData
																	.getIsBig(context))));
								}
							}), null));
			viewHolder.option1.setCompoundDrawables(drawable, null, null, null); // 根据类型设置选项框样式

			option2.setText(Html.fromHtml(question.getOpt2(),
					new AsyncImageLoader(ShareData.getIsBig(context),
							new ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable) {
									if (holder.question != question) {
										return;
									}
									option2.setText(Html
											.fromHtml(
													question.getOpt2(),
													new MyImageGetter(
															ShareData
																	.getIsBig(context)),
													new MyTagHandler(
															context,
															ShareData
																	.getIsBig(context))));
								}
							}), null));
			viewHolder.option2.setCompoundDrawables(drawable, null, null, null);

			option3.setText(Html.fromHtml(question.getOpt3(),
					new AsyncImageLoader(ShareData.getIsBig(context),
							new ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable) {
									if (holder.question != question) {
										return;
									}
									option3.setText(Html
											.fromHtml(
													question.getOpt3(),
													new MyImageGetter(
															ShareData
																	.getIsBig(context)),
													new MyTagHandler(
															context,
															ShareData
																	.getIsBig(context))));
								}
							}), null));
			viewHolder.option3.setCompoundDrawables(drawable, null, null, null);
			// Shown again explicitly because a recycled row may come from a true/false question
			// that hid it.
			option3.setVisibility(View.VISIBLE);

			option4.setText(Html.fromHtml(question.getOpt4(),
					new AsyncImageLoader(ShareData.getIsBig(context),
							new ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable) {
									if (holder.question != question) {
										return;
									}
									option4.setText(Html
											.fromHtml(
													question.getOpt4(),
													new MyImageGetter(
															ShareData
																	.getIsBig(context)),
													new MyTagHandler(
															context,
															ShareData
																	.getIsBig(context))));
								}
							}), null));
			viewHolder.option4.setCompoundDrawables(drawable, null, null, null);
			option4.setVisibility(View.VISIBLE);

			// The fifth option is optional: an empty value hides its view, anything else is filled
			// and shown like the other options.
			if (!TextUtils.isEmpty(question.getOpt5())) {
				final TextView option5 = viewHolder.option5;
				option5.setText(Html.fromHtml(question.getOpt5(),
						new AsyncImageLoader(ShareData.getIsBig(context),
								new ImageCallback() {
									@Override
									public void imageLoaded(
											Drawable imageDrawable) {
										if (holder.question != question) {
											return;
										}
										option5.setText(Html
												.fromHtml(
														question.getOpt5(),
														new MyImageGetter(
																ShareData
																		.getIsBig(context)),
														new MyTagHandler(
																context,
																ShareData
																		.getIsBig(context))));
									}
								}), null));
				viewHolder.option5.setCompoundDrawables(drawable, null, null,
						null);
				option5.setVisibility(View.VISIBLE);
			} else {
				viewHolder.option5.setVisibility(View.GONE);
			}
		}
		// The answer view is hidden on every row of this list.
		viewHolder.daan.setVisibility(View.GONE);
		jiexi.setText(Html.fromHtml(question.getJx(), new AsyncImageLoader(
				ShareData.getIsBig(context), new ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if (holder.question != question) {
							return;
						}
						jiexi.setText(Html.fromHtml(
								question.getJx(),
								new MyImageGetter(ShareData.getIsBig(context)),
								new MyTagHandler(context, ShareData
										.getIsBig(context))));
					}
				}), null));

		zsdTv.setText(Html.fromHtml(question.getZsd(), new AsyncImageLoader(
				ShareData.getIsBig(context), new ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if (holder.question != question) {
							return;
						}
						zsdTv.setText(Html.fromHtml(
								question.getZsd(),
								new MyImageGetter(ShareData.getIsBig(context)),
								new MyTagHandler(context, ShareData
										.getIsBig(context))));
					}
				}), null));
		zsdTv.setVisibility(View.VISIBLE);
		// zsdTv is shown and zsdLayout is hidden on every bind, whatever the recycled row showed
		// before.
		viewHolder.zsdLayout.setVisibility(View.GONE);
		return convertView;
	}

	/**
	 * Cached child views of one row, plus the Question it is currently bound to, which the image
	 * callbacks compare against.
	 */
	static class ViewHolder {
		public TextView subject;
		public TextView option1;
		public TextView option2;
		public TextView option3;
		public TextView option4;
		public TextView option5;
		public TextView daan;
		public TextView jiexi;

		public TextView zsdTv;
		public LinearLayout zsdLayout;
		public Question question;
	}

}
