/*
 * Sorts regions with RegionComparator and reads back their letters: "@" comes first, "#" comes
 * last, and the rest go by letter, so S, #, B, @, H becomes @, B, H, S, #.
 */
package com.ralrevik.region;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RegionComparatorTest {

    @SuppressWarnings("unchecked")
    @Test
    public void atSignFirstHashLastOthersByLetter() {
        List<String> order = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        // The unsorted input puts both special letters among the ordinary ones.
        for (String letter : new String[]{"S", "#", "B", "@", "H"}) {
            Region region = new Region();
            region.setLetter(letter);
            regions.add(region);
        }
        Collections.sort(regions, new RegionComparator());
        for (Region region : regions) {
            order.add(region.getLetter());
        }
        assertEquals(List.of("@", "B", "H", "S", "#"), order);
    }
}
