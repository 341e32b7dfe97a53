package com.quatera.pokey.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, kept in the SharedPreferences file {@link #FILE_NAME} so that they
 * last across Tracker instances and app starts.
 */
public class Settings {

    public static final String FILE_NAME = "POKEYPREFS";

    /**
     * The application context of the last Settings made; the requests read the settings through it.
     */
    private static Context appContext = null;

    private final SharedPreferences prefs;

    public Settings(Context ctx) {
        appContext = ctx.getApplicationContext();
        prefs = appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static Context getAppContext() {
        return appContext;
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void setClientVersion(int number) {
        prefs.edit().putInt("clientVersion", number).commit();
    }

    public void setPollLogAllowed(Boolean allowed) {
        put("pollLogAllowed", allowed);
    }

    /**
     * @return true when a participant id and a device id are stored
     */
    public boolean isTrackingPossible() {
        return getParticipantId() != null && getDeviceId() != null;
    }

    public void setApiKey(String apiKey) {
        put("apiKey", apiKey);
    }

    public void setApiSecret(String apiSecret) {
        put("apiSecret", apiSecret);
    }

    /**
     * Also points {@link BaseUrl} at the region.
     */
    public void setRegion(Region region) {
        put("region", region.name());
        BaseUrl.setRegion(region);
    }

    public Region getRegion() {
        String region = prefs.getString("region", null);
        return region == null ? null : Region.valueOf(region);
    }

    public void setTrackerStopTime(long time) {
        prefs.edit().putLong("trackerStopTime", time).commit();
    }

    public void setTrackerStopReason(int reason) {
        prefs.edit().putInt("trackerStopReason", reason).commit();
    }

    public void setAutHash(String autHash) {
        put("autHash", autHash);
    }

    public void setDeviceId(String deviceId) {
        put("deviceId", deviceId);
    }

    public String getDeviceId() {
        return prefs.getString("deviceId", null);
    }

    public void setDeviceType(String deviceType) {
        put("deviceType", deviceType);
    }

    public String getDeviceType() {
        return prefs.getString("deviceType", null);
    }

    public void setUsageType(String usageType) {
        put("usageType", usageType);
    }

    public String getUsageType() {
        return prefs.getString("usageType", null);
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public String getCountry() {
        return prefs.getString("country", null);
    }

    public void setParticipantId(String participantId) {
        put("participantId", participantId);
    }

    public String getParticipantId() {
        return prefs.getString("participantId", null);
    }

    public void setPincode(String pincode) {
        put("pincode", pincode);
    }

    public String getPincode() {
        return prefs.getString("pincode", null);
    }

    /**
     * Written by {@link com.quatera.pokey.TrackerService}: true while it runs.
     */
    public void setTrackingEnabled(boolean enabled) {
        put("trackingEnabled", enabled);
    }

    public boolean isTrackingEnabled() {
        return prefs.getBoolean("trackingEnabled", false);
    }

    /**
     * Written by {@link com.quatera.pokey.TrackerService}: true from the start of a run until
     * the service is stopped, so a run that ended without a stop leaves it true.
     */
    public void setUnexpectedShutdown(boolean unexpected) {
        put("unexpectedShutdown", unexpected);
    }

    public boolean isUnexpectedShutdown() {
        return prefs.getBoolean("unexpectedShutdown", false);
    }

    public void setVpnAccepted(int vpnAccepted) {
        prefs.edit().putInt("vpnAccepted", vpnAccepted).commit();
    }
}
