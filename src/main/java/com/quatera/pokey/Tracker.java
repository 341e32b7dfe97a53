package com.quatera.pokey;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.configuration.Region;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.configuration.Signature;
import com.quatera.pokey.request.AcceptUserAgreement;
import com.quatera.pokey.request.AcceptedUserAgreement;
import com.quatera.pokey.request.BaseApiRequest;
import com.quatera.pokey.request.DeviceFromPincode;
import com.quatera.pokey.request.RegisterDevice;
import com.quatera.pokey.request.RequestEventListener;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.util.Debug;
import com.quatera.vinny.LocalVPNProxyService;
import com.quatera.vinny.LocalVPNProxyServiceListener;
import com.quatera.vinny.LocalVPNStatus;

import java.util.Locale;

import org.json.JSONObject;

/**
 * This class handles all the different tracker values and interaction with the Participant and registering of the 
 * device.
 *
 */
public class Tracker implements RequestEventListener {

    private Context context = null;
    private Settings settings = null;
    private TrackerEventListener listener = null;

    private boolean mBound = false;
    /**
     * mConnection is static, so one binding is shared by all Tracker instances, while mBound and
     * mService belong to the instance whose connection callback ran.
     */
    static private ServiceConnection mConnection = null;
    private LocalVPNProxyService mService = null;

    /**
     * @param trackerListener Listener notified about registration and agreement results
     * @param ctx The context of the application
     * @param region The region of the tracking user
     * @param apiKey The API key for the client
     * @param apiSecret The API secret for the client
     *
     * @throws IllegalArgumentException if the context is null
     */
    public Tracker(TrackerEventListener trackerListener, Context ctx, Region region, String apiKey, String apiSecret)
                throws IllegalArgumentException {
        // The context is checked before setContext, because setContext builds Debug and Settings
        // from it.
        if (ctx == null) {
            throw new IllegalArgumentException("Context may not be null");
        }

        // This must run before setRegion, which writes into the settings object that setContext
        // creates.
        setContext(ctx);

        listener = trackerListener;
        // Besides storing them, this also sets the key and secret on Signature, which affects
        // every request signed after this.
        setRegion(region, apiKey, apiSecret);
    }

    private LocalVPNProxyServiceListener  localListener = null;

