/*
 * Runs the chat connection over a WebSocket and carries the chat protocol on it: each socket
 * callback is turned into a Handler message, so connecting, login, register, the send queue and
 * incoming JSON all run on the handler's thread. Outgoing requests wait in sendQueue, and sendLoop
 * sends them one at a time, but only after a login or register reply has set the contact's status
 * to 3. Incoming "msglist" entries go to handlers for login, register, send results, pushes,
 * config and notifications, and pushed media is fetched through the JobManager before it is stored
 * in the open session. Server hosts come from a host-query download (tryServerLogin) or a config
 * push. System notifications appear both as an overlay window and in the status bar, and static
 * helpers turn sticker-pack JSON into StickerManager objects.
 */
package com.elvalia.mechat;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.user.UserProfile2;
import com.ralrevik.activity.LoadingActivity;
import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.activity.NotifyActivity;
import com.ralrevik.mime.ApiParam;
import com.ralrevik.api.body.ApiStringValue;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.data.ProductParam;
import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.helper.NotificationBadge;
import com.ralrevik.helper.SystemProps;
import com.ralrevik.notification.NotifyData;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;
import com.elvalia.chat.ChatRecent;
import com.elvalia.chat.ChatRecordRev;
import com.elvalia.costom.KeyBackLineLayout;
import com.elvalia.sticker.Sticker;
import com.elvalia.sticker.StickerManager;
import org.java_websocket.WebSocket;
import com.elvalia.websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import com.elvalia.websocket.framing.GoBackFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the socket, both send queues and the Handler that serialises every socket event.
 * initialize must run before any queueing, download or notification method, because sendQueue,
 * unsentQueue, taskRunner, activityManager and messageStore are created only there.
 */
