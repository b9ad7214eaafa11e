package com.elvalia.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * The root of a window added straight to the WindowManager (chat toast, notification). Such a
 * window has no activity to take the back key, so a released back key is handed to the
 * OnWinQuitListener, which removes the window.
 */
public class KeyBackLineLayout extends LinearLayout {

	public interface OnWinQuitListener {
		void onWinQuit();
	}

	private OnWinQuitListener winQuitListener;

	public KeyBackLineLayout(Context context) {
		super(context);
	}

	public KeyBackLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyBackLineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnWinQuitListen(OnWinQuitListener listener) {
		this.winQuitListener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && winQuitListener != null) {
			// Down and up are both taken, and only the release quits.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				winQuitListener.onWinQuit();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
