/*
 * Stand-in for com.google.ads.conversiontracking.a_2, the obfuscated conversion report of an outside
 * ad-conversion tracking service that is not served (AnalyticsTracker.trackAdWordsConversion calls
 * it). It reports nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    /** Reports one conversion (id, label, value, repeatable): here, nothing. */
    public static void a(Context context, String conversionId, String label, String value,
            boolean repeatable) {
    }
}
