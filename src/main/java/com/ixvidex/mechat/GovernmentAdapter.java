/*
 * Binds a list of ChannelInfo entries to rows that show a circular logo, a title, a description
 * and an unread badge, and opens the channel's detail screen when a row is tapped. The category
 * code given at construction picks the placeholder logo through getDefaultIcon. On a tap it also
 * writes that category's default profile and banner into the item, through the two static lookups.
 * The tapped item reaches GovermentNextActivity only through PlayeApp.instance, because the Intent
 * carries no extras. Subclasses must supply Follow and Unfollow.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTextView;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.GovernmentImage;

import java.util.List;

public abstract class GovernmentAdapter extends BaseAdapter {

    /**
     * Category codes accepted by getDefaultIcon and getDefaultBanner; any other value falls back
     * to the same drawables as CHANNEL_CATEGROY_GOVERNMENT.
     */
    public static final int CHANNEL_CATEGROY_GOVERNMENT = 24;
    public static final int CHANNEL_CATEGROY_PROVINCE = 25;
    public static final int CHANNEL_CATEGROY_ENTERTAINMENT = 26;
    public static final int CHANNEL_CATEGROY_ORGANIZATION = 27;
    public static final int CHANNEL_CATEGROY_BUSINESS = 28;
    public static final int CHANNEL_CATEGROY_SPORT = 29;
    public static final int CHANNEL_CATEGROY_IT_AND_TELCO = 30;
    public static final int CHANNEL_CATEGROY_IDOL = 31;
    public static final int CHANNEL_CATEGROY_NEWS = 32;
    public static final int CHANNEL_CATEGROY_POLRI = 33;

    /**
     * Category code fixed for the adapter's lifetime; it chooses the placeholder logo and the
     * defaults copied into an item when it is clicked.
     */
    private int action;
    private Context context;
    /**
     * Every element must be a ChannelInfo, since getView casts it; a null list is allowed and
     * counts as empty.
     */
    private List<Object> list;
    /**
     * Holds the views of whichever row was bound last; it is reassigned on every getView call, so
     * it is only meaningful inside that call.
     */
    private ViewHolder viewHolder;
    private LayoutInflater inflater;


    public GovernmentAdapter(List<Object> list, Context context, int action) {
        this.list = list;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.action = action;
    }

    /**
     * Swaps in the new list reference and asks the attached list view to query getCount and
     * getView again.
     */
    public void update(List<Object> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // The position must lie within the list; List.get throws IndexOutOfBoundsException
        // otherwise.
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable across update calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // An element that is not a ChannelInfo fails here with a ClassCastException.
        final ChannelInfo item = (ChannelInfo) list.get(position);


        // Child views are looked up once, when a row is first inflated, and kept in the row's tag;
        // recycled rows read them back from the tag instead of searching again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_government, null);
            viewHolder = new ViewHolder();
            viewHolder.unit_logo = (GovernmentImage) convertView
                    .findViewById(R.id.unit_logo);
            viewHolder.unit_title = (TextView) convertView
                    .findViewById(R.id.unit_title);
            viewHolder.unit_content = (TextView) convertView
                    .findViewById(R.id.unit_content);

            viewHolder.unread = (CircleTextView) convertView
                    .findViewById(R.id.government_tvUnread);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // A recycled row may still have a pending load for the item it showed before; cancelling
        // it keeps that older image from landing on this row.
        Picasso.with(convertView.getContext())
                .cancelRequest(viewHolder.unit_logo);                        //Clear target view

        //logo为默认的，下载头像图像
        Picasso.with(context).load(item.sIcon)
                .centerCrop()
                .resize(Common.dip2px(context, 100), Common.dip2px(context, 100))
                .placeholder(getDefaultIcon(action))
                .transform(new CircleTransform())
                .into(viewHolder.unit_logo);


        // Title and description are set on every bind because recycled rows still hold the
        // previous item's text.
        viewHolder.unit_title.setText(item.sTitle);
        viewHolder.unit_content.setText(item.sDescript);

        // The badge is hidden first so that a recycled row does not keep the last item's count;
        // for example, iUnread 3 shows "3", while 0 or a negative value leaves it hidden.
        // INVISIBLE keeps the badge's space in the layout.
        viewHolder.unread.setVisibility(View.INVISIBLE);
        if (item.iUnread > 0) {
            viewHolder.unread.setVisibility(View.VISIBLE);
            viewHolder.unread.setText(String.valueOf(item.iUnread));

        }
        // A new listener replaces the old one on each bind, so a recycled row always opens the
        // item it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //添加myApp对象，传到下一个activity中
                item.default_profile = getDefaultIcon(action);
                // The category defaults are written into the shared item itself, so the next
                // screen and the adapters it builds can read default_profile and default_banner
                // from it.
                item.default_banner = getDefaultBanner(action);
                // This must happen before startActivity, because the intent below carries no data
                // of its own.
                PlayeApp.instance.setChannelInfo(item);


                Intent intent = new Intent(context, GovermentNextActivity.class);

                context.startActivity(intent);

            }
        });


        return convertView;
    }

    /**
     * Maps a category code to its placeholder drawable, starting from the government icon; for
     * example, 28 gives icon_default_business, while 24 or an unknown value such as 99 gives
     * icon_default_egov.
     */
    public static int getDefaultIcon(int action) {
        int result = R.drawable.icon_default_egov;
        switch (action) {
            case CHANNEL_CATEGROY_GOVERNMENT:
                result = R.drawable.icon_default_egov;
                break;
            case CHANNEL_CATEGROY_PROVINCE:
                result = R.drawable.icon_default_province;
                break;
            case CHANNEL_CATEGROY_ENTERTAINMENT:
                result = R.drawable.icon_default_ent;
                break;
            case CHANNEL_CATEGROY_ORGANIZATION:
                result = R.drawable.icon_default_organize;
                break;
            case CHANNEL_CATEGROY_BUSINESS:
                result = R.drawable.icon_default_business;
                break;
            case CHANNEL_CATEGROY_SPORT:
                result = R.drawable.icon_default_sport;
                break;
            case CHANNEL_CATEGROY_IT_AND_TELCO:
                result = R.drawable.icon_default_it;
                break;
            case CHANNEL_CATEGROY_IDOL:
                result = R.drawable.icon_default_idol;
                break;
            case CHANNEL_CATEGROY_NEWS:
                result = R.drawable.icon_default_news;
                break;
            case CHANNEL_CATEGROY_POLRI:
                result = R.drawable.icon_default_polri;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Same mapping as getDefaultIcon, but for the banner background; for example, 32 gives
     * bg_news, and any code outside 24..33 gives bg_egovernment.
     */
    public static int getDefaultBanner(int action) {
        int result = R.drawable.bg_egovernment;
        switch (action) {
            case CHANNEL_CATEGROY_GOVERNMENT:
                result = R.drawable.bg_egovernment;
                break;
            case CHANNEL_CATEGROY_PROVINCE:
                result = R.drawable.bg_province;
                break;
            case CHANNEL_CATEGROY_ENTERTAINMENT:
                result = R.drawable.bg_entertainment;
                break;
            case CHANNEL_CATEGROY_ORGANIZATION:
                result = R.drawable.bg_organization;
                break;
            case CHANNEL_CATEGROY_BUSINESS:
                result = R.drawable.bg_business;
                break;
            case CHANNEL_CATEGROY_SPORT:
                result = R.drawable.bg_sport;
                break;
            case CHANNEL_CATEGROY_IT_AND_TELCO:
                result = R.drawable.bg_it;
                break;
            case CHANNEL_CATEGROY_IDOL:
                result = R.drawable.bg_idol;
                break;
            case CHANNEL_CATEGROY_NEWS:
                result = R.drawable.bg_news;
                break;
            case CHANNEL_CATEGROY_POLRI:
                result = R.drawable.bg_polri;
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Child views of one row, stored in the row's tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public GovernmentImage unit_logo;
        public TextView unit_title;
        public TextView unit_content;
        public CircleTextView unread;
    }

    /**
     * Left to subclasses; nothing in this class calls Follow or Unfollow.
     */
    public abstract void Follow(ChannelInfo channel);

    public abstract void Unfollow(ChannelInfo channel);


}
