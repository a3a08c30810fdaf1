/*
 * Binds the ranking rows of a finished exam room. Each row shows the place, derived from list
 * position, the name, and a line built from the Room's score, time used and award.
 */
package com.mivavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivavex.activity.R;
import com.mivavex.po.Room;

import java.util.List;

/**
 * Adapter for an ended exam room's ranking: place, name, and score, time and award.
 */
public class RoomResultAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Room> list;

    public RoomResultAdapter(Context context, List<Room> list) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no view holder, so the text views are looked up again on every bind, including
        // recycled rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.room_result_list, null);
        }
        Room room = list.get(position);
        ((TextView) convertView.findViewById(R.id.index)).setText((position + 1) + "");
        ((TextView) convertView.findViewById(R.id.name)).setText(room.getName());
        ((TextView) convertView.findViewById(R.id.award)).setText(room.getStatus() + "分　用时"
                + room.getStime() + "分钟　奖励" + room.getCost() + "外快币");
        return convertView;
    }
}
