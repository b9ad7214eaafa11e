/*
 * Checks DistanceCalculator's great-circle distance and its text form, and the two comparators:
 * warehouses ordered nearest first and transactions newest first. The comparators are checked
 * through Collections.sort on small lists, and the distance values against numbers worked out from
 * the sphere radius the results imply.
 */
package com.ralrevik.helper;

import static org.junit.Assert.assertEquals;

import com.ralrevik.data.TransComparator;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.data.WareHouseInfo;
import com.ralrevik.transaction.WareHouseDistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Distance, its text, and the orderings of warehouses and transactions. */
public class DistanceOrderTest {

    @Test
    public void greatCircleDistanceAndItsText() {
        DistanceCalculator calc = DistanceCalculator.getInstance();
        // One degree of arc at radius 6370693.5 m is 6370693.5 × π / 180 ≈ 111190 m, within 5 m.
        assertEquals(111190, calc.distance(0, 0, 1, 0), 5);
        assertEquals(calc.distance(114.1, 22.3, 113.5, 22.2), calc.distance(113.5, 22.2, 114.1, 22.3), 1e-6);
        // Two points 180 degrees apart are half a circumference, π × 6370693.5 m, within 1 m.
        assertEquals(Math.PI * 6370693.5, calc.distance(0, 0, 180, 0), 1);
        // Zero gives a dash in place of a number; 1000 m and above is shown in km and less in m,
        // both with two decimals, so 1500 gives "1.50km" and 999.5 gives "999.50m".
        assertEquals("- km", DistanceCalculator.formatDistance(0));
        assertEquals("1.50km", DistanceCalculator.formatDistance(1500));
        assertEquals("999.50m", DistanceCalculator.formatDistance(999.5));
    }

    private static WareHouseInfo shop(double distance) {
        WareHouseInfo info = new WareHouseInfo();
        info.distance = distance;
        return info;
    }

    @Test
    public void warehousesNearestFirst() {
        // Two warehouses share 700; Collections.sort is stable, so mid stays ahead of midToo as in
        // the input.
        WareHouseInfo far = shop(5000), near = shop(20), mid = shop(700), midToo = shop(700);
        List<WareHouseInfo> list = new ArrayList<>(List.of(far, mid, near, midToo));
        Collections.sort(list, new WareHouseDistanceComparator());
        assertEquals(List.of(near, mid, midToo, far), list);
    }

    private static TransactionItemData trans(long updateAt) {
        TransactionItemData item = new TransactionItemData();
        item.lUpdateAt = updateAt;
        return item;
    }

    @Test
    public void transactionsNewestFirstWithoutOverflow() {
        // Values at both ends of the long range, where subtracting one from the other would
        // overflow, still have to sort newest first.
        TransactionItemData old = trans(Long.MIN_VALUE + 1), now = trans(1700000000000L), newer = trans(Long.MAX_VALUE);
        List<TransactionItemData> list = new ArrayList<>(List.of(now, old, newer));
        Collections.sort(list, new TransComparator());
        assertEquals(List.of(newer, now, old), list);
        // Equal update times compare as 0.
        assertEquals(0, new TransComparator().compare(now, trans(1700000000000L)));
    }
}
