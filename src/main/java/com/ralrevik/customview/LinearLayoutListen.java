/*
 * Reports each size change of this LinearLayout to a single registered listener, after the normal
 * handling, so a caller can react when the available width or height changes.
 */
package com.ralrevik.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutListen extends LinearLayout{
	public LinearLayoutListen(Context context) {
		super(context);
	}

	public LinearLayoutListen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public LinearLayoutListen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private OnHeightChangeListener listener;

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		// The call goes out only while a listener is set, and it passes the new and old sizes in
		// the same order as onSizeChanged.
		if (listener != null) {
			listener.onSizeChanged2(xNew, yNew, xOld, yOld);
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setOnHeightChangeListen(OnHeightChangeListener listener){
		this.listener=listener;
	}
	 public interface OnHeightChangeListener {
         public void onSizeChanged2(int xNew, int yNew, int xOld, int yOld);
     }
}
