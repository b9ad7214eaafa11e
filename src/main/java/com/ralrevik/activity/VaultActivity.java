/*
 * Shows the user's vault as a web page in a WebView with JavaScript and DOM storage enabled and
 * caching turned off. onCreate builds the page address from the current profile's customer id and
 * password hash, then loads it. It also exposes JavascriptBridge to the page as
 * PlayeNativeInterface, so page script can open the digital list screen. Page-load start and
 * finish are reported to PlayeApp.instance, and load errors appear as a toast.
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
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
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

public class VaultActivity extends BaseFrameActivity implements View.OnClickListener {
    private WebView webView;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initDrawers adds content to the window, as Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDrawers(R.layout.activity_vault);
        backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        backButton.setBackgroundResource(R.drawable.btn_back);
        backButton.setOnClickListener(this);
        setTitle(getString(R.string.STR_VAULT));

        webView = (WebView) this.findViewById(R.id.webview1);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(false);
        // LOAD_NO_CACHE together with the app cache being off makes every page load fetch fresh
        // content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Page script calls PlayeNativeInterface.goToDigitalList(); only methods marked
        // @JavascriptInterface are reachable from it.
        webView.addJavascriptInterface(new JavascriptBridge(this), "PlayeNativeInterface");
        webView.setBackgroundColor(Color.BLACK);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Inform the user that the certificate is invalid; the load is not continued.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(VaultActivity.this);
                dialogBuilder.setMessage(R.string.notification_error_ssl_cert_invalid);
                // Both buttons only call handler.cancel(), so either choice just dismisses the
                // dialog.
                dialogBuilder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.cancel();
                    }
                });
                dialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Paired with onPageLoadFinished below, so PlayeApp sees each page load start and
                // end.
                PlayeApp.instance.onPageLoadStarted(VaultActivity.this);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PlayeApp.instance.onPageLoadFinished();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Uses the application context so the toast does not hold a reference to the
                // activity.
                Toast.makeText(VaultActivity.this.getApplicationContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });
        // Requires a loaded profile, since its fields are read directly; the customer id and
        // password hash are sent as query parameters.
        UserProfile2 profile = PlayeApp.instance.getProfile();
        String url = "http://vault2.example/Vault.aspx?cid=" + profile.customerId + "&password=" + profile.password_hash;
        webView.loadUrl(url);
        AnalyticsTracker.startAppseeRecording();
        AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Vault);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;
            // Opens the terms page for a view with the tvTerms id that uses this listener.
            case R.id.tvTerms:
                startActivity(new Intent(this, TermsPageActivity.class));
                break;
            default:
                break;
        }
    }


    /**
     * Exposed to page script. Its method uses the outer activity rather than the stored context.
     */
    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void goToDigitalList() {
            VaultActivity.this.startActivity(new Intent(VaultActivity.this, DigitalListPageActivity.class));
        }
    }
}
