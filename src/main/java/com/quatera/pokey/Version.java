package com.quatera.pokey;

public class Version {

    public final static String version     = "SDK-1.1.0";

    /**
     * This is set through Tracker.setClientVersion and stays 0 until then.
     */
    public static int    clientVersion = 0;

    public final static String date        = "2016-12-01 10:40:26 UTC";
    public final static String commit      = "6c4ffeb190adc0cd7fdd4ed902c76066eea793a6";

    public final static Boolean debug      = false;
    
    public static String installId = ""; 


    /**
     * Generate the string for this specific client version.
     *
     * @return the SDK version followed by the client version
     */
    public static String getVersion() {
        // For example, clientVersion 7 gives "SDK-1.1.0-7", and the default gives "SDK-1.1.0-0".
        return version+"-"+String.valueOf(clientVersion);
    }
}
