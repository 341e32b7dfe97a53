package com.quatera.omi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerEventListener;
import com.quatera.pokey.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Restarts tracking after the application has been upgraded.
 */
public class UpgradeReceiver extends BroadcastReceiver implements TrackerEventListener {

    /**
     * on upgrade.
     */
    @Override
    public void onReceive(final Context context, final Intent intent){
        final String packageName = context.getPackageName();
        // The broadcast data is a package URI whose scheme-specific part is a package name.
        // Broadcasts for any other package are ignored.
        final String replacedPackageName = intent.getData().getSchemeSpecificPart();

        if(!packageName.equals(replacedPackageName))
            return;

        Debug.log("PokeyClient", "App is being upgraded. Restarting service.");

        UpgradeReceiver.context = context;
        try{
            // The preference copy runs before the tracker is constructed. A failed copy is only
            // logged, and the restart still goes ahead.
            migratePrefs(context);
        }catch(final IOException e){
            Debug.log("PokeyClient", "There was an error in creating new PREF file");
        }

        // On upgrade of the application; create a new tracker to the correct CONTEXT and
        // Key/Secret information
        tracker = new Tracker(this, context, BuildSettings.region, BuildSettings.key, BuildSettings.secret);

        // Mendatory - set version
        tracker.setClientVersion(BuildSettings.version);

        // Get the participant pin code from the tracker
        final String pincode = tracker.getPincode();

        // A pincode without a participant id means re-registration. A running tracker is
        // restarted. Every other case, including no pincode at all, falls through to start().
        if(pincode != null && tracker.getParticipantId() == null){
            Debug.log("PokeyClient", "Time for a migration.");
            Debug.log("PokeyClient", "Found pincode. Re-registering at API.");

            tracker.registerByPincode(pincode);
        }else if(pincode != null && tracker.isRunning()){ // restart the tracker if it is already running
            Debug.log("PokeyClient", "Tracker is already running. Restarting tracker...");

            tracker.restart();
        }else{
            Debug.log("PokeyClient", "Tracker is not running. Starting tracker...");
            tracker.start(205);
        }

    }

    public void migratePrefs(final Context c) throws IOException{

        Debug.log("PokeyClient", "Will migrate the preference file to the new preference file");

        final File folder = c.getFilesDir();
        // Both paths point into shared_prefs, beside the files directory. An existing destination
        // is never overwritten, so the copy happens at most once.
        final String dst = folder.getPath() + "/../shared_prefs/POKEYPREFS.xml";
        final String src = folder.getPath() + "/../shared_prefs/" + c.getPackageName() + "_preferences.xml";

        final File dstFile = new File(dst);

        if(dstFile.exists()){
            Debug.log("PokeyClient", "The preferences were allready migrated.");
        }else{
            Debug.log("PokeyClient", "Checking preference file: " + src);
            final File file = new File(src);

            if(file.exists()){

                Debug.log("PokeyClient", "Preference file does exist, will copy it to the new file");

                try(final InputStream in = new FileInputStream(src);
                    final OutputStream out = new FileOutputStream(dst)){

                    final byte[] buf = new byte[1024];
                    int len;
                    // read() returns -1 at end of file, which ends the loop.
                    while((len = in.read(buf)) > 0){
                        Debug.log("PokeyClient", "Writing: " + len + " bytes");
                        out.write(buf, 0, len);
                    }
                }

                Debug.log("PokeyClient", "File pref migration complete...");
            }else{
                Debug.log("PokeyClient", "Preference file does not exist, will not copy");
            }
        }

    }

    @Override
    public void registered(final String participantId){
        // not used
    }

    @Override
    public void registeredByPincode(final String participantId, final Tracker.DeviceTypes type, final Tracker.UsageTypes usage){
        Debug.log("PokeyClient", "Migration successful");

        // After re-registration, the tracker is restarted only when it is already running.
        if(tracker.isRunning()){
            Debug.log("PokeyClient", "Will start the tracker because tracking is enabled!");
            Debug.log("PokeyClient", "ParticipantId: " + tracker.getParticipantId());
            Debug.log("PokeyClient", "DeviceId: " + tracker.getDeviceId());

            tracker.restart();
        }else{
            Debug.log("PokeyClient", "Won't start tracker, because tracking is disabled!");
        }

    }

    @Override
    public void hasAccepted(final boolean userHasAccepted){
        // not used
    }

    @Override
    public void acceptedUserAgreement(){
        // not used
    }

    @Override
    public void error(final String requestName, final String errorString){

        final String pincode = tracker.getPincode();

        // When there is no success, we retry after a delay that doubles on every failure
        if(pincode != null && tracker.getParticipantId() == null){

            Debug.log("PokeyClient", "Migration failed. Retrying now.");

            // Start the re-try timer when the registration failes :-)
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable(){

                @Override
                public void run(){
                    tracker.registerByPincode(pincode);
                }
            }, delay * 1000);
            // The posted delays run 10, 20, 40, 80, 160, 320, 640 and 1280 s. The next doubling
            // gives 2560, which is over 1800, so the delay goes back to 10 s.
            delay *= 2;
            if(delay > 1800){
                delay = 10;
            }
        }

    }

    /**
     * Context of the last received upgrade broadcast.
     */
    private static Context context;

    /**
     * Create one tracker for the incoming activities and crashes.
     */
    private static Tracker tracker;

    /**
     * Start the delay with 10 seconds and make from it 2 times. When the 30 minutes is hit, start from 10 s again.
     */
    private int delay = 10;

}
