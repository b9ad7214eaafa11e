/*
 * A FontRegularTextView that always reports itself focused, so TextView behaviour that waits for
 * focus, such as marquee scrolling of ellipsized text, runs without the view really holding focus.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;

public class AlwaysMarqueeTextView extends FontRegularTextView {

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs,
                               int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}

	@Override 
	public boolean isFocused() { 
		return true; 
	}

}
