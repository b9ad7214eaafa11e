/*
 * A ListView that measures itself tall enough for all of its rows, so it can sit inside another
 * scrolling container.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewInScrollView extends ListView {

	public ListViewInScrollView(Context context) {
		super(context);
	}
	
	public ListViewInScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is the largest size that fits the size bits of a MeasureSpec. With AT_MOST, it
        // makes ListView add up the height of every row instead of limiting itself.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2,  
                MeasureSpec.AT_MOST);  
        super.onMeasure(widthMeasureSpec, expandSpec);  
    }
	
}
