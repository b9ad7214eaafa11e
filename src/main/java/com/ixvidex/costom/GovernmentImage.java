/*
 * A square image view whose side is a quarter of the screen width, measured the same way whatever
 * the parent asks for. It clears its drawable when detached from the window.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class GovernmentImage extends LoadingImage 
{	
	/**
	 * Public, static and mutable, shared by all instances; nothing in this class reads it.
	 */
	public static int iSpage = 76;
	
	public GovernmentImage(Context context)
	{
		super(context);
	}
	
	public GovernmentImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
    }

    public GovernmentImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        setImageDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);   
        DisplayMetrics disPlayMetrics = getResources().getDisplayMetrics();
        int w_h = (disPlayMetrics.widthPixels / 4);
        //按照宽：高的比例 = 1 ：1
        setMeasuredDimension(w_h, w_h);
    }
}
