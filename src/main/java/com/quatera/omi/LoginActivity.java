package com.quatera.omi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerEventListener;
import com.quatera.pokey.Version;
import com.quatera.pokey.discover.ConnectionChecker;
import com.quatera.pokey.util.Debug;

/**
 * 
 * View controller for the user registration screen.
 * 
 * For the registration we need to ask the user to input a pincode that he has received from the application owner. If the pincode is correct, the user will be send to the main screen of the
 * application.
 * 
 */
public class LoginActivity extends Activity implements TrackerEventListener {

    /**
     * Tracker that will be used in the activity.
     */
    private static Tracker tracker;

    /**
     * Enable you to get the tracker from outside the activity in a quick and dirty way.
     */
    public static Tracker getTracker(){
        // Holds null until LoginActivity.onCreate has run, and each new onCreate replaces it with
        // a fresh Tracker.
        return tracker;
    }

    /**
     * First time that login will be visible.
     */
    public static boolean firstTime = true;

    /**
     * Built version of the SDK.
     */
    public static String buildVersionString(){
        return "SDK: " + Version.version + " -> " + Version.commit + " build on: " + Version.date;
    }

    /**
     * Name of the SharedPreferences file of the client.
     */
    static final String PREFS_NAME = "pokeyprefs_cli";

    /**
     * Orientation of the device when the bundle was passed.
     */
    private int orientationOnLastSaveInstanceState = orientationUnknown;
    private static final int orientationUnknown = -1;

    /**
     * Signals that the orientation has changed.
     */
    private boolean orientationChangedSinceLastSaveInstanceState = false;

    /**
     * Did we lose focus ?
     */
    private boolean lostFocusSinceLastResume = false;

    /**
     * Alert dialog that will be used to display if you've given a incorrect pincode.
     */
    private AlertDialog alertDialog = null;

    /**
     * On create of the view controller.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Initialize the logging
        Debug.initialize(getApplicationContext());
        Debug.log("-------------------STARTING NEW APP----------------");

        // Display the build version of the SDK as a log
        Debug.log(buildVersionString());
        if(Version.debug){
            Debug.log("WARNING: SDK is build in debug mode");
        }

        // Display in the log that the debug UI is enabled
        if(BuildSettings.debugUI){
            Debug.log("WARNING: CLIENT debug UI is enabled");
        }

        // Set the content based on the XML
        setContentView(R.layout.login_activity);

        // Set the name for the application
        final TextView appName = findViewById(R.id.appName);
        appName.setText(BuildSettings.name);

        // Create the tracker by providing the application context and the Key and Secret
        tracker = new Tracker(this, getApplicationContext(), BuildSettings.region, BuildSettings.key, BuildSettings.secret);

        // Set the version of the client. IMPORTANT TO UPDATE THIS EVERY TIME YOU CHANGE THE VERSION CONFIG
        tracker.setClientVersion(BuildSettings.version);

        // We do not want to poll the log.
        tracker.allowPollLog(false);

        // We create an on click listener for the button that will run the login function for this view controller.
        final Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(final View view){
                login();
            }
        });

        // Both keys are always written together in onSaveInstanceState, so a non-null bundle
        // carries both values.
        if(savedInstanceState != null){
            orientationOnLastSaveInstanceState = savedInstanceState.getInt("orientationOnLastSaveInstanceState");
            orientationChangedSinceLastSaveInstanceState = savedInstanceState.getBoolean("orientationChangedSinceLastSaveInstanceState");
        }
    }

    /**
     * Registered the tracker by the pin code.
     */
    @Override
    public void registeredByPincode(final String participantId, final Tracker.DeviceTypes deviceType, final Tracker.UsageTypes usageType){
        Debug.log("Registered ... : " + participantId);

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Tracking is started unless the user paused it. Being already running, a first-time login
        // or an unexpected last shutdown each override the pause.
        final boolean paused = prefs.getBoolean("paused", false);

        // When the user is already registered, and tracking is disabled, then don't enable tracking again
        if(tracker.isRunning() || !paused || firstTime || tracker.lastShutdownWasUnexpected()){
            if(tracker.isRunning() && !paused){
                Debug.log(">>> tracker was enabled");
            }
            Debug.log("Will start the tracker because tracking is enabled!");
            Debug.log("ParticipantId: " + tracker.getParticipantId());
            Debug.log("DeviceId: " + tracker.getDeviceId());

            tracker.start(202);
        }else{
            Debug.log("Tracking is disabled ...");
        }
        // The main screen opens whether or not the tracker was started, and this activity
        // finishes.
        openMain();
    }

    /**
     * On registered, we log.
     */
    @Override
    public void registered(final String participantId){
        Debug.log("Registered participant: " + participantId);
        Debug.log("Device: " + tracker.getDeviceType().toString() + " -- Usage: " + tracker.getUsageType().toString());
    }

    @Override
    public void hasAccepted(final boolean hasAccepted){
        // not used in login
    }

    @Override
    public void acceptedUserAgreement(){
        // not used in login
    }