public class ChatConnection {
    /**
     * Static flag that initialize resets to false.
     */
    public static boolean started = false;
    /**
     * ChatSocket.onError compares connectCount with this value. Once ten sockets have been created
     * without reaching onOpen, the contact is set to status 1 and a new host query starts.
     */
    private static int maxReconnectAttempts = 10;
    /**
     * Milliseconds that sendLoop waits on an idle queue before it sends a heartbeat; 120000 means
     * two minutes. handleConfig may replace it, but only with values above 2000. It is static, so
     * every instance shares it.
     */
    private static long heartbeatInterval = 120000;
    /**
     * Thirty-six characters: the ten digits followed by the lowercase letters a to z.
     */
    private static final char[] lowerAlnum = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
            'y', 'z'};
    /**
     * Thirty-six characters: the ten digits followed by the uppercase letters A to Z.
     */
    private static final char[] upperAlnum = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z'};
    /**
     * Entries that sendLoop sets aside while sending. flushPendingSends moves them back into
     * sendQueue when a socket opens, and the list is cleared on close, when going offline, and
     * before stored messages are resent.
     */
    private ArrayList<QueuedMessage> unsentQueue;
    private WindowManager windowManager;
    /**
     * Overlay view, inflated on the first notification and reused for every later one;
     * notifyShowing records whether it is currently attached to windowManager.
     */
    private KeyBackLineLayout notifyView;
    /**
     * The latest login request. sendLogin replaces it, handler message 8 sends it once the socket
     * is open, and handleLogin clears it when the reply arrives.
     */
    private QueuedMessage loginRequest;
    /**
     * FIFO of outgoing requests. sendLoop always takes index 0; enqueue, sendMessage and
     * resendStoredMessages append to the end.
     */
    private ArrayList<QueuedMessage> sendQueue;
    /**
     * Null until connectSocket creates a socket. The Runnable posted by ChatSocket.onClose sets it
     * back to null, so the next connect builds a fresh one.
     */
    private ChatSocket socket;
    /**
     * Base for the handler codes written as typeNone + 8, + 9, + 13 and + 200000; with a base of 0
     * these are simply 8, 9, 13 and 200000.
     */
    final int typeNone = 0;
    final int typeAlt = 0;
    /**
     * Handler message codes. ChatSocket posts MSG_INCOMING, MSG_OPENED, MSG_ERROR and MSG_CLOSED
     * from its callbacks, and this class schedules the others itself. The value 7 of MSG_CLOSED is
     * also used as the QueuedMessage type of chat sends.
     */
    final int MSG_SEND_NEXT = 1;
    final int MSG_CONNECT = 2;
    final int MSG_RECONNECT = 3;
    final int MSG_INCOMING = 4;
    final int MSG_OPENED = 5;
    final int MSG_ERROR = 6;
    final int MSG_CLOSED = 7;
    /**
     * Request codes for buildUrl. Codes below 100 map to chat asset paths and go through
     * buildApiUrl, codes 100 to 199 go through buildMediaUrl, and 400 and above get a fixed web
     * API host. Codes 200 to 399 always yield null, because their path never starts with "http".
     */
    final int CODE_BASE_100 = 100;
    final int CODE_FILE = 101;
    final int CODE_EMOTIONS = 102;
    final int CODE_EVENT = 103;
    final int CODE_EVENT_ALT = 104;
    final int CODE_BASE_200 = 200;
    final int CODE_BASE_300 = 300;
    final int CODE_MAIN_API = 400;
    final int CODE_SEND_VC = 401;
    final int CODE_VERIFY = 402;
    /**
     * Register request waiting to be sent by handler message 9. sendRegister builds nothing new
     * while this is non-null, so handleRegister, the close handler and the login retry paths clear
     * it first.
     */
    private QueuedMessage pendingRegister = null;
    private final int STATUS_RETRY = 1;
    private final int STATUS_DISABLED = 2;
    private final int STATUS_LOGGED_IN = 3;
    private final int STATUS_LOGGED_OUT = 4;
    /**
     * Delay before reconnecting after a socket error or close: 20000 ms, that is 20 seconds.
     */
    private final int CONNECT_TIMEOUT_MS = 20000;
    /**
     * Delay before connectSocket runs when sendLoop finds no open socket.
     */
    private final int RETRY_DELAY_MS = 800;
    /**
     * Chooses which host-query URL buildHostQueryUrl returns. tryServerLogin moves it forward
     * after building each URL; onOpen, a successful query and an exhausted retry reset it to 0.
     */
    private int hostIndex = 0;
    /**
     * Counts sockets created by connectSocket since the last successful open, or since onError
     * last passed maxReconnectAttempts.
     */
    private int connectCount = 0;
    /**
     * SystemClock.elapsedRealtime of the last queued payload or heartbeat sent, so heartbeats go
     * out only after heartbeatInterval of silence.
     */
    private long lastHeartbeatTime;
    /**
     * Stops connectSocket from calling connect() twice on an existing socket. It is set after the
     * call and cleared when the socket closes or the connect throws.
     */
    private boolean connecting = false;
    private ActivityManager activityManager;
    private Context appContext;
    JobManager taskRunner;
    /**
     * Pool of five threads, used for file uploads on API 11 and above, so up to five uploads run
     * at the same time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    /**
     * Must match whether notifyView is attached to windowManager. Each removeView call in this
     * class is guarded by it or comes from a listener on the shown view.
     */
    private boolean notifyShowing;
    private NotificationManager notificationManager;
    /**
     * Builds chat notifications for incoming messages and answers isAppForeground, which the
     * foreground checks use alongside getRunningTasks.
     */
    private com.elvalia.chat.MessageNotifier messageStore;
    /**
     * Reused map for refer acknowledgements; only the "refer" key is ever put, and it is
     * overwritten for each incoming batch.
     */
    private HashMap<String, Object> referParams;
    private WindowManager.LayoutParams notifyLayoutParams = new WindowManager.LayoutParams();
    /**
     * Set when a config push names a different IM host and the socket is closed to switch to it.
     * While set, MSG_ERROR does not schedule a reconnect; MSG_CLOSED clears it after scheduling
     * its own reconnect.
     */
    private boolean serverChanged = false;
    /**
     * Created with only a Callback, so it is bound to the Looper of the thread that constructs
     * this object; every queue and socket field changes on that thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Returning true marks the message as consumed; unknown codes fall to the default and
            // return false.
            boolean result = true;
            switch (msg.what) {
                case MSG_SEND_NEXT:
                    sendLoop();
                    break;
                case MSG_CONNECT:
                    connectSocket();
                    break;
                case MSG_INCOMING:
                    // String.valueOf turns a null obj into the text "null", which fails JSON
                    // parsing and is swallowed by handleIncoming's catch.
                    String text = String.valueOf(msg.obj);
                    handleIncoming(text);
                    break;
                case MSG_OPENED:
                    // A newly opened socket requeues the set-aside entries and starts a login,
                    // because a fresh connection is not logged in.
                    flushPendingSends();
                    break;
                case MSG_ERROR:
                    // removeMessages before scheduling keeps at most one pending connect, so
                    // repeated errors do not pile up reconnect attempts 20 seconds apart.
                    if (!serverChanged && PlayeApp.instance.getChatContact() != null) {
                        handler.removeMessages(MSG_CONNECT);
                        handler.sendEmptyMessageDelayed(MSG_CONNECT, CONNECT_TIMEOUT_MS);
                    }
                    break;
                case MSG_CLOSED:
                    // A register reply cannot arrive on a closed socket, so the pending request is
                    // dropped to let sendRegister build a new one after reconnecting.
                    pendingRegister = null;
                    if (PlayeApp.instance.getChatContact() != null) {
                        handler.removeMessages(MSG_CONNECT);
                        handler.sendEmptyMessageDelayed(MSG_CONNECT, CONNECT_TIMEOUT_MS);
                    }
                    PlayeApp.instance.getChatCallback();
                    if (serverChanged) {
                        serverChanged = false;
                    }
                    break;
                case typeNone + 8:
                    // sends the login request once the socket is open, retrying until then
                    if (socket != null && socket.isOpen()) {
                        // The sent flag makes the login one-shot. Polling continues only while the
                        // socket is not open, so once the payload is sent no further message 8 is
                        // scheduled.
                        if (loginRequest != null && !loginRequest.sent) {
                            loginRequest.sent = true;
                            CommonUtils.logVerbose("send:login");
                            sendRaw(socket, loginRequest.payload);
                        }
                    } else {
                        // Polls every 300 ms until the socket opens. sendLogin removes older polls
                        // first, so only one chain runs for the current loginRequest.
                        handler.sendEmptyMessageDelayed(typeNone + 8, 300);
                    }
                    break;
                case typeNone + 9:
                    // sends the register request once the socket is open, retrying until then
                    if (socket != null && socket.isOpen()) {
                        // Works like the login case: a one-shot send of pendingRegister once the
                        // socket is open, guarded by its sent flag.
                        if (pendingRegister != null && !pendingRegister.sent) {
                            pendingRegister.sent = true;
                            CommonUtils.logVerbose("send:register");
                            sendRaw(socket, pendingRegister.payload);
                        }
                    } else {
                        // Polls every 300 ms until the socket opens; sendRegister removes older
                        // polls before starting a new chain.
                        handler.sendEmptyMessageDelayed(typeNone + 9, 300);
                    }
                    break;

                case typeNone + 200000:
                    // Builds a recent entry with an unread count of 100, so the check below always
                    // passes. It then pairs the entry with a type 10000 message carrying the
                    // entry's content and hands both to messageStore.
                    ChatRecent recent = new ChatRecent();
                    recent.unreadCount = 100;
                    if (recent.unreadCount > 0) {
                        com.elvalia.chat.ChatMessage message = new com.elvalia.chat.ChatMessage();
                        message.type = 10000;
                        message.content = recent.content;
                        messageStore.shouldNotify(recent, message);
                    }
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }
    });
    /**
     * Listener for pushed-media downloads. onError receives the finishing status, and 0 is treated
     * as a completed transfer; onComplete receives progress updates.
     */
    private DownloadTask.DownloadListener downloadCallback = new DownloadTask.DownloadListener() {

        @Override
        public void onError(int status, Object tag, Object task) {
            ChatRecordRev record = (ChatRecordRev) tag;
            DownloadTask job = (DownloadTask) task;
            String dir = job.directory;
            String fn = job.fileName;
            ExternalStorageFile tmpFile = new ExternalStorageFile(dir, fn, true);
            // startDownload always writes to the final name plus ".tmp", so removing four
            // characters gives the final name; for example "a.jpg.tmp" becomes "a.jpg".
            int offset = ".tmp".length();
            fn = fn.substring(0, fn.length() - offset);
            ExternalStorageFile realFile = new ExternalStorageFile(dir, fn, true);
            // On status 0 the temp file is renamed to its final name. If the temp file is missing,
            // the status becomes 1 so that onDownloadFinished records a failure.
            if (status == 0) {
                if (tmpFile.exists()) {
                    tmpFile.renameTo(realFile);
                    status = 0;
                } else {
                    status = 1;
                }
            }
            // The final name is passed even on failure; onDownloadFinished needs a non-empty name
            // to act at all.
            onDownloadFinished(record, status, dir, fn);
        }

        @Override
        public void onComplete(int progress, Object tag, Object task) {
            ChatRecordRev record = (ChatRecordRev) tag;
            MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
            int chatState = PlayeApp.instance.getChatState();
            // Progress is forwarded only when a callback is registered and the chat state is 4,
            // the same gate this class uses for its UI callbacks.
            if (chatCallback != null && chatState == 4) {
                chatCallback.msgPercent(10007, progress, record);
            }
        }
    };

    public ChatConnection() {

    }

    public void initialize(JobManager fileDownloader, Context context) {
        this.started = false;
        // The ActivityManager comes from the application instance, not from the context passed in;
        // the foreground checks later rely on it.
        activityManager = (ActivityManager) PlayeApp.instance
                .getSystemService(Context.ACTIVITY_SERVICE);

        this.sendQueue = new ArrayList<QueuedMessage>();
        this.unsentQueue = new ArrayList<QueuedMessage>();
        this.taskRunner = fileDownloader;
        // messageStore is built from the given context; releaseStore, onAction and the push and
        // download paths use it, so it must exist before any message arrives.
        messageStore = new com.elvalia.chat.MessageNotifier(context);
        appContext = context;
    }

    public void setNotifyListener(NotifyListener listener) {
        this.notifyListener = listener;
    }

    /**
     * Handles action strings. The third one matches the action that handleNotification puts on its
     * status-bar intent, so acting on it opens the last parsed notification.
     */
    public void onAction(String action) {
        if (action != null) {
            if (action.equals("com.elvalia.mechat.del.notify")) {
                if (messageStore != null) {
                    messageStore.recycleIcon();
                }
            } else if (action.equals("com.elvalia.entry.notify")) {
                if (messageStore != null) {
                    messageStore.openChat();
                }
            } else if (action.equals("com.elvalia.entry.playe")) {
                // Without a parsed notification there is nothing to open, and openNotification
                // would dereference a null pendingNotification.
                if (pendingNotification != null) {
                    openNotification();
                }
            }
        }
    }

    /**
     * Maps a request code to an absolute URL. For example, buildUrl(CODE_EMOTIONS, "/12/a.png")
     * gives "/emotions/12/a.png"; since 102 falls between 100 and 199, buildMediaUrl adds the web
     * API host. It returns null for an unknown code, a code from 200 to 399, or a missing host.
     */
    private String buildUrl(int type, String subfix) {
        String base = null;
        switch (type) {
            case 0:
                base = "/chat/feedback";
                break;
            case 1:
                base = "/chat/background";
                break;
            case 2:
                base = "/chat/background2";
                break;
            case 3:
                base = "/chat/wallpaper";
                break;
            case 4:
                base = "/chat/wallpaper2";
                break;
            case 5:
                base = "/chat/ringtones";
                break;
            case 6:
                base = "/chat/ringtones2";
                break;
            case 7:
                base = "/chat/emotions";
                break;
            case CODE_FILE:
                base = "/api/file";
                break;
            case CODE_EMOTIONS:
                base = "/emotions";
                break;
            case CODE_EVENT:
                base = "/event";
                break;
            case CODE_EVENT_ALT:
                base = "/event";
                break;
            case CODE_SEND_VC:
                base = "/api/send/vc";
                break;
            case CODE_VERIFY:
                base = "/api/verify";
                break;
            default:
                break;
        }

        // With an unknown code base is still null, and appending gives a string beginning "null",
        // which the final startsWith check rejects.
        if (subfix != null) {
            base += subfix;
        }

        // The order of these checks matters: 400 and above first, then 100 to 199, then 0 to 99.
        // Negative codes keep the bare path and therefore return null.
        if (type >= CODE_MAIN_API) {
            base = "http://webapi.messenger.example" + base;
        } else if (type < CODE_BASE_200) {
            if (type >= CODE_BASE_100) {
                base = buildMediaUrl(base);
            } else if (type >= 0) {
                base = buildApiUrl(base);
            }
        }
        // Only absolute http or https results are returned; a relative path left over from a
        // failed host lookup becomes null.
        if (base != null && (base.startsWith("http") || base.startsWith("https"))) {
            return base;
        } else {
            return null;
        }
    }

    /**
     * Prefixes the current ServerHost's webApiHost to subfix. It returns null when no ServerHost
     * is set or its webApiHost is empty.
     */
    private String buildWebApiUrl(String subfix) {
        ServerHost sh = PlayeApp.instance.getServerHost();
        if (sh == null || sh.webApiHost.length() < 1) {
            return null;
        } else {
            String base = sh.webApiHost;
            if (subfix != null) {
                base += subfix;
            }
            return base;
        }
    }

    /**
     * Prefixes the current ServerHost's apiHost to subfix, and returns null under the same guard
     * as buildWebApiUrl.
     */
    private String buildApiUrl(String subfix) {
        ServerHost sh = PlayeApp.instance.getServerHost();
        if (sh == null || sh.webApiHost.length() < 1) {
            return null;
        } else {
            String base = sh.apiHost;
            if (subfix != null) {
                base += subfix;
            }
            return base;
        }
    }

    /**
     * Media requests (codes 100 to 199) resolve against the web API host.
     */
    private String buildMediaUrl(String subfix) {
        return buildWebApiUrl(subfix);
    }

    /**
     * Only hostIndex values 0 to 2 yield a URL. Any other index gives null, and tryServerLogin
     * takes that as the end of its host retries.
     */
    private String buildHostQueryUrl(String countryCode) {
        String url = null;
        switch (this.hostIndex) {
            case 0:
                url = "https://info.messenger.example/server/host?cc=" + countryCode;
                break;
            case 1:
                url = "https://info.messenger.example/server/host?cc=" + countryCode;
                break;
            case 2:
                url = "https://info.messenger.example/server/host?cc=" + countryCode;
                break;
            default:
                break;
        }
        return url;
    }

    /**
     * Going online marks the contact status 2 and starts a login. Going offline marks it 4 and
     * drops both queues; resendStoredMessages can later rebuild sends and acks from
     * VoiceRecord.loadAll after the next login.
     */
    public void setOnline(boolean isOnline) {
        com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
        if (isOnline) {
            if (contact != null) {
                contact.status = 2;
                requestLogin(contact);
            }
        } else {
            if (contact != null) {
                contact.status = 4;
            }
            unsentQueue.clear();
            sendQueue.clear();

        }
    }

    /**
     * Logs in again only when the contact already has status 3, the status sendLoop requires
     * before it sends.
     */
    public void resumeSession() {
        com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
        if (contact != null && contact.status == 3) {
            requestLogin(contact);
        }
    }


    /**
     * Queues a chat send and mirrors it in a VoiceRecord. flag holds the id, duration the time,
     * count the type, name the text, userId the sender, avatarUrl the receiver and extra the url.
     * resendStoredMessages reads back exactly these fields, so the two mappings must change
     * together.
     */
    public void sendMessage(com.elvalia.chat.ChatMessage message, String text, boolean notify) {
        com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
        if (contact != null) {
            com.elvalia.chat.ChatSession session = PlayeApp.instance.getChatSession();
            if (session != null) {
                // Without a network only a toast is shown; the message is still queued and goes
                // out once a socket opens and login completes.
                if (notify && !PlayeService.connected) {
                    PlayeApp.instance.showToast(com.ralrevik.playe.R.string.STR_SEND_MESSAGE_NO_NETWORK);
                }
                VoiceRecord record = new VoiceRecord();
                record.flag = message.messageId;
                record.duration = message.time;
                record.count = message.type;
                record.name = text;
                record.userId = contact.number;
                record.avatarUrl = session.getName();
                record.extra = message.url;
                record.playState = false;
                record.createdTime = session.getId();
                // fileId is what sendLoop later passes to VoiceRecord.remove for fromQueue
                // entries.
                record.fileId = VoiceRecord.indexOf(record);

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("sender", contact.number);
                params.put("name", contact.name);
                params.put("type", message.type);
                params.put("content", text);
                params.put("receiver", session.getName());
                if (message.url != null && message.url.length() > 0) {
                    params.put("url", message.url);
                }
                // The request id is the message id, which handleSendResult later receives back as
                // "id" and passes to session.updateStatus.
                params.put("id", record.flag);
                params.put("time", PlayeApp.instance.getClock().formatTime(message.time));
                String payload = CommonUtils.buildJsonRequest("send", params);
                QueuedMessage queuedMessages = new QueuedMessage();
                queuedMessages.payload = payload;
                queuedMessages.extra = record;
                // Type MSG_CLOSED with fromQueue false means sendLoop neither removes the
                // VoiceRecord nor sets the entry aside in unsentQueue when sending it.
                queuedMessages.type = MSG_CLOSED;
                queuedMessages.fromQueue = false;
                sendQueue.add(queuedMessages);
                // Kicks sendLoop after 100 ms; if the contact is not yet at status 3, sendLoop
                // keeps polling until it is.
                handler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 100);
            }
        }

    }

    /**
     * Appends a request marked fromQueue. When sendLoop sends an entry of type 10 or 7, it removes
     * the VoiceRecord carried in extra.
     */
    public void enqueue(String payload, int group, int type, Object extra) {
        QueuedMessage queuedMessages = new QueuedMessage();
        queuedMessages.type = type;
        queuedMessages.payload = payload;
        queuedMessages.extra = extra;
        queuedMessages.group = group;
        queuedMessages.fromQueue = true;

        sendQueue.add(queuedMessages);
        handler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 100);
    }

    /**
     * Queues a "callbackreceived" acknowledgement with support set to false, mirrored as a
     * VoiceRecord with count 10. The mapping is flag for the id, messageId for the group, content
     * for the sid, userId for the sender, avatarUrl for the receiver and playState for resend.
     * resendStoredMessages rebuilds count-10 records into acks from these fields.
     */
    private void sendDeliveryAck(String sender, String receiver, String groupId, int messageId, String remark, boolean success) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        boolean support = false;
        params.put("id", messageId);
        params.put("sender", sender);
        params.put("receiver", receiver);
        if (groupId != null) {
            params.put("groupid", groupId);
        }
        if (remark != null) {
            params.put("sid", remark);
        }
        params.put("resend", success);
        params.put("support", support);
        String payload = CommonUtils.buildJsonRequest("callbackreceived", params);
        VoiceRecord record = new VoiceRecord();
        record.flag = messageId;
        record.messageId = groupId;
        record.content = remark;
        record.duration = 0;
        record.count = 10;
        record.name = "";
        record.userId = sender;
        record.avatarUrl = receiver;
        record.playState = success;
        record.fileId = VoiceRecord.indexOf(record);
        record.tag = null;
        enqueue(payload, QueuedMessage.nextId(), 10, record);
    }

    /**
     * Same acknowledgement and VoiceRecord mirror as sendDeliveryAck, but without the "support"
     * key in the payload.
     */
    private void sendDeliveryAckSimple(String sender, String receiver, String groupId, int messageId, String remark, boolean success) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", messageId);
        params.put("sender", sender);
        params.put("receiver", receiver);
        if (groupId != null) {
            params.put("groupid", groupId);
        }
        if (remark != null) {
            params.put("sid", remark);
        }
        params.put("resend", success);
        String payload = CommonUtils.buildJsonRequest("callbackreceived", params);
        VoiceRecord record = new VoiceRecord();
        record.flag = messageId;
        record.messageId = groupId;
        record.content = remark;
        record.duration = 0;
        record.count = 10;
        record.name = "";
        record.userId = sender;
        record.avatarUrl = receiver;
        record.playState = success;
        record.fileId = VoiceRecord.indexOf(record);
        record.tag = null;
        enqueue(payload, QueuedMessage.nextId(), 10, record);
    }

    /**
     * Always sets sendState to 3. The session row and the UI are updated only when the message
     * belongs to the currently open session.
     */
    public void markSendFailed(com.elvalia.chat.ChatMessage message, boolean notify) {
        message.sendState = 3;
        com.elvalia.chat.ChatSession session = PlayeApp.instance.getChatSession();
        if (session != null && message.chatId == session.getId()) {
            MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
            int chatState = PlayeApp.instance.getChatState();
            session.updateStatus(3, message.messageId);
            if (chatCallback != null && chatState == 4 && notify) {
                chatCallback.msgCallback(10003, 1, null);
            }
        }
    }

    /**
     * Uploads a local file as a multipart request to the file endpoint. When the reply holds
     * "upload.result" equal to 1, the returned filename and url are stored on the message and in
     * the session. The message is then sent with the filename as its text. Any failure, including
     * no network or no host, marks the message failed.
     */
    public void sendFile(final com.elvalia.chat.ChatMessage message) {
        if (!PlayeService.connected) {
            PlayeApp.instance.showToast(com.ralrevik.playe.R.string.STR_SEND_MESSAGE_NO_NETWORK);
            markSendFailed(message, true);
        } else {
            message.progress = 0;
            ApiParam[] params = new ApiParam[2];
            try {
                params[0] = new ApiParam("targettype",
                        new ApiStringValue("file"));
                String token = com.elvalia.chat.ChatContact.getToken();
                params[1] = new ApiParam("token",
                        new ApiStringValue(token));
            } catch (Exception e) {
                // a parameter that cannot be built stays empty
            }
            // buildUrl returns null when no ServerHost or web API host is configured, and the
            // upload is then abandoned as a failure.
            String baseUrl = buildUrl(CODE_FILE, null);
            if (baseUrl == null) {
                markSendFailed(message, true);
            } else {

                MultipartUploadTask task = new MultipartUploadTask(baseUrl, message, new String[]{message.content}, "UTF-8", true, params);
                task.setProgressListener(new MultipartUploadTask.ProgressListener() {

                    @Override
                    public void onProgress(int taskId, Integer progress, Object tag) {
                        int percent = progress;
                        CommonUtils.logDebug("percent:" + percent);
                        // Progress is capped at 95, so 100 is never reported from here; the
                        // callback fires only for type 1 messages.
                        if (percent >= 95) {
                            percent = 95;
                        }
                        com.elvalia.chat.ChatMessage msg = (com.elvalia.chat.ChatMessage) tag;
                        MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
                        int chatState = PlayeApp.instance.getChatState();
                        if (chatCallback != null && chatState == 4) {
                            if (msg.type == 1) {
                                chatCallback.msgPercent(10004, percent, msg);
                            }
                        }
                    }
                });
                task.setResultListener(new MultipartUploadTask.ResultListener() {

                    @Override
                    public void onResult(int taskId, String resp, Object tag) {
                        // A null response means the upload failed, and the message is marked
                        // failed.
                        if (resp != null) {
                            com.elvalia.chat.ChatSession session = PlayeApp.instance.getChatSession();
                            if (session != null) {
                                CommonUtils.logDebug("current thread" + Thread.currentThread().getName());
                                try {
                                    JSONObject jo = new JSONObject(resp);
                                    jo = jo.getJSONObject("upload");
                                    int status = jo.getInt("result");
                                    if (status == 1) {
                                        @SuppressWarnings("unused")
                                        String origName = jo.getString("originalname");
                                        String name = jo.getString("filename");
                                        String url = "";
                                        if (jo.has("url")) {
                                            url = jo.getString("url");
                                        }
                                        com.elvalia.chat.ChatMessage msg = (com.elvalia.chat.ChatMessage) tag;
                                        if (msg != null) {
                                            msg.fileName = name;
                                            msg.url = url;
                                            session.saveMessage(name, url, msg.messageId);
                                            // notify is false so that the no-network toast is not
                                            // shown a second time; the message is already saved
                                            // with its server filename.
                                            sendMessage(msg, name, false);
                                        }

                                    } else {
                                        com.elvalia.chat.ChatMessage msg = (com.elvalia.chat.ChatMessage) tag;
                                        markSendFailed(msg, true);
                                    }
                                } catch (JSONException e) {
                                    com.elvalia.chat.ChatMessage msg = (com.elvalia.chat.ChatMessage) tag;
                                    markSendFailed(msg, true);

                                    e.printStackTrace();
                                }

                            }
                        } else {
                            com.elvalia.chat.ChatMessage msg = (com.elvalia.chat.ChatMessage) tag;
                            markSendFailed(msg, true);
                        }
                    }
                });
                executeTask(task);
            }
        }
    }

    /**
     * On API 11 and above uploads run on the shared five-thread pool; below that they use
     * AsyncTask's default execute.
     */
    @SuppressLint("NewApi")
    private void executeTask(MultipartUploadTask task) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 11) {
            task.executeOnExecutor(executor, new HttpResponse[0]);
        } else {
            task.execute(new HttpResponse[0]);
        }
    }

    /**
     * Finishes a pushed-media download. It acts only when the names are non-empty and the open
     * session's name equals record.sender. For an original-size image (type 1, fileMode 1) it
     * updates the existing row; otherwise, on success, it stores a new incoming message, updates
     * the recent list and may notify.
     */
    private void onDownloadFinished(ChatRecordRev record, int status, String directory, String fileName) {
        MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
        boolean hasRecord = false;
        if (directory != null && fileName != null && directory.length() >= 1 && fileName.length() >= 1) {
            hasRecord = true;
        }
        if (hasRecord) {
            // The pending record is dropped here, so a failed download is not retried by
            // resendDownloads.
            PlayeApp.instance.removePendingRecord(record);
            ExternalStorageFile file = new ExternalStorageFile(directory, fileName, true);

            com.elvalia.chat.ChatSession session = PlayeApp.instance.getChatSession();
            boolean isActive = false;
            if (session != null && session.getName().equals(record.sender)) {
                isActive = true;
            }
            if (isActive) {
                // fileMode 1 images already have a message row, so only its state changes: 2 on
                // success, 3 on failure, followed by a progress report of 100.
                if (record.type == 1 && record.fileMode == 1) {
                    if (status == 0) {
                        session.updateMessage(2, file.toString(), record.messageId);
                    } else {
                        session.updateMessage(3, file.toString(), record.messageId);
                    }
                    if (chatCallback != null && PlayeApp.instance.getChatState() == 4) {
                        chatCallback.msgPercent(10007, 100, record);
                    }
                } else if (status == 0) {
                    PlayeApp.instance.removePendingRecord(record);
                    com.elvalia.chat.ChatMessage message = new com.elvalia.chat.ChatMessage();
                    message.content = file.toString();
                    message.type = record.type;
                    message.direction = 0;
                    message.sendState = 1;
                    message.time = record.time;
                    message.downloadState = 0;
                    message.progress = 0;
                    message.fileName = record.content;
                    message.url = record.url;
                    message.largePic = "";
                    message.sender = record.sender;
                    message.senderName = record.senderName;
                    message.sid = record.id;
                    message.chatId = session.getId();
                    ChatRecent recent = new ChatRecent();
                    switch (message.type) {
                        case 1:
                            recent.content = PlayeApp.instance.getString(com.ralrevik.playe.R.string.STR_PIC);
                            // A picture no larger than the app's maximum dimensions is copied into
                            // the picture folder and marked downloadState 2, with largePic set to
                            // the copy. A copy failure is only logged, so largePic is still set.
                            if (record.type == 1 && record.fileMode != 1
                                    && !CommonUtils.isLargerThan(file, PlayeApp.instance.maxImageWidth, PlayeApp.instance.maxImageHeight)) {
                                String path = session.getPictureFolder();
                                ExternalStorageFile picture = new ExternalStorageFile(path, fileName, true);
                                String localPath = picture.toString();
                                try {
                                    CommonUtils.copyFile(file, picture);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                message.largePic = localPath;
                                message.downloadState = 2;
                            }
                            break;
                        case 2:
                            recent.content = PlayeApp.instance.getString(com.ralrevik.playe.R.string.STR_AUDIO);
                            try {
                                // An audio length that cannot be estimated is stored as 0 rather
                                // than aborting the message.
                                message.duration = CommonUtils.estimateDuration(file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                message.duration = 0;
                            }
                            break;
                        case 8:
                            recent.content = PlayeApp.instance.getString(com.ralrevik.playe.R.string.STR_STICKER_MSG);
                            // Sticker messages keep the pack code from record.content as their
                            // content instead of the file path.
                            message.content = record.content;
                            break;
                        default:
                            break;
                    }
                    message.messageId = session.addMessage(message);
                    // Decided before saving the recent entry, because saveRecent takes the flag.
                    boolean notify = shouldShowNotification();

                    recent.date = message.time;
                    recent.chatId = session.getId();
                    recent.name = session.getName();
                    PlayeApp.instance.saveRecent(recent, notify);
                    if (chatCallback != null && PlayeApp.instance.getChatState() == 4) {
                        chatCallback.msgCallback(10006, 0, message);
                    }
                    messageStore.shouldNotify(recent, message);
                }
            }
        }
    }

    public void queueDownload(com.elvalia.chat.ChatSession session, ChatRecordRev record) {
        startDownload(session, record);
    }

    /**
     * Chooses the destination folder and name by record type: 8 means stickers, 1 means images and
     * anything else is audio. It then downloads to name + ".tmp" through taskRunner. Images and
     * audio already on disk finish at once with status 0, unreadable storage finishes with status
     * 1, and names with directory parts abort without any callback.
     */
    public void startDownload(com.elvalia.chat.ChatSession session, ChatRecordRev record) {
        int resize = 0;
        if (session != null) {
            DownloadTask task = new DownloadTask(20000, downloadCallback, record);
            task.setCancelled(false);
            String senderId = record.sender;
            String url = record.url;
            String groupId = null;
            if (record.groupId != null) {
                groupId = record.groupId;
            }
            String localPath = null;
            String fileName = null;
            if (record.type == 8) {
                // The pack code becomes both a folder path part and a URL segment, so it must be a
                // bare name.
                if (!isSinglePathName(record.content)) {
                    return;
                }
                localPath = StickerManager.resolvePath(record.content, null);
                fileName = CommonUtils.getFileName(record.url);
                if (!isSinglePathName(fileName)) {
                    return;
                }
                ExternalStorageFile f = new ExternalStorageFile(localPath, fileName, true);
                // Unlike images and audio, an existing sticker file is deleted and downloaded
                // again instead of finishing early.
                if (f.exists() && downloadCallback != null) {
                    f.delete();
                }
                // For content "12" and fileName "a.png" this builds "/emotions/12/a.png", which is
                // resolved against the web API host.
                url = this.buildUrl(CODE_EMOTIONS, "/" + record.content + "/" + fileName);
                fileName = fileName + ".tmp";
                // If the destination cannot be set, the download is abandoned with no status
                // reported.
                if (!task.setDestination(appContext, localPath, fileName)) {
                    return;
                }
            } else if (record.type == 1) {
                // fileMode 1 fetches the original into the picture folder with no resize; other
                // images go to the image folder with the size query appended.
                if (record.fileMode == 1) {
                    localPath = session.getPictureFolder();
                    fileName = CommonUtils.getFileName(url);
                    task.setCancelled(true);
                    resize = 0;
                } else {
                    localPath = session.getImageFolder();
                    fileName = CommonUtils.getFileName(url);
                    resize = 1;
                }
                if (!isSinglePathName(fileName)) {
                    return;
                }
                // Unreadable storage reports status 1 under the final name; only the fileMode 1
                // image path then marks the row failed.
                if (!ExternalStorageFile.isStorageReadable()) {
                    onDownloadFinished(record, 1, localPath, fileName);
                    return;
                } else {
                    ExternalStorageFile file = new ExternalStorageFile(localPath, fileName, true);
                    if (file.exists() && downloadCallback != null) {
                        onDownloadFinished(record, 0, localPath, fileName);
                        return;
                    } else {
                        // Any leftover temp file from an earlier attempt is deleted before the new
                        // download writes it.
                        fileName = fileName + ".tmp";
                        file = new ExternalStorageFile(localPath, fileName, true);
                        if (file.exists()) {
                            file.delete();
                        }
                        if (!task.setDestination(appContext, localPath, fileName)) {
                            return;
                        }
                    }
                }
            } else {
                localPath = session.getAudioFolder();
                fileName = CommonUtils.getFileName(url);
                if (!isSinglePathName(fileName)) {
                    return;
                }
                ExternalStorageFile file = new ExternalStorageFile(localPath, fileName, true);
                if (!ExternalStorageFile.isStorageReadable()) {
                    onDownloadFinished(record, 1, localPath, fileName);
                    return;
                } else {
                    if (file.exists() && downloadCallback != null) {
                        onDownloadFinished(record, 0, localPath, fileName);
                        return;
                    } else {
                        fileName = fileName + ".tmp";
                        file = new ExternalStorageFile(localPath, fileName, true);
                        if (file.exists()) {
                            file.delete();
                        }
                        if (!task.setDestination(appContext, localPath, fileName)) {
                            return;
                        }
                    }
                }
            }
            if (resize != 0) {
                // With a maximum of 720 by 1280 the URL becomes url + "?w/720/h/1280". Unresized
                // URLs instead have spaces encoded, so "a b.jpg" becomes "a%20b.jpg".
                url += "?w/" + String.valueOf(PlayeApp.instance.maxImageWidth) + "/h/" + String.valueOf(PlayeApp.instance.maxImageHeight);
            } else {
                url = url.replace(" ", "%20");
            }
            task.setUrl(url);
            taskRunner.submit(task);
        }
    }

    /**
     * Accepts a name only if it has no directory part: "a.png" passes, while "a/b.png", "." and
     * ".." fail. A null name passes.
     */
    private static boolean isSinglePathName(String name) {
        if (name == null) {
            return true;
        }
        if (name.equals(".") || name.equals("..")) {
            return false;
        }
        return new File(name).getName().equals(name);
    }

    /**
     * Error result 12 starts foregroundCheck polling. Result 99, while the chat state is 2, drops
     * the pending register and reports code 10005 with status 1. Malformed error objects are
     * ignored.
     */
    private void handleError(JSONObject jo) {
        MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
        int chatState = PlayeApp.instance.getChatState();
        try {
            JSONObject errorObj = jo.getJSONObject("error");
            int errCode = errorObj.getInt("result");
            if (errCode == 12) {
                handler.postDelayed(foregroundCheck, 100);
            } else if (errCode == 99 && chatState == 2) {
                pendingRegister = null;
                if (chatCallback != null && chatState == 2) {
                    chatCallback.msgCallback(10005, 1, null);
                }
            }
        } catch (JSONException e) {
            // malformed error entries are ignored
        }

    }

    /**
     * Polls once a second until this app's package is the top task and messageStore reports it in
     * the foreground. It then reports code 10014 once and stops rescheduling.
     */
    private Runnable foregroundCheck = new Runnable() {

        @Override
        public void run() {
            java.util.List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            String packageName = tasks.isEmpty() || !messageStore.isAppForeground() ? "" : tasks.get(0).topActivity.getPackageName();
            if (packageName.equals(PlayeApp.instance.getPackageName())) {
                MeChatApp.ChatCallback listener = PlayeApp.instance.getChatCallback();
                int chatState = PlayeApp.instance.getChatState();
                if (listener != null) {
                    listener.msgCallback(10014, 1, null);
                }
            } else {
                handler.postDelayed(foregroundCheck, 1000);
            }
        }
    };

    /**
     * Applies server config. A heartbeat_interval above 2000 is accepted, so 1500 would be
     * ignored. A serverhost whose IM host differs (ignoring case) sets serverChanged and closes
     * the socket. The new host is stored right away, so the reconnect that MSG_CLOSED schedules 20
     * seconds later uses it.
     */
    private void handleConfig(JSONObject jo) {
        try {
            JSONObject configObj = jo.getJSONObject("config");
            if (configObj.has("heartbeat_interval")) {
                long interval = configObj.getLong("heartbeat_interval");
                if (interval > 2000) {
                    heartbeatInterval = interval;
                }
            }
            if (configObj.has("serverhost")) {
                JSONObject hostJO = configObj.getJSONObject("serverhost");
                ServerHost sh = parseServerHost(hostJO);
                if (sh != null) {
                    if (!PlayeApp.instance.getServerHost().imHost.equalsIgnoreCase(sh.imHost)) {
                        serverChanged = true;
                        socket.close();
                    }
                    PlayeApp.instance.setServerHost(sh);
                }
            }
        } catch (JSONException e) {
            // malformed config entries are ignored
        }

    }

    /**
     * Acts only while a register request is pending, and takes the contact from that request.
     * Result 1 sets status 3, applies the optional avatar, banner, signature and token, saves the
     * contact and queues the signature. Other results reset the contact only when the chat state
     * is 6.
     */
    private void handleRegister(JSONObject jo) {
        if (pendingRegister != null) {
            MeChatApp.ChatCallback listener = PlayeApp.instance.getChatCallback();
            int chatState = PlayeApp.instance.getChatState();
            com.elvalia.chat.ChatContact contact = (com.elvalia.chat.ChatContact) pendingRegister.extra;
            // The reply has arrived, so the 300 ms send polling for the register request stops.
            handler.removeMessages(typeNone + 9);
            pendingRegister = null;
            try {
                String token = null;
                String avatar = null;
                String background = null;
                String signature = null;
                jo = jo.getJSONObject("register");
                int res = jo.getInt("result");
                if (jo.has("param")) {
                    JSONObject po = jo.getJSONObject("param");
                    if (po.has("avatar")) {
                        avatar = po.getString("avatar");
                    }
                    if (po.has("home_banner")) {
                        background = po.getString("home_banner");
                    }
                    if (po.has("signature")) {
                        signature = po.getString("signature");
                    }
                    if (po.has("token")) {
                        token = po.getString("token");
                    }
                }
                if (res == 1) {
                    // Status 3 is what sendLoop waits for, so queued requests start flowing after
                    // this.
                    contact.status = 3;
                    contact.loginTime = 0;
                    if (signature != null) {
                        contact.signature = signature;
                    }
                    if (background != null) {
                        contact.homeBanner = background;
                    }
                    if (avatar != null) {
                        contact.icon = avatar;
                    }
                    if (token != null) {
                        com.elvalia.chat.ChatContact.setToken(token);
                    }
                    PlayeApp.instance.setChatContact(contact);
                    PlayeApp.instance.saveChatContact();
                    sendSignature();
                    if (listener != null && chatState == 4) {
                        listener.msgCallback(10009, 0, null);
                    }
                } else {
                    if (listener != null && chatState == 6) {
                        PlayeApp.instance.updateChatContact((com.elvalia.chat.ChatContact) null);
                        PlayeApp.instance.setChatState(4);
                        listener.msgCallback(10009, 1, null);
                    }
                }

            } catch (JSONException e) {
                // A malformed reply resets the contact and reports failure only in chat state 4.
                if (listener != null && chatState == 4) {
                    PlayeApp.instance.updateChatContact((com.elvalia.chat.ChatContact) null);
                    PlayeApp.instance.setChatState(4);
                    listener.msgCallback(10009, 1, null);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a "signature" request whose text is four label:value lines joined by CRLF, built on
     * the StringBuilder that PlayeApp provides. Nothing is sent without a profile.
     */
    private void sendSignature() {
        UserProfile2 profile = PlayeApp.instance.getProfile();

        if (profile != null) {
            StringBuilder sb = PlayeApp.instance.getSignatureBuilder();
            sb.append(PlayeApp.instance.getText(com.ralrevik.playe.R.string.STR_FIRST_NAME)).append(":").append(profile.firstName)
                    .append("\r\n")
                    .append(PlayeApp.instance.getText(com.ralrevik.playe.R.string.STR_LAST_NAME)).append(":").append(profile.lastName)
                    .append("\r\n")
                    .append(PlayeApp.instance.getText(com.ralrevik.playe.R.string.STR_EMAIL)).append(":").append(profile.email)
                    .append("\r\n")
                    .append(PlayeApp.instance.getText(com.ralrevik.playe.R.string.STR_CUSTOMER_ID)).append(":").append(profile.customerId);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("signature", sb.toString());
            // Type -1 matches none of sendLoop's special cases, so the entry is simply sent.
            enqueue(CommonUtils.buildJsonRequest("signature", params), QueuedMessage.nextId(), -1, null);
        }
    }

    /**
     * Handles a login reply. status stays 2, which counts as failure, when "login" or its result
     * is missing. Result 1 fills in and saves the contact with status 3, then resends stored
     * messages and downloads. Results 12 and 8 switch to registering, and anything else sets
     * status 4. Code 10002 is reported only in chat state 4, except on the no-contact path.
     */
    private void handleLogin(JSONObject jo) {
        MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
        int chatState = PlayeApp.instance.getChatState();
        int status = 2;
        JSONObject loginObj = null;
        try {
            loginObj = jo.getJSONObject("login");
            status = loginObj.getInt("result");
        } catch (JSONException e) {

            e.printStackTrace();
        }

        com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
        if (contact == null) {
            // without a stored contact, fall back to the one sent with the login request
            if (loginRequest == null || loginRequest.extra == null) {
                // With no contact anywhere, the login cannot be applied; code 10002 with 1 is
                // reported only when the server accepted it.
                if (status == 1 && chatCallback != null) {
                    chatCallback.msgCallback(10002, 1, null);
                }
                loginRequest = null;
                return;
            }
            contact = (com.elvalia.chat.ChatContact) loginRequest.extra;
        }
        loginRequest = null;
        // The reply has arrived, so the login polling stops.
        handler.removeMessages(typeNone + 8);
        if (status == 1) {
            try {
                // loginObj cannot be null here, because status becomes 1 only after loginObj was
                // parsed.
                JSONObject po = loginObj.getJSONObject("param");
                String username = po.getString("name");
                contact.signature = po.getString("signature");
                if (po.has("avatar")) {
                    contact.icon = po.getString("avatar");
                } else {
                    contact.icon = "";
                }
                if (po.has("home_banner")) {
                    contact.homeBanner = po.getString("home_banner");
                }
                // A banner the server sends as the literal text "null" is treated as empty.
                if (contact.homeBanner == null
                        || contact.homeBanner.equalsIgnoreCase("null")) {
                    contact.homeBanner = "";
                }
                contact.status = 3;
                PlayeApp.instance.setChatContact(contact);
                PlayeApp.instance.saveChatContact();
                com.elvalia.chat.ChatSession session = PlayeApp.instance.getChatSession();
                if (session != null) {
                    // Stored sends and pending downloads are replayed only when a chat session is
                    // open.
                    resendStoredMessages();
                    resendDownloads(session);
                }
                sendSignature();
            } catch (JSONException e) {
                // A reply without the expected param fields counts as a failed login: status 4 is
                // set and 2 is reported.
                contact.status = 4;

                PlayeApp.instance.setChatContact(contact);
                e.printStackTrace();
                status = 2;
            }
        } else if (status == 12) {
            // Result 12 registers the contact and returns before any 10002 callback; the register
            // reply reports the outcome instead.
            pendingRegister = null;
            contact.status = 1;
            sendRegister(contact);
            return;
        } else if (status == 8) {
            // Result 8 also registers, but then falls through and reports 10002 as a failure,
            // because status is not 1.
            pendingRegister = null;
            contact.status = 1;
            sendRegister(contact);
        } else {
            loginRequest = null;

            contact.status = 4;
        }

        if (chatCallback != null && chatState == 4) {
            if (status == 1) {
                chatCallback.msgCallback(10002, 0, null);
            } else {
                PlayeApp.instance.setChatState(4);
                chatCallback.msgCallback(10002, 1, null);
            }
        }

    }

    /**
     * Matches a send reply to its request id and passes it to VoiceRecord.setValue. The open
     * session's row changes only when the receiver is that session: result 1 sets status 1, 7 sets
     * 2 and 9 sets 6, each followed by code 10003. Other results leave the row unchanged.
     */
    private void handleSendResult(JSONObject jo) {
        MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
        int chatState = PlayeApp.instance.getChatState();
        try {
            jo = jo.getJSONObject("send");
            int result = jo.getInt("result");
            int sn = jo.getInt("id");
            String from = jo.getString("sender");
            String to = jo.getString("receiver");
            VoiceRecord.setValue(sn, to);
            com.elvalia.chat.ChatSession session = PlayeApp.instance.getChatSession();
            if (session != null && session.getName().equals(to)) {
                if (result == 1) {
                    session.updateStatus(1, sn);
                    if (chatCallback != null && chatState == 4) {
                        chatCallback.msgCallback(10003, 0, null);
                    }
                } else if (result == 7) {
                    session.updateStatus(2, sn);
                    if (chatCallback != null && chatState == 4) {
                        chatCallback.msgCallback(10003, 0, null);
                    }
                } else if (result == 9) {
                    session.updateStatus(6, sn);
                    if (chatCallback != null && chatState == 4) {
                        chatCallback.msgCallback(10003, 0, null);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a pushed message. It ignores "system" senders, acknowledges pushes addressed to
     * another number, and only acknowledges pushes from a chat other than the open one or
     * duplicates already seen. Type 5 is only acknowledged. Media and missing sticker packs are
     * downloaded, while types 0 and 30 and installed stickers are stored at once. While hasRefer
     * is set, the per-message acks are skipped, because handleIncoming acknowledges the whole
     * batch.
     */
    private void handlePush(JSONObject jo, boolean hasRefer) {
        MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
        int chatState = PlayeApp.instance.getChatState();
        try {
            jo = jo.getJSONObject("push");
            String from = jo.getString("sender");
            String to = jo.getString("receiver");
            String sid = null;
            if (jo.has("sid")) {
                sid = jo.getString("sid");
                // An empty sid counts as absent, so duplicate detection relies on the id alone.
                if (sid.length() < 1) {
                    sid = null;
                }
            }
            String name = null;
            if (jo.has("name")) {
                name = jo.getString("name");
            }
            String group = null;
            if (jo.has("groupid")) {
                group = jo.getString("groupid");
            }
            // A group id is kept only if PlayeApp accepts it; otherwise the push is treated as a
            // one-to-one message.
            if (group == null || !PlayeApp.instance.isValidGroup(group)) {
                group = null;
            }
            boolean valid = jo.getBoolean("resend");
            String key = group;
            if (group == null) {
                key = from;
            }
            int messageId = jo.getInt("id");
            if (!from.equals("system")) {
                com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
                if (contact != null && contact.number != null && to.equals(contact.number)) {
                    com.elvalia.chat.ChatSession session = PlayeApp.instance.getChatSession();
                    if (session != null && session.getName().equals(from)) {
                        // A resent push counts as a duplicate if the session already holds its sid
                        // or VoiceRecord knows its id; it is then acknowledged and not stored
                        // again.
                        if (valid && (session.hasMessage(sid) || VoiceRecord.hasRecord(messageId))) {
                            if (!hasRefer) {
                                sendDeliveryAckSimple(from, to, group, messageId, sid, valid);
                            }
                        } else {
                            int type = jo.getInt("type");
                            long time = PlayeApp.instance.getClock().now();
                            boolean needDownload = false;
                            if (type == 5) {
                                if (!hasRefer) {
                                    sendDeliveryAckSimple(from, to, group, messageId, sid, valid);
                                }
                            } else {
                                if (type == 8) {
                                    String sn = jo.getString("url");
                                    String code = jo.getString("content");
                                    if (!StickerManager
                                            .isPackInstalled(code, sn)) {
                                        needDownload = true;
                                    }
                                }
                                // Types 0 and 30, and stickers whose pack is installed, are stored
                                // directly; every other type goes down the download or acknowledge
                                // branch.
                                if (!(type == 0
                                        || type == 30
                                        || type == 8 && !needDownload)) {
                                    if (type == 1
                                            || type == 2
                                            || type == 8 && needDownload) {
                                        ChatRecordRev record = new ChatRecordRev();
                                        if (sid != null) {
                                            record.id = sid;
                                        } else {
                                            // Without a sid, the record gets a generated id so
                                            // that the pending-record store can track it.
                                            record.id = CommonUtils.generateUniqueId();
                                        }
                                        record.type = type;
                                        record.sender = from;
                                        record.receiver = to;
                                        record.time = time;
                                        record.content = jo.getString("content");
                                        record.url = jo.getString("url");
                                        record.fileMode = 0;
                                        record.show = false;
                                        // A starting retryCount of 1 lets resendDownloads retry
                                        // twice: 1 becomes 2, 2 becomes 3, and at 3 the record is
                                        // dropped.
                                        record.retryCount = 1;
                                        record.groupId = group;
                                        record.senderName = name;
                                        PlayeApp.instance.savePendingRecord(record);
                                        startDownload(session, record);
                                    } else {
                                        // Types other than 1, 2 and a needed sticker get the
                                        // stored acknowledgement even when hasRefer is set; the
                                        // method returns here.
                                        sendDeliveryAck(from, to, group, messageId, sid, valid);
                                        return;
                                    }
                                } else {
                                    com.elvalia.chat.ChatMessage message = new com.elvalia.chat.ChatMessage();
                                    message.content = jo.getString("content");
                                    message.largePic = "";
                                    message.type = type;
                                    message.direction = 0;
                                    message.sendState = 1;
                                    message.time = time;
                                    message.downloadState = 0;
                                    message.sender = from;
                                    message.sid = sid;
                                    message.senderName = name;
                                    message.chatId = session.getId();
                                    if (jo.has("url")) {
                                        message.url = jo.getString("url");
                                    }
                                    // Type 30 shows a chat-end string. Instead of saving a recent
                                    // entry, it closes the chat, saves the session info, clears
                                    // the session and sets the chat state to 3.
                                    if (type == 30) {
                                        message.content = PlayeApp.instance.getString(com.ralrevik.playe.R.string.STR_CHAT_END);
                                    }
                                    message.messageId = session.addMessage(message);
                                    boolean notify = shouldShowNotification();
                                    ChatRecent recent = new ChatRecent();
                                    if (type == 8) {
                                        recent.content = PlayeApp.instance.getString(com.ralrevik.playe.R.string.STR_STICKER_MSG);
                                    } else if (type == 4) {
                                        recent.content = PlayeApp.instance.getString(com.ralrevik.playe.R.string.STR_CONTACT_MSG);
                                    } else {
                                        recent.content = message.content;
                                    }
                                    if (type != 30) {
                                        recent.date = time;
                                        recent.name = key;
                                        recent.chatId = session.getId();
                                        recent.name = session.getName();
                                        PlayeApp.instance.saveRecent(recent, notify);
                                    } else {
                                        PlayeApp.instance.closeChat();
                                        PlayeApp.instance.saveChatInfo(session.getInfo());
                                        PlayeApp.instance.setChatSession(null);
                                        PlayeApp.instance.setChatState(3);
                                    }

                                    if (chatCallback != null && chatState == 4) {
                                        chatCallback.msgCallback(10011, 0, message);
                                    }
                                    messageStore.shouldNotify(recent, message);
                                }
                                if (!hasRefer) {
                                    sendDeliveryAckSimple(from, to, group, messageId, sid, valid);
                                }
                            }
                        }
                    } else {
                        if (!hasRefer) {
                            sendDeliveryAckSimple(from, to, group, messageId, sid, valid);
                        }
                    }
                } else {
                    sendDeliveryAckSimple(from, to, group, messageId, sid, valid);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Last notification parsed by handleNotification; openNotification and the overlay read from
     * it.
     */
    private NotifyData pendingNotification;
    private NotifyListener notifyListener;

    /**
     * openNotification calls dismissNotification first and then, depending on the notification
     * type, openProduct (1), openNotification (2) or openGroup (3).
     */
    public interface NotifyListener {
        public void openGroup(int groupId);

        public void openProduct(ProductParam param);

        public void openNotification(NotifyData data);

        public void dismissNotification(int entityId);
    }

    /**
     * Parses a pushed notification into pendingNotification, raises the app's notification count,
     * shows the overlay window and posts status-bar notification 1000. A new NotifyData replaces
     * the previous one before the key check, so a message without "notification" still resets it.
     * Any exception is logged and stops the rest.
     */
    public void handleNotification(JSONObject jo) {
        pendingNotification = new NotifyData();
        try {
            if (!jo.has("notification")) return;
            JSONObject obj = jo.getJSONObject("notification");
            if (obj.has("message")) {
                pendingNotification.message = obj.getString("message");
            }
            if (obj.has("topic")) {
                pendingNotification.topic = obj.getString("topic");
            }
            if (obj.has("product_id")) {
                pendingNotification.productId = obj.getInt("product_id");
            }
            if (obj.has("status")) {
                pendingNotification.status = obj.getInt("status");
            }
            if (obj.has("category_id")) {
                pendingNotification.categoryId = obj.getInt("category_id");
            }
            if (obj.has("date_sent")) {
                pendingNotification.dateSent = obj.getString("date_sent");
            }
            if (obj.has("type")) {
                pendingNotification.type = obj.getInt("type");
            }
            // entity_id is parsed only when its string form is non-empty, so "" leaves the default
            // value.
            if (obj.has("entity_id") && !TextUtils.isEmpty(obj.getString("entity_id"))) {
                pendingNotification.entityId = obj.getInt("entity_id");
            }
            if (obj.has("customer_id")) {
                pendingNotification.customerId = obj.getString("customer_id");
            }
            if (obj.has("link_group_id")) {
                pendingNotification.linkGroupId = obj.getInt("link_group_id");
            }
            // The count goes down again in openNotification; both places then report code 1706.
            PlayeApp.instanceCount++;

            MeChatApp.ChatCallback listener = PlayeApp.instance.getChatCallback();
            if (listener != null) {
                listener.msgCallback(1706, 0, Integer.valueOf(1));
            }
            // The window parameters and the view are set up only once. The overlay is full width,
            // vertically centred, and may appear over the lock screen and turn the screen on.
            if (windowManager == null) {
                windowManager = (WindowManager) appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                notifyLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                notifyLayoutParams.format = PixelFormat.RGBA_8888;
                notifyLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
                notifyLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                notifyLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                notifyLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                notifyView = (KeyBackLineLayout) LayoutInflater.from(appContext).inflate(R.layout.playe_notify, null);
            }

            // A showing overlay is removed before being added again, because the same view cannot
            // be added twice; if addView throws, notifyShowing stays false.
            if (notifyShowing) {
                windowManager.removeView(notifyView);
            }
            try {
                windowManager.addView(notifyView, notifyLayoutParams);
                notifyShowing = true;
            } catch (RuntimeException e) {
                notifyShowing = false;
                e.printStackTrace();
            }
            // The back key removes the overlay and clears notifyShowing.
            notifyView.setOnWinQuitListen(new KeyBackLineLayout.OnWinQuitListener() {
                @Override
                public void onWinQuit() {
                    notifyShowing = false;
                    windowManager.removeView(notifyView);
                }
            });
            LinearLayout notifyLayout = (LinearLayout) notifyView.findViewById(R.id.ll_notify);
            LoadingImage loading = (LoadingImage) notifyView.findViewById(R.id.notify_loading);
            TextView title = (TextView) notifyView.findViewById(R.id.notify_title);
            title.setText(pendingNotification.getTopic());
            TextView content = (TextView) notifyView.findViewById(R.id.notify_content);
            content.setText(pendingNotification.getMessage());
            Button closeBtn = (Button) notifyView.findViewById(R.id.notify_close);
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    windowManager.removeView(notifyView);
                    notifyShowing = false;
                }
            });
            Button openBtn = (Button) notifyView.findViewById(R.id.notify_open);
            openBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openNotification();
                    // Cancels the status-bar notification posted below with the same id 1000.
                    notificationManager.cancel(1000);
                }
            });
            int sdkVersion = Build.VERSION.SDK_INT;
            if (notificationManager == null) {
                notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // On API 16 and above a full notification is built whose tap sends the
            // "com.elvalia.entry.playe" action to PlayeService. The badge is set through
            // ShortcutBadger, or through NotificationBadge after cancelling notification 100 when
            // SystemProps.isMiui() is true.
            if (sdkVersion >= 16) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);

                builder.setSmallIcon(R.drawable.playe_icon_24);
                builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.playe_icon_72));
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder.setAutoCancel(true);

                builder.setContentTitle(pendingNotification.getTopic());
                builder.setContentText(pendingNotification.getMessage());
                builder.setTicker(pendingNotification.getTopic());
                builder.setWhen(System.currentTimeMillis());
                Intent intent = new Intent(appContext, PlayeService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.elvalia.entry.playe");
                PendingIntent contentIntent = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);
                Notification notify = builder.build();
                notify.defaults |= Notification.DEFAULT_SOUND;
                notify.flags |= Notification.FLAG_AUTO_CANCEL;
                if (appContext != null && !SystemProps.isMiui()) {
                    ShortcutBadger.applyCount(appContext, 1);
                } else if (SystemProps.isMiui()) {
                    notificationManager.cancel(100);
                    NotificationBadge.setBadgeCount(notify, 1);
                }
                notificationManager.notify(1000, notify);
            } else {
                // Below API 16 a bare Notification is posted with only an icon, the default sound
                // and auto-cancel.
                Intent intent = new Intent(appContext, PlayeService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("com.elvalia.entry.playe");
                PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notify = new Notification();
                int icon = R.drawable.playe_icon;
                notify.icon = icon;
                notify.defaults |= Notification.DEFAULT_SOUND;
                notify.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(1000, notify);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts MainPageActivity in a new task unless this app's package is already the top task and
     * messageStore reports it in the foreground.
     */
    private void bringAppToFront() {
        java.util.List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        String packageName = tasks.isEmpty() || !messageStore.isAppForeground() ? "" : tasks.get(0).topActivity.getPackageName();
        if (!packageName.equals(PlayeApp.instance.getPackageName())) {
            Intent intent = new Intent(appContext, MainPageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    /**
     * Opens the pending notification: dismisses it through the listener, lowers the count and
     * brings the app forward. Types 1 to 3 start LoadingActivity and then ask the listener to open
     * the product, the notification or the group. Type 4 hands the data to NotifyActivity through
     * its static field. Any exception is logged.
     */
    private void openNotification() {
        try {
            notifyListener.dismissNotification(pendingNotification.entityId);
            PlayeApp.instanceCount--;
            MeChatApp.ChatCallback listener = PlayeApp.instance.getChatCallback();
            if (listener != null) {
                listener.msgCallback(1706, 0, Integer.valueOf(1));
            }
            bringAppToFront();
            Intent intent = new Intent(appContext, LoadingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            switch (pendingNotification.type) {
                case 1:
                    appContext.startActivity(intent);
                    ProductParam param = new ProductParam();
                    param.product_id = pendingNotification.productId;
                    notifyListener.openProduct(param);
                    break;
                case 2:
                    appContext.startActivity(intent);
                    notifyListener.openNotification(pendingNotification);
                    break;
                case 3:
                    appContext.startActivity(intent);
                    notifyListener.openGroup(pendingNotification.linkGroupId);
                    break;
                case 4:
                    NotifyActivity.notification = pendingNotification;
                    Intent noticeIntent = new Intent(appContext, NotifyActivity.class);
                    noticeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(noticeIntent);
                    break;
                default:
                    break;
            }
            // The overlay is detached only if it is attached; notifyShowing is cleared either way.
            if (notifyShowing) {
                windowManager.removeView(notifyView);
            }
            notifyShowing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one incoming frame. A top-level "error" is handled first; then each "msglist" entry's
     * keys are dispatched in order, so an entry carrying several keys runs several handlers. A
     * non-empty "refer" queues one acknowledgement for the whole batch. A JSON error stops the
     * remaining entries and skips that acknowledgement.
     */
    private void handleIncoming(String s) {
        try {
            JSONObject jo = null;
            JSONArray arrayMsg = null;
            JSONObject msg = null;
            String refer = null;
            boolean hasRefer = false;
            jo = new JSONObject(s);
            if (jo.has("refer")) {
                refer = jo.getString("refer");
                if (refer != null && refer.length() > 0) {
                    hasRefer = true;
                }
            }
            if (jo.has("error")) {
                handleError(jo);
            }
            if (jo.has("msglist")) {
                arrayMsg = jo.getJSONArray("msglist");

                for (int i = 0; i < arrayMsg.length(); i++) {
                    msg = arrayMsg.getJSONObject(i);
                    JSONArray keys = msg.names();
                    // Entries with no keys at all are skipped.
                    if (keys == null)
                        continue;
                    for (int j = 0; j < keys.length(); j++) {
                        String key = keys.getString(j);
                        if (key.equalsIgnoreCase("register")) {
                            handleRegister(msg);
                        } else if (key.equalsIgnoreCase("login")) {
                            handleLogin(msg);
                        } else if (key.equalsIgnoreCase("changepwd")) {
                        } else if (key.equalsIgnoreCase("send")) {
                            handleSendResult(msg);
                        } else if (key.equalsIgnoreCase("error")) {
                            handleError(msg);
                        } else if (key.equalsIgnoreCase("push")) {
                            handlePush(msg, hasRefer);
                        } else if (key.equalsIgnoreCase("translate")) {
                        } else if (key.equalsIgnoreCase("userlist")) {
                        } else if (key.equalsIgnoreCase("groupnew")) {
                        } else if (key.equalsIgnoreCase("grouplist")) {
                        } else if (key.equalsIgnoreCase("mygrouplist")) {
                        } else if (key.equalsIgnoreCase("groupuserdelete")) {
                        } else if (key.equalsIgnoreCase("groupuseradd")) {
                        } else if (key.equalsIgnoreCase("tips")) {
                        } else if (key.equalsIgnoreCase("signature")) {
                        } else if (key.equalsIgnoreCase("modify")) {
                        } else if (key.equalsIgnoreCase("config")) {
                            handleConfig(msg);
                        } else if (key.equalsIgnoreCase("system_informs")) {

                        } else if (key.equalsIgnoreCase("notification")) {
                            handleNotification(msg);
                        }
                    }
                }
            }
            // The refer acknowledgement takes the place of the per-push acks that handlePush
            // leaves out while hasRefer is set.
            if (hasRefer) {
                if (referParams == null) {
                    referParams = new HashMap<String, Object>();
                }
                referParams.put("refer", refer);
                enqueue(CommonUtils.buildJsonRequest("callbackreceived", referParams),
                        QueuedMessage.nextId(), typeNone + 13, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a socket opens. It moves the set-aside entries back to the end of sendQueue and
     * starts a login, which must succeed before sendLoop sends them.
     */
    private void flushPendingSends() {
        Iterator<QueuedMessage> qit = unsentQueue.iterator();

        while (qit.hasNext()) {
            QueuedMessage qm = qit.next();
            sendQueue.add(qm);
        }
        unsentQueue.clear();

        com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
        if (contact != null) {
            requestLogin(contact);
        }
    }

    /**
     * Payload sent by sendHeartbeatIfDue; sendRaw adds the token field to it as it does to every
     * other JSON object.
     */
    public static final String heartbeatMessage() {
        return "{\"heartbeat\": \"1\"}";
    }

    /**
     * Sends text only on an open, unclosed socket. A JSON object gets the token as its first
     * field: with token T, {"a":1} becomes {"token":"T","a":1}. Text that does not start with "{"
     * is sent unchanged.
     */
    public static void sendRaw(ChatSocket socket, String msg) {
        if (msg != null && socket != null && !socket.isClosed() && socket.isOpen()) {
            try {
                if (msg.startsWith("{")) {
                    String token = com.elvalia.chat.ChatContact.getToken();
                    msg = "{\"token\":\"" + token + "\"," + msg.substring(1);
                }
            } catch (Exception e) {
                CommonUtils.logDebug("WebSocketClientSend:" + e.getMessage());
            }
            CommonUtils.logVerbose("WebSocketClientSend:send text, length " + msg.length());

            if (socket.isOpen()) {
                socket.send(msg);
            }
        }

    }

    /**
     * With the default interval of 120000, a last send at 1000000 and now 1130000, the gap of
     * 130000 exceeds the interval, so a heartbeat is sent.
     */
    private void sendHeartbeatIfDue() {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastHeartbeatTime > heartbeatInterval) {
            sendRaw(socket, heartbeatMessage());
            lastHeartbeatTime = currentTime;
        }

    }

    /**
     * One step of the send loop. With no open socket it schedules a connect after 800 ms and the
     * polling chain ends until something queues again. Until the contact has status 3 it polls
     * every 100 ms. An empty queue may send a heartbeat and then polls every 5 seconds. Otherwise
     * it sends the head entry and polls again after 100 ms.
     */
    public void sendLoop() {
        if (socket == null || socket.isClosed() || !socket.isOpen()) {
            handler.removeMessages(MSG_CONNECT);
            handler.sendEmptyMessageDelayed(MSG_CONNECT, RETRY_DELAY_MS);
        } else {
            com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
            if (contact == null || contact.status != 3) {
                handler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 100);
            } else {
                if (sendQueue.size() < 1) {
                    sendHeartbeatIfDue();
                    // removeMessages before the 5-second poll merges duplicate polling chains into
                    // one while idle.
                    handler.removeMessages(MSG_SEND_NEXT);
                    handler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 5000);
                } else {
                    QueuedMessage qm = sendQueue.get(0);
                    if (qm.fromQueue) {
                        // Replayed sends (type 7) and acknowledgements (type 10) drop their
                        // VoiceRecord as they are sent, so they are not replayed after a later
                        // login.
                        if (qm.type == 10 || qm.type == MSG_CLOSED) {
                            VoiceRecord vr = (VoiceRecord) qm.extra;
                            if (vr != null) {
                                VoiceRecord.remove(vr.fileId);
                            }
                        }
                    } else if (qm.type != MSG_CLOSED) {
                        unsentQueue.add(qm);
                    }
                    sendQueue.remove(0);
                    CommonUtils.logDebug("send:" + qm.payload);
                    sendRaw(socket, qm.payload);
                    // Any send resets the heartbeat timer, so heartbeats go out only after
                    // heartbeatInterval of silence.
                    lastHeartbeatTime = SystemClock.elapsedRealtime();
                    handler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 100);
                }
            }
        }

    }

    /**
     * One queued request. sent makes login and register one-shot, fromQueue marks entries from
     * enqueue or resendStoredMessages, and extra carries the VoiceRecord or contact the reply
     * handlers need.
     */
    public static class QueuedMessage {
        public static int idCounter = 0;
        public int type;
        public String payload;
        public boolean sent;
        public Object extra;
        public int group = 0;
        public boolean fromQueue = false;

        /**
         * Post-increment on a static counter: the first call returns 0, the next 1, and so on.
         */
        public static int nextId() {
            return idCounter++;
        }
    }

    /**
     * Closing leads to onClose, which clears the queues and the socket field and schedules a
     * reconnect if a contact exists.
     */
    public void closeSocket() {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Connects only when PlayeService reports a network. If there is no socket, it creates one for
     * the configured IM host with Draft_17. An existing socket that is not yet connected or is
     * closed gets a single connect attempt, guarded by connecting. A throwing connect discards the
     * socket, so the next try builds a new one.
     */
    private void connectSocket() {
        final boolean available = PlayeService.connected;
        if (available) {
            if (socket == null) {
                ServerHost serverConfig = PlayeApp.instance.getServerHost();
                if (serverConfig == null || TextUtils.isEmpty(serverConfig.imHost)) {
                    return;
                }
                connectCount++;
                CommonUtils.logDebug("webSocktContect serverConfig.sImServer:" + serverConfig.imHost);
                socket = new ChatSocket(URI
                        .create(serverConfig.imHost), new Draft_17(), handler);
                // connectCount rises only when a new socket is built; onOpen resets it to 0.
                socket.connect();
            } else if (socket.getReadyState() == WebSocket.READYSTATE.NOT_YET_CONNECTED || socket.isClosed()) {
                try {
                    if (!connecting) {
                        socket.connect();
                        connecting = true;
                    }
                } catch (Exception e) {
                    connecting = false;
                    socket.close();
                    socket = null;
                }
            }
        }
    }

    /**
     * Cancels the chat notification managed by messageStore.
     */
    public void releaseStore() {
        messageStore.cancelNotification();
    }

    /**
     * Builds a login request and makes it the current loginRequest, replacing any earlier one. It
     * then polls to send it after 1 second and asks for a connect right away. Login bypasses
     * sendQueue, because sendLoop sends nothing until the status 3 that login itself sets.
     */
    public void sendLogin(com.elvalia.chat.ChatContact contact, boolean isManual) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", contact.number);
        params.put("passwd", contact.password);
        params.put("countrycode", contact.countryCode);
        params.put("lan", PlayeApp.instance.getLanguage());
        if (isManual) {
            params.put("manually", "1");
        }
        CommonUtils.fillDeviceInfo(PlayeApp.instance, params);
        String payload = CommonUtils.buildJsonRequest("login", params);
        QueuedMessage queuedMessages = new QueuedMessage();
        queuedMessages.type = 0;
        queuedMessages.payload = payload;
        queuedMessages.extra = contact;
        queuedMessages.sent = false;
        loginRequest = queuedMessages;
        handler.removeMessages(typeNone + 8);
        handler.sendEmptyMessageDelayed(typeNone + 8, 1000);
        handler.removeMessages(MSG_CONNECT);
        handler.sendEmptyMessage(MSG_CONNECT);
    }

    /**
     * Always an automatic login, so "manually" is not sent.
     */
    public void requestLogin(com.elvalia.chat.ChatContact contact) {
        sendLogin(contact, false);
    }

    public void requestRelogin(com.elvalia.chat.ChatContact contact) {
        sendLogin(contact, false);
    }

    /**
     * Does nothing while another register request is pending. Otherwise it builds one, starts its
     * send polling after 100 ms and asks for a connect right away.
     */
    public void sendRegister(com.elvalia.chat.ChatContact contact) {
        if (pendingRegister == null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("phone", contact.number);
            params.put("name", contact.name);
            params.put("passwd", contact.password);
            params.put("countrycode", contact.countryCode);
            CommonUtils.fillDeviceInfo(PlayeApp.instance, params);
            String payload = CommonUtils.buildJsonRequest("register", params);
            QueuedMessage qm = new QueuedMessage();
            qm.type = 0;
            qm.payload = payload;
            qm.extra = contact;
            qm.sent = false;
            pendingRegister = qm;
            handler.removeMessages(typeNone + 9);
            handler.sendEmptyMessageDelayed(typeNone + 9, 100);
            handler.removeMessages(MSG_CONNECT);
            handler.sendEmptyMessage(MSG_CONNECT);
        }
    }

    /**
     * Rebuilds sendQueue from VoiceRecord.loadAll after both queues are cleared. Records with
     * count 10 become acknowledgements; all others become "send" requests with resend set to true.
     * Both are marked fromQueue, so each record is removed as it is sent. Nothing happens without
     * a contact.
     */
    public void resendStoredMessages() {
        ArrayList<VoiceRecord> messages = VoiceRecord.loadAll();
        VoiceRecord vr = null;
        com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
        if (contact != null) {
            unsentQueue.clear();
            sendQueue.clear();
            for (int i = 0; i < messages.size(); i++) {
                vr = messages.get(i);
                if (vr.count == 10) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("id", vr.flag);
                    params.put("sender", vr.userId);
                    params.put("receiver", vr.avatarUrl);

                    params.put("resend", vr.playState);
                    if (vr.messageId != null && vr.messageId.length() > 0) {
                        params.put("groupid", vr.messageId);
                    }
                    if (vr.content != null && vr.content.length() > 0) {
                        params.put("sid", vr.content);
                    }
                    enqueue(CommonUtils.buildJsonRequest("callbackreceived", params), QueuedMessage.nextId(), 10, vr);
                } else {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("sender", vr.userId);
                    params.put("receiver", vr.avatarUrl);
                    params.put("name", contact.name);
                    params.put("type", vr.count);
                    params.put("content", vr.name);
                    params.put("id", vr.flag);
                    if (vr.extra != null && vr.extra.length() > 0) {
                        params.put("url", vr.extra);
                    }
                    params.put("resend", true);
                    // The send time comes from duration, the field where sendMessage stored
                    // message.time.
                    params.put("time", PlayeApp.instance.getClock().formatTime(vr.duration));
                    String payload = CommonUtils.buildJsonRequest("send", params);
                    QueuedMessage queuedMessages = new QueuedMessage();
                    queuedMessages.payload = payload;
                    queuedMessages.extra = vr;
                    queuedMessages.type = MSG_CLOSED;
                    queuedMessages.fromQueue = true;
                    sendQueue.add(queuedMessages);
                }
            }
            handler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 100);
        }
    }

    /**
     * Retries each pending download while its retryCount is below 3, saving the incremented count;
     * records that reached 3 are dropped.
     */
    public void resendDownloads(com.elvalia.chat.ChatSession session) {
        ArrayList<ChatRecordRev> records = PlayeApp.instance.getPendingRecords();
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                ChatRecordRev record = records.get(i);
                if (record.retryCount < 3) {
                    startDownload(session, records.get(i));
                    record.retryCount++;
                    PlayeApp.instance.updatePendingRecord(record);
                } else {
                    PlayeApp.instance.removePendingRecord(record);
                }
            }
        }
    }

    /**
     * Returns true when the app is not the foreground task. Inside the app it returns true too,
     * except on MainPageActivity, where the result depends on the callback's answer to code 10013
     * in chat state 4, and is false without such a callback.
     */
    private boolean shouldShowNotification() {
        java.util.List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty() || !messageStore.isAppForeground()) {
            return true;
        }
        ActivityManager.RunningTaskInfo task = tasks.get(0);
        ComponentName topActivity = task.topActivity;
        String packageName = topActivity.getPackageName();
        String className = topActivity.getClassName();
        boolean notify = true;

        if (packageName.equalsIgnoreCase(PlayeApp.instance.getPackageName())
                && className.equals("com.ralrevik.activity.MainPageActivity")) {
            MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
            int chatState = PlayeApp.instance.getChatState();
            if (chatCallback != null && chatState == 4) {
                notify = !chatCallback.msgCallback(10013, 0, null);
            } else {
                notify = false;
            }
        }
        return notify;
    }

    /**
     * Requires "im", "api" and "webapi" objects, each with a "host". The trimmed IM and API hosts
     * must be non-empty, but the web API host may be empty. Otherwise null is returned.
     */
    private ServerHost parseServerHost(JSONObject jo) {
        ServerHost sh = null;
        try {
            JSONObject im = jo.getJSONObject("im");
            String hostIM = im.getString("host").trim();
            JSONObject api = jo.getJSONObject("api");
            String hostAPI = api.getString("host").trim();
            JSONObject webapi = jo.getJSONObject("webapi");
            String hostWebApi = webapi.getString("host").trim();
            if (hostIM.length() > 0 && hostAPI.length() > 0) {
                sh = new ServerHost();
                sh.imHost = hostIM;
                sh.apiHost = hostAPI;
                sh.webApiHost = hostWebApi;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sh;
    }

    /**
     * Starts a host query for the contact's country. It returns false with no country code or once
     * hostIndex is past 2, and true when a query was started or one for that URL is already
     * running. The URL uses the index before it is advanced. Starting from 0 it tries indexes 0, 1
     * and 2 and fails on the fourth call.
     */
    public boolean tryServerLogin(com.elvalia.chat.ChatContact contact, boolean isCloud) {
        if (contact == null || contact.countryCode == null || contact.countryCode.length() < 1) {
            return false;
        }
        String url = buildHostQueryUrl(contact.countryCode);
        if (url == null) {
            return false;
        }
        if (taskRunner.hasJobWithPrefix(url)) {
            return true;
        }
        // A non-retry call restarts the sequence, so the next retry uses index 1.
        if (!isCloud) {
            hostIndex = 0;
        }
        hostIndex++;
        DownloadTask job = new DownloadTask(20035, serverHostCallback, contact);
        job.setCancelled(false);
        job.setUrl(url);
        taskRunner.submit(job);
        return true;
    }

    /**
     * Reads the downloaded host-query reply from the cache file named by the task's fileId. A
     * valid serverhost is stored and hostIndex reset; the contact is then registered if its status
     * is 1, otherwise a connect is scheduled. Any failure tries the next index and reports code
     * 10001 once the indexes run out. Status 2 reports 10001 with 4.
     */
    private DownloadTask.DownloadListener serverHostCallback = new DownloadTask.DownloadListener() {

        @Override
        public void onError(int status, Object tag, Object task) {
            DownloadTask dt = (DownloadTask) task;
            com.elvalia.chat.ChatContact contact = (com.elvalia.chat.ChatContact) tag;
            ServerHost sh = null;
            boolean retry = false;
            boolean failed = false;
            MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
            int chatState = PlayeApp.instance.getChatState();
            if (status == 0) {
                File file = new File(JobManager.cacheDir, String.valueOf(dt.fileId));
                if (file.exists()) {
                    String content = CommonUtils.readFileAsString(file);
                    try {
                        JSONObject jo = new JSONObject(content);
                        if (jo.getBoolean("result")) {
                            JSONObject hostJO = jo.getJSONObject("serverhost");
                            sh = parseServerHost(hostJO);
                            if (sh == null) {
                                retry = true;
                            } else {
                                PlayeApp.instance.setServerHost(sh);
                            }
                        } else {
                            retry = true;
                        }
                    } catch (JSONException e) {
                        retry = true;
                        e.printStackTrace();
                    }
                } else {
                    retry = true;
                }
                if (retry) {
                    if (!tryServerLogin(contact, true)) {
                        hostIndex = 0;
                        failed = true;
                    }
                    if (failed && chatCallback != null && chatState == 4) {
                        chatCallback.msgCallback(10001, 1, null);
                    }
                } else {
                    hostIndex = 0;
                    // Status 1 is what ChatSocket.onError and the login register paths set before
                    // a host query.
                    if (contact.status == 1) {
                        sendRegister(contact);
                    } else {
                        handler.removeMessages(MSG_CONNECT);
                        handler.sendEmptyMessage(MSG_CONNECT);
                    }
                }
            } else if (status == 2) {
                if (chatCallback != null && chatState == 4) {
                    PlayeApp.instance.setChatState(4);
                    chatCallback.msgCallback(10001, 4, null);
                }
            } else {

                if (!tryServerLogin(contact, true)) {
                    hostIndex = 0;
                    failed = true;
                }
                if (failed && chatCallback != null && chatState == 4) {
                    PlayeApp.instance.setChatState(4);
                    chatCallback.msgCallback(10001, 1, null);
                }
            }
        }

        @Override
        public void onComplete(int progress, Object tag, Object task) {

        }
    };

    /**
     * Starts the request for a chat session, handled by chatFileCallback; it returns true whether
     * or not the job succeeds.
     */
    public boolean requestCustomerNumber() {
        DownloadTask job = new DownloadTask(20040, chatFileCallback, null);
        job.setCancelled(false);
        job.setUrl("http://api.messenger.example/customer/chat/number");
        taskRunner.submit(job);
        return true;
    }

    /**
     * On status 0, the cached reply text becomes a new ChatSession, which is stored as current
     * together with its info. If there is no contact, it returns without any callback. The
     * reported value is 0 on success, 4 on status 2 and 1 otherwise, and every failure also sets
     * the chat state to 4.
     */
    private DownloadTask.DownloadListener chatFileCallback = new DownloadTask.DownloadListener() {

        @Override
        public void onError(int status, Object tag, Object task) {
            MeChatApp.ChatCallback chatCallback = PlayeApp.instance.getChatCallback();
            int chatState = PlayeApp.instance.getChatState();
            DownloadTask dt = (DownloadTask) task;
            int statusValue = 1;
            if (status == 0) {
                File file = new File(JobManager.cacheDir, String.valueOf(dt.fileId));
                if (file.exists()) {
                    String content = CommonUtils.readFileAsString(file);
                    if (content != null && content.length() >= 1) {
                        if (PlayeApp.instance.getChatContact() == null) {
                            return;
                        }
                        long time = PlayeApp.instance.getClock().now();
                        com.elvalia.chat.ChatSession session = new com.elvalia.chat.ChatSession(time, content, true);
                        PlayeApp.instance.setChatSession(session);
                        PlayeApp.instance.setChatInfo(session.getInfo());
                    } else {
                        status = 1;
                    }
                } else {
                    status = 1;
                }
            }
            if (status == 0) {
                statusValue = 0;
            } else if (status == 2) {
                PlayeApp.instance.setChatState(4);
                statusValue = 4;
            } else {
                PlayeApp.instance.setChatState(4);
            }
            if (chatCallback != null && chatState == 4) {
                chatCallback.msgCallback(10012, statusValue, null);
            }
        }

        @Override
        public void onComplete(int progress, Object tag, Object task) {

        }
    };

    /**
     * Throws NullPointerException when profile is null.
     */
    public static String getCustomerId(UserProfile2 profile) {
        return profile.customerId;
    }

    /**
     * Returns null when s is not valid JSON or parseMediaObject fails.
     */
    public static StickerManager parseMediaJson(String s, StickerManager m) {
        StickerManager media = null;
        try {
            JSONObject jo = new JSONObject(s);
            media = parseMediaObject(jo, m);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return media;
    }

    /**
     * Copies a sticker-pack JSON object into m, or into a new StickerManager when m is null. Keys
     * and fields do not match by name: "artist" goes to previewUrl, "filebig" to author, "fileth"
     * to description and "description" to language. All required keys are read before any field is
     * set. A failure in the "pics" or "author" part still returns null, after m was already
     * updated.
     */
    public static StickerManager parseMediaObject(JSONObject jo, StickerManager media) {
        long itemId, downLoads, hits, fileSize, downloadCount = 0;
        long categoryId = 0;
        String title = null;
        String iconKey = null;
        String fileBig = null;
        String fileThumb = null;
        String description = null;
        String permaLink = null;
        String artist = null;
        try {
            itemId = jo.getLong("id");
            iconKey = jo.getString("icon");
            title = jo.getString("title");
            artist = jo.getString("artist");
            hits = jo.getLong("hits");
            fileSize = jo.getLong("filesize");
            downloadCount = jo.getLong("download");
            boolean isNew = jo.getBoolean("isNew");
            fileBig = jo.getString("filebig");
            fileThumb = jo.getString("fileth");
            description = jo.getString("description");
            if (jo.has("category")) {
                categoryId = jo.getLong("category");
            }
            if (media == null) {
                media = new StickerManager();
            }
            // remark keeps the whole raw object, so later code can parse it again.
            media.remark = jo.toString();
            media.modifiedTime = itemId;
            media.folder = String.valueOf(itemId);
            media.iconKey = iconKey;
            media.name = title;
            media.downloadedBytes = hits;
            media.previewUrl = artist;
            media.fileSize = fileSize;
            media.totalBytes = downloadCount;
            media.isFree = isNew;
            media.author = fileBig;
            media.description = fileThumb;
            media.language = description;
            media.usageCount = categoryId;

            if (jo.has("pics") && !jo.isNull("pics")) {
                JSONArray jsonArray = jo.getJSONArray("pics");
                if (jsonArray != null) {
                    media.items = new ArrayList<Sticker>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Sticker item = new Sticker();
                        item.name = jsonArray.getString(i);
                        media.items.add(item);
                    }
                }
            }

            // An "author" object replaces the previewUrl taken from "artist" with the author's
            // name.
            if (jo.has("author") && !jo.isNull("author")) {
                JSONObject author = jo.getJSONObject("author");

                if (author != null) {
                    media.previewUrl = author.getString("name");
                    media.versionName = author.getString("copyright");
                    media.category = author.getString("link");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            media = null;
        }

        return media;
    }

    /**
     * Hosts default to empty strings, so the length and isEmpty checks elsewhere see "" rather
     * than null when a field was never set.
     */
    public static class ServerHost {
        public String imHost = "";
        public String apiHost = "";
        public String webApiHost = "";
    }

    /**
     * Socket callbacks do no work of their own; they post to the Handler so that queues and
     * connection fields change only on the Handler's thread.
     */
    public class ChatSocket extends WebSocketClient {
        private Handler handler;

        public ChatSocket(URI url, Draft d, Handler handler) {
            super(url, d, true);
            this.handler = handler;
        }

        @Override
        public void onClose(int status, String reason, boolean remote) {
            CommonUtils.logDebug(
                    "Connection closed by " + (remote ? "remote peer" : "us"));
            // The reset runnable is posted before MSG_CLOSED, so socket is already null and the
            // queues empty when MSG_CLOSED schedules the reconnect.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connecting = false;
                    unsentQueue.clear();
                    sendQueue.clear();
                    socket = null;
                }
            });
            handler.sendEmptyMessage(MSG_CLOSED);
        }

        @Override
        public void onError(Exception ex) {
            // After ten sockets are created without an open, the contact is set to status 1 and
            // the host is queried again, which ends in a register request when the query succeeds.
            if (connectCount >= maxReconnectAttempts) {
                com.elvalia.chat.ChatContact contact = PlayeApp.instance.getChatContact();
                if (contact != null) {
                    contact.status = 1;
                    tryServerLogin(contact, true);
                }
                connectCount = 0;
            }
            CommonUtils.logDebug("Connection onError");
            handler.sendEmptyMessage(MSG_ERROR);
        }

        @Override
        public void onMessage(String s) {
            // Only text starting with "{" reaches handleIncoming; anything else is silently
            // dropped.
            if (s.startsWith("{")) {
                CommonUtils.logDebug("onMessage s=" + s);
                Message m = new Message();
                m.what = MSG_INCOMING;
                m.obj = s;
                handler.sendMessage(m);
            }
        }

        @Override
        public void onOpen(ServerHandshake s) {
            // A successful open resets the attempt counter and the host-query index, so the next
            // failure series starts from the first host again.
            connectCount = 0;
            hostIndex = 0;
            handler.sendEmptyMessage(MSG_OPENED);
            CommonUtils.logDebug("onOpen");
        }

        @Override
        public void onMessage(ByteBuffer buffer) {
            // Binary frames are only logged.
            CommonUtils.logDebug("onMessage:" + buffer.array().length);

        }

        @Override
        public void onFragment(Framedata frame) {
            CommonUtils.logDebug("onFragment in");
        }

        @Override
        public void onFraming(GoBackFrame frame) {
            CommonUtils.logDebug("onFraming in");
        }
    }
}
