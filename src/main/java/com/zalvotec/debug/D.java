/*
 * A static switch plus four logging methods, all under the tag "D". Until activate runs, on stays
 * false and nothing is logged.
 */
package com.zalvotec.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's debug log: writes to android.util.Log only while on, which activate() sets for
 * debuggable builds.
 */
public final class D {
    private static final String TAG = "D";

    /**
     * Public and mutable, so other code can set it directly; activate overwrites it.
     */
    public static boolean on = false;

    public static void activate(Context context) {
        // FLAG_DEBUGGABLE is set only for debuggable builds, so any other build turns logging off.
        on = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String msg) {
        if (on) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (on) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (on) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (on) Log.e(TAG, msg);
    }
}
