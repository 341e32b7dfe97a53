package com.quatera.pokey.request;

/**
 * Registers this device for the participant that the pincode belongs to.
 */
public class DeviceFromPincode extends BaseApiRequest {

    private final String pincode;

    public DeviceFromPincode(RequestEventListener listener, String pincode) {
        super(listener, "POST", "/devices/pincode", "pincode", pincode);
        this.pincode = pincode;
    }

    public String getPincode() {
        return pincode;
    }
}
