/*
 * Gives the app's screens a shared base that binds to PlayeService while the screen is started,
 * keeps a bitmap cache for each activity, and wires the common title-bar controls. onStart builds
 * a new ServiceConnection and binds. playeService becomes usable only once onServiceConnected
 * receives a PlayeService.LocalBinder, and onStop unbinds and clears it again. onResume registers
 * the activity with PlayeApp under pageType and refreshes the cart badge and the click handlers,
 * and onStop removes that registration. Bitmaps are recycled when they leave the cache, and
 * onDestroy empties it.
 */
package com.ralrevik.playe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.activity.SearchPageActivity;
import com.ralrevik.transaction.CartActivity;
import com.elvalia.mechat.MeChatApp;

public class BaseActivity extends Activity implements MeChatApp.ChatCallback
{
	/**
	 * Fired from onServiceConnected after playeService has been set, so an implementation can call
	 * the service straight away.
	 */
	public interface ServiceBoundListener
	{
		public void onServiceBound ();
	}
	
	/**
	 * Null until the service connects, and null again after a disconnect or onStop, so subclasses
	 * must check it before each use.
	 */
	public PlayeService playeService = null;
	private ServiceConnection serviceConnection;
	private ServiceBoundListener serviceBoundListener = null;
	/**
	 * Key under which PlayeApp registers and removes this screen. It defaults to 0, so a subclass
	 * must call setPageType before super.onResume for its own value to be used.
	 */
	private int pageType = 0;
    
