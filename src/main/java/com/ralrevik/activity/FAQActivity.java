/*
 * Shows the FAQ web page inside an embedded WebView, with the title bar button turned into a back
 * button. The WebView client keeps link navigation in the same view. It shows the app's shared
 * loading dialog while a page loads, dismisses it when the page finishes, and shows a toast for
 * load errors. A FAQ page-view analytics event is sent once per creation.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;

public class FAQActivity extends BaseFrameActivity implements OnClickListener {

	private WebView webView;
	private ImageView menuButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initDrawers(R.layout.activity_faq);

		menuButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		// The menu button is reused as a back button; its click finishes the activity in onClick.
		menuButton.setBackgroundResource(R.drawable.btn_back);
		menuButton.setOnClickListener(this);

		setTitle(getString(R.string.STR_FAQ));

		webView = (WebView) findViewById(R.id.webview1);
		// JavaScript is enabled so the FAQ page's scripts can run inside the view.
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings();
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			// Loading every link in this same WebView and returning true keeps navigation on this
			// screen rather than handing the address to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            // Each page start shows the loading dialog and the matching onPageFinished
	            // dismisses it, so redirects and link taps each show and close it in turn.
	            PlayeApp.instance.showLoadingDialog(FAQActivity.this);
	            super.onPageStarted(view, url, favicon);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	PlayeApp.instance.dismissLoadingDialog();
	            super.onPageFinished(view, url);
	        }
		    
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});

		String url = "";
		// The switch value is the constant 0, so only the first address is ever loaded.
		switch (0) {
		case 0:
			url = "http://delivery.shop.example/faq.html";
			break;
		case 1:
			url = "http://devui.shop.example/team/faq.html";
			break;
		case 2:
			url = "http://devui.shop.example/team/faq3.html";
			break;
		case 3:
			url = "http://devui.shop.example/team/faq2.html";
			break;
		case 4:
			url = "http://devui.shop.example/team/faq3.html";
			break;
		}
		webView.loadUrl(url);

		// Tracked right after the load is started, whether or not the page later loads.
		AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Faq);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			finish();
			break;
		// Opens the terms page on top of this one, leaving the FAQ on the back stack.
		case R.id.tvTerms:
			Intent intent = new Intent(this, TermsPageActivity.class);
			startActivity(intent);
			break;
		}
	}
}
