/*
 * Stand-in for the local VPN proxy library com.quatera.vinny, which can't be had here, and no
 * device VPN is rebuilt: this bound service builds no tunnel. It keeps a status, changes it on
 * startServices and stopServices, and tells the listeners added to its configuration.
 */
package com.quatera.vinny;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalVPNProxyService extends Service {

    public class LocalBinder extends Binder {
        public LocalVPNProxyService getService() {
            return LocalVPNProxyService.this;
        }
    }

    public class LocalVPNConfiguration {
        private final List<LocalVPNProxyServiceListener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(LocalVPNProxyServiceListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(LocalVPNProxyServiceListener listener) {
            listeners.remove(listener);
        }
    }

    private final IBinder binder = new LocalBinder();
    private final LocalVPNConfiguration configuration = new LocalVPNConfiguration();
    private LocalVPNStatus status = LocalVPNStatus.VPN_DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public LocalVPNConfiguration getVpnConfiguration() {
        return configuration;
    }

    public LocalVPNStatus getVPNStatus() {
        return status;
    }

    public void startServices() {
        setStatus(LocalVPNStatus.VPN_CONNECTING);
        setStatus(LocalVPNStatus.VPN_ENABLED);
    }

    public void stopServices() {
        setStatus(LocalVPNStatus.VPN_DISABLED);
    }

    private void setStatus(LocalVPNStatus newStatus) {
        LocalVPNStatus oldStatus = status;
        if (oldStatus == newStatus) {
            return;
        }
        status = newStatus;
        for (LocalVPNProxyServiceListener listener : configuration.listeners) {
            listener.onVPNStatusChange(oldStatus, newStatus);
        }
    }
}
