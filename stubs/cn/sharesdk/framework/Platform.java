/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework, social sign-in), which is not served.
 * No account is ever signed in: a sign-in (showUser) answers, on the main thread, as a user who
 * cancelled.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class Platform {

    /** The action code of showUser, as the listener gets it (the app's onComplete waits for 8). */
    private static final int SHOW_USER = 8;

    /** The signed-in account's data; there is none, so the user id is empty. */
    public static class Db {
        public String getUserId() {
            return "";
        }
    }

    private final Db db = new Db();
    private PlatformActionListener listener;

    public Platform(Context context) {
    }

    public boolean isValid() {
        return false;
    }

    public Db getDb() {
        return db;
    }

    public void removeAccount() {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
    }

    public void showUser(String account) {
        final PlatformActionListener target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onCancel(Platform.this, SHOW_USER);
            }
        });
    }
}
