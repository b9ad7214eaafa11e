/*
 * Stand-in for Appsee's Appsee (com.appsee, screen recording and analytics), which is not served.
 * It records nothing, sends nothing and calls no listener.
 */
package com.appsee;

public final class Appsee {

    private Appsee() {
    }

    public static void start(String apiKey) {
    }

    public static void setUserId(String userId) {
    }

    public static void addAppseeListener(AppseeListener listener) {
    }

    public static void pause() {
    }

    public static void resume() {
    }
}
