package com.quatera.pokey;

/**
 * Receives the results of the {@link Tracker}'s registration and user agreement calls.
 */
public interface TrackerEventListener {

    void registeredByPincode(String participantId, Tracker.DeviceTypes deviceType, Tracker.UsageTypes usageType);

    void registered(String participantId);

    void hasAccepted(boolean hasAccepted);

    void acceptedUserAgreement();

    /**
     * @param requestName class name of the request that failed
     * @param msg description of the failure
     */
    void error(String requestName, String msg);
}
