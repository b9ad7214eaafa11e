/*
 * An ImageView whose measured size ignores the parent's specs. It is always the full display width
 * wide and that width divided by the shared widthDivisor tall.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AskMikeImage extends ImageView {
	/**
	 * Public, static and mutable, and read on every measure by several views in this package, so
	 * changing it resizes all of them; zero would make those measures divide by zero.
	 */
	public static int widthDivisor = 5;

	public AskMikeImage(Context context) {
		super(context);
	}

	public AskMikeImage(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AskMikeImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Resources r = this.getResources();
		int displayWidth = r.getDisplayMetrics().widthPixels;
		// On a 1080 px wide display with divisor 5 this measures 1080 by 216.
		setMeasuredDimension(displayWidth , displayWidth / widthDivisor);
	}
}
