/*
 * Stand-in for Appsee's AppseeScreenDetectedInfo (com.appsee, screen recording and analytics),
 * which is not served: the argument of a screen event, which the stand-in never sends.
 */
package com.appsee;

public class AppseeScreenDetectedInfo {

    private String screenName;

    public String getScreenName() {
        return screenName;
    }
}
