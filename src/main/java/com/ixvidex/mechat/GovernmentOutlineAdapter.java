/*
 * Renders the comment entries (Item objects) for a post. When the list is null or empty it still
 * reports one row, whose content area is hidden, so the list shows a blank placeholder instead of
 * nothing. Avatars fall back to the channel's default_profile, or to the government icon when that
 * is 0. Only the first row shows the comment icon, and only the last row shows the last_item
 * marker.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralrevik.playe.R;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;

import java.util.List;

public class GovernmentOutlineAdapter extends BaseAdapter {

    /**
     * The parent channel; only default_profile is read, and the value 0 is treated as unset.
     */
    ChannelInfo channelInfo;
    private Context context;
    /**
     * Every element must be an Item, because getView casts each one.
     */
    private List<Object> list;

    public GovernmentOutlineAdapter(Context context, List<Object> list, ChannelInfo channelInfo) {
        this.context = context;
        this.list = list;
        this.channelInfo = channelInfo;
    }

    public void update(List<Object> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty or null list still yields one row; for example, 0 items give a count of 1 and 4
        // items give 4.
        return list == null || list.size() == 0 ? 1 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // The placeholder row has no backing item, so it returns null.
        return list == null || list.size() == 0 ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int defaultIcon = R.drawable.icon_default_egov;

        // There is no view holder here; views are found by id on every bind.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_government_outline_item, null);
        }
        LinearLayout ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
        // Visibility is reset first because a recycled view may previously have been the hidden
        // placeholder row.
        ll_bg.setVisibility(View.VISIBLE);

        if (list == null || list.size() == 0) {
            ll_bg.setVisibility(View.INVISIBLE);
        } else {
            Item item = (Item) list.get(position);


            ImageView img_outline_itme = (ImageView) view.findViewById(R.id.img_outline_itme);

            // Both branches cancel any pending load on the recycled ImageView first. Without a
            // URL, the fallback drawable is loaded directly and needs no placeholder.
            if (!TextUtils.isEmpty(item.imgUrl)) {

                //头像清理
                Picasso.with(view.getContext())
                        .cancelRequest(img_outline_itme);

                //头像设置
                Picasso.with(context).load(item.imgUrl)
                        .centerCrop()
                        .resize(40, 40)
                        .placeholder(channelInfo.default_profile != 0 ? channelInfo.default_profile : defaultIcon)
                        .transform(new CircleTransform())
                        .into(img_outline_itme);

            } else {
                //头像清理
                Picasso.with(view.getContext())
                        .cancelRequest(img_outline_itme);
                //头像设置
                Picasso.with(context).load(channelInfo.default_profile != 0 ? channelInfo.default_profile : defaultIcon)
                        .centerCrop()
                        .resize(40, 40)
                        .transform(new CircleTransform())
                        .into(img_outline_itme);

            }
            // Name, content and date are shown as given; no formatting is applied.
            TextView tv_name = (TextView) view.findViewById(R.id.name);
            tv_name.setText(item.name);

            TextView tv_content = (TextView) view.findViewById(R.id.content);
            tv_content.setText(item.content);


            TextView tv_date = (TextView) view.findViewById(R.id.date);
            tv_date.setText(item.date);


            ImageView tv_comment = (ImageView) view.findViewById(R.id.comment);
            tv_comment.setVisibility(View.VISIBLE);
            // Only position 0 shows the comment icon; every later row hides it but keeps its
            // space.
            if (position != 0) {
                tv_comment.setVisibility(View.INVISIBLE);
            }
            if (position % 2 == 0) {

            }


            TextView las_item = (TextView) view.findViewById(R.id.last_item);
            // With 3 items, only position 2 shows the marker. The other rows use GONE, so the
            // marker takes no space there.
            if (position == list.size() - 1) {
                las_item.setVisibility(View.VISIBLE);
            } else {
                las_item.setVisibility(View.GONE);
            }

        }


        return view;
    }


    /**
     * One comment entry: the avatar URL and display strings read by getView.
     */
    public static class Item {
        public int iId;
        public String imgUrl;
        public String name;
        public String content;
        public String date;
        public int userId;
    }

}
