package com.elvalia.netipay;

/**
 * Told when the screen's netipay service is bound and ready for requests.
 */
public interface ActionCallback {
    public void onReady();
}
