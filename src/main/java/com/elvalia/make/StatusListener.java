package com.elvalia.make;

/**
 * This interface to receive the status code and status text
 */
public interface StatusListener {
    void onStatusText(String text);   //receives the order status text
    void onStatusCode(int code);     //receives the order status code
}
