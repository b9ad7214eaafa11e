/*
 * Hosts a web page of digital listings and lets scripts in that page open native screens. onCreate
 * configures the WebView, registers JsInterface under the name PlayeNativeInterface, picks the URL
 * from the intent's type extra and loads it. Page scripts call goToCategory or goToProduct, which
 * store productParam and start a request behind a loading indicator. msgCallback handles ids 500
 * and 501 by hiding the indicator and opening SalesPageActivity or ProductPageActivity, reading
 * productParam for the category id. DigitalWebViewClient shows and hides the same indicator around
 * loads of the chosen page URL.
 */
package com.ralrevik.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.ProductLoader;
import com.ralrevik.playe.R;
import com.ralrevik.playe.TextLinker;

/**
 * Digital list page shown in a web view
 */
public class DigitalListPageActivity extends BaseFrameActivity implements View.OnClickListener {
    private ImageView backButton;

    private WebView webView;
    
    /**
     * Written by the JavaScript bridge before each request and read back in msgCallback when id
     * 500 is handled.
     */
    private ProductParam productParam;
    /**
     * URL of the main page; DigitalWebViewClient compares each started and finished URL against it
     * to drive the loading indicator.
     */
    private String pageUrl;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDrawers(R.layout.playe_digital_list);

        backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        backButton.setBackgroundResource(R.drawable.btn_back);
        backButton.setOnClickListener(this);
        setTitleRes(R.string.STR_DIGITAL);

        webView = (WebView) findViewById(R.id.webview);
        // Color 0 is fully transparent, so the layout behind the web view shows through until the
        // page paints.
        webView.setBackgroundColor(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(true);
        // Pages are always fetched from the network instead of the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new DigitalWebViewClient () {
            
        });
        webView.setWebChromeClient(new WebChromeClient() {
        });
        JsInterface jsInterface = new JsInterface();
        // Scripts in the loaded page reach the @JavascriptInterface methods of JsInterface through
        // a global object named PlayeNativeInterface.
        webView.addJavascriptInterface(jsInterface,"PlayeNativeInterface");
        
        // Default page, kept when the intent is missing, has no type extra or carries a value
        // other than 1 or 2, such as 0 or 3.
        pageUrl = TextLinker.defaultUrl;
        
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("type")){
                int pageType = intent.getIntExtra("type", 0);
                if (pageType == 1) {
                    pageUrl = TextLinker.specialsUrl;
                    setTitleRes(R.string.STR_SPECIALS);
                } else if (pageType == 2) {
                    pageUrl = TextLinker.graphicUrl;
                    setTitleRes(R.string.STR_GRAPHIC);
                }
            }
        }
        webView.loadUrl(pageUrl);
    }

    @Override
    protected void onResume(){
        // Set on every resume rather than once in onCreate.
        setPageType(37);
        super.onResume();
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

    @Override
    public boolean msgCallback(int msgId, int func, Object ext) {
        super.msgCallback(msgId, func, ext);
        // Returns true only for ids 500 and 501; any other id reports false after the base class
        // has seen it.
        boolean handled = true;

        switch (msgId) {
            case 500: // category request finished
                PlayeApp.instance.hideLoading();
                PlayeUtils.logError("Load completed for category");
                // func 1 counts as success; on success with an ext that is not ProductListData,
                // only the indicator is hidden and nothing opens.
                if (func == 1) {
                    if (ext instanceof ProductListData) {
                        PlayeUtils.logError("Category ID retrieved successful");
                        // The loaded list is handed over through the shared PlayeApp field; only
                        // the category id travels as an intent extra, taken from the productParam
                        // that goToCategory stored.
                        PlayeApp.instance.productList = (ProductListData) ext;
                        Intent intent = new Intent(this, SalesPageActivity.class);
                        intent.putExtra("category_id", productParam.category_id);
                        startActivity(intent);
                    }
                } else {
                    PlayeUtils.logError("Fail to get category");
                    PlayeApp.instance.showToast("Fail to get category");
                }
                break;
                
            case 501: // product details request finished
                PlayeApp.instance.hideLoading();
                PlayeUtils.logError("Load completed for product details");
                if (func == 1) {
                    PlayeUtils.logError("Product details retrieved successfully");
                    // The intent carries no extras, so the product page starts with nothing passed
                    // from this activity.
                    Intent intent = new Intent(this, ProductPageActivity.class);
                    startActivity(intent);
                } else {
                    PlayeUtils.logError("Fail to get product details");
                    PlayeApp.instance.showToast("Fail to get product details");
                }
                break;
         
  
            default:
                handled = false;
                break;
        }
        return handled;
    }
    
    class DigitalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load each link itself instead of handing it to
            // another app.
            return false;
        }
        
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Asks the user about the invalid certificate; the handler is answered from the button
            // callbacks.
            AlertDialog.Builder builder = new AlertDialog.Builder(DigitalListPageActivity.this);
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            PlayeUtils.logError("Digital Web Client onReceivedHttpError" +errorResponse.toString());
            // An HTTP error on any resource hides the loading indicator so it is not left up after
            // a failed load.
            PlayeApp.instance.hideLoading();
        }

        @Override
        public void onPageStarted(WebView view, java.lang.String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Only the main page URL, compared ignoring case, raises the loading indicator; other
            // URLs are only logged.
            if(url != null && pageUrl != null && url.equalsIgnoreCase(pageUrl)){
                PlayeApp.instance.showLoading(DigitalListPageActivity.this);
                PlayeUtils.logError("[Debug] Digital Page started matched");
            }
            PlayeUtils.logError("[Debug] Digital Page started: "+url);
        }

        @Override
        public void onPageFinished(WebView view, java.lang.String url) {
            PlayeUtils.logError("[Debug] Digital Page finished: "+url);
            // Mirrors onPageStarted, so the indicator raised for pageUrl is hidden when that same
            // URL finishes.
            if(url != null && pageUrl != null && url.equalsIgnoreCase(pageUrl)){
                PlayeApp.instance.hideLoading();
                PlayeUtils.logError("[Debug] Digital Page finished matched");
            }
            super.onPageFinished(view, url);
        }
    }
    
    private class JsInterface {
        @JavascriptInterface
        public void goToCategory(int category_id){
            PlayeUtils.logError("JS: GoToCategory function called");
            // Fixed first page of results: up to 200 products from offset 0 of the given category.
            productParam = new ProductParam();
            productParam.category_id = category_id;
            productParam.limit = 200;
            productParam.offset = 0;
            PlayeApp.instance.showLoading(DigitalListPageActivity.this);
            ProductLoader.getInstance().requestProductList(productParam);
        }
        
        @JavascriptInterface
        public void goToProduct(int product_id){
            PlayeUtils.logError("JS: GoToCategory function called");
            // Only product_id is set on this param; the loading indicator stays up until a handled
            // message or an HTTP error hides it.
            productParam = new ProductParam();
            productParam.product_id = product_id;
            PlayeApp.instance.showLoading(DigitalListPageActivity.this);
            playeService.trackProductView(productParam);
        }
    }
}
