/*
 * Shows Gold records as list rows with the time, the amount coloured by whether it was added, and
 * the log text, alternating row backgrounds by position; rows are reused through a ViewHolder
 * stored as the view's tag.
 */
package com.mivavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavex.activity.R;
import com.mivavex.po.Gold;

import java.util.List;

public class GoldRecordAdapter extends BaseAdapter {

	private List<Gold> list;

	private LayoutInflater mInflater;

	public GoldRecordAdapter(Context context, List<Gold> list) {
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
		// The id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final Gold gold = list.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gold_record_list, null);
			viewHolder = new ViewHolder();
			viewHolder.goldRecordLayout = (LinearLayout) convertView
					.findViewById(R.id.goldRecordLayout);

			viewHolder.timeTv = (TextView) convertView.findViewById(R.id.timeTv);
			viewHolder.numTv = (TextView) convertView.findViewById(R.id.numTv);
			viewHolder.logTv = (TextView) convertView.findViewById(R.id.logTv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Even positions get gold_single_bg and odd ones gold_double_bg, so row 0 is single and
		// row 1 double; it is set on every bind because rows are recycled.
		viewHolder.goldRecordLayout
				.setBackgroundResource((position % 2 == 0) ? R.drawable.gold_single_bg
						: R.drawable.gold_double_bg);
		viewHolder.timeTv.setText(gold.getTime());
		viewHolder.numTv.setText(gold.getNum() + "外快币");
		// isAdd() picks color_05af0d and otherwise color_cc1212; the text itself is gold.getNum()
		// followed by "外快币".
		viewHolder.numTv
				.setTextColor(convertView.getResources().getColor(gold.isAdd()?R.color.color_05af0d:R.color.color_cc1212));
		viewHolder.logTv.setText(gold.getLog());

		return convertView;
	}

	static class ViewHolder {
		public LinearLayout goldRecordLayout;
		public TextView timeTv;
		public TextView numTv;
		public TextView logTv;
	}
}
