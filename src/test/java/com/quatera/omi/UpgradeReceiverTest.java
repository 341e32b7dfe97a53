/*
 * Checks the receiver that the manifest declares for PACKAGE_REPLACED, which upgrade() delivers
 * directly. For this app's package, the receiver moves a pincode from the old default preferences
 * into the SDK and registers again with it; when a participant is already stored, it instead
 * starts the tracker with action "205" and copies no pincode. An upgrade of another package starts
 * nothing and writes no SDK settings. A failed re-registration is tried again on the main looper,
 * 10 s and then 20 s later.
 */
package com.quatera.omi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.quatera.StandInServerTest;
import com.quatera.pokey.Tracker;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest extends StandInServerTest {

    /**
     * Writes the old default preferences file that an upgrade migrates.
     */
    private void storeOldPincode(String pincode) {
        // commit writes at once, so the receiver finds the old pincode when it runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pincode", pincode).commit();
    }

    /**
     * Delivers PACKAGE_REPLACED as the system does: a new instance of each receiver that the
     * manifest declares for it. (Robolectric registers manifest receivers by their actions alone,
     * so its own broadcasts skip an intent with data.)
     */
    private void upgrade(String packageName) throws Exception {
        // The package: data URI carries which package was replaced; the receiver must tell this
        // app from others by it.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(1, receivers.size());
        // Exactly one receiver must match, and a fresh instance is made, as the system does for
        // each broadcast.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, replaced);
        // Runs any work the receiver posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Tracker tracker() {
        // The listener is null; these tests read the Tracker's getters instead of callbacks.
        return new Tracker(null, app, BuildSettings.region, BuildSettings.key, BuildSettings.secret);
    }

    @Test
    public void upgradeMigratesTheOldPreferencesAndRegistersAgain() throws Exception {
        storeOldPincode(PINCODE);
        upgrade(app.getPackageName());
        Tracker tracker = tracker();
        assertEquals(PINCODE, tracker.getPincode());
        // Registration by the migrated pincode answers on the main looper, so the test waits for
        // the participant id.
        waitFor(() -> tracker.getParticipantId() != null);
        assertEquals(PARTICIPANT, tracker.getParticipantId());
    }

    @Test
    public void upgradeOfARegisteredAppStartsTheTrackerAndCopiesNothing() throws Exception {
        Tracker tracker = tracker();
        // Registering by participant first stores an id, so the upgrade has to take the
        // already-registered path.
        tracker.register(PARTICIPANT, Tracker.UsageTypes.HOME, Tracker.DeviceTypes.SMARTPHONE);
        waitFor(() -> tracker.getParticipantId() != null);
        storeOldPincode(PINCODE);
        upgrade(app.getPackageName());
        assertNull(tracker.getPincode());
        assertEquals("205", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void upgradeOfAnotherPackageIsIgnored() throws Exception {
        storeOldPincode(PINCODE);
        upgrade("com.example.other");
        assertNull(shadowOf(app).getNextStartedService());
        // POKEYPREFS.xml, under shared_prefs next to the files directory, must not exist, so
        // nothing was written to the SDK's settings.
        assertFalse(new File(app.getFilesDir(), "../shared_prefs/POKEYPREFS.xml").exists());
    }

    @Test
    public void failedReRegistrationIsTriedAgainAfter10ThenAfter20Seconds() throws Exception {
        storeOldPincode("0000");
        upgrade(app.getPackageName());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long delay : new long[] {10000, 20000}) {
            // Waits until the failed answer has scheduled a retry in the future, then checks its
            // delay: 10000 ms after the first failure, 20000 ms after the second.
            waitFor(() -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
            assertEquals(delay, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // idleFor moves the clock on by the delay, which runs the retry; it fails again.
            looper.idleFor(Duration.ofMillis(delay));
        }
        // No participant is stored after both retries.
        assertNull(tracker().getParticipantId());
    }
}
