/*
 * Measures the image as the full screen width minus margin in dp, with its height at 250/800 of
 * the width, ignoring the parent's constraints.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class PlaystationMainImage extends recycleCbImageView {
	/**
	 * In dp, converted with the display density; shared by every instance.
	 */
	public static int margin = 0;

	public PlaystationMainImage(Context context) {
		super(context);
	}

	public PlaystationMainImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlaystationMainImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: margin 0 on a 1080 px screen → 1080 wide and 337 high.
		int w = (metrics.widthPixels - (int) (margin * metrics.density));

		setMeasuredDimension(w, w * 250 / 800);
	}

}
