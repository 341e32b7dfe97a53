package com.quatera.omi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatera.StandInServerTest;
import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInServerTest {

    /**
     * Starts the app as its launcher does.
     */
    private LoginActivity launch() {
        // The assertion checks that the manifest's launcher entry is LoginActivity; setup() then
        // runs it through its lifecycle up to resumed and visible.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static void typePincode(LoginActivity activity, String pincode) {
        ((EditText) activity.findViewById(R.id.pincodeEditText)).setText(pincode);
    }

    /**
     * Takes the next started activity off the shadow's queue, so a second call sees the one after
     * it, and asserts that it is MainActivity.
     */
    private static Intent nextActivity(LoginActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void loginByPincodeStoresTheDeviceStartsTrackingAndOpensMain() throws Exception {
        LoginActivity activity = launch();
        assertEquals(BuildSettings.name, ((TextView) activity.findViewById(R.id.appName)).getText().toString());

        typePincode(activity, PINCODE);
        activity.findViewById(R.id.loginButton).performClick();
        // The login request runs on a background thread and posts its result to the main looper,
        // so waitFor idles the looper until the activity finishes.
        waitFor(activity::isFinishing);

        Tracker tracker = LoginActivity.getTracker();
        assertEquals(PARTICIPANT, tracker.getParticipantId());
        assertTrue(tracker.deviceRegistered());
        assertEquals(Tracker.DeviceTypes.SMARTPHONE, tracker.getDeviceType());
        assertEquals(Tracker.UsageTypes.HOME, tracker.getUsageType());
        assertEquals(PINCODE, tracker.getPincode());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), service.getComponent().getClassName());
        // TrackerService takes its action as the start reason; a login by pincode gives 202.
        assertEquals("202", service.getAction());
        nextActivity(activity);
    }

    @Test
    public void enterInThePincodeFieldLogsIn() throws Exception {
        LoginActivity activity = launch();
        typePincode(activity, PINCODE);
        // Pressing ENTER in the field must log in the same way as the button.
        activity.findViewById(R.id.pincodeEditText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(activity::isFinishing);
        assertEquals(PARTICIPANT, LoginActivity.getTracker().getParticipantId());
    }

    /**
     * Logs in and waits for the form to be enabled again, then gives the popup shown.
     */
    private static AlertDialog failedLogin(LoginActivity activity, String pincode) throws Exception {
        typePincode(activity, pincode);
        Button loginButton = activity.findViewById(R.id.loginButton);
        loginButton.performClick();
        // The button turns disabled at the click, before any answer; it is enabled again only when
        // the failed attempt ends, which marks the point to inspect the popup.
        assertFalse(loginButton.isEnabled());
        waitFor(loginButton::isEnabled);
        assertTrue(activity.findViewById(R.id.pincodeEditText).isEnabled());
        assertFalse(activity.isFinishing());
        // This is the latest dialog of the whole app, so in a loop each pass gets the popup of its
        // own attempt.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unknownOrEmptyPincodeShowsTheIncorrectPincodePopup() throws Exception {
        LoginActivity activity = launch();
        // The same activity is reused, so the empty pincode is tried after the popup of the
        // unknown one.
        for (String pincode : new String[] {"0000", ""}) {
            AlertDialog popup = failedLogin(activity, pincode);
            assertTrue(popup.isShowing());
            assertEquals(activity.getString(R.string.incorrect_pincode), shadowOf(popup).getMessage().toString());
        }
        assertNull(LoginActivity.getTracker().getParticipantId());
    }

    @Test
    public void loginWithoutNetworkShowsTheNoInternetPopup() throws Exception {
        server.stop(0);
        // With the server down and no active network, the attempt must end in the no-internet
        // popup rather than the incorrect-pincode one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity activity = launch();
        AlertDialog popup = failedLogin(activity, PINCODE);
        assertEquals(activity.getString(R.string.no_internet), shadowOf(popup).getTitle().toString());
        assertEquals(activity.getString(R.string.please_connect_internet), shadowOf(popup).getMessage().toString());
    }

    @Test
    public void pauseLastsThroughAutoLoginUntilResumed() throws Exception {
        LoginActivity login = launch();
        typePincode(login, PINCODE);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        ServiceController<TrackerService> service =
            Robolectric.buildService(TrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextActivity(login)).setup().get();
        Button trackingButton = main.findViewById(R.id.trackingButton);
        assertEquals(main.getString(R.string.pause_tracking), trackingButton.getText().toString());

        trackingButton.performClick();
        // A pause stops the service through the Tracker, but the stop is only recorded, so the
        // test runs onDestroy itself to clear the service's settings flags.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Mode 0 is MODE_PRIVATE, and this file name has to match LoginActivity.PREFS_NAME, where
        // MainActivity keeps the paused flag.
        assertTrue(app.getSharedPreferences("pokeyprefs_cli", 0).getBoolean("paused", false));

        // A new start of the app logs in by itself with the stored pincode and leaves tracking paused.
        LoginActivity again = launch();
        waitFor(again::isFinishing);
        // The stored paused flag keeps the automatic login from starting tracking.
        assertNull(shadowOf(app).getNextStartedService());
        main = Robolectric.buildActivity(MainActivity.class, nextActivity(again)).setup().get();
        trackingButton = main.findViewById(R.id.trackingButton);
        assertEquals(main.getString(R.string.resume_tracking), trackingButton.getText().toString());

        trackingButton.performClick();
        // 203 is MainActivity's START_REASON_RESUMED.
        assertEquals("203", shadowOf(app).getNextStartedService().getAction());
        // The default here is true, so the assertion passes only when false has actually been
        // stored.
        assertFalse(app.getSharedPreferences("pokeyprefs_cli", 0).getBoolean("paused", true));
    }
}
