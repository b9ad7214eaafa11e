/*
 * Stand-in for com.a.a.a_2, the obfuscated crash-report kit of an outside service that is not
 * served; PlayeApp hands it to a.a.a.a.c_2.a. It reports nothing.
 */
package com.a.a;

public class a_2 {
}
