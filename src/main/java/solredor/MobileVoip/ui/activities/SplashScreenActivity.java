/*
 * Launch screen that waits briefly and then routes to the next screen. onCreate sets the layout,
 * hides the title for one application type and locks the orientation. onResume starts a background
 * thread that waits up to 500 ms, ended early by a touch, before choosing where to go. A build
 * whose app name contains the checked substring goes straight to the main screen. Other builds go
 * to the get-started screen while the policy flag is set, then to the permission screen on Android
 * M and later while the permission flag is set, and otherwise to the main screen; each launch
 * forwards this activity's intent extras and finishes the splash.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.core.log.Logger;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.SmartVoip.R;

public class SplashScreenActivity extends BaseActivity {

    /**
     * A new thread is created on each onResume; onTouchEvent notifies it to end the wait early.
     */
    private Thread splashThread;

    public static SplashScreenActivity current = null;

    /**
     * Starts as false, which makes onCreate use the tablet check instead of the current
     * orientation.
     */
    boolean adaptiveOrientation = false;

    //----------------------------------------------------------------------------------------------

    private boolean isCallmiBuild() {

        String app = getString(R.string.app_name);
        // Checks whether the lower-cased app name contains the substring.
        return (app.toLowerCase().contains("callmi"));
    }

    //----------------------------------------------------------------------------------------------

    private void launchActivity(SplashScreenActivity activity, Class<?> activityClass) {
        Intent intent = new Intent(activity, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Copies all extras from the intent that started the splash, so the next screen receives
        // them.
        intent.putExtras(getIntent());

        startActivity(intent);

        // finish also clears the static current reference.
        finish();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void finish() {
        current = null;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        current = this;
        setContentView(R.layout.activity_splash);

        // Check if no appname should be displayed
        MobileVoipApplication application = (MobileVoipApplication) getApplication();
        // This uses the configured application type, unlike the name-based check in the splash
        // thread.
        if (application.appUserControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            TextView title = (TextView) findViewById(R.id.splashscreen_title);
            title.setVisibility(View.GONE);
        }

        // Display the metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Converts pixels to dp for the log only; for example, 1080 px at density 3.0 gives 360
        // dp.
        float dpWidth = metrics.widthPixels / metrics.density;
        float dpHeight = metrics.heightPixels / metrics.density;
        Logger.verbose("METRICS", "Width: dp" + dpWidth + " Height: " + dpHeight + "dp");

        // With adaptive orientation the current orientation is locked, with portrait kept as
        // portrait and landscape as sensor landscape; any other value leaves it unlocked.
        if (adaptiveOrientation == true) {
            switch (getResources().getConfiguration().orientation) {

                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;

            }
        } else {
            // Phones are locked to portrait, and tablets keep the default orientation.
            if (getResources().getBoolean(R.bool.isTablet) == false) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onResume() {
        Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        super.onResume();

        // Captured because inside the anonymous Thread, this refers to the thread, not the
        // activity.
        final SplashScreenActivity current = this;

        // thread for displaying the SplashScreen
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Locks the thread object itself, the same monitor onTouchEvent locks through
                    // splashThread, so notifyAll there ends this wait.
                    synchronized (this) {
                        // Wait given period of time or exit on touch
                        wait(500);
                    }
                } catch (InterruptedException ex) {
                }
                // Routing runs whether the wait timed out, was woken by a touch, or was
                // interrupted.
                if (SplashScreenActivity.this.isCallmiBuild()) {
                    // Display callmi screen
                    launchActivity(current, MainActivity.class);
                } else {
                    // The policy screen takes priority over the permission screen.
                    if (isFirstTimePolicy()) {
                        launchActivity(current, GetStartedActivity.class);
                    } else if (isFirstTimePermission()) {

                        Class activity;
                        // Before Android M there are no runtime permissions to request, so the
                        // main screen opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity = PermissionsActivity.class;
                        } else {
                            activity = MainActivity.class;
                        }
                        launchActivity(current, activity);
                    } else {

                        // Display standard screen
                        launchActivity(current, MainActivity.class);
                    }
                }
            }
        };

        splashThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Only the press-down of a touch ends the wait, and every touch event is reported as
        // handled.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            synchronized (splashThread) {
                splashThread.notifyAll();
            }
        }
        return true;
    }
}
