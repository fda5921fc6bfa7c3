package com.lib.logger;

import android.util.Log;

/**
 * Writes each message to Android's log at the method's level. The flag is not used here.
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
