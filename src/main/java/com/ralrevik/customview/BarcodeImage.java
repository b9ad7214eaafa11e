/*
 * A LoadingImage sized from the display alone: the screen width minus marginDp converted to
 * pixels, with the height at 120/250 of that width.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class BarcodeImage extends LoadingImage {

	/**
	 * Converted with the display density on each measure, and shared by all instances.
	 */
	public static int marginDp = 76;

	public BarcodeImage(Context context) {
		super(context);
	}

	public BarcodeImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BarcodeImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources res = getResources();
		DisplayMetrics m = res.getDisplayMetrics();
		int wms = m.widthPixels - (int) (marginDp * m.density);
		// At 1080 px and density 3: 1080 - 228 = 852 wide, and 852 * 120 / 250 = 408 tall after
		// integer division.
		int hms = wms * 120 / 250;
		setMeasuredDimension(wms, hms);
	}

}
