/*
 * An image view that measures as the screen width by half the screen width and lets go of its
 * drawable when detached.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class DiscoveryImageView extends recycleCbImageView
{

	public DiscoveryImageView(Context context)
	{
		super(context);
	}
	
	public DiscoveryImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
    }


    public DiscoveryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
    /**
     * The drawable is cleared after detaching, so on reattach the view shows nothing until an
     * image is set again.
     */
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        setImageDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);   
        DisplayMetrics disPlayMetrics = getResources().getDisplayMetrics();
        //按照宽：高的比例 = 2 ：1
        setMeasuredDimension(disPlayMetrics.widthPixels,disPlayMetrics.widthPixels/2);
    }
 
}
