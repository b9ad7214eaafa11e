/*
 * Nothing shows until show() is called: the constructor only picks the tab view at index and hides
 * the badge. show() wraps the tab the first time, then sets the badge's gravity from the position
 * chosen before the call, falling back to top right for any unknown value.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * A small text shown over one tab of a TabWidget. On first show the tab view is wrapped in a
 * FrameLayout, in the same place, that holds the tab and this badge.
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private final View target;
	private int badgePosition = POSITION_TOP_RIGHT;
	/**
	 * Set after the first wrap, so later show() calls only place and reveal the badge instead of
	 * nesting a new frame each time.
	 */
	private boolean attached = false;

	public BadgeView(Context context, TabWidget target, int index) {
		super(context);
		this.target = target.getChildTabViewAt(index);
		setTextColor(Color.WHITE);
		setVisibility(View.GONE);
	}

	public void setBadgePosition(int position) {
		this.badgePosition = position;
	}

	public void show() {
		if (!attached && target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			// The slot and layout params are read before removal, so the frame takes the tab's
			// place and size in the row.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(getContext());
			container.addView(target);
			container.addView(this);
			parent.addView(container, index, params);
			attached = true;
		}
		// Params are rebuilt on every show(), so a setBadgePosition() made since the last show
		// takes effect.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		switch (badgePosition) {
			case POSITION_TOP_LEFT:
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				break;
			case POSITION_BOTTOM_LEFT:
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				break;
			case POSITION_BOTTOM_RIGHT:
				lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				break;
			case POSITION_CENTER:
				lp.gravity = Gravity.CENTER;
				break;
			default:
				lp.gravity = Gravity.RIGHT | Gravity.TOP;
				break;
		}
		setLayoutParams(lp);
		setVisibility(View.VISIBLE);
	}
}
