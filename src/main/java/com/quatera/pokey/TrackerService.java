package com.quatera.pokey;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.util.Debug;

/**
 * The SDK's started service. The Tracker starts it with the reason as the intent action; while
 * it runs, the settings record tracking as enabled and a run as under way.
 */
public class TrackerService extends Service {

    /**
     * The action that asks for the usage access settings screen.
     */
    static final String OPEN_USAGE_STATS_SETTING = "256";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (OPEN_USAGE_STATS_SETTING.equals(action)) {
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settingsIntent);
            return START_NOT_STICKY;
        }
        Debug.log("TRACKER_FLOW - TrackerService started, reason: " + action);
        Settings settings = new Settings(this);
        settings.setTrackingEnabled(true);
        settings.setUnexpectedShutdown(true);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Debug.log("TRACKER_FLOW - TrackerService stopped");
        Settings settings = new Settings(this);
        settings.setTrackingEnabled(false);
        settings.setUnexpectedShutdown(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @param check also check that a screen answers the usage access settings action
     * @return whether usage stats exist on this API level (and, when checked, can be set)
     */
    public static boolean isUsageStatsAvailable(Context ctx, boolean check) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return !check || new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
            .resolveActivity(ctx.getPackageManager()) != null;
    }
}
