/*
 * Passes WebView page-load progress, from 0 to 100, to an optional listener and then to the base
 * class.
 */
package com.elvalia.make;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient {
    private ProgressListener listener;

    public ProgressChromeClient(ProgressListener listener) {
        this.listener = listener;
    }
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // A null listener is allowed; progress then only reaches the base class.
        if (listener != null) {
            listener.onPageProgress(view, newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }

    public interface ProgressListener {
        void onPageProgress(WebView view, int progress);
    }
}
