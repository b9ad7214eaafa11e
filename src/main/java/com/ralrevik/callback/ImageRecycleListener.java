package com.ralrevik.callback;

import android.view.View;

/**
 * Called by an image view that finds its bitmap missing or recycled when it draws, so the owner
 * can bind the image again.
 */
public interface ImageRecycleListener {
	public void onRecycled(View view);
}
