package com.ralrevik.net;

/**
 * One cookie the server set, kept by its name. toString gives the "name=value;" form that the
 * cookie header is joined from.
 */
public class Cookie {
    public String name;
    public String value;

    public Cookie() {
    }

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value + ";";
    }
}
