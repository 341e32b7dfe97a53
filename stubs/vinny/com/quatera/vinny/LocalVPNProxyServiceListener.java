/*
 * Stand-in for the local VPN proxy library com.quatera.vinny, which can't be had here.
 */
package com.quatera.vinny;

public interface LocalVPNProxyServiceListener {

    void onVPNStatusChange(LocalVPNStatus oldStatus, LocalVPNStatus newStatus);
}
