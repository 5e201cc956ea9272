/*
 * Gates Android debug and info logging behind one static switch that starts off, so nothing is
 * logged until enable(true) is called.
 */
package com.evsania.debug;

import android.util.Log;

public final class Logger {

    private static boolean mLogEnabled = false;

    public static void enable(boolean enable) {
        mLogEnabled = enable;
    }

    public static void d(String tag, String log) {
        if (mLogEnabled) {
            Log.d(tag, log);
        }
    }

    public static void i(String tag, String log) {
        if (mLogEnabled) {
            Log.i(tag, log);
        }
    }
}
