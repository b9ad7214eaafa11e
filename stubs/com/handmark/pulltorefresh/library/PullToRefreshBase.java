/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh), which
 * is not served. A small working replacement written from the app's calls: a vertical layout that
 * holds the real wrapped view between a header and a footer line; pulling past the top (or the
 * bottom) of the wrapped view, where the mode allows it, starts a refresh and calls the listener.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** The directions a refresh may start from: the top (start), the bottom (end) or both. */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permits(Mode direction) {
            return this == BOTH || this == direction;
        }
    }

    /** One call for a refresh from either end; getCurrentMode tells which. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * One call for each end. Some callers implement the same two calls under the short names
     * a (pull from start) and b (pull from end), so each full name falls back to its short one.
     */
    public interface OnRefreshListener2<V extends View> {
        default void onPullDownToRefresh(PullToRefreshBase<V> refreshView) {
            a(refreshView);
        }

        default void onPullUpToRefresh(PullToRefreshBase<V> refreshView) {
            b(refreshView);
        }

        default void a(PullToRefreshBase<V> refreshView) {
        }

        default void b(PullToRefreshBase<V> refreshView) {
        }
    }

    /** Sets the label shown under the loading line while a refresh runs. */
    public class LoadingLayoutProxy {
        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdatedLabel = label;
            if (refreshing) {
                showIndicator();
            }
        }
    }

    private final T refreshableView;
    private final TextView header;
    private final TextView footer;
    private final int pullDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private CharSequence lastUpdatedLabel;
    private boolean refreshing;
    private boolean scrollingWhileRefreshing = true;
    private boolean pulling;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
        // The wrapped view takes the layout's attributes (columns, divider, padding...); the id and
        // the visibility stay with this layout.
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        refreshableView.setVisibility(VISIBLE);
        setPadding(0, 0, 0, 0);
        header = indicator(context);
        footer = indicator(context);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private static TextView indicator(Context context) {
        TextView view = new TextView(context);
        view.setGravity(android.view.Gravity.CENTER);
        view.setVisibility(GONE);
        return view;
    }

    /** Children given in a layout go into the wrapped view (the content of a scroll view). */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        ((ViewGroup) refreshableView).addView(child, index, params);
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The end the running (or last) refresh was pulled from. */
    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return new LoadingLayoutProxy();
    }

    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        scrollingWhileRefreshing = enabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        }
        if (pulling || (refreshing && !scrollingWhileRefreshing)) {
            // the rest of a pull belongs to the refresh
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && !refreshing) {
            float dy = ev.getY() - downY;
            Mode direction = dy > 0 ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            if (Math.abs(dy) > pullDistance && mode.permits(direction)
                    && !refreshableView.canScrollVertically(dy > 0 ? -1 : 1)) {
                pulling = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                startRefresh(direction);
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startRefresh(Mode direction) {
        currentMode = direction;
        refreshing = true;
        showIndicator();
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (direction == Mode.PULL_FROM_START) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void showIndicator() {
        TextView view = currentMode == Mode.PULL_FROM_START ? header : footer;
        view.setText(lastUpdatedLabel == null ? "Loading..." : "Loading...\n" + lastUpdatedLabel);
        view.setVisibility(VISIBLE);
    }
}
