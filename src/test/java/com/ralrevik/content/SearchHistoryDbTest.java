/*
 * Checks SearchHistoryDb on the Robolectric application: empty or null queries are refused, a
 * repeated term is kept once and moved to the newest end, getQueries lists oldest first, hasQuery
 * matches whole terms only, and trimQueries(n) drops the oldest until n are left.
 */
package com.ralrevik.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchHistoryDbTest {

    @Test
    public void keepsEachTermOnceNewestLastAndTrimsOldest() {
        SearchHistoryDb db = new SearchHistoryDb(RuntimeEnvironment.getApplication());
        assertFalse(db.addQuery(""));
        // addQuery returns false for a refused term and true for a stored one, including a repeat.
        assertFalse(db.addQuery(null));
        assertTrue(db.addQuery("zelda"));
        assertTrue(db.addQuery("mario"));
        assertTrue(db.addQuery("kirby"));
        assertTrue(db.addQuery("zelda"));
        // The second "zelda" left its first place and went to the end, after "kirby".
        assertEquals(List.of("mario", "kirby", "zelda"), db.getQueries());
        assertTrue(db.hasQuery("kirby"));
        assertFalse(db.hasQuery("kir"));

        // Trimming to a size already reached removes nothing; trimming to 2 then drops the oldest,
        // "mario".
        db.trimQueries(3);
        assertEquals(3, db.getQueries().size());
        db.trimQueries(2);
        assertEquals(List.of("kirby", "zelda"), db.getQueries());
        assertFalse(db.hasQuery("mario"));
    }
}