    private LruCache2<String, Bitmap> bitmapCache  = null;    
	@Override
	protected void  onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Creating the cache here means putBitmap and getBitmap, which silently do nothing while
		// the cache is null, work as soon as onCreate has run.
		getBitmapCache();
	}
	
	public void setPageType(int type)
	{
		pageType = type;
	}
	

	@Override
	protected void onStart()
	{
		// Each start gets a new connection. playeService is cleared below so that a screen coming
		// back from onStop never sees the old binding before the new one connects.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected ( ComponentName name, IBinder service )
			{
				// Any binder that is not the local one is ignored, which leaves playeService null.
				if (service instanceof PlayeService.LocalBinder) {
					PlayeUtils.debugLog("connected : " + name);
					PlayeService.LocalBinder localBinder = (PlayeService.LocalBinder) service;
					playeService = localBinder.getService();
					if (serviceBoundListener != null)
						serviceBoundListener.onServiceBound();
				}
			}
			@Override
			public void onServiceDisconnected ( ComponentName name )
			{
				playeService = null;
			}
		};
		playeService = null;
		Intent intent = new Intent ( this, PlayeService.class );
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		PlayeUtils.debugLog("base activity onstart:" + this.getClass().getSimpleName());
		super.onStart();
	}
	
	@Override
	protected void onResume ()
	{		
		// Runs before super.onResume. Page registration and the title-bar bindings come after it
		// and use whatever pageType the subclass has set.
		PlayeApp.instance.checkForeground(this);
		super.onResume();
		PlayeUtils.debugLog("base activity onResume:" + this.getClass().getSimpleName());
		PlayeApp.instance.setPageActivity(pageType, this);
		updateCartBadge();
		bindSearchButton ();
		bindTitleClick ();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();		
		PlayeUtils.debugLog("base activity onStop:" + this.getClass().getSimpleName());
		// Pairs with the setPageActivity call in onResume.
		PlayeApp.instance.removePage(pageType);
		try{
			
			// Unbinding happens whenever a bind was requested in onStart. Any exception from unbindService
			// is logged and swallowed, so teardown always continues.
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				playeService = null;				
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		serviceConnection = null;
		serviceBoundListener = null;		
		// The cached bitmaps stay until onDestroy: evicting recycles them, and the views still show
		// them when the screen comes back.
	}
	
	@Override
    protected void onDestroy()
    {
		super.onDestroy();		
		PlayeUtils.debugLog("base activity onDestroy" + this.getClass().getSimpleName());		
		PlayeApp.instance.dismissDialog();		
		// Evicting every entry runs entryRemoved2 for each one, so every cached bitmap is recycled
		// here.
		clearBitmapCache();
    }
	
	/**
	 * Each ChatCallback method returns false, which reports the event as unhandled; subclasses
	 * override the ones they need.
	 */
	@Override
	public boolean msgCallback(int code, Object arg) {return false;}
	@Override
	public boolean msgCallback(int msg, int state, Object content) {return false;}
	@Override
	public boolean msgPercent(int percent, int msg, Object content) {return false;}
	@Override
	public boolean showMessageTip(int type, int networkStatus, Object content) {
		return false;
	}
	
	
	/**
	 * Null keys and null bitmaps are ignored. Putting the same bitmap instance again under a key
	 * does not recycle it, because entryRemoved2 compares the old and new values.
	 */
	public void putBitmap( String key ,Bitmap bitmap)
    {
        if (bitmapCache != null && bitmap != null && key != null)
        	bitmapCache.put(key,bitmap);
    }
    
    public Bitmap getBitmap( String key )
    {
    	Bitmap bitmap = null;
    	
        if (bitmapCache != null && key != null) {
        	bitmap = bitmapCache.get(key);
	        // A bitmap that was recycled elsewhere while still cached is purged and treated as a
	        // miss, so callers get either a bitmap that is not recycled or null.
	        if (bitmap != null && bitmap.isRecycled()) {
	        	removeBitmap(key);
	        	bitmap = null;
	        }
        }
        return bitmap;
    }
    
    public void removeBitmap( String key)
    {
        if (bitmapCache != null && key != null)
            bitmapCache.remove(key);        
    }
    
    public void clearBitmapCache()
    {
        if (bitmapCache != null)
        	bitmapCache.evictAll();
    }
    
    public LruCache2<String, Bitmap> getBitmapCache()
    {
        if (bitmapCache == null) {
        	// The cast happens before the division, so the budget is the available memory
        	// truncated to int and then divided by six. For example, 60000000 gives a maximum of
        	// 10000000, counted in the unit that sizeOf returns.
        	final int cacheSize = (int)PlayeUtils.getAvailableMemory() / 6;
            PlayeUtils.debugLog("getLruCacheEx: create Cache Max size =" + cacheSize);
            
            // removed bitmaps are recycled; a GC is requested after every 20 removals
            bitmapCache = new LruCache2<String, Bitmap>(cacheSize) {
                private int evictCount = 0;
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    int size = PlayeUtils.getBitmapSize( value );
                    return size;
                }
                
                @Override
                protected void entryRemoved2(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    // A put that replaces an entry with the same instance leaves that bitmap
                    // alone. Otherwise the old bitmap is recycled, whether it was evicted or
                    // removed explicitly.
                    if (oldValue != newValue)
                    {
                        PlayeUtils.recycleBitmap( oldValue );
                        
                        // The old count is compared before the increment. Removals one to
                        // twenty-one see 0 to 20 and pass, and the twenty-second requests a GC and
                        // resets the count.
                        if (evictCount++ > 20) {
                            evictCount = 0;
                            System.gc();
                        }
                    }
                }
            };
        }
        return bitmapCache;
    }
    
    public void setTitleRes(int resId)
    {
        String text = getString(resId);
        if (text != null)
            setTitle(text);
    }
    
    /**
     * Overloads Activity.setTitle for String arguments. The text is upper-cased, so a null
     * argument throws, and it goes to tvTitle or, if the layout has no such view, to
     * title_bar_name.
     */
    public void setTitle(String text)
    {
    	text = text.toUpperCase();
        TextView textView = (TextView)findViewById(R.id.tvTitle);
        if (textView != null)
            textView.setText(text);
        else {
            textView = (TextView)findViewById(R.id.title_bar_name);
            if ( textView != null)
            	textView.setText(text);
        }
    }
    
    public void setBackClickListener(View.OnClickListener listener)
    {
        ImageView imgvBack = (ImageView)findViewById(R.id.imgvBack);
        if (imgvBack != null)
            imgvBack.setOnClickListener(listener);
    }
    
    public void updateCartBadge()
    {
    	FrameLayout lyCart = (FrameLayout) findViewById(R.id.flCart);
    	// Screens without a cart area skip this. Screens that do have flCart must also contain
    	// imgvCard and tvCartNum.
    	if (lyCart == null) return;
    	
    	ImageView cartImg = (ImageView) findViewById(R.id.imgvCard);
    	cartImg.setOnClickListener(cartClickListener);
    	TextView tvCartNum = (TextView) findViewById(R.id.tvCartNum);
    	int cartNum = PlayeApp.instance.getProductDetails().size();
    	// The badge shows the product count, such as "3", and is hidden when the count is 0.
    	if (cartNum == 0)
    		tvCartNum.setVisibility(View.GONE);
    	else {
	    	tvCartNum.setText(String.valueOf(cartNum));
	    	tvCartNum.setVisibility(View.VISIBLE);
    	}
    	tvCartNum.setOnClickListener(cartClickListener);
    }
    
    /**
     * A single listener serves the cart icon and badge, the search button and the title area, and
     * picks the action from the clicked view's id.
     */
    private View.OnClickListener cartClickListener = new View.OnClickListener ()
	{
		@Override
		public void onClick ( View v )
		{
			switch ( v.getId () )
			{
			case R.id.imgvCard:
			case R.id.tvCartNum:
				Intent intent = new Intent(BaseActivity.this, CartActivity.class);
				startActivity(intent);
				break;
			case R.id.title_bar_menu_search:
	            Intent searchIntent = new Intent(BaseActivity.this, SearchPageActivity.class);
				startActivity(searchIntent);	
				break;
			
			case R.id.flTitle:			
				Intent intentLogo = new Intent(BaseActivity.this, MainPageActivity.class);
				// CLEAR_TOP together with SINGLE_TOP goes back to an existing main page in the
				// task and finishes the activities above it, instead of starting a new copy.
				intentLogo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentLogo.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentLogo);
				break;
			}
		}
	};
	
	private void bindSearchButton ()
	{
		ImageView btnTitelSearch = (ImageView) findViewById(R.id.title_bar_menu_search);
		if ( btnTitelSearch != null )
			btnTitelSearch.setOnClickListener(cartClickListener);
	}
	   
    private void bindTitleClick ()
    {
    	FrameLayout flTitle = (FrameLayout) findViewById(R.id.flTitle);
    	if ( flTitle != null )
    		flTitle.setOnClickListener(cartClickListener);
    }
}
