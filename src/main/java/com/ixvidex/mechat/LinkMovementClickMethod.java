/*
 * Link movement method that fires a ClickableSpan only when the finger lifts within CLICK_DELAY
 * milliseconds of pressing on it. A press selects the link's text; a release on a link always
 * consumes the event, even when it is too late to fire the click. Touches outside any link clear
 * the selection and get the default handling. One shared instance is handed out by getInstance.
 */
package com.ixvidex.mechat;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkMovementClickMethod extends LinkMovementMethod {

	/**
	 * Time of the last press on a link. It is shared by every TextView that uses the singleton.
	 */
	private long lastClickTime;
	/**
	 * Maximum press duration, in milliseconds, that still counts as a click.
	 */
	private static final long CLICK_DELAY = 200;

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			// Converts the touch point to layout coordinates by removing the padding and adding
			// the scroll; for example, x 50 with left padding 10 and scrollX 0 gives 40.
			int x = (int) event.getX();
			int y = (int) event.getY();
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			// The line is found from y, then the character offset from x; getSpans(off, off)
			// returns the spans covering that offset.
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
			// When spans overlap, only the first one returned is used.
			if (links.length != 0) {
				// only a short tap (release soon after press) triggers the link
				if (action == MotionEvent.ACTION_UP) {
					long currentTime = System.currentTimeMillis();
					// For example, a press at time t and a release at t+150 fire the link, while a
					// release at t+250 does nothing.
					if (currentTime - lastClickTime < CLICK_DELAY) {
						links[0].onClick(widget);
					}
				} else if (action == MotionEvent.ACTION_DOWN) {
					// The press highlights the link's full span and records the start time of the
					// press.
					Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
							buffer.getSpanEnd(links[0]));
					lastClickTime = System.currentTimeMillis();
				}
				// Returning true keeps the superclass from also handling presses and releases on
				// links.
				return true;
			} else {
				// A touch away from links drops any highlight left by an earlier press, and then
				// falls through to the default handling.
				Selection.removeSelection(buffer);
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}

	private static LinkMovementClickMethod sInstance;

	/**
	 * Created lazily on the first call; every later caller gets the same instance and its shared
	 * lastClickTime.
	 */
	public static LinkMovementClickMethod getInstance() {
		if (sInstance == null)
			sInstance = new LinkMovementClickMethod();

		return sInstance;
	}
}
