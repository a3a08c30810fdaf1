/*
 * Shows rooms, each row having a status label, a styled detail text and a click handler. The
 * numeric status picks the label text and background colour: 2 is in progress, 3 is ended, and any
 * other value is not started. A click on a room whose status string is "2" or "3" sends a message
 * holding the room's id and status through the handler, and the callback's inRoom gets them when
 * that message is handled.
 */
package com.mivavex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavex.activity.R;
import com.mivavex.po.Room;

import java.util.List;

@SuppressLint("HandlerLeak")
public class RoomAdapter extends BaseAdapter {
    // 填充数据的list
    private List<Room> list;

    // 用来导入布局
    private LayoutInflater mInflater;

    /**
     * Messages sent here are queued on the looper of the thread that built the adapter, so inRoom
     * runs after the click handler has returned.
     */
    private Handler handler;

    static class ViewHolder {
        public TextView status;
        public TextView detail;
        public LinearLayout roomLayout;
    }

    /**
     * 构造函数
     */
    public RoomAdapter(Context context, List<Room> list, final RoomCallback callback) {
        this.list = list;
        mInflater = LayoutInflater.from(context);
        handler = new Handler() {
            public void handleMessage(Message msg) {
                callback.inRoom(msg.getData().getString("id"), msg.getData().getString("status"));
                super.handleMessage(msg);
            }

        };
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Read first and kept final, because the click listener below needs this call's room.
        final Room room = list.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.room_list, null);
            viewHolder = new ViewHolder();
            viewHolder.status = (TextView) convertView.findViewById(R.id.roomStatus);
            viewHolder.detail = (TextView) convertView.findViewById(R.id.roomDetail);
            viewHolder.roomLayout = (LinearLayout) convertView.findViewById(R.id.roomLayout);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        // Defaults used for every status other than 2 or 3, such as 0 or 1; parseInt throws on a
        // null or non-numeric status.
        int bgDrawable = R.color.color_1cb5b3;
        String sta = "未开始";
        switch (Integer.parseInt(room.getStatus())) {
        case 2:
            bgDrawable = R.color.color_61a221;
            sta = "进行中";
            break;
        case 3:
            bgDrawable = R.color.color_a22121;
            sta = "已结束";
            break;
        }
        viewHolder.status.setText(sta);
        viewHolder.status.setBackgroundResource(bgDrawable);
        viewHolder.detail.setText(getDetail(viewHolder.detail, room));
        viewHolder.roomLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Compares strings rather than the parsed number, so "02" shows as in progress but
                // a click on it does nothing.
                if (room.getStatus().equals("2") || room.getStatus().equals("3")) {
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("id", room.getId());
                    data.putString("status", room.getStatus());
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            }
        });

        return convertView;
    }

    public interface RoomCallback {
        public void inRoom(String id, String status);
    }

    private SpannableString getDetail(View convertView, Room room) {
        String temp = room.getName();
        int iNameLen = temp.length();
        int iFirstLenth = 0;
        int iSecondLenth = 0;
        temp += "　　";
        iFirstLenth = temp.length();
        // With cost "0" or an ended room, nothing is appended, so both lengths match and the cost
        // styling is skipped.
        if (!room.getCost().equals("0") && !room.getStatus().equals("3"))
            temp += room.getCost() + "外快币";
        iSecondLenth = temp.length();
        temp += "\n开始:" + room.getStime();
        temp += "　　结束:" + room.getEtime();
        SpannableString result = new SpannableString(temp);
        // A relative size of 1f leaves the name at full size; only its colour changes.
        result.setSpan(new RelativeSizeSpan(1f), 0, iNameLen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.color_a7aaad)), 0, iNameLen,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        if (iFirstLenth != iSecondLenth) {
            result.setSpan(new RelativeSizeSpan(0.7f), iFirstLenth, iSecondLenth, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.color_ffe611)),
                    iFirstLenth, iSecondLenth, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        result.setSpan(new RelativeSizeSpan(0.7f), iSecondLenth, temp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        result.setSpan(new ForegroundColorSpan(convertView.getResources().getColor(R.color.color_a7aaad)), iSecondLenth,
                temp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
}
