/*
 * Orders regions by their letter string, so "@" sorts first, "#" last and the rest by
 * String.compareTo.
 */
package com.ralrevik.region;

import java.util.Comparator;

public class RegionComparator implements Comparator {

    public int compare(Object o1, Object o2) {

        Region b1 = (Region) o1;
        Region b2 = (Region) o2;

        return compareRegions(b1, b2);
    }

    public int compareRegions(Region b1, Region b2) {
        // Equal letters return 0 before the special cases are checked, so "#" against "#" stays
        // equal.
        if (b1.getLetter().equals(b2.getLetter())) {
            return 0;
        } else if ((b1.getLetter().equals("@")) || (b2.getLetter().equals("#"))) {
            return -1;
        } else if ((b1.getLetter().equals("#")) || (b2.getLetter().equals("@"))) {
            return 1;
        } else {
            return b1.getLetter().compareTo(b2.getLetter());
        }
    }
}
