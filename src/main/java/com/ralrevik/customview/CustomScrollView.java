/*
 * A single flag gates both touch paths. When it is off, the ScrollView neither intercepts touches
 * from its children nor handles them itself, while scrolling from code is not blocked.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;


/**
 * ScrollView whose scrolling can be switched off.
 */
public class CustomScrollView extends ScrollView {
  private boolean scrollingEnabled = true;

  public CustomScrollView(Context context) {
    super(context);
  }

  public CustomScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public boolean isScrollingEnabled() {
    return scrollingEnabled;
  }

  public void setEnableScrolling(boolean setScrollingEnabled) {
    scrollingEnabled = setScrollingEnabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning false lets the children keep the gesture instead of the ScrollView taking it over.
    return isScrollingEnabled() ? super.onInterceptTouchEvent(ev) : false;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Returning false for a down event means this view receives none of the rest of that gesture.
    return isScrollingEnabled() ? super.onTouchEvent(ev) : false;
  }
}
