/*
 * An ImageView measured as the display width minus marginDp, with its height at 422/640 of that
 * width; the parent's specs are ignored.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class CardImage extends ImageView {

	/**
	 * Shared by every CardImage and read on each measure, so a change takes effect on the next
	 * layout pass.
	 */
	public static int marginDp = 30;

	/**
	 * There is no Context-only constructor, so an AttributeSet is needed, as with layout
	 * inflation.
	 */
	public CardImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources res = getResources();
		DisplayMetrics m = res.getDisplayMetrics();
		int wms = m.widthPixels - (int) (marginDp * m.density);
		int hms = wms * 422 / 640;
		setMeasuredDimension(wms, hms);
	}

}
