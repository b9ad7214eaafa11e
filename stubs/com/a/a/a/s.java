/*
 * Stand-in for com.a.a.a.s, the obfuscated purchase event of an outside analytics service that
 * is not served. It keeps nothing; each call returns the event for chaining.
 */
package com.a.a.a;

import java.math.BigDecimal;
import java.util.Currency;

public class s {

    /** Item price. */
    public s a(BigDecimal price) {
        return this;
    }

    /** Item currency. */
    public s a(Currency currency) {
        return this;
    }

    /** Item name. */
    public s b(String name) {
        return this;
    }

    /** Item id. */
    public s a(String id) {
        return this;
    }

    /** Item type. */
    public s c(String type) {
        return this;
    }

    /** Whether the purchase went through. */
    public s a(boolean success) {
        return this;
    }

    /** Adds a text attribute. */
    public s a(String key, String value) {
        return this;
    }

    /** Adds a number attribute. */
    public s a(String key, Number value) {
        return this;
    }
}
