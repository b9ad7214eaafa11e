/*
 * Stand-in for ShareSDK's GooglePlus platform (cn.sharesdk.google, social sign-in), which is not served:
 * a Platform stand-in, whose sign-in answers as a user who cancelled.
 */
package cn.sharesdk.google;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class GooglePlus extends Platform {

    public GooglePlus(Context context) {
        super(context);
    }
}
