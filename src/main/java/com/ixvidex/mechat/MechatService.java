/*
 * A bound Android service that tracks network connectivity in static flags and sends the chat
 * feature's HTTP requests: channel lists, comments, wall timelines, likes, profiles, deletes,
 * follow-list refreshes and multipart comment posts. Each public request method builds an HttpTask
 * that reports to infEvent, fails at once with result 2 when bNetWorkOK is false, builds a query
 * URL and hands the task to httpDeal. infEvent and the other callbacks read the response and pass
 * it to the app's chat callback, but only when the app's current message type matches the request
 * type. httpDeal and the receiver are created in onCreate, so request methods depend on the
 * service having been created.
 */
package com.ixvidex.mechat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.user.UserProfile2;
import com.ixvidex.channel.ChannelInfo;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.StringBody;
import com.ixvidex.network.HttpDeal;
import com.ixvidex.network.HttpMultipartPost;
import com.ixvidex.network.HttpTask;
import com.elvalia.mechat.MeChatApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MechatService extends Service
{
    public static final int RESPOSNE_STATUS_SUCC = 1;
    public static final int RESPOSNE_STATUS_FAIL = 2;

    public static final String PARAM_STATUS = "status";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_WELCOME1 = "welcome_msg";

    /**
     * Set only by ActionReceiver and read by every request method. It stays false until a
     * connectivity broadcast arrives, and until then each request is reported as failed with
     * result 2.
     */
    public static boolean bNetWorkOK = false;
    /**
     * Set from the broadcast's type name below API 19, and to "mobile" or "wifi" by
     * isNetworkAvaibable. It is left unchanged when no network is connected.
     */
    public static String sNetWorkType;

    /**
     * Appended to the save name while a resumable download is written. getRequestData and
     * renameJob strip exactly this many characters from the end of the name to get the final file
     * name.
     */
    public static final String TMP_EXT = ".tmp";

    public static final int MAX_AVATAR_SIZE = 300;//in pixel
    public static final int MAX_AVATAR_SIZE_MINI = 150;//in pixel
    /**
     * 0 means the dimension has not been read yet. getMaxAvatarWidth fills it lazily and clamps
     * it, and getMaxAvatarHeight does the same for the height field below.
     */
    private static int MAX_AVATAR_WIDTH = 0;
    private static int MAX_AVATAR_HEIGHT = 0;

    public static final int MAX_BANNER_WIDTH = 640;
    public static final int MAX_BANNER_HEIGHT = 320;


    /**
     * Created in onCreate. Every HttpTask in this class is queued through its mitJob, and infEvent
     * reads responses from its static temp folder.
     */
    HttpDeal httpDeal;

    /**
     * One binder per service instance. onBind hands it out so bound clients can reach this service
     * through getService.
     */
    private final MechatBinder msgBinder = new MechatBinder();

    /**
     * Registers the connectivity receiver at the highest priority and creates httpDeal. Both must
     * exist before any request method runs, and onDestroy must undo the registration.
     */
    @Override
    public void onCreate()
    {
        brAction = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NETWOEK);
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(brAction, filter);
        httpDeal = new HttpDeal(this);

    }

    @Override
    public boolean onUnbind(Intent intent)
    {

        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return msgBinder;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(brAction);
        // Once the pool is shut down it rejects new tasks, so postComment must not be called after
        // onDestroy.
        FULL_TASK_EXECUTOR.shutdown();
    }


    public class MechatBinder extends Binder
    {
        public MechatService getService()
        {
            return MechatService.this;
        }
    }

    /**
     * The same string as the platform's connectivity-change broadcast action, so the filter in
     * onCreate matches that system broadcast.
     */
    private final String ACTION_NETWOEK = "android.net.conn.CONNECTIVITY_CHANGE";

    private ActionReceiver brAction;

    /**
     * Keeps bNetWorkOK and sNetWorkType in step with connectivity changes. Intents with a null or
     * different action are ignored.
     */
    private class ActionReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                if (action != null && action.equals(ACTION_NETWOEK))
                {
                    // Below API 19 the state is read from the NetworkInfo extra carried by the
                    // broadcast. From API 19 on, the ConnectivityManager is queried instead.
                    if (Build.VERSION.SDK_INT < 19)
                    {
                        NetworkInfo info = intent
                                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                        // getTypeName gives an upper-case name here, unlike the lower-case
                        // "mobile" and "wifi" set by isNetworkAvaibable, so code comparing
                        // sNetWorkType has to allow for both spellings.
                        sNetWorkType = info.getTypeName();
                        // The state enum is compared through its name, so only CONNECTED sets the
                        // flag. CONNECTING, DISCONNECTED and the other states clear it.
                        if (info.getState().toString().equalsIgnoreCase("CONNECTED"))
                        {
                            bNetWorkOK = true;
                        } else
                        {
                            bNetWorkOK = false;
                        }
                    } else
                    {
                        bNetWorkOK = isNetworkAvaibable(context);
                    }
                }
            }


        }
    }


    /**
     * Checks the mobile and Wi-Fi networks separately and treats a missing NetworkInfo as UNKNOWN,
     * so a device without one of the radios still works. Mobile wins when both are connected: with
     * mobile CONNECTED and Wi-Fi CONNECTED the type becomes "mobile". It returns false, without
     * touching sNetWorkType, when neither network is connected.
     */
    @SuppressWarnings("deprecation")
    private boolean isNetworkAvaibable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State g = NetworkInfo.State.UNKNOWN;
        if (gn == null)
            g = NetworkInfo.State.UNKNOWN;
        else
            g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        NetworkInfo wn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State w = NetworkInfo.State.UNKNOWN;
        if (wn == null)
            w = NetworkInfo.State.UNKNOWN;
        else
            w = wn.getState();
        if (g == NetworkInfo.State.CONNECTED || w == NetworkInfo.State.CONNECTED)
        {
            if (g == NetworkInfo.State.CONNECTED)
            {
                sNetWorkType = "mobile";
            } else
            {
                sNetWorkType = "wifi";
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Request kinds passed to GetServerLinkImes. For each of them the caller's path is used
     * unchanged.
     */
    final int SERVER_TYPE_GET_CATEGORY = 105;
    final int SERVER_TYPE_FOLLOW = 106;
    final int SERVER_TYPE_UNFOLLOW = 107;
    final int SERVER_TYPE_WALL = 108;
    final int SERVER_TYPE_GET_COMMENTS = 109;
    final int SERVER_TYPE_POST_COMMENTS = 110;
    final int SERVER_TYPE_POST_WALL = 111;
    final int SERVER_TYPE_SEARCH = 112;
    final int SERVER_TYPE_PROFILE_MESS = 113;

    /**
     * Up to five multipart posts run at once on API 11 and above. onDestroy shuts the pool down.
     */
    private ExecutorService FULL_TASK_EXECUTOR = Executors.newFixedThreadPool(5);


    /**
     * Builds the full URL from the fixed server base plus a path. The listed SERVER_TYPE values
     * keep the caller's value as it is. Type 10101 replaces it with a format template that the
     * caller must pass through String.format.
     */
    private String GetServerLinkImes(int update_type, String value)
    {
        switch (update_type)
        {
            // 这些类型直接使用传入的路径
            case SERVER_TYPE_GET_CATEGORY:
            case SERVER_TYPE_FOLLOW:
            case SERVER_TYPE_UNFOLLOW:
            case SERVER_TYPE_WALL:
            case SERVER_TYPE_GET_COMMENTS:
            case SERVER_TYPE_POST_COMMENTS:
            case SERVER_TYPE_POST_WALL:
            case SERVER_TYPE_SEARCH:
            case SERVER_TYPE_PROFILE_MESS:
                break;
            // The template only references the second format argument through %2$s and has uid
            // fixed at 4. requestMyFollow(7, 20) therefore formats to
            // ".../myfollows?uid=4&startpos=20", and the first argument is not used.
            case 10101:
            {
                value = "/imes/channel/myfollows?uid=4&startpos=%2$s";
            }
            break;

            default:
            {
                value = null;
            }
            break;
        }
        return "https://api.messaging.example" + value;
    }




    /**
     * 获取分类消息
     * @param cate_id
     * @param start_post
     */
    public void getCategory(int cate_id, int start_post, int msgType)
    {

        // The task is built before the network check, so the offline failure reaches infEvent with
        // the caller's msgType as the task type and a null obj.
        HttpTask task = new HttpTask(msgType,infEvent, null);
        if(!bNetWorkOK){
            infEvent.download_finish(2, null, task);
            return;
        }
        PlayeApp.instance.showDeals();
        StringBuilder sbUrl = new StringBuilder();
        // An empty path is passed so the base URL is returned alone. The path is then appended
        // here: cate_id 5 and start_post 0 give base + "/imes/channels?cateId=5&uid=4&startpos=0".
        sbUrl.append(GetServerLinkImes(SERVER_TYPE_GET_CATEGORY, "")).append("/imes").append("/channels");
        sbUrl.append("?cateId=").append(cate_id).append("&");
        sbUrl.append("uid=").append(4).append("&");
        sbUrl.append("startpos=").append(start_post);
        task.setShowPercent(false);
        task.JobPost(sbUrl.toString());
        // The request runs asynchronously. Its result comes back through infEvent.download_finish,
        // and there only the type codes listed in its switch reach the chat callback.
        httpDeal.mitJob(task);
    }

    public void getComments(int msg_id,int start_post,int msgType){

        // Offline failures report result 2 with a null obj through infEvent, the same as for the
        // other request methods.
        HttpTask task = new HttpTask(msgType,infEvent, null);
        if(!bNetWorkOK){
            infEvent.download_finish(2, null, task);
            return;
        }
        PlayeApp.instance.showDeals();
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(GetServerLinkImes(SERVER_TYPE_GET_COMMENTS,"/imes/comment/list"));
        // The query is msgid followed by startpos, with no uid, unlike the channel and wall
        // requests.
        sbUrl.append("?msgid=").append(msg_id).append("&").append("startpos=").append(start_post);
        task.setShowPercent(false);
        task.JobPost(sbUrl.toString());
        httpDeal.mitJob(task);
    }

    /**
     * 获取政府频道消息，需要uid
     * @param ci
     * @param start_post
     * @param msgType
     */
    public void getGovernmentWall(ChannelInfo ci,int start_post,int msgType)
    {

        // ci travels as the task's obj, so infEvent can hand it back to the chat callback. ci must
        // not be null once the network is up, because ci.iId is read to build the query.
        HttpTask task = new HttpTask(msgType,infEvent, ci);
        if(!bNetWorkOK){
            infEvent.download_finish(2, null, task);
            return;
        }
        PlayeApp.instance.showDeals();
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(GetServerLinkImes(SERVER_TYPE_WALL,"/imes/wall/timeline"));
        sbUrl.append("?epubid=").append(ci.iId).append("&");
        sbUrl.append("uid=").append(4).append("&");
        sbUrl.append("startpos=").append(start_post);
        task.setShowPercent(false);
        task.JobPost(sbUrl.toString());
        httpDeal.mitJob(task);
    }

    /**
     * 点赞，只用于的政府频道
     * @param ci
     */
    public void pressLike(ChannelInfo ci)
    {
        // The fixed type 10083 makes infEvent report both success and failure with the ChannelInfo
        // as obj, and only while the app's message type is 3.
        HttpTask task = new HttpTask(10083,infEvent, ci);
        if(!bNetWorkOK){
            infEvent.download_finish(2, null, task);
            return;
        }
        PlayeApp.instance.showDeals();
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(GetServerLinkImes(SERVER_TYPE_WALL,"/imes/wall"));
        sbUrl.append("/like").append("?");
        sbUrl.append("msgid=").append(ci.iId).append("&");
        sbUrl.append("uid=").append(4);
        task.setShowPercent(false);
        task.JobPost(sbUrl.toString());
        httpDeal.mitJob(task);
    }


    public void getProfile(String epub_id)
    {
        // Type 10084 on success reads the response file and passes its text to the callback when
        // the message type is 4. On failure infEvent has no case for 10084, so no tip is shown.
        HttpTask task = new HttpTask(10084,infEvent, epub_id);
        if(!bNetWorkOK){
            infEvent.download_finish(2, null, task);
            return;
        }

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(GetServerLinkImes(SERVER_TYPE_PROFILE_MESS,"/imes/channel/profile"));
        sbUrl.append("?epubId=").append(epub_id).append("&");
        sbUrl.append("uid=").append(4).append("&");
        UserProfile2 up = PlayeApp.instance.getUserProfile();
        // When there is no user profile, the phone parameter is sent empty rather than left out.
        sbUrl.append("phone=").append(up != null ? up.phoneNumber : "");
        task.setShowPercent(false);
        task.JobPost(sbUrl.toString());
        httpDeal.mitJob(task);

    }

    /**
     * 删除政府频道消息
     * @param ci
     */
    public void removeGovernmentWall(ChannelInfo ci)
    {
        // With type 10086, infEvent parses the reply's "code" field. Code 1 is reported as result
        // 0 and anything else as result 1, each with ci as obj.
        HttpTask task = new HttpTask(10086,infEvent, ci);
        if(!bNetWorkOK){
            infEvent.download_finish(2, null, task);
            return;
        }

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(GetServerLinkImes(SERVER_TYPE_WALL,"/imes/wall"));
        sbUrl.append("/status/delete").append("?");
        sbUrl.append("msgid=").append(ci.iId).append("&");
        sbUrl.append("uid=").append(4);
        task.setShowPercent(false);
        task.JobPost(sbUrl.toString());
        httpDeal.mitJob(task);
    }

    /**
     * Handles tasks started through requestStart. A non-zero result is turned into 2 when the
     * network is down, otherwise it is passed on. A successful download whose data cannot be read
     * is reported as 3. Readable results fall through the switch without a callback.
     */
    private HttpTask.DownLoadInterface mRequestNewCallback = new HttpTask.DownLoadInterface()
    {

        @Override
        public void download_percent(int iRet, Object obj, Object member)
        {
            int iType = ((HttpTask) member).iType;
        }

        @Override
        public void download_finish(int httpResl, Object obj, Object member)
        {
            // member is always the HttpTask that was submitted, so its iType identifies the
            // request.
            HttpTask task = (HttpTask) member;
            MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
            int msg_type = PlayeApp.instance.getMsgType();
            if (httpResl != 0)
            {
                if (!bNetWorkOK)
                {
                    httpResl = 2;
                }
                if (callback != null)
                {
                    callback.showMessageTip(task.iType, httpResl, null);
                }

                return;
            }
            // check data
            String data = getRequestData(task, true);
            if (data == null)
            {
                httpResl = 3;
                if (callback != null)
                {
                    callback.showMessageTip(task.iType, httpResl, null);
                }
                return;
            }

            switch (task.iType)
            {
                default:
                    break;
            }

        }
    };

    /**
     * Starts a follow-list refresh through requestStart, so the reply goes to mRequestNewCallback
     * and not to infEvent.
     */
    public void requestMyFollow(int uid,int start_post){
        String url = GetServerLinkImes(10101, null);
        url = String.format(url, String.valueOf(uid), String.valueOf(start_post));
        boolean show_percent = false;
        requestStart(url,null,null,show_percent,10101);
    }

    /**
     * Routes the results of the tasks built by the public request methods. Each type code is
     * paired with the app message type that must be active (2, 3 or 4). A tip for any other type,
     * or for a non-matching message type, is silently dropped.
     */
    private HttpTask.DownLoadInterface infEvent = new HttpTask.DownLoadInterface(){
        @Override
        public void download_finish(int httpResl, Object obj, Object member){
            MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
            int msg_type = PlayeApp.instance.getMsgType();
            // A non-zero httpResl is a failure, including the 2 passed by the request methods when
            // offline. It is forwarded with the task's obj for the listed types only.
            if(httpResl!=0){
                switch (((HttpTask)member).iType){
                    case 10071:
                    case 10078:{
                        if(callback!=null && msg_type==2){
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);
                        }
                    }
                    break;

                    case 10074:
                    case 10079:{
                        if(callback!=null && msg_type==3){
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);
                        }
                    }
                    break;
                    case 10075:
                    case 10080:{
                        if(callback!=null && msg_type==4){
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);
                        }
                    }
                    break;
                    case 10083:{
                        if(callback!=null && msg_type==3){
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);
                        }
                    }
                    break;
                    case 10086:{
                        if(callback!=null && msg_type==3){
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);
                        }
                    }
                    break;
                    default:
                        break;
                }
                return;
            }

            // The outer catch covers IO errors from the temp files, a wrong obj cast and
            // NumberFormatException from parseInt, so any of these ends the call without a tip.
            try
            {

                switch (((HttpTask) member).iType )
                {
                    case 10071:
                    case 10078:
                    case 10082:

                    {
                        if(callback!=null && msg_type==2){
                            // The response body is stored in HttpDeal.sTempFolder under the task
                            // id. If that file is missing, no tip is shown for this type.
                            File f = new File(HttpDeal.sTempFolder,
                                    String.valueOf(((HttpTask) member).iTaskId));
                            if (f.exists())
                            {
                                FileInputStream fis = new FileInputStream(f);
                                // The buffer is sized from the file length plus one, then the
                                // file's bytes are decoded with the platform default charset.
                                byte[]  buffer = new byte[(int)(f.length()+1)];

                                fis.read(buffer, 0, buffer.length);
                                fis.close();

                                String return_ = new String(buffer);
                                callback.showMessageTip(((HttpTask)member).iType, httpResl, return_);
                            }
                        }
                    }
                    break;

                    // Before the tip, the reply's welcome_msg is copied into the ChannelInfo
                    // passed as obj. This requires obj to be a ChannelInfo for type 10072.
                    case 10072:{
                        if(callback!=null && msg_type==2){
                            File f = new File(HttpDeal.sTempFolder,
                                    String.valueOf(((HttpTask) member).iTaskId));
                            if (f.exists())
                            {
                                FileInputStream fis = new FileInputStream(f);
                                byte[]  buffer = new byte[(int)(f.length()+1)];

                                fis.read(buffer, 0, buffer.length);
                                fis.close();

                                String return_ = new String(buffer);//the return message
                                try
                                {
                                    JSONObject jsonObj = new JSONObject(return_);
                                    if( jsonObj.has(PARAM_WELCOME1))
                                    {
                                        ((ChannelInfo) obj).sMessage = jsonObj.getString(PARAM_WELCOME1);
                                    }

                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            // Called even when the temp file is missing or its JSON fails to
                            // parse, in which case the ChannelInfo is passed on unchanged.
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);

                        }

                        //刷新订阅列表
                        UserProfile2 up = PlayeApp.instance.getUserProfile();
                        if(up!=null){
                            requestMyFollow(Integer.parseInt(up.customerId), 0);
                        }
                    }
                    break;

                    // Reports with the original obj and does not read the response body before
                    // refreshing the follow list.
                    case 10073:

                    {
                        if(callback!=null && msg_type==2){
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);
                        }

                        //刷新订阅列表
                        UserProfile2 up = PlayeApp.instance.getUserProfile();
                        if(up!=null){
                            requestMyFollow(Integer.parseInt(up.customerId), 0);
                        }
                    }
                    break;

                    case 10074:
                    case 10079:{
                        if(callback!=null && msg_type==3){
                            File f = new File(HttpDeal.sTempFolder,
                                    String.valueOf(((HttpTask) member).iTaskId));
                            if (f.exists())
                            {
                                FileInputStream fis = new FileInputStream(f);
                                byte[]  buffer = new byte[(int)(f.length()+1)];

                                fis.read(buffer, 0, buffer.length);
                                fis.close();

                                String return_ = new String(buffer);
                                callback.showMessageTip(((HttpTask)member).iType, httpResl, return_);
                            }
                        }
                    }
                    break;

                    // Same file-to-string handling as the other branches, but gated on message
                    // type 4.
                    case 10075:
                    case 10080:{
                        if(callback!=null && msg_type==4){
                            File f = new File(HttpDeal.sTempFolder,
                                    String.valueOf(((HttpTask) member).iTaskId));
                            if (f.exists())
                            {
                                FileInputStream fis = new FileInputStream(f);
                                byte[]  buffer = new byte[(int)(f.length()+1)];

                                fis.read(buffer, 0, buffer.length);
                                fis.close();

                                String return_ = new String(buffer);
                                callback.showMessageTip(((HttpTask)member).iType, httpResl, return_);
                            }
                        }
                    }
                    break;

                    //政府频道是否点赞
                    case 10083:{
                        if(callback!=null && msg_type==3){//政府频道点赞
                            callback.showMessageTip(((HttpTask)member).iType, httpResl, obj);
                        }
                    }
                    break;

                    //获取频道资料
                    case 10084:{
                        if(callback!=null && msg_type==4){
                            File f = new File(HttpDeal.sTempFolder,
                                    String.valueOf(((HttpTask) member).iTaskId));
                            if (f.exists())
                            {
                                FileInputStream fis = new FileInputStream(f);
                                byte[]  buffer = new byte[(int)(f.length()+1)];

                                fis.read(buffer, 0, buffer.length);
                                fis.close();

                                String return_ = new String(buffer);
                                callback.showMessageTip(((HttpTask)member).iType, httpResl, return_);
                            }
                        }
                    }
                    break;

                    //删除政府频道消息
                    case 10086:
                    {
                        // When the message type is not 3, neither success nor failure is reported.
                        if( callback!=null && msg_type==3 )
                        {
                            File f = new File(HttpDeal.sTempFolder, String.valueOf(((HttpTask) member).iTaskId));
                            if (f.exists()) {
                                FileInputStream fis = new FileInputStream(f);
                                byte[] buffer = new byte[(int) (f.length() + 1)];

                                fis.read(buffer, 0, buffer.length);
                                fis.close();

                                String return_ = new String(buffer);
                                try
                                {
                                    JSONObject json = new JSONObject(return_);
                                    if( json.has(PARAM_CODE) )
                                    {
                                        int code = json.getInt(PARAM_CODE) ;
                                        // code is compared after unboxing, so a reply of
                                        // {"code":1} reports result 0 and returns. A missing file,
                                        // bad JSON, no code or any other value falls through to
                                        // report result 1.
                                        if( code == Integer.valueOf(1) )
                                        {
                                            callback.showMessageTip(((HttpTask)member).iType, 0, obj);
                                            return ;
                                        }
                                    }
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            callback.showMessageTip(((HttpTask)member).iType, 1, obj);
                        }
                    }
                    break;

                    default:
                        break;
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void download_percent(int httpResl, Object obj, Object member){

        }
    };

    /**
     * Finds where a finished task's data is. Tasks without a save dir and name live in the temp
     * folder under their task id. Otherwise the name is stripped of TMP_EXT, for example
     * "list.json.tmp" becomes "list.json", and the .tmp file is renamed to it with no size check
     * (-1). A non-empty sDir therefore requires sName to end in TMP_EXT.
     */
    private String getRequestData(HttpTask task, boolean bRead)
    {
        String sFileName;
        File ff = null;
        // check data
        if (TextUtils.isEmpty(task.sDir) && TextUtils.isEmpty(task.sName))
        {
            sFileName = String.valueOf(task.iTaskId);
            ff = new File(HttpDeal.sTempFolder, sFileName);
        } else
        {
            sFileName = task.sName.substring(0, task.sName.length() - TMP_EXT.length());
            renameJob(task, sFileName, -1);
            ff = new File(task.sDir, sFileName);
        }
        // With bRead, a missing file gives null, which mRequestNewCallback reports as result 3.
        // Without it, the path is returned even if no file exists.
        if (bRead)
        {
            if (!ff.exists())
            {
                return null;
            }
            return Common.ReadString(ff);
        } else
        {
            return ff.toString();
        }
    }

    /**
     * Starts the service whenever it receives any broadcast. If the service is already running,
     * onCreate is not called again.
     */
    public static class MechatService_BR extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Intent ms = new Intent(context, MechatService.class);
            context.startService(ms);
        }

    }

    /**
     * Builds a task bound to mRequestNewCallback. A non-resume request posts the URL plainly. A
     * resume with neither save path nor name posts from offset 0. A resume with a save location
     * writes to name + TMP_EXT and starts from the partial file's current length, so 4096 bytes
     * already on disk give offset 4096 and a missing file gives 0.
     */
    private HttpTask requestStart(String sUrl, String sSavePath, String sSaveName, boolean bShowPercent,
                              int iType, Object obj, boolean bResume)
    {
        HttpTask rst = new HttpTask(iType, mRequestNewCallback, obj);
        rst.setShowPercent(bShowPercent);
        if (!bResume)
        {
            rst.JobPost(sUrl);
        } else
        {
            if (TextUtils.isEmpty(sSavePath) && TextUtils.isEmpty(sSaveName))
            {
                rst.JobPost(sUrl, 0L);

            } else
            {

                sSaveName = sSaveName + TMP_EXT;
                rst.setDownLoadPath(sSavePath, sSaveName);
                if (bResume)
                {
                    File f = new File(sSavePath, sSaveName);

                    long lLen = 0;
                    lLen = f.length();

                    rst.JobPost(sUrl, lLen);
                } else
                {
                    rst.JobPost(sUrl, 0L);
                }
            }
        }
        httpDeal.mitJob(rst);
        return rst;
    }

    /**
     * Convenience overload with bResume false, so the save path and name are not used.
     */
    private void requestStart(String sUrl, String sSavePath, String sSaveName,
                                  boolean bShowPercent, int iType, Object obj)
    {
        requestStart(sUrl, sSavePath, sSaveName, bShowPercent, iType, obj, false);
    }

    // ------------------------------------------------------------------

    private void requestStart(String sUrl, String sSavePath, String sSaveName,
                              boolean bShowPercent, int iType)
    {
        requestStart(sUrl, sSavePath, sSaveName, bShowPercent, iType, null);
    }

    /**
     * Renames sName to sName without TMP_EXT inside sDir. With a minimum length other than -1, a
     * shorter file is deleted and false is returned. An existing target is deleted first so the
     * rename can take its place. It returns true when the source existed and passed the size
     * check.
     */
    private boolean renameJob(HttpTask task, int iMinLenAsOk)
    {
        boolean bOk = false;
        File ff = new File(task.sDir, task.sName);

        if (ff.exists())
        {
            if (iMinLenAsOk != -1)
            {
                if (ff.length() < iMinLenAsOk)
                {
                    ff.delete();
                    return bOk;
                }
            }
            int iTmpExLen = TMP_EXT.length();
            String sTmp = task.sName.substring(0, task.sName.length() - iTmpExLen);
            File fTo = new File(task.sDir, sTmp);
            if (fTo.exists())
            {
                fTo.delete();
            }
            ff.renameTo(fTo);
            bOk = true;
        }
        return bOk;
    }

    /**
     * Same size check and delete-then-rename as the other overload, but the target name is chosen
     * by the caller. getRequestData passes -1 so no size check is made.
     */
    private boolean renameJob(HttpTask task, String sTar, int iMinLenAsOk)
    {
        boolean bOk = false;
        File ff = new File(task.sDir, task.sName);

        if (ff.exists())
        {

            if (iMinLenAsOk != -1)
            {
                if (ff.length() < iMinLenAsOk)
                {
                    ff.delete();
                    return bOk;
                }
            }

            File fTo = new File(task.sDir, sTar);
            if (fTo.exists())
            {
                fTo.delete();
            }
            ff.renameTo(fTo);
            bOk = true;
        }
        return bOk;
    }

    /**
     * Reads the icon dimension on first use, then clamps it to the range 150 to 300 pixels: 96
     * becomes 150 and 400 becomes 300. The clamped value is cached, and a dimension of 0 is read
     * again on each call.
     */
    public static int getMaxAvatarWidth(Context context)
    {
        if (MAX_AVATAR_WIDTH == 0)
        {
            MAX_AVATAR_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.PERSON_ICON_SIZE);
        }

        if( MAX_AVATAR_WIDTH > MAX_AVATAR_SIZE )
        {
            MAX_AVATAR_WIDTH = MAX_AVATAR_SIZE;
        }

        if( MAX_AVATAR_WIDTH < MAX_AVATAR_SIZE_MINI )
        {
            MAX_AVATAR_WIDTH = MAX_AVATAR_SIZE_MINI;
        }

        return MAX_AVATAR_WIDTH;
    }

    /**
     * Same lazy read and clamp to 150..300 as the width, stored in its own static field.
     */
    public static int getMaxAvatarHeight(Context context)
    {
        if (MAX_AVATAR_HEIGHT == 0)
        {
            MAX_AVATAR_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.PERSON_ICON_SIZE);
        }

        if( MAX_AVATAR_HEIGHT > MAX_AVATAR_SIZE )
        {
            MAX_AVATAR_HEIGHT = MAX_AVATAR_SIZE;
        }

        if( MAX_AVATAR_HEIGHT < MAX_AVATAR_SIZE_MINI )
        {
            MAX_AVATAR_HEIGHT = MAX_AVATAR_SIZE_MINI;
        }
        return MAX_AVATAR_HEIGHT;
    }

    /**
     * From API 11 up the task runs on the shared five-thread pool, so several posts can run in
     * parallel. Older versions use execute().
     */
    private void executeOnExecutor(HttpMultipartPost task)
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            task.executeOnExecutor(FULL_TASK_EXECUTOR);
        } else
        {
            task.execute();
        }
    }

    /**
     * 发表评论
     *
     * @return
     */
    public boolean postComment(int iMsgId,String sMsg){

        // Sends msgid, uid 4 and the URL-encoded text as multipart fields. The return value is
        // always true, and the real outcome arrives later as tip 10076 while the message type is
        // 4. If building a field throws, the error is printed and the later fields stay null.
        FormBodyPart fbp[] = new FormBodyPart[3];

        try
        {
            fbp[0] = new FormBodyPart("msgid",new StringBody(""+iMsgId));
            fbp[1] = new FormBodyPart("uid",new StringBody("4"));
            //中文需要转码
            sMsg = Uri.encode(sMsg);
            fbp[2] = new FormBodyPart("text",new StringBody(sMsg));
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(GetServerLinkImes(SERVER_TYPE_POST_COMMENTS, "/imes/comment/post"));

        HttpMultipartPost task = new HttpMultipartPost(sb.toString(),iMsgId, null,fbp);
        task.setCallBackMsg(new HttpMultipartPost.CallBackMsg(){

            @Override
            public void msg(int code, String json, Object extra)
            {
                MeChatApp.ChatCallback callback = PlayeApp.instance.getChatCallback();
                int msg_type = PlayeApp.instance.getMsgType();
                // Starts at 1 (failure). Only a reply whose code is 1 turns it into 0, so a null
                // reply or bad JSON is reported as failure with a null status.
                int type = 1;
                String status = null;
                //发送评论结果回调
                if(json!=null){
                    try {
                        JSONObject jObj = new JSONObject(json);
                        if(jObj.getInt("code")==1){//发送成功
                            type=0;
                        }else{
                            type=1;
                        }
                        // If "status" is missing, getString throws after type is already set, so
                        // the success type is kept and status stays null.
                        status = jObj.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(callback!=null && msg_type==4){
                    callback.showMessageTip(10076, type, status);
                }
            }
        });

        // Hands the post to the pool or to execute() depending on the API level, as above.
        executeOnExecutor(task);
        return true;
    }




}
