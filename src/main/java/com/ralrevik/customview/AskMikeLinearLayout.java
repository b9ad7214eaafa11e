/*
 * A LinearLayout measured exactly like AskMikeImage: display width wide, display width over
 * AskMikeImage.widthDivisor tall. A static helper returns that same height from any Context.
 */
package com.ralrevik.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AskMikeLinearLayout extends LinearLayout {
	public AskMikeLinearLayout(Context context) {
		super(context, null);
	}

	public AskMikeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@SuppressLint("NewApi")
	public AskMikeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure runs first so the children get measured; the override then replaces only
		// this layout's own size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Resources r = this.getResources();
		int displayWidth = r.getDisplayMetrics().widthPixels;
		setMeasuredDimension(displayWidth , displayWidth / AskMikeImage.widthDivisor);
	}

	/**
	 * Returns the value onMeasure uses as the height, for example 1080 / 5 = 216 on a 1080 px
	 * display.
	 */
	public static int getScaledWidth(Context context) {
		Resources r = context.getResources();
		int displayWidth = r.getDisplayMetrics().widthPixels;
		return displayWidth / AskMikeImage.widthDivisor;
	}
	
}
