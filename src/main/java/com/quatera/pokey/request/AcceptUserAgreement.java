package com.quatera.pokey.request;

import com.quatera.pokey.configuration.Settings;

/**
 * Records that the user accepted the user agreement on the stored device.
 */
public class AcceptUserAgreement extends BaseApiRequest {

    public AcceptUserAgreement(RequestEventListener listener) {
        super(listener, "PUT", "/devices/" + new Settings(Settings.getAppContext()).getDeviceId() + "/user_agreement");
    }
}
