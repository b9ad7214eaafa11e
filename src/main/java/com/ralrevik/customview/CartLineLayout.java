/*
 * A LinearLayout sized from the display. Its height comes from half the display width, less
 * marginDp, at a 178:140 ratio. Its width is simply half the display minus 10 dp.
 */
package com.ralrevik.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class CartLineLayout extends LinearLayout {

	public static int marginDp = 76;

	public CartLineLayout(Context context) {
		super(context);
	}

	public CartLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CartLineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources res = getResources();
		DisplayMetrics m = res.getDisplayMetrics();
		int wms = m.widthPixels - (int) (marginDp * m.density);
		wms = wms / 2;
		// At 1080 px and density 3: (1080 - 228) / 2 = 426, then 426 * 178 / 140 = 541 tall.
		int hms = wms * 178 / 140;
		// The width does not use wms: 1080 / 2 - 30 = 510.
		setMeasuredDimension(m.widthPixels / 2 - (int) (10 * m.density), hms);
	}
}
