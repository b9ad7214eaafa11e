/*
 * Shows one channel's wall: a header with the channel's banner, round icon, title, description and
 * an optional website button, above a pull-to-refresh list of posts. The channel is read from
 * PlayeApp when the screen is created, and without one the activity finishes at once. Loads, likes
 * and deletions are queued on a Handler that calls mService, and showMessageTip handles the
 * replies by request code: 10074 replaces the posts, 10079 appends a page, 10083 concerns a like
 * and 10086 a removal. The list field holds the parsed posts and is shared by paging, the adapter,
 * long-click lookup and removal.
 */
package com.ixvidex.mechat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.DiscoveryImageView;
import com.ixvidex.costom.GovernmentImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovermentNextActivity extends BaseActivity implements  View.OnClickListener{
    
	private TextView tvTitle;
	private ImageView imgvBack;
	private ImageView title_bar_menu_btn;
    private PullToRefreshListView listView;
    private GovernmentNextAdapter governmentNextAdapter;
    private ImageView menu_btn,add_btn;
    private DiscoveryImageView government_next_iv;
    private GovernmentImage profile_img;
    private TextView title_head;
    private TextView content_head;
    /**
     * Parsed posts, each a ChannelInfo. Its size is the offset for the next 10079 page, its
     * positions serve the long-click lookup, and the adapter is refreshed from it after every
     * change.
     */
    private List<Object> list = new ArrayList<Object>();
    public ChannelInfo channelInfo ;
    
    /**
     * Request code for the next load: 10074 fetches from offset 0 and replaces the list, 10079
     * fetches from list.size() and appends. onRefresh and onActivityResult set it, and the reload
     * after deleting the last post reuses whatever value it last held.
     */
    public int refreshType = 10074;
    
    /**
     * Request code checked in onActivityResult; a result for it reloads the wall from the start.
     */
    public final int POST_WALL = 110 ;
    
    public final int REQUEST_CHAT = 0 ;
    
    private Button btn_url;//url
    
    private PopupWindow chatWindow;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_government_next);
        setPage(3);
        title_bar_menu_btn = (ImageView)findViewById(R.id.imgvBack);
		title_bar_menu_btn.setOnClickListener(this);
        setNormalTitle(R.string.STR_DISCOVER);
        channelInfo = PlayeApp.instance.getChannelInfo();
        if(channelInfo == null){
            this.finish();
        } else {
            initContent() ;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(governmentNextAdapter != null) governmentNextAdapter.notifyDataSetChanged();
        if(channelInfo != null){
            // This only shows the button and sets its tag; the click listener is attached in
            // initContent, and only when the URL was already non-empty there.
            if(!TextUtils.isEmpty(channelInfo.sUrl)){
                btn_url.setVisibility(View.VISIBLE) ;
                btn_url.setTag(channelInfo.sUrl) ;
                btn_url.setText(R.string.STR_VISIT_CHANNEL_WEBSIE) ;
            }
            PlayeApp.instance.setChannelInfo(channelInfo);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Builds the header view, the adapter with its like handler, both pull directions and the
     * admin long-click, then starts the first load behind a progress dialog. It is called from
     * onCreate, only after channelInfo is known to be non-null.
     */
    public void initContent(){
        View view = LayoutInflater.from(this).inflate(R.layout.layout_government_head, null);
        ((FrameLayout)view.findViewById(R.id.flHead)).setOnClickListener(this) ;
        government_next_iv = (DiscoveryImageView)view.findViewById(R.id.government_next_iv);
        // The banner is cropped to fill the header image, with the channel's default banner shown
        // while it loads.
        Picasso.with(this)
        .load(channelInfo.sBanner)
        .centerCrop()
        .fit()
        .placeholder(channelInfo.default_banner)
        .into(government_next_iv);
        profile_img = (GovernmentImage)view.findViewById(R.id.profile_img);
        // The icon is fitted to its view and cut to a circle by CircleTransform, with the default
        // profile image shown while it loads.
        Picasso.with(this)
        .load(channelInfo.sIcon)
        .placeholder(channelInfo.default_profile)
        .fit()
        .transform(new CircleTransform())
        .into(profile_img);
        title_head = (TextView)view.findViewById(R.id.title_head);
        title_head.setText(channelInfo.sTitle);
        content_head = (TextView)view.findViewById(R.id.content_head);
        content_head.setText(channelInfo.sDescript);
        btn_url = (Button)view.findViewById(R.id.btn_url);
        // An empty or null sUrl hides the button; otherwise the URL is kept in the view's tag,
        // which onClick reads.
        if(TextUtils.isEmpty(channelInfo.sUrl)){
            btn_url.setVisibility(View.GONE) ;
        } else {
            btn_url.setVisibility(View.VISIBLE) ;
            btn_url.setText(R.string.STR_VISIT_CHANNEL_WEBSIE) ;
            btn_url.setTag(channelInfo.sUrl) ;
            btn_url.setOnClickListener(this) ;
        }
        listView = (PullToRefreshListView)findViewById(R.id.government_next_lv);
        // The header gets AbsListView layout params so it can be added as a list row, and it is
        // added before setAdapter so the list shows it above the posts.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT ) );  
        final ListView innerList = listView.getRefreshableView();  
        innerList.addHeaderView(view);
        // The adapter starts with no data; showMessageTip fills it through update(list).
        governmentNextAdapter = new GovernmentNextAdapter(this, null,channelInfo) {
            
            @Override
            public void ClickLike(ChannelInfo obj) {
                Common.LogEx("Click event");
                // Optimistic like: the row is marked and its count raised before the server
                // answers, and a 10083 failure in showMessageTip undoes both. An already liked row
                // is ignored, so a second tap does not count twice. Example: sLikeNum "4" becomes
                // "5", and an empty count becomes "1".
                if(obj.iPressLike == 0){
                    obj.iPressLike = 1 ;
                    if(TextUtils.isEmpty(obj.sLikeNum)){
                        obj.sLikeNum = "1" ;
                    } else {
                        obj.sLikeNum = String.valueOf(Integer.parseInt(obj.sLikeNum)+1) ;
                    }
                    governmentNextAdapter.notifyDataSetChanged() ;
                    ShowProgressDialog(GovermentNextActivity.this);
                    Message msg = new Message() ;
                    msg.what = HANDLER_PRESS_LIKE ;
                    msg.obj = obj ;
                    handler.sendMessage(msg) ;
                }
            }
            
        };
        listView.setAdapter(governmentNextAdapter);
        // BOTH enables pulling from the top, which reloads, and from the bottom, which loads the
        // next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        
        // Set a listener to be invoked when the list should be refreshed.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull direction picks the request type: top sets 10074 and bottom sets 10079.
                // The value stays in refreshType and is used by later loads as well.
                if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START){
                    refreshType = 10074 ;
                } else if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
                    refreshType = 10079 ;
                }
                getData();
                // Fallback that ends the pull spinner after ten seconds even if no reply arrives;
                // a successful reply ends it sooner in showMessageTip.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 10000);
            }
        });
        
        innerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                    int position, final long id) {
                // Only admins get the delete dialog, and only on a moment's row: the header and
                // footer rows have id -1. Returning false leaves the long click unconsumed.
                if(channelInfo.iIsAdmin != 1 || id < 0) return false ;
                // The row id is taken as an index into list, so row ids must match list positions.
                final ChannelInfo selected = (ChannelInfo)list.get((int)id);
                // The dialog is built once and reused. Its click listener is replaced on every
                // long click so that confirming deletes the row just chosen.
                if(popuDialog == null){
                    popuDialog = new PopuDialog(GovermentNextActivity.this) ;
                    popuDialog.setCancelable(true) ;
                    popuDialog.setPopuTitle(R.string.STR_DELETE_TITLE) ;
                    popuDialog.setPopuIcon(0) ;
                    popuDialog.setPopuButton(R.string.STR_DELETE,R.string.STR_CANCEL) ;
                }
                popuDialog.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
                    
                    @Override
                    public void onClick(boolean btnOk) {
                        if(btnOk){
                            Message msg = new Message() ;
                            msg.what = HANDLER_REMOVE ;
                            msg.obj = selected ;
                            handler.sendMessage(msg) ;
                        }
                    }
                }) ;
                // The post text replaces the "s%" marker in the confirmation message; a null text
                // becomes empty.
                popuDialog.setPopuText(getResources().getString(R.string.STR_DELETE_WALL).replace("s%", selected.sContent == null ? "" : selected.sContent)) ;
                popuDialog.show();
                return false;
            }
            
        }) ;
        // The first load uses the initial refreshType, 10074.
        ShowProgressDialog(this);
        getData();
    }
    
    private PopuDialog popuDialog ;
    
    /**
     * what codes for the handler below; they are separate from the 100xx request codes.
     */
    private final int HANDLER_GET_DATA = 0 ;
    private final int HANDLER_PRESS_LIKE = 1 ;
    private final int HANDLER_REMOVE = 2 ;
    
    // Requests are retried until the service is bound.
    private Handler handler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            // Each case queues itself again at once while mService is null, so it keeps cycling on
            // the main thread's queue until the service is available.
            switch (msg.what) {
            case HANDLER_GET_DATA:
                if(mService == null){
                    handler.sendEmptyMessage(HANDLER_GET_DATA) ;
                } else {
                    // A reload asks from offset 0 and a load-more asks from the current list size.
                    // For example, with 20 posts held, the next page starts at 20.
                    if(refreshType == 10074){
                        mService.getGovernmentWall(channelInfo, 0, refreshType) ;
                    }
                    if(refreshType == 10079){
                        mService.getGovernmentWall(channelInfo, list.size(), refreshType) ;
                    }
                }
                break;
            case HANDLER_PRESS_LIKE:
                if(mService == null){
                    // A Message cannot be sent again while it is being dispatched, so a copy with
                    // the same what and obj is queued instead.
                    Message msgg = Message.obtain(msg) ;
                    handler.sendMessage(msgg) ;
                } else{
                    mService.pressLike((ChannelInfo)msg.obj);
                }
                break ;
            case HANDLER_REMOVE:
                // The delete dialog's confirm button shows no progress itself, so it is shown
                // here, once on every pass, retries included.
                ShowProgressDialog(GovermentNextActivity.this) ;
                if(mService == null){
                    Message msgg = Message.obtain(msg) ;
                    handler.sendMessage(msgg) ;
                } else {
                    mService.removeGovernmentWall((ChannelInfo)msg.obj) ;
                }
                break ;
            default:
                break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing on the
            // plain Handler used here.
            return false;
        }
    });
    
    
    /**
     * Queues a load. The request type is whatever refreshType holds when the handler runs, not
     * when this is called.
     */
    public void getData(){
        handler.sendEmptyMessage(HANDLER_GET_DATA) ;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
		case R.id.imgvBack:
			finish();
			break;
		case R.id.btn_url:
            try {
                Object obj = btn_url.getTag() ;
                if (obj != null) {
                    Intent it  = new Intent(); 
                    it.setAction("android.intent.action.VIEW");
                    String url = obj.toString().trim() ;
                    if(!url.startsWith("http")&&!url.startsWith("https")){
                        url = "http://"+url ;
                    }
                    it.setData(Uri.parse(url));
                    startActivity(it);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
		default:
			break;
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case POST_WALL:
            refreshType = 10074 ;
            getData() ;
            break;

        default:
            break;
        }
    }
    
    @Override
    public boolean showMessageTip(int id, int error_code, Object object) {
        if(error_code == 0){
            switch (id) {
            case 10074:
                HideProgressDialog() ;
                listView.onRefreshComplete();
                // A reload replaces everything, so the list is cleared before parsing. If the JSON
                // fails part-way, the entries read so far stay in list but the adapter is not
                // updated.
                list.clear();
                try {
                    JSONObject jobj = new JSONObject(object.toString()) ;
                    // is_admin and in_group update the shared channelInfo. iIsAdmin gates the
                    // long-click delete, and onResume writes the object back to PlayeApp.
                    if(jobj.has("is_admin")){
                        channelInfo.iIsAdmin = jobj.getInt("is_admin") ;
                        if(channelInfo.iIsAdmin==1 && add_btn != null) add_btn.setVisibility(View.VISIBLE) ;
                    }
                    if(jobj.has("in_group")) channelInfo.iIsGroup = jobj.getInt("in_group") ;
                    if(jobj.has("timeline")){
                        JSONArray timeline = jobj.getJSONArray("timeline") ;
                        for(int i = 0 ; i < timeline.length() ; i++){
                            // Each timeline entry becomes a new ChannelInfo. Fields missing from
                            // the entry keep their defaults, and the title always comes from the
                            // channel.
                            ChannelInfo info = new ChannelInfo() ;
                            info.sTitle = channelInfo.sTitle ;
                            JSONObject entry = timeline.getJSONObject(i) ;
                            if(entry.has("id")) info.iId = entry.getInt("id") ;
                            if(entry.has("text")) info.sContent = entry.getString("text") ;
                            if(entry.has("likes")) info.sLikeNum = entry.getString("likes") ;
                            if(entry.has("comments")) info.sCommentNum = entry.getString("comments") ;
                            if(entry.has("location")) info.sLocation = entry.getString("location") ;
                            if(entry.has("photos")) {
                                info.img_list = new ArrayList<String>() ;
                                JSONArray photoUrls = entry.getJSONArray("photos") ;
                                for(int j = 0 ; j < photoUrls.length() ; j++){
                                    info.img_list.add(photoUrls.getString(j)) ;
                                }
                            }
                            if(entry.has("datetime")) info.sDate = entry.getString("datetime") ;
                            if(entry.has("is_like")) info.iPressLike = entry.getInt("is_like") ;
                            if(entry.has("author")){
                                info.author = new ChannelInfo.Author() ;
                                JSONObject authorJson = entry.getJSONObject("author") ;
                                if(authorJson.has("userId")) info.author.userid = authorJson.getInt("userId") ;
                                // Only the presence of nickname and avatar is checked. The values
                                // stored are the channel's own title and icon, not the author's
                                // JSON values.
                                if(authorJson.has("nickname")) info.author.nickname = channelInfo.sTitle ;
                                if(authorJson.has("avatar")) info.author.avator = channelInfo.sIcon ;
                            }
                            // A live broadcast with a non-empty cover_image shows only that cover:
                            // any photos are cleared and the cover becomes the single image. An
                            // empty cover leaves the photos as they were, or an empty list if
                            // there were none.
                            if(entry.has("livestreaming")){
                            	JSONObject liveJson = entry.getJSONObject("livestreaming") ;
                            	if(liveJson.has("broadcast_id")) info.broadcast_id = liveJson.getString("broadcast_id") ;
                            	if(liveJson.has("cover_image")) {
                            		info.cover_image = liveJson.getString("cover_image") ;
                            		if(info.img_list == null){
                            			info.img_list = new ArrayList<String>() ;
                            		}
                            		if(!TextUtils.isEmpty(info.cover_image)){
                            			info.img_list.clear() ;
                                		info.img_list.add(info.cover_image) ;
                            		}
                            	}
                            }
                            list.add(info) ;
                        }
                    }
                    governmentNextAdapter.update(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // A load-more keeps the existing posts and appends only entries whose id is not
            // already held.
            case 10079:
                HideProgressDialog() ;
                listView.onRefreshComplete();
                try {
                    JSONObject jobj = new JSONObject(object.toString()) ;
                    if(jobj.has("is_admin")){
                        channelInfo.iIsAdmin = jobj.getInt("is_admin") ;
                        if(channelInfo.iIsAdmin==1 && add_btn != null) add_btn.setVisibility(View.VISIBLE) ;
                    }
                    if(jobj.has("in_group")) channelInfo.iIsGroup = jobj.getInt("in_group") ;
                    if(jobj.has("timeline")){
                        JSONArray timeline = jobj.getJSONArray("timeline") ;
                        for(int i = 0 ; i < timeline.length() ; i++){
                            ChannelInfo info = new ChannelInfo() ;
                            info.sTitle = channelInfo.sTitle ;
                            JSONObject entry = timeline.getJSONObject(i) ;
                            if(entry.has("id")) info.iId = entry.getInt("id") ;
                            if(entry.has("text")) info.sContent = entry.getString("text") ;
                            if(entry.has("likes")) info.sLikeNum = entry.getString("likes") ;
                            if(entry.has("comments")) info.sCommentNum = entry.getString("comments") ;
                            if(entry.has("location")) info.sLocation = entry.getString("location") ;
                            if(entry.has("photos")) {
                                info.img_list = new ArrayList<String>() ;
                                JSONArray photoUrls = entry.getJSONArray("photos") ;
                                for(int j = 0 ; j < photoUrls.length() ; j++){
                                    info.img_list.add(photoUrls.getString(j)) ;
                                }
                            }
                            if(entry.has("datetime")) info.sDate = entry.getString("datetime") ;
                            if(entry.has("is_like")) info.iPressLike = entry.getInt("is_like") ;
                            if(entry.has("author")){
                                info.author = new ChannelInfo.Author() ;
                                JSONObject authorJson = entry.getJSONObject("author") ;
                                if(authorJson.has("userId")) info.author.userid = authorJson.getInt("userId") ;
                                if(authorJson.has("nickname")) info.author.nickname = channelInfo.sTitle ;
                                if(authorJson.has("avatar")) info.author.avator = channelInfo.sIcon ;
                            }
                            if(entry.has("livestreaming")){
                            	JSONObject liveJson = entry.getJSONObject("livestreaming") ;
                            	if(liveJson.has("broadcast_id")) info.broadcast_id = liveJson.getString("broadcast_id") ;
                            	// As in the 10074 branch, a non-empty cover replaces the photos.
                            	if(liveJson.has("cover_image")) {
                            		info.cover_image = liveJson.getString("cover_image") ;
                            		if(info.img_list == null){
                            			info.img_list = new ArrayList<String>() ;
                            		}
                            		if(!TextUtils.isEmpty(info.cover_image)){
                            			info.img_list.clear() ;
                            			info.img_list.add(info.cover_image) ;
                            		}
                            	}
                            }
                            // Skip entries that are already in the list
                            Boolean alreadyHeld = false ;
                            // The double cast views the List<Object> as ChannelInfo, which holds
                            // because only ChannelInfo objects are ever added. Each new entry is
                            // compared by iId against every held post.
                            for(ChannelInfo held : (List<ChannelInfo>)(List)list){
                                if(held.iId == info.iId){
                                    alreadyHeld = true ;
                                    break ;
                                }
                            }
                            if(!alreadyHeld) list.add(info) ;
                        }
                    }
                    governmentNextAdapter.update(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // A successful like only closes the dialog, because the row was already updated in
            // ClickLike.
            case 10083:
                HideProgressDialog() ;
                break ;
            case 10086:
                // Removes the post equal to the returned object. When the last post is gone the
                // wall is loaded again; with an empty list, both 10074 and 10079 request from
                // offset 0.
                list.remove(object) ;
                governmentNextAdapter.update(list);
                HideProgressDialog() ;
                if(list.size() < 1){
                    ShowProgressDialog(GovermentNextActivity.this);
                    getData();
                }
                break ;
            default:
                break;
            }
        } else if(error_code == 1){
            switch (id) {
            case 10074:
            case 10079:
                // A failed load only hides the dialog. The pull spinner is then ended by the
                // ten-second fallback set in onRefresh.
                HideProgressDialog() ;
                break ;
            case 10083:
                HideProgressDialog() ;
                // Undoes the optimistic like from ClickLike: the row is unmarked and its count
                // lowered, so "5" goes back to "4".
                ChannelInfo xxx = (ChannelInfo)object ;
                xxx.iPressLike = 0 ;
                xxx.sLikeNum = String.valueOf(Integer.parseInt(xxx.sLikeNum)-1) ;
                governmentNextAdapter.notifyDataSetChanged() ;
                PlayeApp.instance.showToast(R.string.STR_APPLAY_FAIL);
                break ;
            case 10086:
                HideProgressDialog() ;
                PlayeApp.instance.showToast(R.string.STR_DELETE_FAILED);
                break ;
            default:
                break;
            }
        } else {
            // Any other error code hides the dialog and reports no network, whatever the request
            // was.
            HideProgressDialog() ;
            PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
        }
        return super.showMessageTip(id, error_code, object);
    }

}
