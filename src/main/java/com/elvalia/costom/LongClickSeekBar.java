package com.elvalia.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

/**
 * The voice message bar: a SeekBar whose listener gets the bar itself, and which also reports a
 * long press (a SeekBar takes every touch for dragging, so a View long click never fires). A
 * press held still for the long-press timeout is a long press; when the listener takes it, the
 * drag of that press is cancelled.
 */
public class LongClickSeekBar extends SeekBar {

	public interface OnLongClickListener {
		boolean onSeekBarLongClick(View v);
	}

	public interface OnSeekBarChangeListener {
		void onProgressChanged(LongClickSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(LongClickSeekBar seekBar);

		void onStopTrackingTouch(LongClickSeekBar seekBar);
	}

	private OnLongClickListener longClickListener;
	private OnSeekBarChangeListener changeListener;
	private float downX;
	private float downY;
	private boolean longPressed;

	private final Runnable longPressCheck = new Runnable() {
		@Override
		public void run() {
			if (longClickListener != null && longClickListener.onSeekBarLongClick(LongClickSeekBar.this)) {
				longPressed = true;
				MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
				LongClickSeekBar.super.onTouchEvent(cancel);
				cancel.recycle();
			}
		}
	};

	public LongClickSeekBar(Context context) {
		super(context);
		init();
	}

	public LongClickSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LongClickSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (changeListener != null) {
					changeListener.onProgressChanged(LongClickSeekBar.this, progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (changeListener != null) {
					changeListener.onStartTrackingTouch(LongClickSeekBar.this);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (changeListener != null) {
					changeListener.onStopTrackingTouch(LongClickSeekBar.this);
				}
			}
		});
	}

	public void setOnSeekBarChange(OnSeekBarChangeListener listener) {
		this.changeListener = listener;
	}

	public void setOnLongSeekBarClick(OnLongClickListener listener) {
		this.longClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			longPressed = false;
			downX = event.getX();
			downY = event.getY();
			postDelayed(longPressCheck, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
				removeCallbacks(longPressCheck);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPressCheck);
			break;
		}
		// The rest of a press taken as a long press does not move the bar.
		if (longPressed) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