    /**
     * Show a popup that the login has failed
     */
    @Override
    public void error(final String requestName, final String msg){
        Debug.log("[ ERROR ][ " + requestName + " ]: " + msg);

        // Undoes the disabling done in login(), so the user can edit the pincode and try again.
        enableUI(true);

        final int type = ConnectionChecker.getNetworkType(getApplicationContext());
        // 0 means there is no network connection
        if(type == 0){
            showNoNetworkPopup();
        }else{
            showInvalidPincodePopup();
        }
    }

    /**
     * Register by pincode; if it is saved
     */
    @Override
    public void onResume(){
        super.onResume();
        final EditText pincodeEditText = findViewById(R.id.pincodeEditText);

        final String pincode = tracker.getPincode();

        // Auto-login runs on a normal resume. It is skipped on a resume that follows a rotation
        // without a focus loss, so a rotation does not send the saved pincode to registerByPincode
        // again.
        if(lostFocusSinceLastResume || !orientationChangedSinceLastSaveInstanceState){
            // A blank or whitespace-only pincode counts as none. firstTime then stays true, which
            // lets registeredByPincode start the tracker even when tracking is paused.
            if(pincode != null && !pincode.trim().equals("")){
                // firstTime is static, so it survives the activity being recreated.
                firstTime = false;
                pincodeEditText.setText(pincode);
                login();
            }else{
                firstTime = true;
            }
        }

        // Puts the cursor after any restored pincode.
        pincodeEditText.setSelection(pincodeEditText.getText().length());
        pincodeEditText.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(final View view, final int keyCode, final KeyEvent event){
                // Only the key-down event is handled, so one Enter press sends one login instead
                // of two.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                    login();
                    return true;
                }
                return false;
            }
        });

        // Cleared here and set again by onWindowFocusChanged, so only focus lost after this resume
        // counts.
        lostFocusSinceLastResume = false;
    }

    /**
     * Hide the soft keyboard.
     */
    @Override
    public void onPause(){
        super.onPause();

        final EditText pincodeEditText = findViewById(R.id.pincodeEditText);

        if(pincodeEditText != null){
            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pincodeEditText.getWindowToken(), 0);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState){
        super.onSaveInstanceState(outState);

        final WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final int newOrientationOnLastSaveInstanceState = display.getRotation();

        // The first save compares against -1, which matches no display rotation, so it always
        // counts as a change. Later saves compare against the rotation stored in the bundle.
        orientationChangedSinceLastSaveInstanceState = (newOrientationOnLastSaveInstanceState != orientationOnLastSaveInstanceState);
        outState.putBoolean("orientationChangedSinceLastSaveInstanceState", orientationChangedSinceLastSaveInstanceState);
        outState.putInt("orientationOnLastSaveInstanceState", newOrientationOnLastSaveInstanceState);
    }

    /**
     * Remember whether the window lost focus since the last resume.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example to a dialog or another window, makes the next resume attempt
        // auto-login again.
        lostFocusSinceLastResume = !hasFocus;
    }

    /**
     * Get the pincode via tracker and register it to the back-end.
     */
    public void login(){
        // The button and field stay disabled until a callback arrives. error() re-enables them,
        // and success finishes the activity.
        enableUI(false);

        // Get the pincode we should use by using the tracker
        final EditText pincodeEditText = findViewById(R.id.pincodeEditText);
        // The pincode is sent as typed, without trimming, and an empty value is still sent.
        final String pincode = pincodeEditText.getText().toString();
        Debug.log("Will login with pincode");

        // Register by the pincode to the tracker; which will callback the function
        tracker.registerByPincode(pincode);
    }

    /**
     * Enable UI.
     */
    public void enableUI(final Boolean enable){
        final Button loginButton = findViewById(R.id.loginButton);
        final EditText pincodeEditText = findViewById(R.id.pincodeEditText);

        loginButton.setEnabled(enable);// re-enable the loginButton
        pincodeEditText.setEnabled(enable); // re-enable the pincode text field
    }

    /**
     * Open the main view.
     */
    private void openMain(){
        // Go to the main activity
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    /**
     * Show the invalid pin code popup.
     */
    private void showInvalidPincodePopup(){
        showPopup(R.string.incorrect_pincode_title, R.string.incorrect_pincode);
    }

    /**
     * Show no network popup.
     */
    private void showNoNetworkPopup(){
        Debug.log("No Internet connection during login");
        showPopup(R.string.no_internet, R.string.please_connect_internet);
    }

    /**
     * Show a generic popup.
     */
    private void showPopup(final int titleResId, final int bodyResId){
        if(isFinishing()){
            Debug.log("ERROR: login activity is finishing, so don't try to display dialog or it may crash!!");
        }else{

            // Only one popup is shown at a time; a new error replaces the previous dialog.
            if(alertDialog != null){
                alertDialog.dismiss();
            }

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(titleResId);
            alertDialogBuilder.setMessage(bodyResId);
            // The user must press OK to close the popup; back or an outside tap will not dismiss
            // it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(final DialogInterface dialog, final int which){
                    // NOP
                }
            });

            alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

}
