/*
 * Measures the image as a quarter of the screen width, with its height at 360/477 of that width,
 * whatever the parent's constraints.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class PlaystationImage extends recycleCbImageView {
	public PlaystationImage(Context context) {
		super(context);
	}

	public PlaystationImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlaystationImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: a 1080 px screen gives 270 wide and 270 × 360 / 477 = 203 high after integer
		// division.
		int w = (metrics.widthPixels) / 4;

		setMeasuredDimension(w, w * 360 / 477);
	}
}
