/*
 * Sizes each image from the display metrics alone, not from the parent's measure specs. The static
 * getters give other code the same size, as HalfWidthImage2 does for its square images.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/**
 * Product image two to a row: half the screen width left after the margin, in the box-art
 * proportions of OneThirdWidthImage (98 wide to 119 tall).
 */
public class HalfWidthImage extends LoadingImage {

	/**
	 * Given in dp and scaled by density. Being a shared static, a change resizes every instance
	 * measured afterwards.
	 */
	public static int margin = 30;

	public HalfWidthImage(Context context) {
		super(context);
	}

	public HalfWidthImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HalfWidthImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces whatever size super measured: at 1080 px and density 3, (1080 - 90) / 2 = 495
		// wide and 495 * 119 / 98 = 601 tall.
		setMeasuredDimension(getImageWidth(getContext()), getImageHeight(getContext()));
	}

	public static int getHalfScreenWidth(Context context) {
		// Ignores the margin, so 540 here against 495 for the image.
		return context.getResources().getDisplayMetrics().widthPixels / 2;
	}

	public static int getImageWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (metrics.widthPixels - (int) (margin * metrics.density)) / 2;
	}

	public static int getImageHeight(Context context) {
		return getImageWidth(context) * 119 / 98;
	}

	public static int getItemWidth(Context context) {
		return getImageWidth(context);
	}

	public static int getItemHeight(Context context) {
		return getImageHeight(context);
	}
}
