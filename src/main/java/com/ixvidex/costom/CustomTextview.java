/*
 * A TextView that keeps, in iDownTime, the elapsedRealtime of its last ACTION_DOWN. The value is 0
 * before any touch, and other code can read it to measure how long a press lasted.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomTextview extends TextView {
	
	public long 	   iDownTime = 0;
	public CustomTextview(Context context) {
        super(context);
    }
     
    public CustomTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
     
    public CustomTextview(Context context, AttributeSet attrs, int defStyle)  {
        super(context, attrs, defStyle);
    }
 
    
	public boolean  onTouchEvent (MotionEvent event)
	{
		// getAction is compared as is, so only the first pointer's down matches.
		// ACTION_POINTER_DOWN does not update the time.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			iDownTime = SystemClock.elapsedRealtime();
		}
		
		return super.onTouchEvent(event);
	}
	
}
