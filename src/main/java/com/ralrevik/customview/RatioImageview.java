/*
 * An ImageView whose one unconstrained side is derived from the other through ratio. The ratio is
 * read from the RatioImageview styleable or set with setRatio.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralrevik.playe.R;

public class RatioImageview extends ImageView {

	/**
	 * Height divided by width; zero means unset.
	 */
	private float ratio;

	public RatioImageview(Context context) {
		super(context);
	}

	public RatioImageview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RatioImageview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context
				.obtainStyledAttributes(attrs, R.styleable.RatioImageview);
		ratio = ta.getFloat(0, 0);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// With an exact width, height = width × ratio rounded, e.g. 300 × 0.5 → 150. With an exact
		// height, width = height / ratio rounded. Any other mix of modes, or a ratio of 0, throws
		// during measure.
		if ((widthMode == MeasureSpec.EXACTLY)
				&& (heightMode != MeasureSpec.EXACTLY) && (ratio != 0)) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					(int) (widthSize * ratio + 0.5f), MeasureSpec.EXACTLY);
		} else if ((heightMode == MeasureSpec.EXACTLY)
				& (ratio != 0) & (widthMode != MeasureSpec.EXACTLY)) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					(int) (heightSize / ratio + 0.5f), MeasureSpec.EXACTLY);
		} else {
			throw new RuntimeException("height or widht size must exactly");
		}

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Takes effect on the next measure pass; this method does not request one.
	 */
	public void setRatio(float ratio) {
		this.ratio = ratio;
	}
}
