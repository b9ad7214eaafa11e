/*
 * An ImageView that drops its drawable whenever it is detached from the window, so a detached view
 * no longer holds its image.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclerImageView extends ImageView {

	public RecyclerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RecyclerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		setImageDrawable(null);
	}
	
}
