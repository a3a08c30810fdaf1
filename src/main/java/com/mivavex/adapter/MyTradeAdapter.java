/*
 * Shows a list of trades, one TextView per row, filled with HTML built from the trade. The first
 * line is the trade name followed by one tag: "[已过期]" (expired) when the status is "2", otherwise
 * a green "[学习中]" (studying) when the trade id equals tId. The lines after that show the predicted
 * score, then the purchase and end times on one line.
 */
package com.mivavex.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mivavex.activity.R;
import com.mivavex.po.Trade;

import java.util.List;

public class MyTradeAdapter extends BaseAdapter {

    static class ViewHolder {
        public TextView myTradeTv;
    }

    private LayoutInflater mInflater;
    // 填充数据的list
    private List<Trade> list;
    /**
     * Id of the trade to mark as studying; set once in the constructor.
     */
    private String tId;

    /**
     * Expired status is checked before the tId match, so an expired trade never gets the studying
     * tag.
     */
    private static final String OVER = "2";

    /**
     * 构造函数
     * 
     * @param list
     * @param tId
     */
    public MyTradeAdapter(Context context, List<Trade> list, String tId) {
        this.list = list;
        mInflater = LayoutInflater.from(context);
        this.tId = tId;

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
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.my_trade_list, null);
            viewHolder = new ViewHolder();
            viewHolder.myTradeTv = (TextView) convertView.findViewById(R.id.myTradeTv);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();
        Trade trade = list.get(position);
        StringBuilder result = new StringBuilder();
        result.append(trade.gettName());
        // Example: name "A", status "1", id equal to tId, score 90 gives "A [学习中]", then
        // "预测分：90分", then the two times. A null status throws here, and a null tId just fails the
        // match.
        if (trade.getStatus().equals(OVER))
            result.append("&nbsp;[已过期]");
        else if (trade.gettId().equals(tId))
            result.append("&nbsp;<font color=\"#81B91C\">[学习中]</font>");
        result.append("<br/>");
        result.append("预测分：").append(trade.getScore()).append("分<br/>");
        result.append("购买时间:").append(trade.getBuyTime()).append("&nbsp;&nbsp;").append("到期时间:").append(trade.getEndTime());
        // Html.fromHtml turns &nbsp; into spaces and <br/> into line breaks; field values go in as
        // they are, so any markup inside them is rendered too.
        viewHolder.myTradeTv.setText(Html.fromHtml(result.toString()));
        return convertView;
    }

}
