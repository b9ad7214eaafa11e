package com.ixvidex.mechat;

import android.content.Context;

/**
 * Helpers shared by the social module.
 */
public class Common {

    /** dp to pixels at the screen's density, rounded. */
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
