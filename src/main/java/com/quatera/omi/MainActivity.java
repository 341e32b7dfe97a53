package com.quatera.omi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.util.Debug;

/**
 * Main screen of the application, opened after login. It lets the user pause and resume tracking.
 */
public class MainActivity extends Activity {

    /**
     * Stop reason of a pause by the user.
     */
    private static final int STOP_REASON_PAUSED = 102;

    /**
     * Start reason of a resume by the user.
     */
    private static final int START_REASON_RESUMED = 203;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        final Button trackingButton = findViewById(R.id.trackingButton);
        showPaused(isPaused());
        trackingButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View view){
                setPaused(!isPaused());
            }
        });
    }

    private boolean isPaused(){
        return getSharedPreferences(LoginActivity.PREFS_NAME, MODE_PRIVATE).getBoolean("paused", false);
    }

    /**
     * Pause: stop the tracker and store paused=true. Resume: start it and store paused=false.
     */
    private void setPaused(final boolean paused){
        final Tracker tracker = LoginActivity.getTracker();
        if(paused){
            Debug.log("User paused tracking");
            tracker.stop(STOP_REASON_PAUSED);
            tracker.setTrackerStopTimeAndReason(STOP_REASON_PAUSED);
        }else{
            Debug.log("User resumed tracking");
            tracker.start(START_REASON_RESUMED);
        }
        final SharedPreferences.Editor editor = getSharedPreferences(LoginActivity.PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("paused", paused);
        editor.apply();
        showPaused(paused);
    }

    /**
     * The button's word says what a tap will do.
     */
    private void showPaused(final boolean paused){
        final Button trackingButton = findViewById(R.id.trackingButton);
        trackingButton.setText(paused ? R.string.resume_tracking : R.string.pause_tracking);
    }
}