    @TargetApi(Build.VERSION_CODES.M)
    public void initializeVpn(Context ctx, LocalVPNProxyServiceListener listener) {
        localListener = listener;
        // closeVpn always leaves mConnection null, so the block below always builds a fresh
        // connection that captures the new listener.
        if (mConnection != null) {
            closeVpn(ctx);
        }
        if (mConnection == null) {
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Debug.log("VPNTRACKER", "UI - onServiceConnected");

                    // The cast assumes the bound service hands back its LocalBinder.
                    LocalVPNProxyService.LocalBinder binder = (LocalVPNProxyService.LocalBinder) service;
                    mService = binder.getService();
                    mBound = true;
                    LocalVPNProxyService.LocalVPNConfiguration configuration = mService.getVpnConfiguration();
                    configuration.addListener(localListener);
                    // On every bind the listener gets two status changes, disabled to connecting
                    // and then connecting to enabled, in that order. These are sent whatever
                    // status the service itself reports.
                    if (localListener != null) {
                        localListener.onVPNStatusChange(LocalVPNStatus.VPN_DISABLED, LocalVPNStatus.VPN_CONNECTING);
                        localListener.onVPNStatusChange(LocalVPNStatus.VPN_CONNECTING, LocalVPNStatus.VPN_ENABLED);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    Debug.log("VPNTRACKER", "UI - onServiceDisconnected");
                    // Clearing mBound lets the next initializeVpn bind again. The listener is
                    // removed while mService is still set.
                    mBound = false;
                    if (mService != null) {
                        LocalVPNProxyService.LocalVPNConfiguration configuration = mService.getVpnConfiguration();
                        configuration.removeListener(localListener);
                    }
                    mService = null;
                }
            };
        }
        // The service is bound only when not already bound. BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!mBound && mConnection != null) {
            Intent intent = new Intent(ctx, LocalVPNProxyService.class);
            Debug.log("VPNTRACKER", "UI - bindService");
            // mBound is set as soon as the binding exists, so closeVpn unbinds it even before
            // onServiceConnected arrives.
            mBound = ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void closeVpn(Context ctx) {
        // The listener is removed before unbinding, while mService is still reachable.
        if (mService != null) {
            LocalVPNProxyService.LocalVPNConfiguration configuration = mService.getVpnConfiguration();
            configuration.removeListener(localListener);
            mService = null;
        }

        // Unbinding a connection that was never bound makes unbindService throw
        // IllegalArgumentException, so unbinding is guarded by mBound.
        if (mBound) {
            if (mConnection != null) {
                ctx.unbindService(mConnection);
            }
            mBound = false;
        }
        // The connection is dropped even if it was never bound, so initializeVpn cannot reuse it.
        mConnection = null;

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isVpnEnabled() {
        // This stays false until the service is bound and mService is set.
        boolean retVal = false;
        if (mService != null) {
            retVal = mService.getVPNStatus().isEnabled();
        }
        return retVal;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startVpn() {
        // This does nothing until the service is bound.
        if (mService != null) {
            mService.startServices();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void stopVpn() {
        if (mService != null) {
            mService.stopServices();
        }
    }

    /**
     * Sets the context variable, and creates the settings object. The context is used
     * frequently during this process. It is recommended to call this before using other methods,
     * as they will more then likely to use settings.
     *
     * @param ctx Context
     */
    public void setContext(Context ctx) {
        context = ctx;
        Debug.initialize(context);
        settings = new Settings(context);
    }

    /**
     * Set the client version.
     *
     * @param number Version number of the client
     */
    public void setClientVersion(int number) {
        // The static value feeds Version.getVersion, and the copy in settings persists it.
        Version.clientVersion = number;
        settings.setClientVersion(number);
    }

    /**
     * While a tracker is running it will appear in the polling log of the
     * user. By disabling this option the tracker will not be shown in
     * this log.
     *
     * @param allow false to hide from the polling log
     */
    public void allowPollLog(Boolean allow) {
        settings.setPollLogAllowed(allow);
    }

    /**
     * This determines if the device is already registered with a participant.
     * Registration is done with {@linkplain Tracker#register(String, com.quatera.pokey.Tracker.UsageTypes, com.quatera.pokey.Tracker.DeviceTypes)} or
     * {@linkplain Tracker#registerByPincode(String)}.
     *
     * @return boolean Enabled true/false
     */
    public boolean deviceRegistered() {
        return settings.isTrackingPossible();
    }

    /**
     * Sets the API key used to authenticate a tracking client.
     *
     * @param apiKey the API key
     */
    public void setApiKey(String apiKey) {
        Signature.setApiKey(apiKey);
        settings.setApiKey(apiKey);
    }

    /**
     * Sets the API secret used for signing API calls.
     *
     * @param apiSecret secret that is used for api signature.
     */
    public void setApiSecret(String apiSecret) {
        Signature.setApiSecret(apiSecret);
        settings.setApiSecret(apiSecret);
    }

    /**
     * Sets the region of the servers together with the API credentials.
     *
     * @param newRegion region for the tracker
     * @param apiKey Organization's API Key used for authentication
     * @param apiSecret Organization's API secret used for signing
     */
    public void setRegion(Region newRegion, String apiKey, String apiSecret) {
        setApiKey(apiKey);
        setApiSecret(apiSecret);
        settings.setRegion(newRegion);
    }

    /**
     * Method for retrieving the currently state region, {@link Region}.
     *
     * @return Region the current region for data-transfers
     */
    public Region getRegion() {
        return settings.getRegion();
    }
    /**
     * Stores the current (server-corrected) time as the tracker stop time, together with
     * the given stop reason.
     *
     * @param stopReason the reason the tracker stopped
     */
    public void setTrackerStopTimeAndReason(int stopReason) {
        // Always set the new stop time
        long curDate = System.currentTimeMillis()+ TimeServerSync.getTimeDifference(context);
        // The stop time is the device clock corrected by the server offset. For example, a clock
        // of 1,000,000 ms with an offset of -2,000 stores 998,000.
        settings.setTrackerStopTime(curDate);
        settings.setTrackerStopReason(stopReason);
    }
    /**
     * Starts the {@link TrackerService} with the given reason as the intent action.
     *
     * @return True if the TrackerService has been started
     */
    public boolean start(int startReason) {
        // When no extra is given, an empty string is passed as the extra parameter.
        return start(startReason, "");
    }

    public boolean start(int startReason, String extraParam) {
        boolean ret = false;
        // This returns false only when context or settings is null. True means the start was
        // requested, not that the service is running.
        if (context != null && settings != null) {
            Debug.log("TRACKER_FLOW - On tracker start");
            Intent service = new Intent(context, TrackerService.class);
            // The reason travels as the intent action in decimal, so reason 204 becomes action
            // "204".
            service.setAction(Integer.toString(startReason));
            service.putExtra("extraParameter", extraParam);
            context.startService(service);
            ret = true;
        }
        return ret;
    }

    /**
     * Stops the {@link TrackerService}, passing the given reason as the intent action.
     *
     * @return True if the TrackerService has been stopped.
     */
    public boolean stop(int stopReason) {
        boolean ret = false;
        // True means the stop was requested. The reason is set as the action on the intent given
        // to stopService.
        if (context != null && settings != null) {
            Debug.log("TRACKER_FLOW - On tracker stop");
            Intent service = new Intent(context, TrackerService.class);
            service.setAction(Integer.toString(stopReason));
            context.stopService(service);
            ret = true;
        }
        return ret;
    }

    public void restart() {
        Debug.log("Restarting the tracker...");
        // The running check may miss the service, in which case start is sent without a stop
        // first.
        if (isRunning()) {
            Debug.log("Tracker is still running will try to stop the tracker");
            stop(103);
        }
        Debug.log("Starting the tracker...");
        start(204);
    }

    /**
     * Handles the response of a finished {@link RequestEventListener} request.
     *
     * For a device registration (by details or by pincode) it stores the participant id,
     * auth hash, device id, device type and usage type, and for pincode registration the
     * pincode used. Agreement requests are forwarded to the listener.
     *
     * @param finishedRequest {@link BaseApiRequest} Finished request
     */
    @Override
    public void requestFinished(final BaseApiRequest finishedRequest) {
        // For an invalid request only the class name and status are reported, and nothing is
        // stored.
        if (!finishedRequest.isValid()) {
            if (listener != null) {
                listener.error(finishedRequest.getClass().getName(),
                    "Request was invalid with code: "+finishedRequest.getStatus());
            }
        } else {
            // Valid requests of any other type are ignored.
            if (finishedRequest instanceof RegisterDevice ||
                finishedRequest instanceof DeviceFromPincode) {
                JSONObject result = finishedRequest.getResult();
                try {
                    // links is read first, so a response without it fails before any setting is
                    // written.
                    JSONObject links = result.getJSONObject("links");

                    // Each of these fields is required. A missing one jumps to the catch below,
                    // leaving any fields already written in place.
                    settings.setAutHash(result.getString("auth_hash"));
                    settings.setDeviceId(result.getString("id"));
                    settings.setDeviceType(result.getString("kind"));
                    settings.setUsageType(result.getString("usage_type"));

                    if (finishedRequest instanceof RegisterDevice) {
                        // The country is optional, and its absence does not fail the registration.
                        try {
                            String country = result.getString("country");
                            settings.setCountry(country);
                            Debug.log("In requestFinished, RegisterDevice: setCountry:"+country);
                        } catch (Exception e) {
                            Debug.log("In requestFinished, RegisterDevice: no country available");
                            //No reason to let this fail
                        }
                    }

                    // The participant id is stored whether or not a listener is set.
                    settings.setParticipantId(links.getString("participant"));
                    Debug.log("PARTICIPANT ID:"+links.getString("participant"));

                    // Notify the listener about the registration
                    if (listener != null) {
                        if (finishedRequest instanceof DeviceFromPincode) {
                            DeviceFromPincode dfp = (DeviceFromPincode)finishedRequest;
                            // Upper-casing with Locale.ENGLISH maps "smartphone" to SMARTPHONE
                            // whatever the device locale. A value that names no constant throws
                            // and is reported as a JSON error, after the fields above were already
                            // saved.
                            UsageTypes usageType = UsageTypes.valueOf(settings.getUsageType().toUpperCase(Locale.ENGLISH));
                            DeviceTypes deviceType = DeviceTypes.valueOf(settings.getDeviceType().toUpperCase(Locale.ENGLISH));

                            settings.setPincode(dfp.getPincode());

                            listener.registeredByPincode(links.getString("participant"), deviceType, usageType);
                        } else {
                            listener.registered(links.getString("participant"));
                        }
                    } else if (finishedRequest instanceof DeviceFromPincode) {
                        settings.setPincode(((DeviceFromPincode)finishedRequest).getPincode());
                    }
                } catch(Exception e) {
                    if (listener != null) {
                        listener.error(finishedRequest.getClass().getName(),
                            "Error in getting data from JSON object.");
                    }
                }
            } else if (finishedRequest instanceof AcceptedUserAgreement) {
                JSONObject result = finishedRequest.getResult();
                try {
                    if (listener != null) {
                        // A missing or non-boolean field throws and is reported as an error.
                        listener.hasAccepted(result.getBoolean("accepted_user_agreement"));
                    }
                }catch (Exception e) {
                    if (listener != null) {
                        listener.error(finishedRequest.getClass().getName(),
                            "Error in getting data from JSON object.");
                    }
                }
            } else if (finishedRequest instanceof AcceptUserAgreement) {
                // The body of this response is not read.
                if (listener != null) {
                    listener.acceptedUserAgreement();
                }
            }
        }
    }

    /**
     * Checks if we are allowed to collect the usage stats from Android's native library.
     * @brief Checks whether the usagestats is accessible.
     * @return boolean that's true if accessible otherwise false; true if the check itself fails.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean isUsageStatsPermissionGranted() {
        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        // The result starts true, so if the check itself throws, access is reported as granted.
        boolean result = true;
        try {
            int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts as granted. Any other mode, MODE_DEFAULT included, gives
            // false.
            if (mode == AppOpsManager.MODE_ALLOWED) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            Debug.log("PokeyUsageStats", "Error in isUsageStatsPermissionGranted");
        }
        return result;
    }
    /**
     * Asks the {@link TrackerService} to show the usage stats settings so access can be given.
     * @brief Requests the usage stats settings screen through the tracker service.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openUsageStatsSetting() {
        // On API 22 and up the request is always sent. Below that, it is sent only when
        // TrackerService.isUsageStatsAvailable agrees.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ||
            TrackerService.isUsageStatsAvailable(context, true))  {
            try {
                Intent service = new Intent(context, TrackerService.class);
                // The action is passed to TrackerService the same way start passes its reasons.
                service.setAction(TrackerService.OPEN_USAGE_STATS_SETTING);
                context.startService(service);

            } catch (Exception e) {
                Debug.log("Error in openUsageStatsSetting");
            }
        }
    }

    /**
     * Register device by pincode.
     *
     * @param pinCode The pincode to register
     */
    public void registerByPincode(String pinCode) {
        // The result arrives later through requestFinished.
        DeviceFromPincode dfp = new DeviceFromPincode(this,pinCode);
        dfp.execute();

    }

    /**
     * Register device by standard details (not encrypted details)
     *
     * @param participantId  The participant id of the user who wants to enroll
     * @param usageType      The implied use of the tracked device {@link UsageTypes}
     * @param deviceType     The type of the device tracked {@link DeviceTypes}
     */
    public void register(String participantId, final UsageTypes usageType, final DeviceTypes deviceType) {
        register(participantId, usageType, deviceType, "");
    }

    /**
     * Register device by standard details (not encrypted details)
     *
     * @param participantId  The participant id of the user who wants to enroll
     * @param usageType      The implied use of the tracked device {@link UsageTypes}
     * @param deviceType     The type of the device tracked {@link DeviceTypes}
     * @param country        The country this device will be assigned to
     */
    public void register(String participantId, final UsageTypes usageType, final DeviceTypes deviceType, String country) {
        RegisterDevice rdr = new RegisterDevice(this, participantId, deviceType, usageType, country);

        // The requested country is stored before the request runs. A successful response that
        // carries a country overwrites it.
        settings.setCountry(country);
        rdr.execute();
    }

    public String getUserAgreementURL() {
        return BaseUrl.getUserAgreementUrl();
    }

    public void checkIfUserAgreementIsAccepted() {
        String id = settings.getDeviceId();
        // Without a stored device id, no request is made and the listener is told the agreement is
        // not accepted.
        if (id != null && id.length() >= 1) {
            AcceptedUserAgreement au = new AcceptedUserAgreement(this, id);
            au.execute();
        } else {
            if (listener != null) {
               listener.hasAccepted(false);
            }
        }

    }
    public void acceptUserAgreement() {
        AcceptUserAgreement ua = new AcceptUserAgreement(this);
        ua.execute();
    }

    /**
     * @brief Enum that filters the available device types from the device.kind parameter.
     */
    public enum DeviceTypes {
        SMARTPHONE ("smartphone"),
        TABLET ("tablet");

        private final String stringValue;
        DeviceTypes(final String s) {
            stringValue = s;
        }
        @Override
        public String toString() {
            // toString gives the lowercase value used in requests. Mapping back needs valueOf on
            // the upper-cased name.
            return stringValue;
        }
    }

    /**
     * Enumeration that filters the available usage types from the device.usage_type parameter.
     * @brief Enumeration that contains the usage type values for registering the device
     */
    public enum UsageTypes{
        HOME("home"),
        WORK("work");

        private final String stringValue;
        UsageTypes(final String s) {
            stringValue = s;
        }
        @Override
        public String toString() {
            // toString gives the lowercase value used in requests. Mapping back needs valueOf on
            // the upper-cased name.
            return stringValue;
        }
    }

    /**
     * @brief  Returns the pin-code that was valid at registration.
     * It is returned with the registration response. If the device
     * has not been registered in the pincode manner this will return null.
     * @return String: The collected pincode
     */
    public String getPincode() {
        String pincode = settings.getPincode();
        // An empty stored pincode is treated the same as none.
        if (pincode == null || pincode.length() < 1) {
            pincode = null;
        }
        return pincode;
    }

    /**
     * @return String: The Participant Id associated with this device
     */
    public String getParticipantId() {
        return settings.getParticipantId();
    }

    /**
     * This value is used whenever presenting the DeviceID to a server is required.
     *
     * @return The unique Device identifier, used to identify this specific device, given by the webservice
     */
    public String getDeviceId() {
        return settings.getDeviceId();
    }

    /**
     * Retrieve the device type, possible {@link DeviceTypes}
     * @return DeviceType
     */
    public DeviceTypes getDeviceType() {
        // This throws if no type is stored or the stored value names no constant.
        return DeviceTypes.valueOf(settings.getDeviceType().toUpperCase(Locale.ENGLISH));
    }
    /**
     * Retrieve the Usage Type, possible {@link UsageTypes}
     * @return UsageType
     */
    public UsageTypes getUsageType() {
        // This throws if no usage type is stored or the stored value names no constant.
        return UsageTypes.valueOf(settings.getUsageType().toUpperCase(Locale.ENGLISH));
    }
    public String getCountry() {
        return settings.getCountry();
    }
    /**
     * @return Boolean true if tracking is enabled
     */
    public boolean isTrackingEnabled() {
        return settings.isTrackingEnabled();
    }

    /**
     * This will try to determine if the tracker is already running. This
     * method is not reliable always.
     *
     * @return true if the TrackerService is found among the running services
     */
    public boolean isRunning() {
        boolean isRunning = false;
        // The fully qualified class name is matched against each running service's class name.
        final String serviceClassName = TrackerService.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the platform will list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * If a application update occurs, or if the phone shuts down, the
     * Tracker needs to be restarted.
     *
     * @return boolean
     */
    public boolean lastShutdownWasUnexpected() {
        return settings.isUnexpectedShutdown();
    }

    /**
     * Stores whether the VPN has been accepted.
     *
     * @param vpnAccepted state of VPN acceptance
     */
    public void setVpnAccepted(int vpnAccepted) {
        // When settings is null the value is silently dropped.
        if (settings != null) {
            settings.setVpnAccepted(vpnAccepted);
        }
    }
}
