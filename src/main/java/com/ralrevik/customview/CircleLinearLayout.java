/*
 * A LinearLayout forced square: after normal measurement it uses the larger of its measured width
 * and height for both sides.
 */
package com.ralrevik.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CircleLinearLayout extends LinearLayout {
  public CircleLinearLayout(Context context) {
    super(context);
  }

  public CircleLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @SuppressLint("NewApi")
  public CircleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
    // For example, 300 by 120 becomes 300 by 300, and the children keep the sizes super.onMeasure
    // gave them.
    setMeasuredDimension(size, size);
  }
}
