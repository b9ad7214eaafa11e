/*
 * Animation that slides a view in or out of a LinearLayout by moving its bottom margin over 500
 * ms.
 */
package com.ralrevik.customview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class SlideAnimation extends Animation {
	private View target = null;
	private LinearLayout.LayoutParams layoutParams = null; 
	private int startMargin = 0;
	private int endMargin = 0;
	public SlideAnimation(View target) {
		init(target,500);
	}
	
	private void init(View target,int duration){
		setDuration(duration);
		this.target = target;
		layoutParams = (LinearLayout.LayoutParams) target.getLayoutParams(); 
		startMargin =layoutParams.bottomMargin;
		// The direction comes from the current margin. At 0 the view slides out to minus its
		// height; otherwise it slides back to 0. For example, a height of 300 goes from 0 to -300
		// and is at -150 halfway.
		endMargin = startMargin == 0? -target.getHeight():0;
		this.target.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if(interpolatedTime<1.0f){
			layoutParams.bottomMargin = startMargin + (int)((endMargin - startMargin)*interpolatedTime);
			target.requestLayout();
		}else{
			layoutParams.bottomMargin = endMargin;
			target.requestLayout();
			//force dismiss
			if(endMargin != 0){
				target.setVisibility(View.GONE);
			}
		}
	}

	

	
}
