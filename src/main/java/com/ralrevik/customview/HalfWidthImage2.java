package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Square image as wide as a HalfWidthImage, for the rows whose art is not box art.
 */
public class HalfWidthImage2 extends LoadingImage {

	public HalfWidthImage2(Context context) {
		super(context);
	}

	public HalfWidthImage2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HalfWidthImage2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = HalfWidthImage.getImageWidth(getContext());
		setMeasuredDimension(w, w);
	}
}
