/*
 * Stand-in for com.a.a.a.w, the obfuscated search event of an outside analytics service that is not
 * served. It keeps nothing; each call returns the event for chaining.
 */
package com.a.a.a;

public class w {

    /** The search query. */
    public w a(String query) {
        return this;
    }
}
