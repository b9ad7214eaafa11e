/*
 * Shows a fixed discover portal page in a WebView under a title bar whose back button closes the
 * activity. onCreate asks for a window without the default title and lays out the page through
 * initDrawers. It then wires the back button and title, configures the web view and loads the
 * portal address.
 */
package com.ralrevik.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.R;

/**
 * Discover page shown in a web view
 */
public class DiscoverPageActivity extends BaseFrameActivity implements View.OnClickListener {

    private ImageView backButton;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageType(38);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDrawers(R.layout.playe_discover);

        backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        backButton.setBackgroundResource(R.drawable.btn_back);
        backButton.setOnClickListener(this);
        setTitleRes(R.string.STR_DISCOVER);

        webView = (WebView) findViewById(R.id.webview);
        // Background color 0 is transparent, and LOAD_NO_CACHE below makes each load come from the
        // network. No WebViewClient is set, so how links are followed is left to the WebView
        // defaults.
        webView.setBackgroundColor(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl("http://portal.digital-store.example/index.html");

    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;

            default:
                break;
        }
    }
}
