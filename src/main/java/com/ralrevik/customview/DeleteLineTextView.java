/*
 * Draws a line through the text when deleted is set; setDeleted() redraws the view at once. The
 * aliases set the same line style or flag.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Text with an optional strike-through line across its middle, for a price that no longer holds.
 */
public class DeleteLineTextView extends FontRegularTextView {
	private boolean deleted = false;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DeleteLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The line takes the text color at construction; a later text color change does not reach
		// it.
		linePaint.setColor(getCurrentTextColor());
		linePaint.setStrokeWidth(1);
	}

	public DeleteLineTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeleteLineTextView(Context context) {
		this(context, null, 0);
	}

	public void setDeleteLineColor(int color) {
		linePaint.setColor(color);
	}

	public void setDeleteLineWidth(float width) {
		linePaint.setStrokeWidth(width);
	}

	/**
	 * The int width goes to the float setter unchanged.
	 */
	public void setDeleteLineStyle(int color, int width) {
		setDeleteLineColor(color);
		setDeleteLineWidth(width);
	}

	public void setDeleteLine(int color, int width) {
		setDeleteLineStyle(color, width);
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
		invalidate();
	}

	public void showDeleteLine(boolean show) {
		setDeleted(show);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (deleted) {
			// The line spans the text itself, not the whole view.
			float textWidth = getPaint().measureText(getText().toString());
			float left = getCompoundPaddingLeft();
			// Vertical middle of the view, not the text baseline.
			float y = getHeight() / 2f;
			// The end is clamped to the right padding, e.g. left 10, text 200, width 150, right
			// padding 10: the line ends at 140.
			canvas.drawLine(left, y, Math.min(left + textWidth, getWidth() - getCompoundPaddingRight()), y, linePaint);
		}
	}
}
