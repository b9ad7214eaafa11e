/*
 * Shows recent chat records as list rows, each with a 1-based rank, the record's content and its
 * date as MM/dd/yyyy. The adapter keeps the list passed to its constructor rather than a copy, so
 * the count and rows follow that list's current contents.
 */
package com.elvalia.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrevik.playe.R;
import com.elvalia.mechat.CommonUtils;

import java.util.ArrayList;

/**
 * Used to display recently chat
 */
public class RecentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<ChatRecent> items;

    public RecentAdapter(Context context, ArrayList<ChatRecent> recentChat) {
        super();
        this.items = recentChat;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows; getRecord and getView
        // index the list without that check.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    public ChatRecent getRecord(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mechat_recent_item, parent, false);
        }
        ChatRecent record = items.get(position);
        if (record != null) {
            TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);
            TextView tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            TextView tvRecentDate = (TextView) convertView.findViewById(R.id.tvRecentDate);

            // Addition runs before concatenation here, so position 0 shows "1." and position 4
            // shows "5.".
            tvCount.setText(position + 1 + ".");
            tvContent.setText(record.content);
            tvRecentDate.setText(CommonUtils.formatTimeWithPattern(record.date, "MM/dd/yyyy"));
        }

        return convertView;
    }
}
