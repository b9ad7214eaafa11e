/*
 * A TextView that measures as a square whose side is the larger of its normal measured width and
 * height. For example, 40x24 becomes 40x40.
 */
package com.ixvidex.costom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CircleTextView extends TextView {

	public CircleTextView(Context context) {
		super(context);
	}

	public CircleTextView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@SuppressLint("NewApi")
	public CircleTextView(Context context, AttributeSet attr, int nStyle) {
		super(context, attr, nStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int nSize = Math.max(getMeasuredWidth(),getMeasuredHeight());

		setMeasuredDimension(nSize, nSize);
	}
}
