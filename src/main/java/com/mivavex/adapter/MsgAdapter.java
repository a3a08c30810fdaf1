/*
 * Backs a message list: each row shows a title, time and body, with an unread icon only for status
 * "0". A long press on a row shows a popup just above it, and lifting a finger in that popup
 * passes the row's message id to the callback's deletMsg. The touch handling builds a Message and
 * hands it straight to handler.handleMessage, so the callback runs during the touch event and is
 * not queued. Removing the item from the list is left to the callback.
 */
package com.mivavex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivavex.activity.R;
import com.mivavex.po.Msg;

import java.util.List;

@SuppressLint("HandlerLeak")
public class MsgAdapter extends BaseAdapter {
    // 填充数据的list
    private List<Msg> list;

    // 上下文
    private Context context;

    // 用来导入布局
    private LayoutInflater mInflater;

    /**
     * Turns a popup touch into a callback call; getView calls its handleMessage directly instead
     * of sending, so it never waits on a message queue.
     */
    private Handler handler;

    /**
     * Holds the row's child views, looked up once when the row is inflated and kept as its tag, so
     * recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView titleTv;
        public TextView timeTv;
        public TextView msgTv;

        public LinearLayout msgLayout;
    }

    /**
     * 构造函数
     */
    public MsgAdapter(Context context, List<Msg> list, final MsgCallback callback) {
        this.context = context;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        // A missing "msgId" key gives null, and TextUtils.isEmpty treats null and "" alike, so no
        // callback is made for either.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                String msgId = msg.getData().getString("msgId");
                if (!TextUtils.isEmpty(msgId)) {
                    callback.deletMsg(msgId);
                }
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

    /**
     * The id is just the position, so it moves with the item whenever the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.msg_list, null);
            viewHolder = new ViewHolder();
            viewHolder.msgLayout = (LinearLayout) convertView.findViewById(R.id.msgLayout);
            viewHolder.titleTv = (TextView) convertView.findViewById(R.id.titleTv);
            viewHolder.timeTv = (TextView) convertView.findViewById(R.id.timeTv);
            viewHolder.msgTv = (TextView) convertView.findViewById(R.id.msgTv);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        // Final so the listeners made below keep the message bound in this call, even after the
        // row view is later recycled for another item.
        final Msg myMsg = list.get(position);
        // The unread icon is set for a status "0" message and cleared otherwise, so a recycled row
        // does not keep it. A null status throws here.
        if (myMsg.getStatus().equals("0")) {
            Drawable drawable = convertView.getResources().getDrawable(R.drawable.xiaoxi_1);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.titleTv.setCompoundDrawables(drawable, null, null, null);
        } else
            viewHolder.titleTv.setCompoundDrawables(null, null, null, null);
        viewHolder.titleTv.setText(myMsg.getTitle());
        viewHolder.timeTv.setText(myMsg.getTime());
        viewHolder.msgTv.setText(myMsg.getMsg());
        // A new popup and new listeners are built on every bind and replace the ones a recycled
        // row held, so a long press always acts on the message currently shown.
        View contentView = LayoutInflater.from(context).inflate(R.layout.delete_sound_window, null);
        final LinearLayout ll = viewHolder.msgLayout;
        // -2 is WRAP_CONTENT for width and height; true makes the popup focusable.
        final PopupWindow popupWindow = new PopupWindow(contentView, -2, -2, true);
        popupWindow.setTouchable(true);
        // Any ACTION_UP the popup receives asks to delete this row's message, then closes the
        // popup; returning false lets the event carry on to the popup's own handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("msgId", myMsg.getId());
                    msg.setData(bundle);
                    handler.handleMessage(msg);
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        // Colour 0 is fully transparent, so the popup draws only its content layout.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Restores the row background that the long press swapped for the delete highlight,
        // however the popup is closed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                ll.setBackgroundResource(R.drawable.gold_single_bg);

            }
        });
        viewHolder.msgLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                v.setBackgroundResource(R.drawable.del_msg_bg);
                final int[] pos = {
                        -1, -1
                };
                v.getLocationOnScreen(pos);
                // With NO_GRAVITY the offsets are screen coordinates: a row at (0, 400) that is
                // 1000 px wide puts the popup at (700, 345), 70% across and 55 px above the row's
                // top.
                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, pos[0] + (int) (v.getWidth() * 0.7), pos[1] - 55);
                // Returning true consumes the long press, so lifting the finger runs no row click
                // that would dismiss the popup just shown.
                return true;
            }
        });
        // A plain tap on the row closes the popup if it is showing, which also restores the
        // background through the dismiss listener.
        viewHolder.msgLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return convertView;
    }

    /**
     * Gets the id of the message the user chose to delete; the adapter does not change its own
     * list.
     */
    public interface MsgCallback {
        public void deletMsg(String id);
    }
}
