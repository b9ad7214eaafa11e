/*
 * Tests PaymentAdapter on its own, building rows under a FrameLayout parent. method makes a
 * PaymentMethod whose id is the type that decides a row's logo and note. The first test shows that
 * a recycled row is reset for a type without a logo, and that getSelectedItem picks up drawn rows
 * whose flag is set. The second shows that tapping a row's check moves the flag and calls the
 * listener once, and that clearSelection drops both the flag and the selection.
 */
package com.ralrevik.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevik.order.PaymentMethod;
import com.ralrevik.playe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentAdapterTest {

    private static PaymentMethod method(int type, boolean selected) {
        PaymentMethod m = new PaymentMethod();
        m.id = type;
        m.selected = selected;
        return m;
    }

    @Test
    public void rowsShowLogoAndNoteByTypeAndPickUpTheSelectedMethod() {
        ArrayList<PaymentMethod> items = new ArrayList<PaymentMethod>();
        PaymentMethod dbs = method(26, false);
        PaymentMethod unknown = method(5, true);
        items.add(dbs);
        items.add(unknown);
        PaymentAdapter adapter = new PaymentAdapter(RuntimeEnvironment.getApplication(), items);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgvPayLog).getVisibility());
        TextView note = (TextView) row.findViewById(R.id.tvMore);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("(Requires DBS PayLah! app)", note.getText().toString());
        // Row 0's method was created unselected, so nothing is selected after drawing it.
        assertNull(adapter.getSelectedItem());

        // The same (recycled) row for a type without a logo hides logo and note again.
        row = adapter.getView(1, row, parent);
        // Type 5 has neither logo nor note, so both views shown for row 0 must go back to GONE on
        // the reused view.
        assertEquals(View.GONE, row.findViewById(R.id.imgvPayLog).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tvMore).getVisibility());
        // Drawing row 1, whose flag is set, makes that method the selected item.
        assertSame(unknown, adapter.getSelectedItem());
    }

    @Test
    public void tappingAnotherMethodMovesTheFlagAndClearSelectionDropsIt() {
        ArrayList<PaymentMethod> items = new ArrayList<PaymentMethod>();
        PaymentMethod first = method(8, true);
        PaymentMethod second = method(21, false);
        items.add(first);
        items.add(second);
        PaymentAdapter adapter = new PaymentAdapter(RuntimeEnvironment.getApplication(), items);
        final int[] calls = {0};
        adapter.setPaymentListener(new PaymentAdapter.PaymentListener() {
            @Override
            public void onPaymentSelected() {
                calls[0]++;
            }
        });
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Both rows are drawn before the click, as a list would draw them.
        adapter.getView(0, null, parent);
        View secondRow = adapter.getView(1, null, parent);

        // The click sets the second method's flag, clears the first's and calls onPaymentSelected
        // once.
        secondRow.findViewById(R.id.chPayment).performClick();
        assertTrue(second.selected);
        assertFalse(first.selected);
        assertEquals(1, calls[0]);

        // setSelectedItem comes first so that clearSelection has both a selection and a set flag
        // to undo.
        adapter.setSelectedItem(second);
        adapter.clearSelection();
        assertFalse(second.selected);
        assertNull(adapter.getSelectedItem());
    }
}
