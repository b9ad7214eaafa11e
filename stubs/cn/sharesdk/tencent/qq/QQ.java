/*
 * Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq, social sign-in), which is not served:
 * a Platform stand-in, whose sign-in answers as a user who cancelled.
 */
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {

    public QQ(Context context) {
        super(context);
    }
}
