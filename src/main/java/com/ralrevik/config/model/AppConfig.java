package com.ralrevik.config.model;

/**
 * The app settings the cart image service sends as JSON; a new version replaces the saved one.
 */
public class AppConfig {
    public int version;
}
