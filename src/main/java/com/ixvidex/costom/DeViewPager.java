/*
 * A ViewPager that always measures as the screen width by half the screen width, whatever the
 * parent asks for. On a 1080 px-wide screen it is 1080x540.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class DeViewPager extends ViewPager
{

    public DeViewPager(Context context)
    {
        super(context);
    }
    
    public DeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super still runs so the pages get measured; only its final size is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        DisplayMetrics disPlayMetrics = getResources().getDisplayMetrics();
        //按照宽：高的比例 = 2 ：1
        setMeasuredDimension(disPlayMetrics.widthPixels,disPlayMetrics.widthPixels/2); 
    }
}
