package com.quatera.pokey.request;

/**
 * Asks whether the user agreement was accepted on the device.
 */
public class AcceptedUserAgreement extends BaseApiRequest {

    public AcceptedUserAgreement(RequestEventListener listener, String deviceId) {
        super(listener, "GET", "/devices/" + deviceId + "/user_agreement");
    }
}
