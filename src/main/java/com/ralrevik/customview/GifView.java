package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Slider image. While it is not displaying, or once destroyed, it draws nothing; otherwise it
 * draws as a recycleCbImageView, asking its owner to rebind a missing bitmap.
 */
public class GifView extends recycleCbImageView {
	private boolean displaying = true;
	private boolean destroyed = false;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDisplaying(boolean displaying) {
		this.displaying = displaying;
	}

	public void setDestory(boolean destroyed) {
		this.destroyed = destroyed;
		if (!destroyed) {
			displaying = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (destroyed || !displaying) {
			return;
		}
		super.onDraw(canvas);
	}
}
