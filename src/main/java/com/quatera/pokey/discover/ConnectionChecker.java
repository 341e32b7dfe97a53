package com.quatera.pokey.discover;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells what kind of network connection the device has.
 */
public class ConnectionChecker {

    /**
     * @return 0 without a network connection, otherwise the connection's
     *         ConnectivityManager type plus one (1 for mobile, 2 for wifi, ...)
     */
    public static int getNetworkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() + 1;
    }
}
