/*
 * Checks the measuring and touch rules of three custom views on the Robolectric application:
 * PickerView wraps round its items and reports the centred one after a drag, RatioImageview
 * derives one side from the other through its ratio, and OneThirdWidthImage sizes itself from the
 * screen width. The picker's report comes back through the main looper, so the test polls it while
 * running the looper.
 */
package com.ralrevik.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomViewRulesTest {
    /**
     * Plain application context; none of the views here needs an activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pickerWrapsAroundAndReportsTheCentredItem() throws Exception {
        PickerView picker = new PickerView(ctx);
        picker.setData(Arrays.asList("a", "b", "c", "d", "e"));
        picker.setSelected(0);
        // A final array lets the anonymous listener store its results where the test can read
        // them.
        final Object[] got = new Object[2];
        picker.setOnPickerSelectListener(new PickerView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, String text, Object tag) {
                got[0] = index;
                got[1] = text;
            }
        }, null);
        // A height of 400 sets the row spacing used in the comment below.
        picker.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        // row spacing 2.8 * 400/8 = 140: a drag of 80 down passes half of it, so the row above
        // "a" (the last item, wrapped round) comes to the centre
        long t = SystemClock.uptimeMillis();
        picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 180, 0));
        picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 180, 0));
        // Sleeps 10 ms of real time and runs the main looper, up to 200 times, until the listener
        // has fired.
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Index 4 is "e", the last of the five items, reached by wrapping past "a".
        assertEquals(4, got[0]);
        assertEquals("e", got[1]);
    }

    @Test
    public void imageViewsMeasureByRatioAndScreenWidth() {
        RatioImageview ratio = new RatioImageview(ctx);
        ratio.setRatio(0.75f);
        // An exact width of 300 with a free height gives 300 × 0.75 = 225.
        ratio.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(225, ratio.getMeasuredHeight());
        // With the height fixed at 225 and the width only capped, the width comes back as 225 /
        // 0.75 = 300.
        ratio.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(225, MeasureSpec.EXACTLY));
        assertEquals(300, ratio.getMeasuredWidth());
        try {
            // With both sides exact the ratio cannot be applied, and the test expects a
            // RuntimeException.
            ratio.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
            fail("both sides exact must throw");
        } catch (RuntimeException expected) {
        }

        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        // Screen width minus the margin, converted from dp by the density, split into three whole
        // pixels.
        int third = (m.widthPixels - (int) (OneThirdWidthImage.margin * m.density)) / 3;
        OneThirdWidthImage image = new OneThirdWidthImage(ctx);
        image.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(third, image.getMeasuredWidth());
        // Height is the third scaled by 119/98 in integer arithmetic, so a third of 98 gives 119,
        // and calcHeight gives the same value without measuring.
        assertEquals(third * 119 / 98, image.getMeasuredHeight());
        assertEquals(third * 119 / 98, OneThirdWidthImage.calcHeight(ctx));
    }
}
