/*
 * A text span that draws its text without an underline, and also sets the link color when
 * useLinkColor is true.
 */
package com.ralrevik.customview;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class NoUnderlineSpan extends UnderlineSpan {
    private int linkColor = 0;
    private boolean useLinkColor;
    
    @Override
    public void updateDrawState(TextPaint ds) { 
    	if (useLinkColor) {
    		ds.linkColor= linkColor;
		}
    	ds.setUnderlineText(false);
        //其实如果要改变颜色 你可以设置ds.linkColor，ds.bgColor,ds.setColor()....都可以实现
    }
    
}
