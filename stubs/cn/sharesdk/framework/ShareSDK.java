/*
 * Stand-in for ShareSDK's ShareSDK (cn.sharesdk.framework, social sign-in), which is not served.
 * There is nothing to start.
 */
package cn.sharesdk.framework;

import android.content.Context;

public final class ShareSDK {

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }
}
