/*
 * Stand-in for com.a.a.a.m, the obfuscated named custom event of an outside analytics service that
 * is not served. It keeps nothing; each call returns the event for chaining.
 */
package com.a.a.a;

public class m {

    public m(String name) {
    }

    /** Adds a text attribute. */
    public m a(String key, String value) {
        return this;
    }

    /** Adds a number attribute. */
    public m a(String key, Number value) {
        return this;
    }
}
