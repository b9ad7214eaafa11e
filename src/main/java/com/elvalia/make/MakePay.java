/*
 * The payment state is shared through PayHelper. onCreate marks it pending before the page loads,
 * and onDestroy reports a cancel only if it is still pending then. Page progress reaches
 * onPageProgress through ProgressChromeClient and drives the bar. The back key steps back through
 * the web view's history before it leaves the page.
 */
package com.elvalia.make;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elvalia.netipay.R;

/**
 * The payment page: opens the "url" extra in a web view, with a progress bar while it loads.
 * Optional extras: "bgColor" for the page background, and with "newTitle" 1 the layout "resId"
 * as its title bar. Leaving the page before the payment settled reports it cancelled to the
 * status listener.
 */
public class MakePay extends Activity implements ProgressChromeClient.ProgressListener {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playe_makepay);
        webView = (WebView) findViewById(R.id.wvMakePay);
        progressBar = (ProgressBar) findViewById(R.id.pbWebView);
        ViewGroup titleBar = (ViewGroup) findViewById(R.id.lyNpTitle);

        if (getIntent().hasExtra("bgColor")) {
            webView.setBackgroundColor(getIntent().getIntExtra("bgColor", 0));
        }
        int resId = getIntent().getIntExtra("resId", 0);
        // The title layout is inflated into lyNpTitle only when newTitle is 1 and a layout id is
        // given; otherwise the title bar keeps what the layout holds.
        if (getIntent().getIntExtra("newTitle", 0) == 1 && resId != 0) {
            LayoutInflater.from(this).inflate(resId, titleBar, true);
        }
        // It is set to pending before loading, so that leaving the page while it is still pending
        // reads as a cancel in onDestroy.
        PayHelper.currentState = PayHelper.STATE_PENDING;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient(this));
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onPageProgress(WebView view, int progress) {
        progressBar.setProgress(progress);
        // The bar hides once the page reports 100 and shows again when a new load starts below
        // 100.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the activity only when the web view has no earlier page to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (PayHelper.currentState == PayHelper.STATE_PENDING) {
            // The state leaves pending before the listener is told, so the cancel is reported
            // once.
            PayHelper.currentState = PayHelper.STATE_CANCELLED;
            StatusListener listener = PayHelper.getStatusListener();
            if (listener != null) {
                listener.onStatusCode(PayHelper.STATE_CANCELLED);
            }
        }
        // The web view is destroyed before super.onDestroy, after the state check that no longer
        // needs it.
        webView.destroy();
        super.onDestroy();
    }
}
