/*
 * Stand-in for the local VPN proxy library com.quatera.vinny, which can't be had here.
 * No tunnel is built; only the status that Tracker reads is kept.
 */
package com.quatera.vinny;

public enum LocalVPNStatus {
    VPN_DISABLED,
    VPN_CONNECTING,
    VPN_ENABLED;

    public boolean isEnabled() {
        return this == VPN_ENABLED;
    }
}
