/*
 * Stand-in for com.a.a.a.l, the obfuscated content-view event of an outside analytics service that
 * is not served. It keeps nothing; each call returns the event for chaining.
 */
package com.a.a.a;

public class l {

    /** Content name. */
    public l b(String name) {
        return this;
    }

    /** Content type. */
    public l c(String type) {
        return this;
    }

    /** Content id. */
    public l a(String id) {
        return this;
    }

    /** Adds a text attribute. */
    public l a(String key, String value) {
        return this;
    }
}
