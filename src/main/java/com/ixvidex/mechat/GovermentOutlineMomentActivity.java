/*
 * Shows one post (avatar, name, text, date and image grid) as the header of a pull-to-refresh
 * comment list, with a horizontal strip of liker avatars and an emoji-aware comment box. With a
 * "wallId" extra, the post details are fetched first and the screen is built when that reply
 * arrives. Without it, the channel already held by PlayeApp is shown at once. Service requests go
 * through one Handler that re-queues them until the inherited mService is bound. Replies come back
 * through showMessageTip, keyed by request codes, two of which are the refreshType values.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.EmojiEdit;
import com.ralrevik.customview.HorizontalListView;
import com.ixvidex.costom.NinegridLayout;
import com.ixvidex.user.EmojiAdpter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovermentOutlineMomentActivity extends BaseActivity implements View.OnClickListener {    
    /**
     * Static image list read only in the wallId path, where whatever it holds when onCreate runs
     * becomes the post's image grid.
     */
    public static List<String> photos;

    public TextView chanel_name;
    public HorizontalListView like_gv;
    public ImageView profile_img;
    public TextView content;
    private NinegridLayout nineimg;
    public TextView date;
    public PullToRefreshListView outline_lv;    
    GovernmentOutlineAdapter governmentOutlineAdapter;
    GovernmentOutlineLikeAdapter governmentOutlineLikeAdapter;
    /**
     * Avatar URLs of users who liked the post; replaced wholesale by each parsed reply that
     * carries "likes".
     */
    public List<String> like_list = new ArrayList<String>();
    /**
     * Comment items shared with the list adapter; cleared on a fresh load and extended on
     * load-more, with items whose id is already present skipped.
     */
    public List<Object> comment_list = new ArrayList<Object>();
    private Button btnSend;
    private EmojiEdit etSend;
    private LinearLayout lyEmoji;
    /**
     * Page mode for the next comment request: 10075 reloads from offset 0, 10080 loads more from
     * the current list size; the same numbers come back as reply codes in showMessageTip.
     */
    public int refreshType = 10075; 
    /**
     * HANDLER_GET_COMMENT is 0, which the retry path relies on when it re-sends with
     * sendEmptyMessage(0).
     */
    public final int HANDLER_GET_COMMENT = 0;
    public final int HANDLER_POST_COMMENT = 1;
    private final int HANDLER_GET_MAININFO = 2;
    public ChannelInfo channelInfo;
    private ImageView title_bar_menu_btn;
    private TextView tvTitle;
    private ImageView imgvBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_government_outline);
        setPage(4);
        title_bar_menu_btn =  (ImageView)findViewById(R.id.imgvBack);
        title_bar_menu_btn.setOnClickListener(this);
        setNormalTitle(R.string.STR_DISCOVER); 
        etSend = (EmojiEdit) findViewById(R.id.etSend);
        etSend.addTextChangedListener(etSend_TextChanged);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        Intent intent = getIntent();
        // With a wallId the post is described by extras and the static photos list; the header
        // cannot be built yet, so only the profile request is queued and initContent runs from the
        // 10084 reply.
        if(intent.hasExtra("wallId")){
            channelInfo = new ChannelInfo();
            if(intent.hasExtra("eventId"))
                channelInfo.iId = intent.getIntExtra("eventId", -1);
            if(intent.hasExtra("content"))               
                channelInfo.sContent = intent.getStringExtra("content");
            channelInfo.img_list = photos;
            this.ShowProgressDialog(this);
            Message msg = new Message();
            msg.what = HANDLER_GET_MAININFO;
            // The wallId is boxed as an Integer here and turned into a String by toString() in the
            // handler before getProfile.
            msg.obj =intent.getIntExtra("wallId", -1);
            handler.sendMessage(msg);
        }else{
        // Without a wallId the screen shows the channel PlayeApp currently holds; if none is set,
        // the activity closes and returns before initContent.
        channelInfo = PlayeApp.instance.getChannelInfo();
        if(channelInfo == null) {
            this.finish();
            return;
        }
        initContent();
        }
    }
    /**
     * Builds the post header, attaches it to the comment list, wires pull-to-refresh, starts the
     * first comment load and sets up the like strip; it needs channelInfo filled, so it runs
     * straight from onCreate or after the 10084 reply.
     */
    private void initContent(){
        int default_icon = R.drawable.icon_default_egov;
        LayoutInflater inflater = LayoutInflater.from(this);
        View headView = inflater.inflate(R.layout.layout_government_outline_head, null);

        profile_img = (ImageView) headView.findViewById(R.id.profile_img);
        // The author's avatar wins over the channel icon; either way the placeholder is the
        // category default_profile when non-zero, else the generic e-gov icon, and the image is
        // cropped to 100x100 and made circular.
        if (channelInfo.author != null && !TextUtils.isEmpty(channelInfo.author.avator)) {
            Picasso.with(this).load(channelInfo.author.avator).resize(100, 100).centerCrop()
                    .placeholder(channelInfo.default_profile == 0 ? R.drawable.icon_default_egov : channelInfo.default_profile).transform(new CircleTransform()).into(profile_img);
        } else {
            Picasso.with(this).load(channelInfo.sIcon).resize(100, 100).centerCrop()
                    .placeholder(channelInfo.default_profile != 0 ? channelInfo.default_profile : default_icon).transform(new CircleTransform()).into(profile_img);
        }

        chanel_name = (TextView) headView.findViewById(R.id.chanel_name);
        // Same preference as the avatar: author nickname if present, otherwise the channel title.
        if (channelInfo.author != null && !TextUtils.isEmpty(channelInfo.author.nickname)) {
            chanel_name.setText(channelInfo.author.nickname);
        } else {
            chanel_name.setText(channelInfo.sTitle);
        }

        content = (TextView)headView.findViewById(R.id.content);
        // Post text is stored percent-encoded, so Uri.decode turns "a%20b" into "a b"; a null or
        // empty text leaves the view as inflated.
        if(!TextUtils.isEmpty(channelInfo.sContent))
            content.setText(Uri.decode(channelInfo.sContent));
        date = (TextView)headView.findViewById(R.id.date);    
        date.setText(channelInfo.getDate());
        nineimg = (NinegridLayout) headView.findViewById(R.id.nineimg);
        nineimg.setImagesData(channelInfo.img_list);
        nineimg.setNineClick(new NinegridLayout.NineClick() {
            @Override
            public void click(int position) {
            }
        });

        ImageView imgLike = (ImageView) headView.findViewById(R.id.like_img);
        imgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // comment_list
        this.outline_lv = (PullToRefreshListView)findViewById(R.id.outline_lv);
        // The header was inflated with a null parent, so it has no layout params; a ListView
        // header needs AbsListView params, here full width and wrapped height.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        headView.setLayoutParams(layoutParams);
        ((ListView) outline_lv.getRefreshableView()).addHeaderView(headView);
        governmentOutlineAdapter = new GovernmentOutlineAdapter(this, comment_list, channelInfo);
        outline_lv.setAdapter(governmentOutlineAdapter);
        // BOTH lets the user pull from the top to reload and from the bottom to load more.
        outline_lv.setMode(Mode.BOTH);
        outline_lv.setOnRefreshListener(new OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull direction picks the page mode that the handler reads when getData's
                // message is processed.
                if(refreshView.getCurrentMode()==Mode.PULL_FROM_START){
                    refreshType = 10075;  
                }else if (refreshView.getCurrentMode()==Mode.PULL_FROM_END) {
                    refreshType = 10080;   
                }
                getData();
                // Stops the spinner after one second whether or not a reply has come; a success
                // reply ends it earlier via showMessageTip.
                handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {

                        outline_lv.onRefreshComplete();
                    }}, 1000);                
            }
        });  
        // The first load uses the initial refreshType 10075, so it starts at offset 0.
        this.ShowProgressDialog(this);
        this.getData();
        governmentOutlineLikeAdapter = new GovernmentOutlineLikeAdapter(like_list, this, channelInfo);
        this.like_gv = (HorizontalListView)findViewById(R.id.like_hs);
        like_gv.setAdapter(governmentOutlineLikeAdapter); 
        initLike();
    }

    /**
     * Pushes the current like_list into the strip adapter; parseData calls this again after
     * refilling the list.
     */
    public void initLike(){
        governmentOutlineLikeAdapter.update(like_list);
    }
    @Override
    protected void onResume() {
        this.setPage(4);
        super.onResume();      
    }

    public void getData(){
        handler.sendEmptyMessage(HANDLER_GET_COMMENT);
    }
    /**
     * Sends the input text as it stands, including an empty string; the result comes back as reply
     * 10076.
     */
    public void postComment(String s){
        Message msg = new Message();
        msg.what = HANDLER_POST_COMMENT;
        msg.obj = s;
        handler.sendMessage(msg);
    }
    // Requests are re-posted until the service is bound
    private Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            Message newMsg;
            // While mService is null each case queues the request again, so requests made before
            // binding run once the service is there; the incoming message is still in use during
            // dispatch, so a copy from Message.obtain(msg) is queued rather than msg itself.
            switch(msg.what){
                case HANDLER_GET_COMMENT:
                    if(mService == null){
                        // 0 is HANDLER_GET_COMMENT, so this re-queues the same request; it carries
                        // no payload, so no copy is needed.
                        handler.sendEmptyMessage(0);
                        break;
                    }
                    // A reload asks from offset 0; load-more uses the number of comments already
                    // held, e.g. 20 shown means the next request starts at 20.
                    if(refreshType == 10075)
                        mService.getComments(channelInfo.iId, 0, refreshType);
                    if(refreshType == 10080)
                        mService.getComments(channelInfo.iId, comment_list.size(), refreshType);
                    break;
                case HANDLER_POST_COMMENT:
                    if(mService == null){
                        newMsg = Message.obtain(msg);
                        handler.sendMessage(newMsg);
                        break;
                    }            
                        // msg.obj is the comment String queued by postComment.
                        mService.postComment(channelInfo.iId, msg.obj.toString());
                    break;
                case HANDLER_GET_MAININFO:
                    if(mService == null){
                        newMsg = Message.obtain(msg);
                        handler.sendMessage(newMsg);
                        break;
                    }            
                        mService.getProfile(msg.obj.toString());
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }
    });
    @Override
    public boolean showMessageTip(int what, int nResult, Object obj) {
        if (nResult==0){
            switch(what){
                case 10075:
                    this.HideProgressDialog();
                    outline_lv.onRefreshComplete();
                    // A reload replaces the whole list, so earlier comments are dropped before
                    // parsing.
                    comment_list.clear();   
                    parseData(obj.toString());
                    break;
                case 10080:
                    this.HideProgressDialog();
                    outline_lv.onRefreshComplete();
                    // Load-more keeps the list and lets parseData append, skipping ids already
                    // shown.
                    parseData(obj.toString());
                    break;
                case 10076:
                    // Expects sCommentNum to hold a decimal count and bumps it by one, e.g. "4"
                    // becomes "5", then clears the input and reloads; with the list emptied, even
                    // load-more mode asks from offset 0.
                    channelInfo.sCommentNum = String.valueOf(Integer.parseInt(channelInfo.sCommentNum)+1);
                    etSend.setText("");
                    comment_list.clear();
                    getData();
                    break;
                case 10084:
                    JSONObject json;
                    try {
                        // Only the fields present in the reply are copied; a category id also
                        // picks the default avatar and banner that initContent uses as
                        // placeholders.
                        json = new JSONObject(obj.toString());  
                        if(json.has("title"))
                            channelInfo.sTitle = json.getString("title");
                        if(json.has("icon"))
                            channelInfo.sIcon = json.getString("icon");
                        if(json.has("banner"))
                            channelInfo.sBanner = json.getString("banner");
                        if(json.has("isjoin"))
                            channelInfo.iIsJosin = json.getInt("isjoin");
                        if(json.has("groupid"))
                            channelInfo.sGroupId = json.getString("groupid");
                        if(json.has("categoryid")) {
                            channelInfo.iCategroy = json.getInt("categoryid");
                            channelInfo.default_profile = GovernmentAdapter.getDefaultIcon(channelInfo.iCategroy);
                            channelInfo.default_banner = GovernmentAdapter.getDefaultBanner(channelInfo.iCategroy);

                        }
                        if(json.has("grouMembers"))
                            ;
                        // The header and comment list are built only now that channelInfo is
                        // filled; a JSON error above skips this call.
                        this.initContent();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                default:break;		
            }
        }else if (nResult==1){
            // On failure no data changes; each listed code only dismisses the progress dialog.
            switch(what){
                case 10075:
                case 10080:
                    this.HideProgressDialog();
                    break;
                case 10076:
                    this.HideProgressDialog();
                    break;
                case 10084:
                    this.HideProgressDialog();
                    break;
                default:break;
            }
        }
        return super.showMessageTip(what, nResult, obj);
    }
    /**
     * A "likes" array replaces like_list with the avatar of each entry that has one. A "comments"
     * array becomes items appended to comment_list unless one with the same id is held, then the
     * adapter is refreshed. On a JSON error, items already appended stay in comment_list but the
     * adapter update is skipped.
     */
    private void parseData(String s){
        try {
            JSONObject json = new JSONObject(s);
            if(json.has("likes")){
                like_list.clear();
                JSONArray json_like = json.getJSONArray("likes");
                for(int i = 0; i < json_like.length(); i++){
                    JSONObject mJson = json_like.getJSONObject(i);
                    if(mJson.has("userId")){

                    }
                    if(mJson.has("nickname")){

                    }
                    if(mJson.has("avatar")){
                        like_list.add(mJson.getString("avatar"));
                    }
                }
                initLike();
            }
            if(json.has("comments")){
                JSONArray json_comment = json.getJSONArray("comments");
                for(int i = 0; i < json_comment.length(); i++){
                    GovernmentOutlineAdapter.Item item = new GovernmentOutlineAdapter.Item();
                    JSONObject mjson = json_comment.getJSONObject(i);
                    if(mjson.has("id")){
                        item.iId = mjson.getInt("id");
                    }
                    if(mjson.has("text")){
                        // Comment text is percent-encoded like the post text.
                        item.content =Uri.decode(mjson.getString("text"));
                    }
                    if(mjson.has("datetime")){
                        item.date =mjson.getString("datetime");
                    }
                    if(mjson.has("author")){
                        JSONObject authorObject = mjson.getJSONObject("author");
                        if(authorObject.has("userId")){
                            item.userId =authorObject.getInt("userId");
                        }
                        if(authorObject.has("nickname")){
                            item.name =authorObject.getString("nickname");
                        }
                        if(authorObject.has("avatar")){
                            item.imgUrl =authorObject.getString("avatar");
                        }
                    }
                    // Linear scan over every held item, so overlapping pages add no duplicates;
                    // with n held and m new this is n times m comparisons.
                    Boolean isExist = false;
                    // The raw cast relies on comment_list holding only
                    // GovernmentOutlineAdapter.Item objects.
                    for(GovernmentOutlineAdapter.Item item2:(List<GovernmentOutlineAdapter.Item>) (List) comment_list){
                        if(item2.iId == item.iId)
                        {
                            isExist = true;                         
                            break;
                        }
                    }
                    if(!isExist)                        
                        comment_list.add(item);
                }
                governmentOutlineAdapter.update(comment_list);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override

    public void onClick(View v) {
        // The back arrow closes the screen and the send button posts the current input text.
        switch (v.getId()) {
            case R.id.imgvBack:
                finish();
                break;
            case R.id.btnSend:
                postComment(etSend.getText().toString());
                break;
            default:
                break;
        }
    }
    private TextWatcher etSend_TextChanged = new TextWatcher(){

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only multi-character inserts such as pastes are handed to EmojiAdpter.ReplaceEmoji
            // with their start offset, so single keystrokes are never rewritten; pasting 6
            // characters at offset 3 passes the span from 3 to 9.
            if(count>1 ){
                String text = s.subSequence(start, start+count).toString();
                EmojiAdpter.ReplaceEmoji(GovermentOutlineMomentActivity.this, text, etSend.getEditableText(), start,null);
            }            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {}

        @Override
        public void afterTextChanged(Editable s) {}

    };
}
