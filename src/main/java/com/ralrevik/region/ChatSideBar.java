/*
 * Draws a vertical index strip of letters and turns a finger position into a letter. onDraw splits
 * the view height into equal slots, one per letter, and sizes the text once so it fits a slot.
 * dispatchTouchEvent maps the touch y to a slot, reports each new letter to the listener, echoes
 * it in an optional TextView and repaints with that letter highlighted. A runnable posted on the
 * Handler clears the selection 2 s after the last non-up touch; the Handler is dropped on detach
 * and recreated on attach.
 */
package com.ralrevik.region;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrevik.playe.R;

public class ChatSideBar extends View {

    private OnTouchingLetterChangedListener listener;

    /**
     * The order here is both the top-to-bottom draw order and the index space for touches; with 27
     * entries each slot is height / 27.
     */
    public static String[] letters = {"A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z", "#"};
    private int selectedIndex = -1;
    private Paint paint = new Paint();

    private TextView textView;
    private int normalColor;
    private int selectedColor;
    /**
     * Pixel text size; values below 1 mean it has not been computed yet, so onDraw measures it on
     * its first pass.
     */
    private float letterSize = 0.0F;
    private Handler handler = new Handler();
    /**
     * Posted with a 2 s delay on each touch; it checks the handler because onDetachedFromWindow
     * sets it to null.
     */
    public Runnable dismissRunnable = new Runnable() {
        public void run() {
            if (handler != null) {
                resetState();
            }
        }
    };

    public ChatSideBar(Context context) {
        super(context);
        initColors();
    }

    public ChatSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public ChatSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColors();
    }

    public void setTextView(TextView mTextView) {
        this.textView = mTextView;
    }

    private void initColors() {
        normalColor = getResources().getColor(R.color.COLOR_WHITE);
        selectedColor = getResources().getColor(R.color.COLOR_CARD_PROGRESS);
    }

    //计算文本高度
    private float measureTextHeight(String text, float textSize) {
        paint.setTextSize(textSize
                * getContext().getResources().getDisplayMetrics().density);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setFakeBoldText(true);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.LEFT);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    //计算子母大小
    private float computeLetterSize(float gap) {
        // Tries 12 dp down to 0 dp and keeps the first size whose "A" is more than 10 px shorter
        // than the slot. Example: a 40 px slot at density 2 keeps 12 dp (24 px) if that "A"
        // measures under 30 px; if no size fits, 10 dp is used.
        for (int textSize = 12; textSize >= 0; textSize--) {
            if (measureTextHeight("A", textSize) < gap - 10) {
                return textSize
                        * getContext().getResources().getDisplayMetrics().density;
            }
        }
        return 10
                * getContext().getResources().getDisplayMetrics().density;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        int letterGap = height / letters.length;

        //计算合适的子母大小
        if (letterSize < 1) {
            letterSize = computeLetterSize(letterGap);
        }

        //绘制子母
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(normalColor);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(letterSize);
            if (i == selectedIndex) {
                paint.setColor(selectedColor);
                paint.setFakeBoldText(true);
            }
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            // Centres the glyph box inside its slot; top is negative. Example: gap 40, top -25,
            // bottom 7 gives (40 - 7 - 25) / 2 + 25 = 29, so the text spans 4 to 36 within the
            // slot.
            int baseline = (letterGap - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
            float left = width / 2 - paint.measureText(letters[i]) / 2;
            canvas.drawText(letters[i], left, letterGap * i + baseline, paint);
            // Clears the colour and fake bold set for the highlighted letter so they do not carry
            // into the next letter.
            paint.reset();
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int lastIndex = selectedIndex;
        final ChatSideBar.OnTouchingLetterChangedListener listener = this.listener;
        // Scales y to a slot. Example: height 1080 and y 500 give 500 / 1080 × 27 = 12.5,
        // truncated to 12, which is "M"; out-of-range results are filtered below.
        final int index = (int) (y / getHeight() * letters.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
                resetState();
                break;
            // Every action other than up, including down, move and cancel, restarts the 2 s
            // dismiss timer.
            default:
                handler.removeCallbacks(dismissRunnable);
                handler.postDelayed(dismissRunnable, 2000L);
                setBackgroundResource(android.R.color.transparent);
                // Acts only when the slot changes, so moving within the same letter fires no
                // repeat callback.
                if (lastIndex != index
                        && index >= 0 && index < letters.length) {
                    if (listener != null) {
                        listener.onLetterChanged(letters[index]);
                    }
                    if (textView != null) {
                        this.textView.setText(letters[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    selectedIndex = index;
                    invalidate();
                }
        }
        // Consumes every event so the strip keeps receiving the whole gesture.
        return true;
    }

    private void resetState() {
        setBackgroundResource(android.R.color.transparent);
        selectedIndex = -1;
        invalidate();
        if (textView != null) {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels any pending dismiss before the handler is dropped, so it does not run against a
        // detached view.
        handler.removeCallbacks(dismissRunnable);
        handler = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler == null) {
            handler = new Handler();
        }
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.listener = onTouchingLetterChangedListener;
    }

    public static interface OnTouchingLetterChangedListener {
        public void onLetterChanged(String s);
    }

}
