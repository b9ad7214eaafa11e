/*
 * Stand-in for ShareSDK's GooglePlusClientNotExistException (cn.sharesdk.google, social sign-in),
 * which is not served: the error a Google+ sign-in gives when no Google+ app is installed. The
 * stand-in sign-in never gives it.
 */
package cn.sharesdk.google;

public class GooglePlusClientNotExistException extends Exception {
}
