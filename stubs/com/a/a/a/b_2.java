/*
 * Stand-in for com.a.a.a.b_2, the obfuscated event sender of an outside analytics service that is
 * not served (AnalyticsTracker sends its events through b_2.c().a(event)). It sends nothing.
 */
package com.a.a.a;

public final class b_2 {

    private static final b_2 instance = new b_2();

    private b_2() {
    }

    /** The one sender. */
    public static b_2 c() {
        return instance;
    }

    /** Sends one event (m, a_2, s, l or w): here, nothing. */
    public void a(Object event) {
    }
}
