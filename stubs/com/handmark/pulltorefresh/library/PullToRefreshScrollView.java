/*
 * Stand-in for the pull-to-refresh library's PullToRefreshScrollView (com.handmark.pulltorefresh),
 * which is not served: a real ScrollView, made from the layout's attributes, under
 * PullToRefreshBase; the layout's child goes into it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context, attrs);
    }
}
