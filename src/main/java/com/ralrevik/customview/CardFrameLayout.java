/*
 * A FrameLayout measured to the screen width minus a hard-coded 30 dp, with its height at 422/640
 * of that width. This is the same sizing CardImage uses at its default margin.
 */
package com.ralrevik.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

public class CardFrameLayout extends FrameLayout {
	public CardFrameLayout(Context context) {
		super(context);
	}

	public CardFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CardFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources res = getResources();
		DisplayMetrics m = res.getDisplayMetrics();
		int wms = m.widthPixels - (int) (m.density * 30);
		// At 1080 px and density 3: width 1080 - 90 = 990, height 990 * 422 / 640 = 652 after
		// integer division.
		int hms = wms * 422 / 640;
		setMeasuredDimension(wms, hms);
	}
}
