/*
 * Measures the image at nine tenths of the screen width, with its height at 500/1080 of that
 * width, ignoring the parent's constraints.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class SpalishImage extends ImageView {
	public SpalishImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SpalishImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: a 1080 px screen gives 972 wide and 450 high.
		int w = metrics.widthPixels * 9 / 10;

		setMeasuredDimension(w, w * 500 / 1080);
	}
}
