/*
 * Shows a web chat page in a WebView, opened with the signed-in profile's id, avatar and name in
 * the query string. Page loads show the app-wide loading indicator until they finish, load errors
 * are toasted, and SSL errors cancel the load. The hardware back key and the title-bar back button
 * share one rule: step back through WebView history if possible, otherwise close the screen.
 * Script in the page can call goToChatRoom through the exposed bridge to replace the title.
 */
package com.ralrevik.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.user.UserProfile2;

public class ChatPageActivity extends BaseFrameActivity implements OnClickListener{
	
	/**
	 * Profile captured in onCreate whose fields build the chat URL.
	 */
	UserProfile2 account;
	private WebView webView;
	private ImageView backButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	initDrawers(R.layout.playe_chat);
    	backButton=(ImageView) findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);
		
		setTitle(getString(R.string.STR_CHAT));
		webView=(WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = webView.getSettings();// getting the settings for the webview
		
		webSettings.setJavaScriptEnabled(true);// enabling java script
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		webView.setBackgroundColor(Color.BLACK);
		// Page script reaches JsBridge's @JavascriptInterface methods through the global object
		// named PlayeNativeInterface.
		webView.addJavascriptInterface(new JsBridge(this), "PlayeNativeInterface");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {

			}
		});
		webView.setWebViewClient(new WebViewClient() {
			
			// Every link is loaded in this same WebView, and returning true tells the WebView the
			// navigation is handled here.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Paired with hideLoading in onPageFinished, so the indicator spans each page
				// load.
				PlayeApp.instance.showLoading(ChatPageActivity.this);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				PlayeApp.instance.hideLoading();
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
            } 
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The load is cancelled rather than continued, so a page with an invalid
                // certificate is not shown.
                Toast.makeText(getApplicationContext(), R.string.notification_error_ssl_cert_invalid, Toast.LENGTH_SHORT).show();
                handler.cancel();
            }
			
		});
		account=PlayeApp.instance.getProfile();
		webView.pageDown(true);
		
		// The chat page gets the customer id as cid, the avatar URL, and the first and last name
		// joined by one space. account is read without a null check, so a profile must be loaded
		// before this screen opens.
		webView.loadUrl("https://chat.service.example/index.html?cid="+account.customerId+"&imageurl="+account.avatarUrl+"&name="+account.firstName+" "+account.lastName);
		
		AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Chat);
    }

	/**
	 * Only back-key presses are handled here and consumed by returning true; every other key goes
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( event.getAction() == KeyEvent.ACTION_DOWN ) {
			switch( keyCode ) {
				case KeyEvent.KEYCODE_BACK:
					if(this.webView.canGoBack()==true){
						this.webView.goBack();
						// The title is reset because goToChatRoom may have replaced it with a room
						// name.
						setTitle(getString(R.string.STR_CHAT));
					}
					else{
						finish();
					}
		    		return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The title-bar button follows the same back rule as the hardware key; the terms view opens
	 * TermsPageActivity.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_bar_menu_btn:
			if(this.webView.canGoBack()==true){
				this.webView.goBack();
				setTitle(getString(R.string.STR_CHAT));
			}
			else{
				finish();
			}
			break;
		case R.id.tvTerms:
			startActivity(new Intent(this,TermsPageActivity.class));
			break;
		}
		
	}
    // this is an inner class...
    public class JsBridge {
        Context context;
        
        /** Instantiate the interface and set the context */
        JsBridge(Context c) {
            context = c;
        }

        /**
         * This android function can be called from javascript
         */
        @JavascriptInterface
        public void goToChatRoom(final String room) {
        	// Called on the WebView's bridge thread; the title view is changed on the UI thread.
        	runOnUiThread(new Runnable() {
        		// runOnUiThread is the enclosing activity's, so the room name becomes this
        		// screen's title.
        		@Override
        		public void run() {
        			setTitle(room);
        		}
        	});
        }
    }
}
