/*
 * Lists the channels of one category in a pull-to-refresh list, sorted so channels with the most
 * unread items come first. Pulling from the top reloads the first page and pulling from the bottom
 * appends the next, with the offset taken from how many channels are held. Requests go through a
 * Handler that re-queues them until the inherited mService is bound. Replies come back to
 * showMessageTip, which parses the JSON array into ChannelInfo objects and hands the list to
 * GovernmentAdapter. Follow and unfollow taps from the adapter show a progress dialog and queue
 * handler messages.
 */
package com.ixvidex.mechat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrevik.playe.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixvidex.channel.ChannelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GovernmentAcitivity extends BaseActivity implements View.OnClickListener {    
    private PullToRefreshListView government_lv;    
    private GovernmentAdapter governmentAdapter;
    public PopupWindow popupWindow;
    private List<Object> list = new ArrayList<Object>();
    private String title = "";
    private int action = -1;
    private boolean isnull =  true;
    private Drawable mIconSearchDefault;
    private Drawable mIconSearchClear;

    private ImageView title_bar_menu_btn;
    private TextView tvTitle;
    private ImageView imgvBack;
    public int id = 0;
    /**
     * Page mode for the next request: 10071 loads from offset 0, 10078 appends from list.size();
     * the same values come back as reply codes.
     */
    public int refreshType = 10071;  
    public final int HANDLER_GET_CATEGORY = 0;
    public final int HANDLER_FOLLOW = 1;
    public final int HANDLER_UNFOLLOW = 2;
    public final int HANDLER_SEARCH = 3;	
    public static String dir = "imes"; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mechat_government);
        setPage(2);
        title_bar_menu_btn =  (ImageView)findViewById(R.id.imgvBack);
        title_bar_menu_btn.setOnClickListener(this);
        setNormalTitle(R.string.STR_DISCOVER);    
        // Maps a category drawable id to an action from 24 to 33, with 24 for anything unmatched;
        // action still holds its initial -1 at this point, so the default branch is taken.
        switch (action) {
            case R.drawable.btn_e_government:
                this.action = 24;
                break;
            case R.drawable.btn_province:
                this.action = 25;
                break;
            case R.drawable.btn_entertainment:
                this.action = 26;
                break;
            case R.drawable.btn_organization:
                this.action = 27;
                break;
            case R.drawable.icon_business:
                this.action = 28;
                break;
            case R.drawable.icon_sport:
                this.action = 29;
                break;
            case R.drawable.icon_it:
                this.action = 30;
                break;
            case R.drawable.icon_idol:
                this.action = 31;
                break;
            case R.drawable.icon_news:
                this.action = 32;
                break;
            case R.drawable.icon_polri:
                this.action = 33;
                break;
            default:
                this.action = 24;
                break;
        }

        this.initContent();        
    }
    @Override
    protected void onResume() {
        super.onResume();
        setPage(2);
    }
    public void initContent(){
        mIconSearchDefault = getResources().getDrawable(R.drawable.mechat_region_search);
        mIconSearchClear = getResources().getDrawable(R.drawable.mechat_region_clear);
        this.government_lv = (PullToRefreshListView)findViewById(R.id.government_lv);
        government_lv.setMode(Mode.BOTH);
        // The anonymous subclass routes the adapter's Follow and Unfollow callbacks into this
        // activity's handler, with the tapped ChannelInfo as msg.obj; the adapter starts with null
        // data and is filled later through update.
        governmentAdapter = new GovernmentAdapter(null, this, action) {

            @Override
            public void Unfollow(ChannelInfo iChannelInfo) {
                GovernmentAcitivity.this.ShowProgressDialog(GovernmentAcitivity.this);
                Message msg = new Message();
                msg.what = HANDLER_UNFOLLOW;
                msg.obj = iChannelInfo;
                handler.sendMessage(msg);
            }

            @Override
            public void Follow(ChannelInfo iChannelInfo) {
                GovernmentAcitivity.this.ShowProgressDialog(GovernmentAcitivity.this);
                Message msg = new Message();
                msg.what = HANDLER_FOLLOW;
                msg.obj = iChannelInfo;
                handler.sendMessage(msg);
            }   
        };
        government_lv.setAdapter(governmentAdapter);        
        government_lv.setOnRefreshListener(new OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if(refreshView.getCurrentMode()==Mode.PULL_FROM_START){
                    refreshType = 10071;  
                }
                else if (refreshView.getCurrentMode()==Mode.PULL_FROM_END) {
                    refreshType = 10078;   
                }
                getData();
                // Stops the refresh spinner after ten seconds if no reply has ended it first.
                handler.postDelayed(new Runnable(){

                    @Override
                    public void run() {

                        government_lv.onRefreshComplete();
                    }}, 10*1000);                
            }
        });  
        this.ShowProgressDialog(this);
        getData();
    }
    /**
     * Always asks for category 28, boxed in msg.obj; the handler turns it back into an int with
     * Integer.parseInt on its toString().
     */
    private void getData(){
        Message msg = new Message();
        msg.what = HANDLER_GET_CATEGORY;
        msg.obj = 28;
        handler.sendMessage(msg);
    }
    // Requests are re-posted until the service is bound
    private Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            Message newMsg;
            // Unbound service: a copy of the message is queued again, since the original is still
            // in use during dispatch.
            switch(msg.what){
                case HANDLER_GET_CATEGORY:
                    if(mService == null){
                        newMsg = Message.obtain(msg);
                        handler.sendMessage(newMsg);
                    }else{
                        // With 15 channels listed, load-more passes offset 15; a reload passes 0.
                        if(refreshType ==10078)
                        mService.getCategory(Integer.parseInt(msg.obj.toString()), list.size(), refreshType);
                        if(refreshType ==10071)
                        mService.getCategory(Integer.parseInt(msg.obj.toString()), 0, refreshType);
                    }
                    break;
                case HANDLER_SEARCH:
                    if(mService == null){
                        newMsg = Message.obtain(msg);
                        handler.sendMessage(newMsg);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    @Override
    public boolean showMessageTip(int what, int nResult, Object obj) {
        if (nResult==0){
            switch(what){
                case 10071:
                case 10082:
                this.HideProgressDialog();
                government_lv.onRefreshComplete();
                // Reload and the 10082 reply both replace the whole list; each array element
                // becomes a ChannelInfo with only the fields present in the JSON set.
                list.clear();
                try {
                JSONArray JSONArray = new JSONArray(obj.toString());
                for (int i = 0; i < JSONArray.length(); i++) {
                    ChannelInfo item = new ChannelInfo();
                    JSONObject json = JSONArray.getJSONObject(i);
                    if(json.has("id"))
                        item.iId =json.getInt("id");
                    if(json.has("title"))
                        item.sTitle =json.getString("title");
                    if(json.has("description"))
                        item.sDescript =json.getString("description");
                    if(json.has("icon"))
                        item.sIcon =json.getString("icon");
                    if(json.has("banner"))
                        item.sBanner =json.getString("banner");
                    if(json.has("isjoin"))
                        item.iIsJosin =json.getInt("isjoin");
                    if(json.has("groupid"))
                        item.sGroupId =json.getString("groupid");
                    if(json.has("siteurl"))
                        item.sUrl =json.getString("siteurl");  
                    if(json.has("owner"))
                        item.iOwnId =json.getInt("owner");
                    list.add(item);
                }
                // Sorted after every page, so the whole list, not just the new page, is ordered by
                // unread count.
                Collections.sort(list, new SortByUnread());
            } catch (JSONException e) {
                e.printStackTrace();
                government_lv.onRefreshComplete();
            }
                // Runs even after a JSON error, so the adapter shows whatever channels were read
                // before it.
                governmentAdapter.update(list);
                break;

            // Load-more appends to the held list without clearing; the adapter is refreshed only
            // if the whole array parsed.
            case 10078:
                this.HideProgressDialog();
                government_lv.onRefreshComplete();
                try {
                    JSONArray JSONArray = new JSONArray(obj.toString());
                    for (int i = 0; i < JSONArray.length(); i++) {
                        ChannelInfo item = new ChannelInfo();
                        JSONObject json = JSONArray.getJSONObject(i);
                        if(json.has("id"))
                            item.iId =json.getInt("id");
                        if(json.has("title"))
                            item.sTitle =json.getString("title");
                        if(json.has("description"))
                            item.sDescript =json.getString("description");
                        if(json.has("icon"))
                            item.sIcon =json.getString("icon");
                        if(json.has("banner"))
                            item.sBanner =json.getString("banner");
                        if(json.has("isjoin"))
                            item.iIsJosin =json.getInt("isjoin");
                        if(json.has("groupid"))
                            item.sGroupId =json.getString("groupid");
                        if(json.has("siteurl"))
                            item.sUrl =json.getString("siteurl");  
                        if(json.has("owner"))
                            item.iOwnId =json.getInt("owner");
                        list.add(item);
                    }
                    Collections.sort(list, new SortByUnread());
                    governmentAdapter.update(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                    government_lv.onRefreshComplete();
                }
                break;
            // The payload is cast to ChannelInfo; its iIsJosin is set to 0 and the adapter is told
            // to redraw.
            case 10073:
                this.HideProgressDialog();
                ((ChannelInfo)obj).iIsJosin = 0;
                governmentAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }else if (nResult==1){
        switch(what){
            case 10071:
            case 10082:
            case 10078:
                this.HideProgressDialog();
                break;
            case 10072:
                this.HideProgressDialog();
                break;
            case 10073:
                this.HideProgressDialog();
                break;
            default:break;
        }
    }
    return super.showMessageTip(what, nResult, obj);
}

/**
 * Orders channels by iUnread, highest first, and returns 0 on ties; Collections.sort is stable, so
 * tied channels keep their existing order. Unread counts 3, 0, 5 sort to 5, 3, 0.
 */
class SortByUnread implements Comparator { 
    @Override
    public int compare(Object o1, Object o2) { 
        ChannelInfo first = (ChannelInfo) o1; 
        ChannelInfo second = (ChannelInfo) o2; 
        if (first.iUnread > second.iUnread){
            return -1;
        } else if (first.iUnread < second.iUnread) { 
            return 1; 
        } else { 
            return 0; 
        } 
    } 
}
/**
 * Only the back arrow is handled; it closes the screen.
 */
@Override
public void onClick(View v) {
    switch (v.getId()) {
        case R.id.imgvBack:
            finish();
            break;
        default:
            break;
        }
    }
}
