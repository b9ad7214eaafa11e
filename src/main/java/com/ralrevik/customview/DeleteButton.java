/*
 * A Button whose width is its own text width plus padding and 10 px. Its height is half the
 * display width, less marginDp, at 178:140, matching CartLineLayout. The text width is measured
 * once and kept in a static field that all DeleteButton instances share.
 */
package com.ralrevik.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

public class DeleteButton extends Button {

	public static int marginDp = 76;
	/**
	 * Zero means not yet measured; once set, every DeleteButton returns this value whatever its
	 * own text.
	 */
	private static int cachedWidth = 0;

	public DeleteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public DeleteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getButtonWidth() {
		if (cachedWidth == 0) {
			Paint paint = new Paint();
			paint.setTextSize(this.getTextSize());
			paint.setTypeface(Typeface.DEFAULT);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextAlign(Paint.Align.CENTER);
			// For example, text 90 px wide with 20 px of padding on each side gives 90 + 40 + 10 =
			// 140.
			int w2 = (int) paint.measureText(this.getText().toString());
			w2 += getPaddingLeft() + getPaddingRight();
			w2 += 10;
			cachedWidth = w2;
			return w2;
		} else {
			return cachedWidth;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources res = getResources();
		DisplayMetrics m = res.getDisplayMetrics();
		int wms = m.widthPixels - (int) (marginDp * m.density);
		wms = wms / 2;
		// At 1080 px and density 3 this gives 541, the same height as CartLineLayout.
		int hms = wms * 178 / 140;

		final int width = getButtonWidth();
		// A zero width keeps the size super.onMeasure gave.
		if (width != 0) {
			setMeasuredDimension(width, hms);
		}
	}

}
