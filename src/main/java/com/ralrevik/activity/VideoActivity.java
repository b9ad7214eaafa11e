/*
 * Plays a YouTube video, whose id is passed in the launching Intent, inside a WebView running the
 * YouTube IFrame Player API. onCreate closes the screen when the key extra is missing or empty.
 * Otherwise it shows the optional title and writes an HTML page that loads the API script and
 * creates a full-size player, which starts playing once ready. Pause and resume are passed on to
 * the WebView, and onDestroy replaces the page with empty content before the activity is torn
 * down.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.R;

public class VideoActivity extends BaseFrameActivity implements View.OnClickListener {

    /**
     * Keys for the launching Intent: extraKey carries the video id and extraTitle the optional
     * title.
     */
    public static String extraUrl = "youtube_url";
    public static String extraKey = "youtube_key";
    public static String extraTitle = "youtube_title";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initDrawers(R.layout.playe_youtube);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
        backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
        backButton.setBackgroundResource(R.drawable.btn_back);
        backButton.setOnClickListener(this);


        Intent intent = getIntent();
        // Both a missing extra and an empty value close the screen, so the page is built only with
        // a non-empty id.
        if (intent == null || !intent.hasExtra(extraKey)) {
            finish();
        } else {
            String key = intent.getStringExtra(extraKey);
            if (key == null || key.length() == 0) {
                finish();
            }else {
                if (intent.hasExtra(extraTitle)) {
                    setTitleAndShow(intent.getStringExtra(extraTitle));
                }

                webView = (WebView) findViewById(R.id.wbvYoutube);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                // Its onShowCustomView does nothing, so a fullscreen request leaves the video
                // inside the page.
                webView.setWebChromeClient(new FullscreenChromeClient());

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int workWidth = (int) (metrics.widthPixels / metrics.density) - ((int) getResources().getDimension(R.dimen.MARGIN_NORMAL_SIZE)) * 2;
                int workHeight = workWidth * 390 / 640;


                String playerId = "player";
                String videoId = key;
                // The API calls onYouTubeIframeAPIReady once its script loads. That replaces the
                // div with a player for the video id placed between quotes, and onPlayerReady then
                // starts playback. After playback first starts, the state handler schedules
                // stopVideo once, 6 s later, and stopVideo has an empty body.
                String startVideoHTML = "<!-- 1. The <iframe> (and video player) will replace this <div> tag. --><div id=\"" +
                        playerId + "" +
                        "\"></div>" +
                        "<script> " +
                        "var tag = document.createElement('script');" +
                        "tag.src = \"https://www.youtube.com/iframe_api\"" +
                        ";var firstScriptTag = document.getElementsByTagName('script')[0];" +
                        "firstScriptTag.parentNode.insertBefore(tag, firstScriptTag); " +

                        "var player;" +
                        " function onYouTubeIframeAPIReady() {" +
                        "  player = new YT.Player('" + playerId + "', {" +
                        "    height: '100%'," +
                        "    width: '100%'," +
                        "    videoId: '" + videoId + "'," +
                        "    events: {" +
                        "      'onReady': onPlayerReady," +
                        "     'onStateChange': onPlayerStateChange" +
                        "    }" +
                        "  });" +
                        " }" +

                        " function onPlayerReady(event) {" +
                        "   event.target.playVideo();" +
                        " }" +

                        " var done = false;" +
                        "function onPlayerStateChange(event) {" +
                        "   if (event.data == YT.PlayerState.PLAYING && !done) {" +
                        "      setTimeout(stopVideo, 6000);" +
                        "      done = true;" +
                        "   }" +
                        " } " +
                        " function stopVideo() {" +
                        " } " +

                        "</script>  ";
                // Sets the page background to #1b1f26 around the player.
                String html = "<html><body bgcolor=\"#1b1f26\">" + startVideoHTML +
                        "</body></html> ";
                // With a null base URL the page has no origin of its own; the API script is still
                // fetched from its absolute https address.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the WebView pause its own work while the activity is hidden; onResume below undoes
        // it.
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Swapping in an empty page unloads the player so playback stops before the activity
            // is destroyed.
            webView.loadData("", "text/html; charset=UTF-8", null);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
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


    /**
     * Ignores requests to show the video in a custom (fullscreen) view.
     */
    class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

        }
    }

    /**
     * Set in onCreate to the title-bar menu button, which is styled as a back button and finishes
     * the screen.
     */
    private ImageView backButton;

}
