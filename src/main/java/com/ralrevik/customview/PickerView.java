/*
 * Draws a vertical wheel of strings: the one at selectedIndex sits at the center, and the others
 * above and below it shrink and fade with their distance from the center. Scrolling rotates the
 * item list rather than moving selectedIndex. A drag adds to offset, and once offset passes half a
 * row, shiftUp or shiftDown moves one item and offset is pulled back by a row. On release, a Timer
 * ticks every 10 ms through handler, easing offset toward zero, and then reports the centered
 * item. Nothing is drawn until onMeasure has sized the text.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {

    // text
    private int selectedIndex = 0;           // 选中条目的索引
    /**
     * onMeasure recomputes both sizes from the measured height, replacing these starting values.
     */
    private float maxTextSize = 80.0f;       // 文本最大字体
    private float minTextSize = 40.0f;       // 文本最小字体

    // alpha
    private float maxAlpha = 255.0f;         // 最大透明度
    private float minAlpha = 120.0f;         // 最小透明度

    // color
    private int defaultColor = 0xFF333333;   // 默认文本色
    private int selectedColor = defaultColor;
    private int normalColor = defaultColor;

    // data
    private List<Item> items;                // 存放列表的数据

    // tools
    private Paint paint;                     // 画笔工具

    private int viewWidth;                   // 绘制宽
    private int viewHeight;                  // 绘制高

    private Context context;

    private ScrollTask scrollTask;
    private Timer timer;
    private Object tag;
    private OnItemSelectedListener listener;

    private float lastTouchY;                // 上次击打的点Y坐标
    /**
     * Vertical drag distance in px not yet turned into a rotation; a positive value moves the
     * items down.
     */
    private float offset = 0;                // Y轴偏移量
    /**
     * Set only by onMeasure, never by setData.
     */
    private boolean ready = false;           // 当数据改变后数据的准备初始化状态
    /**
     * By default maxTextSize = viewHeight / 4 and minTextSize = viewHeight / 8, e.g. 400 px high →
     * 100 and 50.
     */
    private float maxSizeDivisor = 4.0f;     // 文本默认最大的尺寸的分割量
    private float minSizeDivisor = 8.0f;     // 文本默认最小尺寸的分割量

    public void setColors(int normalTextColor, int selectedTextColor) {
        normalColor = normalTextColor;
        selectedColor = selectedTextColor;
    }

    /**
     * Replaces any earlier listener; tag is passed back unchanged on every notification.
     */
    public void setOnPickerSelectListener(OnItemSelectedListener listener, Object tag) {
        this.tag = tag;
        this.listener = listener;
    }

    private void notifySelected() {
        // Reports Item.index, the item's position in the list given to setData, which does not
        // change when the list rotates.
        if(listener != null && items.size() > 0) {
            Item item = items.get(selectedIndex);
            listener.onItemSelected(item.index, item.text, tag);
        }
    }

    public static interface OnItemSelectedListener {
        public void onItemSelected(int index, String text, Object tag);
    }

    /**
     * The same selection under the name onItemSelected2, for a listener that already has an
     * onItemSelected of its own.
     */
    public static interface OnItemSelectListener2 extends OnItemSelectedListener {
        public void onItemSelected2(int which, String data, Object extra);

        /**
         * Turns the onItemSelected call that PickerView makes into a call to onItemSelected2.
         */
        public default void onItemSelected(int index, String text, Object tag) {
            onItemSelected2(index, text, tag);
        }
    }

    public void setData(List<String> items) {
        // A null list leaves the picker empty. Otherwise the middle item, at size/2, is centered,
        // e.g. 5 items → slot 2.
        this.items.clear();
        selectedIndex = 0;
        if(items!=null) {
            for (int i=0; i<items.size(); i++) {
                Item item = new Item();
                item.index = i;
                item.text = items.get(i);
                this.items.add(item);
            }
            selectedIndex = items.size()/2;
        }

        invalidate();
    }

    public void setSelected(int index) {
        // -1 selects the first original item.
        if(index==-1) {
            index = 0;
        }

        if (items.size()==0) {
            return;
        }

        // 定位于选中的index
        while(true) {
            // Rotates one step at a time until the centered item's original index equals index.
            // Example: items 0..4, center slot 2, index 4: shiftUp twice gives 2,3,4,0,1 with 4
            // centered. The listener is not called.
            int dstIndex = items.get(selectedIndex).index;
            int d = dstIndex - index;
            if (d > 0) {
                shiftDown();
            } else if(d < 0) {
                shiftUp();
            } else {
                break;
            }
        }

        invalidate();
    }

    private void shiftUp() {
        // Moves the first item to the end, so the item below the center takes the center slot.
        Item item = items.get(0);
        items.remove(0);
        items.add(item);
    }

    private void shiftDown() {
        // Moves the last item to the front, so the item above the center takes the center slot.
        Item item = items.get(items.size()-1);
        items.remove(items.size()-1);
        items.add(0, item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        maxTextSize = viewHeight / maxSizeDivisor;
        minTextSize = viewHeight / minSizeDivisor;

        ready = true;
        invalidate();
    }

    public PickerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setSizeDivisors(float max, float min) {
        maxSizeDivisor = max;
        minSizeDivisor = min;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    @SuppressWarnings("deprecation")
	private void init() {
        timer = new Timer();
        items = new ArrayList<Item>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(defaultColor);
        try {
        	// If the font asset fails to load, the default typeface is kept.
        	Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/OpenSans-Regular.ttf");
            paint.setTypeface(typeface);
        } catch (Exception e) {
        }
        
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 数据准备好以后再绘制
        if(ready) {
            drawItems(canvas);
        }
    }

    /**
     * 绘制文本元素
     */
    private void drawItems(Canvas canvas) {
        // 选中条目是依靠画布偏移控制
        float scale = computeScale(viewHeight / 4.0f, offset);
        // computeScale falls from 1 at the center to 0 at a quarter of the height. Example: height
        // 400, offset 50 → scale 0.75, size 50 × 0.75 + 50 = 87.5, alpha 221.
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + offset);

        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Shifting by the mean of top and bottom centers the glyphs vertically on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        // 绘制选中行
        if (items != null && selectedIndex>=0 && items.size() > selectedIndex) {
            String item = items.get(selectedIndex).text;
            paint.setColor(selectedColor);
            // setColor also replaces the alpha, so alpha is set again after it.
            paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
            canvas.drawText(item, x, baseline, paint);
        }


        // Draws every remaining item above the center, then every one below; rows far from the
        // center get the minimum size and alpha.
        for (int i = 1; (selectedIndex - i) >= 0; i++) {
            drawItem(canvas, i, -1);
        }


        // 往下绘制
        for (int i = 1; (selectedIndex + i) < items.size(); i++) {
            drawItem(canvas, i, +1);
        }
    }

    /**
     * 绘制单个文本条目
     */
    private void drawItem(Canvas canvas, int rowNumber, int type) {
        // Rows are 2.8 × minTextSize apart. Example on a 400 px view: minTextSize 50, row 1 above
        // (type −1), offset 30 → d = 140 − 30 = 110, y = 200 − 110 = 90, and scale is clamped to
        // 0.
        float distance = 2.8f * minTextSize * rowNumber;

        float d = distance + (type * offset);
        float scale = computeScale(viewHeight / 4.0f, d);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        if(size < minTextSize) {
            size = minTextSize;
        }
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        float y = (float) (viewHeight / 2.0 + type * d);

        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));

        // 根据Item和偏移量计算需要绘制的条目
        String item = items.get(selectedIndex + type * rowNumber).text;
        paint.setColor(normalColor);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));
        canvas.drawText(item, (float) (viewWidth / 2.0), baseline, paint);
    }

    /**
     * 计算距离中心的缩放
     */
    private float computeScale(float x, float y) {
        // 1 − (y/x)², clamped at 0, so the result stays within 0..1 and the sign of y does not
        // matter.
        float scale = (float) (1 - Math.pow(y / x, 2));
        scale = scale < 0 ? 0 : scale;
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                onTouchDown(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                onTouchUp(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onTouchMove(event);
                break;
            }
        }
        // Consumes every event so the view keeps receiving the gesture's moves and its release.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        // A new touch stops any settle in progress, and the drag continues from the current
        // offset.
        if(scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // 按下后记录Y轴的绝对点
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        // 滚动偏移
        offset += (event.getY() - lastTouchY);

        // Past half a row (1.4 × minTextSize), the list rotates one step and offset loses a full
        // row. Example: minTextSize 50, offset 75 > 70 → shiftDown, offset −65.
        if (items.size() > 0 && offset > minTextSize * 2.8f / 2.0f) {
            shiftDown();
            offset -= minTextSize * 2.8f;
        } else if (items.size() > 0 && offset < -2.8f * minTextSize / 2.0f) {
            shiftUp();
            offset += minTextSize * 2.8f;
        }

        lastTouchY = event.getY();

        // 重绘
        invalidate();
    }

    class ScrollTask extends TimerTask {
        Handler handler;
        public ScrollTask(Handler handler) {
            this.handler = handler;
        }
        /**
         * Runs on the Timer thread; posting a message moves the offset change and redraw onto the
         * handler's thread.
         */
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    Handler handler = new Handler() {
		public void handleMessage(Message msg) {
            if (Math.abs(offset) < 2.0f) {
                offset = 0;
                // Checking scrollTask means a tick still queued after cancellation skips the
                // notification, so it is sent once per settle.
                if(scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                // Moves offset 2 px toward zero on each tick, e.g. 7 → 5 → 3 → 1, after which it
                // snaps to 0.
                offset = offset - offset / Math.abs(offset) * 2;
            }

            invalidate();
        }
    };


    private void onTouchUp(MotionEvent event) {
        // With no movement there is no settle and no notification.
        if (Math.abs(offset) < 0.0001) {
            offset = 0;
            return;
        }

        if(scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        scrollTask = new ScrollTask(handler);
        timer.schedule(scrollTask, 0, 10);
    }

    class Item {
        int index;
        String text;
    }

}
