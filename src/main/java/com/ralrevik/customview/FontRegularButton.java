/*
 * Buttons keep the platform button style but use the plain sans-serif face.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button drawn in the regular weight of the default sans-serif face.
 */
public class FontRegularButton extends Button {

	public FontRegularButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
	}

	public FontRegularButton(Context context, AttributeSet attrs) {
		// Passing buttonStyle keeps the default button background; a 0 here would drop it.
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public FontRegularButton(Context context) {
		this(context, null);
	}
}
