/*
 * Robolectric tests that drive Tracker against the server provided by the inherited
 * StandInServerTest setup (app, PARTICIPANT, PINCODE and waitFor come from there). Each listener
 * callback becomes a string in one shared list, and nextEvent takes those strings in arrival
 * order, so each test can assert its requests' outcomes one by one. The tests check that
 * registration is stored and read back by a second Tracker, and that a wrong secret is refused.
 * They also check that the stop time follows the server's Date header, and that start, stop and
 * restart reach TrackerService as numeric actions. The last two check the usage-stats permission
 * and settings screen, and the VPN service's bind, status and unbind cycle.
 */
package com.quatera.pokey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import com.quatera.StandInServerTest;
import com.quatera.omi.BuildSettings;
import com.quatera.pokey.configuration.BaseUrl;
import com.quatera.pokey.configuration.Region;
import com.quatera.vinny.LocalVPNProxyService;
import com.quatera.vinny.LocalVPNProxyServiceListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends StandInServerTest {

    /**
     * Outcomes in arrival order. JUnit makes a new test instance per test method, so every test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Each callback keeps only what the assertions compare. registeredByPincode drops the device
     * and usage types, and error drops requestName, so an error reads as "error " plus the
     * message.
     */
    private final TrackerEventListener listener = new TrackerEventListener() {
        @Override
        public void registeredByPincode(String participantId, Tracker.DeviceTypes deviceType, Tracker.UsageTypes usageType) {
            events.add("registeredByPincode " + participantId);
        }

        @Override
        public void registered(String participantId) {
            events.add("registered " + participantId);
        }

        @Override
        public void hasAccepted(boolean hasAccepted) {
            events.add("hasAccepted " + hasAccepted);
        }

        @Override
        public void acceptedUserAgreement() {
            events.add("acceptedUserAgreement");
        }

        @Override
        public void error(String requestName, String msg) {
            events.add("error " + msg);
        }
    };

    /**
     * Each Tracker built here reads the state earlier ones stored for app. The registration test
     * depends on this when it builds a second Tracker and reads the values back.
     */
    private Tracker newTracker(String apiSecret) {
        return new Tracker(listener, app, Region.EU, BuildSettings.key, apiSecret);
    }

    /**
     * Waits for the next event and takes it.
     */
    private String nextEvent() throws Exception {
        // Blocks until some callback has added an event, then removes the oldest. Each event is
        // therefore asserted exactly once, and a later nextEvent never sees an earlier one.
        waitFor(() -> !events.isEmpty());
        return events.remove(0);
    }

    @Test
    public void registerByDetailsThenAcceptTheUserAgreement() throws Exception {
        Tracker tracker = newTracker(BuildSettings.secret);
        // Without a stored device id the answer comes at once, with no request.
        tracker.checkIfUserAgreementIsAccepted();
        // Comparing the whole list proves the answer was given synchronously and exactly once.
        assertEquals(Arrays.asList("hasAccepted false"), events);
        // Cleared so that the next nextEvent returns the register outcome rather than this one.
        events.clear();

        tracker.register(PARTICIPANT, Tracker.UsageTypes.WORK, Tracker.DeviceTypes.TABLET, "NL");
        assertEquals("registered " + PARTICIPANT, nextEvent());

        // A fresh Tracker proves that register stored the participant, device type, usage type,
        // country "NL" and region, not just kept them in memory.
        Tracker again = newTracker(BuildSettings.secret);
        assertEquals(PARTICIPANT, again.getParticipantId());
        assertEquals(Tracker.DeviceTypes.TABLET, again.getDeviceType());
        assertEquals(Tracker.UsageTypes.WORK, again.getUsageType());
        assertEquals("NL", again.getCountry());
        assertEquals(Region.EU, again.getRegion());
        assertTrue(again.deviceRegistered());

        // Now a device id is stored, so this asks the server. A new device starts as not accepted,
        // then the PUT flips it, and the next check reads true.
        again.checkIfUserAgreementIsAccepted();
        assertEquals("hasAccepted false", nextEvent());
        again.acceptUserAgreement();
        assertEquals("acceptedUserAgreement", nextEvent());
        again.checkIfUserAgreementIsAccepted();
        assertEquals("hasAccepted true", nextEvent());

        // The agreement address must serve a page with status 200.
        HttpURLConnection page = (HttpURLConnection) new URL(again.getUserAgreementURL()).openConnection();
        assertEquals(200, page.getResponseCode());
    }

    @Test
    public void aWrongSecretIsRefused() throws Exception {
        // With a wrong secret the request is refused with 401, which arrives as an error event.
        newTracker("not the secret").register(PARTICIPANT, Tracker.UsageTypes.HOME, Tracker.DeviceTypes.SMARTPHONE);
        assertEquals("error Request was invalid with code: 401", nextEvent());
        // A refused registration stores nothing: even a Tracker with the right secret has no
        // participant id.
        assertEquals(null, newTracker(BuildSettings.secret).getParticipantId());
    }

    @Test
    public void stopTimeIsCorrectedByTheServerClock() throws Exception {
        Tracker tracker = newTracker(BuildSettings.secret);
        // A server whose clock is at 2001-01-01 00:00:00 UTC answers one request.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The property is set after the Tracker was built, and the request still reaches this
            // socket, so the API address is read when the request is made.
            System.setProperty(BaseUrl.API_URL_PROPERTY, "http://127.0.0.1:" + serverSocket.getLocalPort());
            tracker.registerByPincode(PINCODE);
            try (Socket client = serverSocket.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                int length = 0;
                // Reads header lines up to the blank line that ends them, keeping Content-Length;
                // 15 is the length of "content-length:".
                for (String line = request.readLine(); !line.isEmpty(); line = request.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // Drains the request body before answering, so the client has finished sending
                // when the reply arrives.
                request.read(new char[length]);
                // A 404 with an empty body still carries a Date header, and that header is all
                // this test needs from the reply.
                client.getOutputStream().write(("HTTP/1.1 404 Not Found\r\nDate: Mon, 01 Jan 2001 00:00:00 GMT\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Waiting for the 404 error ensures the Tracker has processed the response, Date
            // header included, before the stop time is set.
            assertEquals("error Request was invalid with code: 404", nextEvent());
        }
        // Reason 102 is stored as given. The stop time is expected to come from the server's clock
        // read at 140, not the device's.
        tracker.setTrackerStopTimeAndReason(102);
        SharedPreferences settings = app.getSharedPreferences("POKEYPREFS", 0);
        // The expected value is the Date header's time in epoch milliseconds. The three-argument
        // assertEquals compares as doubles with a 5000 ms tolerance, which allows for time passing
        // since that reply.
        assertEquals(978307200000L, settings.getLong("trackerStopTime", 0), 5000);
        assertEquals(102, settings.getInt("trackerStopReason", 0));
    }

    @Test
    public void trackerServiceRecordsEachRun() {
        Tracker tracker = newTracker(BuildSettings.secret);
        // start(202) only sends an intent whose action is "202"; nothing runs until the service
        // handles it.
        assertTrue(tracker.start(202));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("202", start.getAction());
        // Robolectric does not run started services on its own, so the captured intent is fed to a
        // real TrackerService. startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class, start).create().startCommand(0, 1);
        // Tracking counts as enabled once the service has handled the start command.
        assertTrue(tracker.isTrackingEnabled());
        // Were the run to end now without a stop, a new Tracker would find it unexpected.
        assertTrue(newTracker(BuildSettings.secret).lastShutdownWasUnexpected());

        // Listed as running, the service is stopped (103) and started again (204) by a restart.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Setting this component in ActivityManager's running list is what makes isRunning report
        // true.
        running.service = new ComponentName(app, TrackerService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        assertTrue(tracker.isRunning());
        tracker.restart();
        assertEquals("103", shadowOf(app).getNextStoppedService().getAction());
        assertEquals("204", shadowOf(app).getNextStartedService().getAction());

        // Stopping names TrackerService as the component, checked on the next line.
        assertTrue(tracker.stop(103));
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service ends the run. Afterwards tracking is off and the shutdown counts
        // as expected, unlike at the check above it.
        service.destroy();
        assertFalse(tracker.isTrackingEnabled());
        assertFalse(tracker.lastShutdownWasUnexpected());
    }

    @Test
    public void usageStatsFollowAppOpsAndTheSettingOpensTheScreen() {
        Tracker tracker = newTracker(BuildSettings.secret);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The usage-stats check follows the app-op mode for this uid and package: MODE_IGNORED
        // gives false and MODE_ALLOWED gives true.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(tracker.isUsageStatsPermissionGranted());
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(tracker.isUsageStatsPermissionGranted());

        // The screen is not opened directly. Action "256" goes to TrackerService, and the screen
        // only appears once that command runs.
        tracker.openUsageStatsSetting();
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("256", request.getAction());
        Robolectric.buildService(TrackerService.class, request).create().startCommand(0, 1);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, screen.getAction());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a service
        // rather than from an activity.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Handling this command does not turn tracking on.
        assertFalse(tracker.isTrackingEnabled());
    }

    @Test
    public void vpnConnectsStartsStopsAndBindsAgainAfterClosing() {
        // setupService creates the service; registering its binder makes bindService connect to
        // that instance.
        LocalVPNProxyService vpn = Robolectric.setupService(LocalVPNProxyService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVPNProxyService.class), vpn.onBind(null));
        List<String> changes = new ArrayList<>();
        // Each status change is recorded as "old>new".
        LocalVPNProxyServiceListener vpnListener = (oldStatus, newStatus) -> changes.add(oldStatus + ">" + newStatus);
        Tracker tracker = newTracker(BuildSettings.secret);

        tracker.initializeVpn(app, vpnListener);
        // The connection callback is posted to the main looper, so nothing is connected or
        // reported until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> connecting = Arrays.asList("VPN_DISABLED>VPN_CONNECTING", "VPN_CONNECTING>VPN_ENABLED");
        // Connecting alone already took the VPN from disabled through connecting to enabled.
        assertEquals(connecting, changes);
        changes.clear();
        tracker.startVpn();
        assertTrue(tracker.isVpnEnabled());
        // startVpn is expected to report exactly the same two changes again.
        assertEquals(connecting, changes);
        tracker.stopVpn();
        assertFalse(tracker.isVpnEnabled());

        // closeVpn unbinds: one connection appears as unbound and none stays bound.
        tracker.closeVpn(app);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        // After closing, initializing again must make a new binding, which appears after the
        // looper runs.
        tracker.initializeVpn(app, vpnListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
