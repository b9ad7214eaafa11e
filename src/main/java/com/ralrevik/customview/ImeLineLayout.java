package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard opens or closes, seen as its own
 * height shrinking or growing by more than a quarter of the screen.
 */
public class ImeLineLayout extends LinearLayout {
	public interface ImeChangeListener {
		public void onImeChanged(boolean bShow);
	}

	private ImeChangeListener listener;

	public ImeLineLayout(Context context) {
		super(context);
	}

	public ImeLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnImeChangeListen(ImeChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int threshold = getResources().getDisplayMetrics().heightPixels / 4;
		if (listener != null && oldh > 0 && Math.abs(oldh - h) > threshold) {
			listener.onImeChanged(h < oldh);
		}
	}
}
