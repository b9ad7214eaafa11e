/*
 * Stand-in for ShareSDK's Facebook platform (cn.sharesdk.facebook, social sign-in), which is not served:
 * a Platform stand-in, whose sign-in answers as a user who cancelled.
 */
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {

    public Facebook(Context context) {
        super(context);
    }
}
