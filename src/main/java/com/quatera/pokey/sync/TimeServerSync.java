package com.quatera.pokey.sync;

import android.content.Context;

import com.quatera.pokey.configuration.Settings;

/**
 * Keeps the difference between the API server's clock and the device's, as last measured
 * from the server's answers.
 */
public class TimeServerSync {

    private static final String KEY = "timeDifference";

    /**
     * @return the server's clock less the device's in ms, 0 before any answer
     */
    public static long getTimeDifference(Context ctx) {
        return ctx.getSharedPreferences(Settings.FILE_NAME, Context.MODE_PRIVATE).getLong(KEY, 0);
    }

    public static void setTimeDifference(Context ctx, long difference) {
        ctx.getSharedPreferences(Settings.FILE_NAME, Context.MODE_PRIVATE).edit().putLong(KEY, difference).apply();
    }
}
