/*
 * Touch handling is split in two. onInterceptTouchEvent records where a gesture starts, picks the
 * row under it and decides when a drag becomes a horizontal swipe. onTouchEvent then scrolls that
 * row's content and, on release, snaps it open or shut. openedView carries the one open row from
 * gesture to gesture, so a touch on any other row first closes it.
 */
package com.ralrevik.playe.userprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose rows slide left under a horizontal drag to show the actions on their right. The
 * width shown is the fixed right view width, or, when that is 0, the width the callback measures
 * on the row. A footer row slides only when allowed.
 */
public class AddressSwipeListView extends ListView {

	public interface SwipeWidthCallback {
		int measureRightView(View itemView);
	}

	/**
	 * Width of the revealed actions in pixels. A value of 0 or less hands the choice to
	 * widthCallback (see widthFor); with no callback as well, rows cannot slide at all.
	 */
	private int rightViewWidth;
	private boolean footerViewCanSwipe = true;
	private SwipeWidthCallback widthCallback;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean swiping;
	private View touchedView;
	private View openedView;

	public AddressSwipeListView(Context context) {
		this(context, null);
	}

	public AddressSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRightViewWidth(int width) {
		rightViewWidth = width;
	}

	public void setFooterViewCanSwipe(boolean canSwipe) {
		footerViewCanSwipe = canSwipe;
	}

	public void setParams(SwipeWidthCallback callback) {
		widthCallback = callback;
	}

	private int widthFor(View row) {
		if (rightViewWidth > 0) {
			return rightViewWidth;
		}
		return widthCallback == null ? 0 : widthCallback.measureRightView(row);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			touchedView = null;
			int position = pointToPosition((int) downX, (int) downY);
			// Footer rows take the last getFooterViewsCount positions. For example, with getCount
			// 8 and one footer, position 7 is the footer and is skipped unless footerViewCanSwipe
			// is set.
			if (position != INVALID_POSITION
					&& (footerViewCanSwipe || position < getCount() - getFooterViewsCount())) {
				// pointToPosition counts adapter positions while getChildAt counts visible
				// children, so the first visible position is subtracted: position 12 with 10 first
				// visible is child 2.
				touchedView = getChildAt(position - getFirstVisiblePosition());
			}
			if (openedView != null && openedView != touchedView) {
				openedView.scrollTo(0, 0);
				openedView = null;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && touchedView != null) {
			float dx = ev.getX() - downX;
			// The drag must pass the system touch slop and be more horizontal than vertical, so
			// vertical scrolling stays with the ListView. Returning true sends the rest of the
			// gesture to onTouchEvent.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swiping || touchedView == null) {
			return super.onTouchEvent(ev);
		}
		int width = widthFor(touchedView);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// An open row starts from its full width, so a drag to the right closes it. For
			// example, with width 200 and the finger 50 px right of downX, x is 150; the clamp
			// keeps it within 0..width.
			int start = touchedView == openedView ? width : 0;
			int x = (int) (start + downX - ev.getX());
			touchedView.scrollTo(Math.max(0, Math.min(width, x)), 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Past half the width the row stays open, else it slides back.
			if (touchedView.getScrollX() > width / 2) {
				touchedView.scrollTo(width, 0);
				openedView = touchedView;
			} else {
				touchedView.scrollTo(0, 0);
				openedView = null;
			}
			swiping = false;
			return true;
		}
		// Other actions during a swipe are swallowed so that the ListView does not act on them.
		return true;
	}
}
