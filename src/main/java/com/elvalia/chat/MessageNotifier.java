/*
 * Decides how to tell the user about an incoming chat message and then delivers that alert.
 * shouldNotify checks the lock screen and the top activity, stores the friend and message as a
 * pending pair, and posts delayed handler messages. Depending on the case, the handler then plays
 * a sound, posts a status-bar notification, or adds an overlay view through WindowManager. A
 * centered overlay stays until it is dismissed; a top strip hides itself after 4 s.
 * cancelNotification and recycleIcon reset the unread count and free the large icon.
 */
package com.elvalia.chat;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.helper.NotificationBadge;
import com.ralrevik.helper.SystemProps;
import com.ralrevik.playe.DateHelper;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.elvalia.costom.KeyBackLineLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageNotifier {
	
    private Context context;
    private NotificationManager notificationManager;
	private Notification notification;
	
	/**
	 * One id for every post, so each new notification replaces the previous one instead of
	 * stacking.
	 */
	private final int notifyId=100;
	private int unreadCount=0;
	
	private Bitmap largeIcon;
	
	public static final Xfermode xfermode = new PorterDuffXfermode(
			PorterDuff.Mode.SRC_IN);
	
	private PendingIntent contentIntent;
	private PendingIntent deleteIntent;
	private ActivityManager activityManager;
	public String appPackageName;
	
	private WindowManager windowManager;
	/**
	 * One params object shared by both overlay styles; showToast rewrites its flags, gravity and
	 * size before every addView.
	 */
	private WindowManager.LayoutParams toastParams=new WindowManager.LayoutParams();
	private LinearLayout notifyLayout;
	private KeyBackLineLayout toastView;
	private boolean toastAdded;
	private long lastClickTime;
	/**
	 * Double-tap state for the centered overlay: clickCount is 0 or 1, and lastClickTime holds the
	 * first tap's elapsedRealtime.
	 */
	private int clickCount=0;
	private int lastClickId=0;
	private StringBuilder textBuilder=new StringBuilder();
	
	private boolean centered;
	
	private TextView nameView;
	private TextView dateView;
	private TextView contentView;
	
	private Handler handler;
	public MessageNotifier(Context context){
		super();
		this.context=context;
		appPackageName=context.getPackageName();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		initToast(context);
		
		if(soundPool==null){
			// Two simultaneous streams on the system stream. The play call below uses full left
			// and right volume, priority 0, no loop and normal rate.
			soundPool = new SoundPool(2,AudioManager.STREAM_SYSTEM,0);  
			soundId=soundPool.load(context, R.raw.send_sound, 1);  
		}
		// No Looper is passed, so the handler runs on the thread that built the notifier. what 1
		// plays the sound and 2 hides the overlay. 3 to 5 publish the pending pair and show, in
		// turn, a notification, a centered overlay or a top overlay. The pair is read when the
		// message runs, so the last shouldNotify call before then wins.
		handler=new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					soundPool.play(soundId, 1, 1, 0, 0, 1);  
					break;
				case 2:
					hideToast();
					break;
				
				case 3:
					currentFriend=pendingFriend;
					currentMessage=pendingMessage;
					showNotification(pendingFriend, pendingMessage);
					break;
				case 4:
					currentFriend=pendingFriend;
					currentMessage=pendingMessage;
					showToast(pendingFriend, pendingMessage, true);
					break;
				case 5:
					currentFriend=pendingFriend;
					currentMessage=pendingMessage;
					showToast(pendingFriend, pendingMessage, false);
					break;
				}
				return false;
			}
		});
		
		
	}
	
	/**
	 * Static, so shared by every notifier; the overlay click reads them to choose between opening
	 * the chat and cancelling the notification.
	 */
	public static ChatFriend currentFriend;
	public static ChatMessage currentMessage;
	
	public void openChat(){
		Intent it = new Intent(context,MainPageActivity.class);
		// The context need not be an Activity, and starting an activity from a non-Activity
		// context needs FLAG_ACTIVITY_NEW_TASK.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
		recycleIcon();
	}
	
	@SuppressLint("NewApi") private void showNotification(ChatFriend chatFriend,ChatMessage chatMessage){
    	if(chatMessage==null) return;
		if(notificationManager==null) notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		unreadCount+=1;
		
		String typeName="";
		switch(chatMessage.type){
		case 4: typeName=context.getText(R.string.STR_CONTACT_MSG).toString();break;
		case 8: typeName=context.getText(R.string.STR_STICKER_MSG).toString();break;
		case 1: typeName=context.getText(R.string.STR_PIC).toString();break;
		case 2: typeName=context.getText(R.string.STR_AUDIO).toString();break;
		case 12: typeName=chatFriend.name;break;
		case 100: typeName=chatFriend.name;break;
		default: typeName=chatFriend.name;break;
		}
		// Text, title and ticker are fixed strings, so the notification shows neither the sender
		// nor the message.
		String notifyText=context.getText(R.string.STR_MESSAGE).toString();
		String notifyTitle=context.getText(com.zxing.R.string.app_name).toString();
		if(Build.VERSION.SDK_INT>=16){
			if(this.contentIntent==null){
				Intent it = new Intent(context,PlayeService.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setAction("com.elvalia.entry.notify");
				// Made once and reused; tapping the notification starts PlayeService with the
				// entry action rather than opening an activity.
				this.contentIntent = PendingIntent.getService(context, 0, it,PendingIntent.FLAG_UPDATE_CURRENT);
			}
			// The builder is kept across calls, so each setting made on it carries over to the
			// next build.
			if(this.builder==null)this.builder = new Notification.Builder(context);
			 // the previous large icon is recycled once the new notification is posted
			 Bitmap oldIcon=null;
			 if(largeIcon!=null) oldIcon=largeIcon;
			 largeIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.playe_icon_72);
			 builder.setLargeIcon(largeIcon);
			 if(Build.VERSION.SDK_INT<20){
				 builder.setSmallIcon(R.drawable.playe_icon_36 );
			 }
			 else{
				 builder.setSmallIcon(R.drawable.playe_icon_36_nobg);
			 }
			 
			 builder.setContentIntent(this.contentIntent);
			 builder.setAutoCancel(true);
			 builder.setWhen(System.currentTimeMillis());
			 
			 if(this.deleteIntent==null){
				 Intent it = new Intent(context,PlayeService.class);
				 it.setAction("com.elvalia.mechat.del.notify");
				 // Uses the same request code 0 as the content intent, but the different action
				 // keeps the two PendingIntents apart. Dismissing the notification sends this one
				 // to PlayeService.
				 this.deleteIntent = PendingIntent.getService(context, 0, it,PendingIntent.FLAG_UPDATE_CURRENT);
			 }
			 builder.setDeleteIntent(this.deleteIntent);
			 
			 builder.setContentText(notifyText);
			 builder.setContentTitle(notifyTitle);
			 builder.setTicker(notifyText);
			 
			 notification = builder.build();
			 notification.defaults |= Notification.DEFAULT_SOUND;
			 notification.flags |= Notification.FLAG_AUTO_CANCEL;
			 
			 // On MIUI the old notification is cancelled first. The friend's own unread count is
			 // then set as a badge on the new one before posting; other systems get their badge
			 // through ShortcutBadger in shouldNotify.
			 if(SystemProps.isMiui()){
				 notificationManager.cancel(notifyId);
				 NotificationBadge.setBadgeCount(notification, chatFriend.unreadCount);
			 }
			 notificationManager.notify(notifyId, notification);
			 
			 if(oldIcon!=null) PlayeUtils.recycleBitmap(oldIcon);
		}
		else{
			if(this.contentIntent==null){
				Intent it = new Intent(context,PlayeService.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setAction("com.elvalia.entry.notify");
				this.contentIntent = PendingIntent.getService(context, 0, it,PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if(notification==null){
				notification=new Notification();
		        notification.icon = R.drawable.playe_icon;
			}
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			notificationManager.notify(notifyId, notification);
		}
        
        
    }
	private Notification.Builder builder;
	
    
    /**
     * Frees the large icon and restarts the unread count; unlike cancelNotification it leaves the
     * posted notification in place.
     */
    public void recycleIcon(){
    	if(largeIcon!=null) PlayeUtils.recycleBitmap(largeIcon);
		largeIcon=null;
		unreadCount=0;
    }
    
    public void cancelNotification(){
		if(notificationManager!=null){
			notificationManager.cancel(notifyId);
		}

		if(largeIcon!=null) PlayeUtils.recycleBitmap(largeIcon);
		largeIcon=null;
		unreadCount=0;
	}
    
    private ChatFriend pendingFriend;
    private ChatMessage pendingMessage;
    
    public boolean isAppForeground(){
    	// Matches only the process named exactly like the package; a null list or no such process
    	// counts as background.
    	List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
    	if(processes==null) return false;
    	for(ActivityManager.RunningAppProcessInfo process : processes){
    		if(appPackageName.equals(process.processName)) return process.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    	}
    	return false;
    }
    
    /**
     * Returns false for a null argument, or for a type 12 message while this app is in front;
     * otherwise true. On a locked screen it plays a sound and shows a centered overlay after 800
     * ms. With the app in front it plays a sound after 800 ms and, unless MainPageActivity is on
     * top, shows a top overlay after 500 ms. Otherwise it posts a notification after 800 ms. Each
     * post first removes a pending one with the same what, so messages at 0 and 300 ms give one
     * sound at 1100 ms.
     */
    public boolean shouldNotify(ChatFriend chatFriend,ChatMessage chatMessage){
    	
    	if(chatFriend == null || chatMessage == null)return false;
    	
    		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
    		ComponentName topActivity = runningTasks.isEmpty() ? null : runningTasks.get(0).topActivity;
    		// Empty unless a top activity exists and the app process is foreground, so the top
    		// task alone does not count as the app being in front.
    		String currentTaskPackageName = (topActivity!=null && isAppForeground()) ? topActivity.getPackageName() : "";  
    		
    		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    		if(mKeyguardManager.inKeyguardRestrictedInputMode()){
    			
    			pendingFriend=chatFriend;
    			pendingMessage=chatMessage;
    			
    			handler.removeMessages(1);
    			handler.sendEmptyMessageDelayed(1, 800);
    			
    			handler.removeMessages(4);
    			handler.sendEmptyMessageDelayed(4, 800);
    			
    		}
    		else{
    			String currentTap = topActivity!=null ? topActivity.getClassName() : "";  
    			if(currentTaskPackageName.equals(appPackageName)){
	    				if(chatMessage.type==12)return false;
	    				
	    				handler.removeMessages(1);
	    				handler.sendEmptyMessageDelayed(1, 800);
	    				
	    				if(!currentTap.equals("com.ralrevik.activity.MainPageActivity")){
	        				pendingFriend=chatFriend;
	        				pendingMessage=chatMessage;
	        				
	        				handler.removeMessages(5);
	        				handler.sendEmptyMessageDelayed(5, 500);
	    				}
    				return true;
    			}
    			pendingFriend=chatFriend;
    			pendingMessage=chatMessage;
    			
    			handler.removeMessages(3);
    			handler.sendEmptyMessageDelayed(3, 800);
    		}
    	if(context!=null && !SystemProps.isMiui()){
			 // Shows the friend's unread count on the launcher icon; MIUI is skipped because
			 // showNotification sets its badge there.
			 me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, chatFriend.unreadCount);
		 }
		
		return true;
    }
    
    private SoundPool soundPool;   
    private int soundId;  
	public void initToast(Context context) {
			// The application context's WindowManager is used, so the overlay is not tied to any
			// activity.
			windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);  
		// TYPE_SYSTEM_ERROR places the overlay above other windows. The flags let it show over the
		// keyguard, dismiss it and turn the screen on.
		toastParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		toastParams.format = PixelFormat.RGBA_8888;
		toastParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		toastParams.gravity = Gravity.LEFT | Gravity.TOP;
		toastParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		toastParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		toastParams.y=5;

		
	    // Inflated with no parent, so the window size comes only from toastParams.
	    toastView = (KeyBackLineLayout)LayoutInflater.from(context).inflate(R.layout.mechat_msg_toast,null);  
	    nameView=(TextView)toastView.findViewById(R.id.tvNotifyName);
	    contentView=(TextView)toastView.findViewById(R.id.tvNotifyContent);
	    dateView=(TextView)toastView.findViewById(R.id.tvNotifyDate);
	    notifyLayout=(LinearLayout)toastView.findViewById(R.id.lyNotify);
	    
	    contentView.setVisibility(View.GONE);
	    
	    notifyLayout.setOnClickListener(new View.OnClickListener() {
			@Override  
			public void onClick(View v) {
				if(!centered){
					handleToastClick();
					hideToast();
					return;
				}
				// a centered toast needs a double tap within 500 ms
				int id=v.getId();
				long now = SystemClock.elapsedRealtime();
				if(clickCount==0){
					lastClickTime=now;
					lastClickId=id;
					clickCount=1;
				}
				else if(clickCount==1 && now-lastClickTime<500){
					clickCount=0;
					lastClickId=0;
					handleToastClick();
					hideToast();
				}
				else{
					lastClickTime=now;
					lastClickId=id;
					clickCount=1;
				}
			}
		});
		toastView.setOnWinQuitListen(new KeyBackLineLayout.OnWinQuitListener() {

            @Override
            public void onWinQuit() {
            	// The back key closes only the centered overlay; the top strip hides by a tap or
            	// its 4 s timer.
            	if(centered){
            		hideToast();
            	}
            }
        });
		toastView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            int action =event.getAction();
	            PlayeUtils.debugLog("onTouchEvent x:"+event.getX()+" y:"+event.getY());
	            switch(action)
	            {
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                	if(centered){
	                		hideToast();
	                	}
	                    break;
	            }
	            // Returning true consumes each event; lifting or cancelling a touch on the
	            // centered overlay hides it.
	            return true;
			}
		});
	}
	/**
	 * A type 12 message opens MainPageActivity, any other type cancels the notification, and
	 * nothing happens while currentFriend is null.
	 */
	private void handleToastClick(){
		if(currentFriend!=null){
			if(currentMessage!=null && currentMessage.type==12){
				openChat();
			}
			else cancelNotification();
		}
	}
	public void showToast(ChatFriend chatFriend,ChatMessage chatMessage,boolean centered){
		try{
			nameView.setText(R.string.STR_MESSAGE);
			// KK is the 0-11 hour, so 13:05 formats as "01:05 PM" in an English locale.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("KK:mm a");
			Date date = new Date();
			contentView.setText(simpleDateFormat.format(date));
			
			// Switching style removes the shown view so it is added again with the other params.
			// In the same style the view stays and only the centered date is refreshed.
			if(this.centered!=centered){
				hideToast();
			}
			this.centered=centered;
			
			if(!toastAdded){
				if(centered){
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					// Screen width less 40 dp: 1080 px at density 3 gives 1080 - 120 = 960 px.
					int fixSize = (int)(dm.widthPixels-(dm.density*40.0f));
					
					toastParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
					toastParams.gravity = Gravity.CENTER;
					toastParams.width =fixSize;
					toastParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					
					dateView.setVisibility(View.VISIBLE);
					
					DateHelper dateHelper=PlayeApp.instance.getDateHelper();
					dateView.setText(dateHelper.format(chatMessage.time));
				}
				else {
					// The top strip adds FLAG_NOT_TOUCH_MODAL and FLAG_NOT_FOCUSABLE, so touches
					// outside it reach the windows below and it takes no key focus. The centered
					// one omits them, so it gets focus and the back key.
					toastParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					toastParams.gravity = Gravity.LEFT | Gravity.TOP;
					toastParams.width = WindowManager.LayoutParams.MATCH_PARENT;
					toastParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					
					dateView.setVisibility(View.GONE);
				}
				windowManager.addView(toastView, toastParams);
			}
			else if(centered){
				dateView.setText(PlayeApp.instance.getDateHelper().format(chatMessage.time));
			}
			// Not reached when addView throws, so a failed add leaves toastAdded false.
			toastAdded=true;
			
			// Any pending auto-hide is cancelled; only the top strip gets a new one, 4 s later, so
			// the centered overlay stays until dismissed.
			handler.removeMessages(2);
			if(!this.centered)handler.sendEmptyMessageDelayed(2, 4000);
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	public void hideToast(){
		// removeView runs only for an added view; the flag is cleared either way.
		if(toastAdded)windowManager.removeView(toastView);
		toastAdded=false;
	}
}
