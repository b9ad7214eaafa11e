/*
 * An EditText subclass that passes each of the three standard view constructors straight to
 * EditText.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiEdit extends EditText {
	private StringBuilder sBuilder = new StringBuilder();

	public EmojiEdit(Context context) {
		super(context);
	}

	public EmojiEdit(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public EmojiEdit(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
}
