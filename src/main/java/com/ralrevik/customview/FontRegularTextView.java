/*
 * Plain text views use the sans-serif face; DeleteLineTextView builds on this class.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in the regular weight of the default sans-serif face.
 */
public class FontRegularTextView extends TextView {

	public FontRegularTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set after super, so it replaces any typeface given by XML or style.
		setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
	}

	public FontRegularTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FontRegularTextView(Context context) {
		this(context, null, 0);
	}
}
