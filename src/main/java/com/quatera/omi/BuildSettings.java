package com.quatera.omi;

import com.quatera.pokey.configuration.Region;

/**
 * Here the build settings are defined for the SDK
 */
public class BuildSettings{

    /**
     * Name of the application (will be visible in the app)
     */
    public final static String name = "iExpert";

    /**
     * KEY and SECRET should be provided by the application owner on Quatera.
     */
    public final static String key = "YOUR_API_KEY";
    /**
     * Both credentials are passed to every Tracker built in LoginActivity and UpgradeReceiver, so
     * changing them here changes both places.
     */
    public final static String secret = "YOUR_API_SECRET";

    /**
     * This version number is reported to the server during registration.
     */
    public final static int version = 691;

    /**
     * This region is where the API will send the data.
     */
    public final static Region region = Region.EU;

    /**
     * This boolean will control if the debug interface will be enabled.
     */
    public final static Boolean debugUI = false;

}
