/*
 * setProgress may be called from any thread, since it only stores the clamped value and posts a
 * redraw. onDraw then reads that value to draw a grey full ring, a coloured arc over it and the
 * centred percentage text.
 */
package com.elvalia.costom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round progress shown over a picture that is being sent or downloaded: a ring filled
 * clockwise from the top by the percentage (0 to 100), with the percentage written inside.
 */
public class RoundProgressBar extends View {
	private static final int MAX = 100;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Values outside 0 to 100 are clamped.
	 */
	public synchronized void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float ringWidth = 4 * density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Half the smaller side less half the stroke keeps the whole ring inside the view: a 100 x
		// 80 px view at density 2 gives 40 - 4 = 36.
		float radius = Math.min(cx, cy) - ringWidth / 2;
		// A view too small to hold the stroke draws nothing.
		if (radius <= 0) {
			return;
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// -90 degrees starts the arc at the top, and the sweep grows clockwise: progress 25 sweeps
		// 90 degrees, a quarter ring.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(radius * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		String text = progress + "%";
		// Moving the baseline by half of descent plus ascent centres the text vertically on cy.
		canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
