package com.elvalia.netipay;

/**
 * What the netipay service reports to the screen in front: SIM state changes and incoming SMS.
 */
public interface ActivityCallback {
    public void onSimStateChanged(boolean isAbnormal);

    public void onSmsReceived(String address, String body);
}
