/*
 * Builds one child per adapter row and lays the children side by side, shifted left by
 * scrollOffset. rebuild recreates all children only when dataChanged is set, which happens on a
 * new adapter or an adapter change notice. rebuild runs from onMeasure, and only when the height
 * is not exact, and again from onLayout. The gesture detector sees every touch; a drag calls
 * scrollBy, which clamps the offset and requests a new layout, and a tap is matched to a child by
 * its x position.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list laid out left to right that scrolls sideways. Every row of the adapter is a child (the
 * lists shown here are short: thumbnails, sticker types, avatars), and a tap on a row reports it
 * to the item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Pixels the content is shifted left. At 0 the first row starts at the left padding; scrollBy
	 * keeps it between 0 and the content width minus the view width.
	 */
	private int scrollOffset = 0;
	/**
	 * Starts true so that the first measure or layout creates the children.
	 */
	private boolean dataChanged = true;
	private final GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A change keeps the scroll position; scrollBy clamps it again at the next drag.
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			scrollOffset = 0;
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown lets the detector follow the gesture, so it goes on
				// to report scrolls and taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the last x minus the current x, so a finger moving left gives a
				// positive value and the rows move left.
				scrollBy((int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Child i is adapter row i because rebuild adds one child per row in order. A tap
				// in the padding or past the last row returns false.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollOffset = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Moves the rows by dx pixels, kept between the first row's start and the last row's end. */
	private void scrollBy(int dx) {
		// The last child's right edge is already shifted by -scrollOffset, so adding it back gives
		// the unscrolled width. For five rows 100 px wide, with no padding, a view 300 px wide and
		// an offset of 50: 450 + 50 = 500, maxOffset is 200, and a dx of 300 stops at 200.
		int contentWidth = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() + scrollOffset : 0;
		int maxOffset = Math.max(0, contentWidth - getWidth());
		scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset + dx));
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With an exact height, the height from super is kept; otherwise the children are built
		// here, and the tallest one sets the height.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null) {
			rebuild();
			int h = 0;
			for (int i = 0; i < getChildCount(); i++) {
				h = Math.max(h, getChildAt(i).getMeasuredHeight());
			}
			setMeasuredDimension(getMeasuredWidth(), h + getPaddingTop() + getPaddingBottom());
		}
	}

	private void rebuild() {
		if (!dataChanged) {
			return;
		}
		dataChanged = false;
		// Every child is dropped and getView is called again with no view to reuse.
		removeAllViewsInLayout();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				// WRAP_CONTENT by MATCH_PARENT is used only when the adapter's view has no params
				// of its own.
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
			// Both specs are UNSPECIFIED, so each row takes the size it wants and the params play
			// no part in measuring it.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		rebuild();
		int x = getPaddingLeft() - scrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(x, getPaddingTop(), x + w, getPaddingTop() + child.getMeasuredHeight());
			x += w;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first; the detector still sees it, and the event counts as
		// handled if either one took it.
		boolean handled = super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev) || handled;
	}
}
