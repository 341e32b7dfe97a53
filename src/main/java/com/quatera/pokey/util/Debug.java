package com.quatera.pokey.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the SDK's and the client's messages to Android's log.
 */
public class Debug {

    private static String tag = "Pokey";

    /**
     * Logs without a tag of their own go under the application's package name from now on.
     */
    public static void initialize(Context ctx) {
        tag = ctx.getPackageName();
    }

    public static void log(String msg) {
        log(tag, msg);
    }

    public static void log(String logTag, String msg) {
        Log.d(logTag, msg);
    }
}
