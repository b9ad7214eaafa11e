/*
 * Stand-in for a.a.a.a.c_2, the obfuscated start-up call of an outside crash-report service that is
 * not served (PlayeApp calls it with com.a.a.a_2). It starts nothing and records nothing.
 */
package a.a.a.a;

import android.content.Context;

public final class c_2 {

    private c_2() {
    }

    /** Starts the given kits for the app: here, nothing. */
    public static void a(Context context, Object... kits) {
    }
}
