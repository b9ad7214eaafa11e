/*
 * Stand-in for ShareSDK's Twitter platform (cn.sharesdk.twitter, social sign-in), which is not served:
 * a Platform stand-in, whose sign-in answers as a user who cancelled.
 */
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

    public Twitter(Context context) {
        super(context);
    }
}
