/*
 * Stand-in for com.a.a.a.a_2, the obfuscated add-to-cart event of an outside analytics service that
 * is not served. It keeps nothing; each call returns the event for chaining.
 */
package com.a.a.a;

import java.math.BigDecimal;
import java.util.Currency;

public class a_2 {

    /** Item price. */
    public a_2 a(BigDecimal price) {
        return this;
    }

    /** Item currency. */
    public a_2 a(Currency currency) {
        return this;
    }

    /** Item name. */
    public a_2 b(String name) {
        return this;
    }

    /** Item id. */
    public a_2 a(String id) {
        return this;
    }

    /** Item type. */
    public a_2 c(String type) {
        return this;
    }

    /** Adds a text attribute. */
    public a_2 a(String key, String value) {
        return this;
    }

    /** Adds a number attribute. */
    public a_2 a(String key, Number value) {
        return this;
    }
}
