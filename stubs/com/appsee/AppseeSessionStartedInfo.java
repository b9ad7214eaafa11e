/*
 * Stand-in for Appsee's AppseeSessionStartedInfo (com.appsee, screen recording and analytics), which is not
 * served: the argument of an AppseeListener event, which the stand-in never sends.
 */
package com.appsee;

public class AppseeSessionStartedInfo {
}
