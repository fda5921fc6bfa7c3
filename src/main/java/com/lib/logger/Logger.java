package com.lib.logger;

import android.util.Log;

/**
 * Writes to Android's log. The flag marks messages worth keeping; Android's log keeps them all.
 */
public class Logger {
    public static void v(String tag, String message, boolean flag) {
        Log.v(tag, message);
    }

    public static void i(String tag, String message, boolean flag) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message, boolean flag) {
        Log.e(tag, message);
    }
}
