/*
 * Binds the posts of one channel, each a ChannelInfo, to rows with an avatar, a name, the decoded
 * text plus an optional location, a date, like and comment counts, an image grid and a like
 * button. The parent channel passed at construction supplies fallbacks: its icon for posts without
 * one, and its default profile and banner for placeholders and for handing on. The author's avatar
 * and nickname take precedence over the post's own icon and title. Tapping the comment icon or a
 * grid image stores the post on PlayeApp.instance. A like tap is delegated to the abstract
 * ClickLike.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.NinegridLayout;
import com.ixvidex.costom.RecyclerImageView;

import java.util.List;

public abstract class GovernmentNextAdapter extends BaseAdapter {
    private Context context;
    private List<Object> list;
    private ViewHolder viewHolder;
    /**
     * The parent channel whose sIcon, default_profile and default_banner are read on every bind
     * and copied into posts.
     */
    private ChannelInfo channelInfo;
    private LayoutInflater inflater;
    private PopuDialog popuTips;

    /**
     * The list elements must be ChannelInfo instances, because getView casts each one.
     */
    public GovernmentNextAdapter(Context context, List<Object> list, ChannelInfo channelInfo) {
        this.list = list;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.channelInfo = channelInfo;
    }

    public void update(List<Object> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    public interface StartLiveStream {
        void start(String vudeoUrl, String proxyUrl);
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
    public View getView(final int position, View convertView, ViewGroup parent) {


        // Row views are looked up only when a row is first inflated; recycled rows read them back
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_government_profile, null);
            viewHolder = new ViewHolder();

            viewHolder.profile_img = (RecyclerImageView) convertView.findViewById(R.id.profile_img);
            viewHolder.chanel_name = (TextView) convertView.findViewById(R.id.chanel_name);
            viewHolder.Date = (TextView) convertView.findViewById(R.id.date);
            viewHolder.Content = (TextView) convertView.findViewById(R.id.content);
            viewHolder.like_num = (TextView) convertView.findViewById(R.id.like_num);
            viewHolder.comment_num = (TextView) convertView.findViewById(R.id.comment_num);
            viewHolder.nineimg = (NinegridLayout) convertView.findViewById(R.id.nineimg);
            viewHolder.like_img = (ImageView) convertView.findViewById(R.id.like_img);
            viewHolder.comment_img = (ImageView) convertView.findViewById(R.id.comment_img);


            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ChannelInfo item = (ChannelInfo) list.get(position);
        // A post without its own icon inherits the channel's. The assignment writes into the item
        // itself, so later binds and the next screen see the inherited value.
        if (TextUtils.isEmpty(item.sIcon)) {
            item.sIcon = channelInfo.sIcon;
        }


        // The author's avatar wins over the post icon. Both branches first cancel any pending load
        // on this recycled ImageView so that an older image cannot overwrite the new one.
        if (item.author != null && !TextUtils.isEmpty(item.author.avator)) {

            //头像清理
            Picasso.with(convertView.getContext())
                    .cancelRequest(viewHolder.profile_img);


            // The resize here is 100x100 raw pixels, unlike the dp conversion that
            // GovernmentAdapter applies.
            Picasso.with(context).load(item.author.avator)
                    .resize(100, 100)
                    .centerCrop()
                    .placeholder(channelInfo.default_profile)
                    .transform(new CircleTransform())
                    .into(viewHolder.profile_img);


        } else {
            //头像清理
            Picasso.with(convertView.getContext())
                    .cancelRequest(viewHolder.profile_img);

            //头像设置
            Picasso.with(context).load(item.sIcon)
                    .resize(100, 100)
                    .centerCrop()
                    .placeholder(channelInfo.default_profile)
                    .transform(new CircleTransform())
                    .into(viewHolder.profile_img);
        }

        // The author's nickname is shown when present; otherwise the post's sTitle.
        if (item.author != null && !TextUtils.isEmpty(item.author.nickname)) {
            viewHolder.chanel_name.setText(item.author.nickname);
        } else {
            viewHolder.chanel_name.setText(item.sTitle);
        }
        // sContent is stored URL-encoded and decoded with Uri.decode. When a location exists, a
        // styled suffix is appended; for example, sContent "Hi%20all" with sLocation "Park" shows
        // "Hi all ~ Park".
        if (TextUtils.isEmpty(item.sLocation)) {
            viewHolder.Content.setText(Uri.decode(item.sContent));
        } else {
            String locationString = " ~ " + item.sLocation; // 关联的信息
            SpannableString msp = new SpannableString(locationString);
            // The span covers the whole of msp, which holds only the suffix, so the
            // GovernmentLocation style never touches the post text.
            msp.setSpan(new TextAppearanceSpan(context, R.style.GovernmentLocation),
                    0, locationString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            viewHolder.Content.setText(Uri.decode(item.sContent));
            viewHolder.Content.append(msp);
        }


        viewHolder.Date.setText(item.getDate());
        // The counts arrive as strings; empty or exactly "0" shows a blank label, so "0" shows
        // nothing while "12" shows 12.
        if (!TextUtils.isEmpty(item.sLikeNum) && !item.sLikeNum.equals("0")) {
            viewHolder.like_num.setText(item.sLikeNum);
        } else {
            viewHolder.like_num.setText("");
        }
        if (!TextUtils.isEmpty(item.sCommentNum) && !item.sCommentNum.equals("0")) {
            viewHolder.comment_num.setText(item.sCommentNum);
        } else {
            viewHolder.comment_num.setText("");
        }
        // The listener is rebuilt each bind. It copies the channel's default images onto the post
        // before sharing it through PlayeApp.instance.
        viewHolder.comment_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //添加myApp对象，传到下一个activity中

                item.default_banner = channelInfo.default_banner;
                item.default_profile = channelInfo.default_profile;
                PlayeApp.instance.setChannelInfo(item);
                // The outline screen opens only for posts without a broadcast_id; for any other
                // post the tap only stores the item.
                if (TextUtils.isEmpty(item.broadcast_id)) {
                    Intent intent = new Intent(context, GovermentOutlineMomentActivity.class);
                    context.startActivity(intent);
                }

            }
        });


        // The grid receives the post's img_list on every bind, replacing whatever a recycled row
        // showed.
        viewHolder.nineimg.setImagesData(item.img_list);
        // Tapping any image in the grid stores the post, with the channel defaults, on the shared
        // application object.
        viewHolder.nineimg.setNineClick(new NinegridLayout.NineClick() {

            @Override
            public void click(int position) {
                item.default_banner = channelInfo.default_banner;
                item.default_profile = channelInfo.default_profile;
                PlayeApp.instance.setChannelInfo(item);

                if (TextUtils.isEmpty(item.broadcast_id)) {
                }


            }

        });


        // iPressLike 0 means not yet liked and gives an active like button. Any other value shows
        // the pressed heart and turns clicks off.
        if (item.iPressLike == 0) {

            viewHolder.like_img.setBackgroundResource(R.drawable.btn_like);
            viewHolder.like_img.setClickable(true);

            viewHolder.like_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickLike(item);
                }
            });
        } else {
            viewHolder.like_img.setBackgroundResource(R.drawable.btn_liked_press); //小红心
            // setClickable(false) is what blocks the listener left over from an earlier bind of
            // this recycled row, since that listener is not removed.
            viewHolder.like_img.setClickable(false);
        }


        return convertView;
    }

    /**
     * Subclasses perform the like for the given post; this row changes only when the data is
     * rebound, for example through update.
     */
    public abstract void ClickLike(ChannelInfo channel);


    /**
     * Views of one post row, kept in the row's tag.
     */
    public class ViewHolder {
        public RecyclerImageView profile_img;
        public TextView chanel_name;
        public TextView Date;
        public TextView Content;
        public TextView like_num;
        public TextView comment_num;
        public NinegridLayout nineimg;
        public ImageView like_img;
        public ImageView comment_img;
    }


}
