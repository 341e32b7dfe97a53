/*
 * Registers the device with a form POST to /devices that names the participant, the kind, the
 * usage type and the country.
 */
package com.quatera.pokey.request;

import com.quatera.pokey.Tracker;

/**
 * Registers this device for a participant by the device's details.
 */
public class RegisterDevice extends BaseApiRequest {

    public RegisterDevice(RequestEventListener listener, String participantId, Tracker.DeviceTypes deviceType,
                          Tracker.UsageTypes usageType, String country) {
        // deviceType and usageType are sent as their toString text, so neither may be null.
        super(listener, "POST", "/devices", "participant", participantId, "kind", deviceType.toString(),
            "usage_type", usageType.toString(), "country", country);
    }
}
