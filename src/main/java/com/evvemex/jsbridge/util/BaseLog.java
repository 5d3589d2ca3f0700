/*
 * Thin wrappers over android.util.Log, where String.valueOf turns a null message into the text
 * "null".
 */
package com.evvemex.jsbridge.util;

import android.util.Log;

/**
 * The app's log.
 */
public class BaseLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
