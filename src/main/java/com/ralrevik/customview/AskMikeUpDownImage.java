/*
 * An ImageView that is one widthDivisor unit tall and two units wide, whatever specs the parent
 * passes.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AskMikeUpDownImage extends ImageView {

	public AskMikeUpDownImage(Context context) {
		super(context);
	}

	public AskMikeUpDownImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AskMikeUpDownImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Resources r = this.getResources();
		int displayWidth = r.getDisplayMetrics().widthPixels;
		int unit = displayWidth / AskMikeImage.widthDivisor;
		// 432 / 216 gives a 2:1 ratio, and multiplying before dividing keeps integer precision;
		// for example, a 720 px display gives unit 144 and width 432 * 144 / 216 = 288.
		setMeasuredDimension(432 * unit / 216, unit);
	}

}
