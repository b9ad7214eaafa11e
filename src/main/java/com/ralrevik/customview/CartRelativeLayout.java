/*
 * A LinearLayout whose height is CartLineLayout's card height plus 20 dp. Its width is the display
 * width plus the text width of its first Button child, minus 20 dp. That button width is measured
 * once and kept in a static field that every instance shares.
 */
package com.ralrevik.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CartRelativeLayout extends LinearLayout {

	public static int marginDp = 76;
	/**
	 * Zero means not yet measured. This class only writes it after finding a Button; resetting it
	 * to 0 makes the next getButtonWidth measure again.
	 */
	public static int cachedButtonWidth = 0;

	public CartRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CartRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Measures the first Button child's text with a default-typeface Paint at the button's text
	 * size, then adds its horizontal padding plus 10 px. With no Button child it returns 0 and
	 * caches nothing, so the next call tries again.
	 */
	public int getButtonWidth() {
		if (cachedButtonWidth == 0) {
			int buttonWidth = 0;
			final int childrenCount = getChildCount();
			for (int childViewIndex = 0; childViewIndex < childrenCount; childViewIndex++) {
				final View view = getChildAt(childViewIndex);

				// hijack the first buy button we encounter as reference.
				if (view instanceof Button) {
					final Button button = (Button) view;

					Paint paint = new Paint();
					paint.setTextSize(button.getTextSize());
					paint.setTypeface(Typeface.DEFAULT);
					paint.setStrokeWidth(0);
					paint.setStyle(Paint.Style.STROKE);
					paint.setTextAlign(Paint.Align.LEFT);
					int w2 = (int) paint.measureText(button.getText().toString());
					w2 += button.getPaddingLeft() + button.getPaddingRight();
					buttonWidth = w2 + 10;
					cachedButtonWidth = w2 + 10;
					break;
				}
			}
			return buttonWidth;
		}

		return cachedButtonWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources res = getResources();
		DisplayMetrics m = res.getDisplayMetrics();
		int wms = m.widthPixels - (int) (marginDp * m.density);
		wms = wms / 2;
		int hms = wms * 178 / 140;
		// At 1080 px, density 3 and a button width of 200: width 1080 + 200 - 60 = 1220, height
		// 541 + 60 = 601.
		setMeasuredDimension(m.widthPixels + getButtonWidth() - (int) (20 * m.density), (int) (20 * m.density + hms));
	}

}
