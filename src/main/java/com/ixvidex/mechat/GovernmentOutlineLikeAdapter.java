/*
 * Shows the avatars of users who liked a post, one image per row, where each list element is an
 * avatar URL. An empty or null URL loads the channel's default_profile, or the government icon
 * when that is 0. A non-empty URL uses that same image as its placeholder. Images are scaled to 25
 * dp and cut into circles.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.ralrevik.playe.R;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;

import java.util.List;

public class GovernmentOutlineLikeAdapter extends BaseAdapter {
    private Context context;
    /**
     * Avatar URLs; empty or null entries show the default image.
     */
    private List<String> list;
    private ChannelInfo channelInfo;

    public GovernmentOutlineLikeAdapter(List<String> list, Context context, ChannelInfo channelInfo) {
        this.list = list;
        this.context = context;
        this.channelInfo = channelInfo;
    }

    /**
     * Replaces the list reference and asks the attached view to rebind.
     */
    public void update(List<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // With a null list getCount is zero, so views are not normally requested; in this case the
        // method hands back no view.
        if (list == null) {

            convertView = null;
        } else {
            // Fallback used when the channel's default_profile is 0.
            int default_logo = R.drawable.icon_default_egov;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_avatar_like, null);
            }
            ImageView like_imgview = (ImageView) convertView.findViewById(R.id.like_avatar_iv);
            // The position must be within the list, or List.get throws.
            String avatar = list.get(position);
            // Each branch cancels the recycled ImageView's pending load first, so an avatar from
            // an earlier position cannot appear here.
            if (!TextUtils.isEmpty(avatar)) {

                //头像清理
                Picasso.with(convertView.getContext())
                        .cancelRequest(like_imgview);
                //头像设置
                Picasso.with(context).load(avatar)
                        .resize(Common.dip2px(context, 25), Common.dip2px(context, 25))
                        .centerCrop()
                        .placeholder(channelInfo.default_profile == 0 ? default_logo : channelInfo.default_profile)
                        .transform(new CircleTransform())
                        .into(like_imgview);
            } else {
                //头像清理
                Picasso.with(convertView.getContext())
                        .cancelRequest(like_imgview);
                //头像设置
                Picasso.with(context).load(channelInfo.default_profile != 0 ? channelInfo.default_profile : default_logo)
                        .resize(Common.dip2px(context, 25), Common.dip2px(context, 25))
                        .centerCrop()
                        .transform(new CircleTransform())
                        .into(like_imgview);
            }
        }
        return convertView;
    }

}
