/*
 * Sizes the image to a third of the screen width, after subtracting margin in dp, with its height
 * at 119/98 of that width. The static helpers return the same sizes without needing a view.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class OneThirdWidthImage extends LoadingImage {

	public static int margin  = 90;
	public OneThirdWidthImage(Context context) {
		super(context);

	}

	public OneThirdWidthImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public OneThirdWidthImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: 1080 px wide, density 3, margin 90 → (1080 − 270) / 3 = 270 wide and 270 × 119
		// / 98 = 327 high. The parent's measure specs are not used.
		int w = (metrics.widthPixels - (int) (margin*metrics.density))/3;

		setMeasuredDimension(w, w*119/98);

	}
	
	public static int initResources(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int w = (metrics.widthPixels - (int) (margin*metrics.density))/3;
		return w;
	}
	
	public static int calcHeight(Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int w = (metrics.widthPixels - (int) (margin*metrics.density))/3;
		return w*119/98;
	}

}
