/*
 * Screen shown before the main screen to request the runtime permissions the app needs. onCreate
 * builds a list of the permissions that are currently denied. The button marks the screen as seen
 * in startup_prefs, then either asks the system for the missing permissions or, when none are
 * missing, goes straight to the main screen. onRequestPermissionsResult receives the answer, logs
 * each result, sends an analytics event for four of the six permissions, and then opens the main
 * screen whatever was granted. The static current field tracks the live instance and is cleared in
 * finish.
 */
package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.log.Logger;

import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class PermissionsActivity extends BaseActivity {

    public static PermissionsActivity current = null;

    private Button permissionButton;
    /**
     * Denied permissions to request; the list is created in onCreate and filled only by
     * collectRequiredPermissions, so it reflects the state at creation time, not at the button
     * click.
     */
    private List<String> missingPermissions;

    //----------------------------------------------------------------------------------------------

    private boolean addIfNotGranted(String permission) {

        // Appends the permission and returns true only when checkSelfPermission reports it as
        // denied.
        boolean addToList = false;

        // Add if not granted
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            addToList = true;
        }

        if (addToList) {
            missingPermissions.add(permission);
        }

        return addToList;
    }

    private void requestMissingPermissions() {
        if (missingPermissions.size() > 0) {
            // Request code 1 is fixed, and the result handler treats every answer the same
            // whatever the code. The array is sized to the list, so toArray fills it directly.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        } else {
            // With nothing missing no system dialog is needed, and the user goes straight to the
            // main screen.
            goToMain();
        }
    }

    private void collectRequiredPermissions() {
        // The list is cleared first, so collecting again cannot add duplicates.
        missingPermissions.clear();

        // Acquire required permissions for app
        addIfNotGranted(Manifest.permission.CALL_PHONE);
        addIfNotGranted(Manifest.permission.READ_PHONE_STATE);
        addIfNotGranted(Manifest.permission.READ_CALL_LOG);
        addIfNotGranted(Manifest.permission.WRITE_CALL_LOG);
        addIfNotGranted(Manifest.permission.READ_CONTACTS);
        addIfNotGranted(Manifest.permission.RECORD_AUDIO);
    }

    private void goToMain() {

        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing removes this screen, so back from the main screen does not return here.
        finish();
    }

    //----------------------------------------------------------------------------------------------

    private void saveFirstTimePermission() {
        Context context = getApplicationContext();

        SharedPreferences startupPrefs = context.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = startupPrefs.edit();

        // Remember that the permission screen has been shown
        ed.putBoolean("FirstTimePermission", false);
        // commit writes synchronously, so the flag is stored before the permission dialog or the
        // main screen appears.
        ed.commit();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void finish() {
        // Clearing current here keeps the static reference from pointing at a finished activity.
        current = null;

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        current = this;

        MobileApplication application = MobileApplication.instance;
        if (application != null) {
            application.getServiceManager().sendScreenView("Permissions");
        }

        // The list must exist before collectRequiredPermissions adds to it.
        missingPermissions = new ArrayList<>();
        permissionButton = (Button) findViewById(R.id.permission_button);
        // Permission states are checked once here, not when the button is pressed.
        collectRequiredPermissions();

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before the request, so the screen counts as seen even if the
                // user leaves during the system dialog.
                saveFirstTimePermission();
                requestMissingPermissions();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Analytics
        String analyticsEventAction = "";
        // permissions and grantResults are parallel arrays read with the same index; an empty
        // pair, as with a cancelled request, skips the loop and still opens the main screen.
        for (int i = 0; i < permissions.length; ++i) {
            Logger.debug("PERMISSIONS", "Permission: " + permissions[i] + ", grantResults: " + grantResults[i]);

            // Only four permissions map to analytics actions; READ_PHONE_STATE and WRITE_CALL_LOG
            // leave the action empty, so nothing is sent for them.
            if (permissions[i].contentEquals(Manifest.permission.CALL_PHONE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsAccepted);
                } else {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsDenied);
                }
            } else if (permissions[i].contentEquals(Manifest.permission.READ_CALL_LOG)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogAccepted);
                } else {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogDenied);
                }
            } else if (permissions[i].contentEquals(Manifest.permission.READ_CONTACTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsAccepted);
                } else {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsDenied);
                }
            } else if (permissions[i].contentEquals(Manifest.permission.RECORD_AUDIO)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecordAudioAccepted);
                } else {
                    analyticsEventAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecoorAudioDenied);
                }
            }

            if (analyticsEventAction.isEmpty() == false) {
                MobileApplication application = MobileApplication.instance;
                if (application != null) {
                    application.getServiceManager().sendEventWithValue(getBaseContext().getResources().getString(R.string.AnalyticsCategories_Permissions),
                            analyticsEventAction,
                            getBaseContext().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }

                // The action is reset after sending; otherwise a following unmapped permission in
                // the same result would send the previous event again.
                analyticsEventAction = "";
            }
        }

        // Navigation happens whatever was granted or denied.
        goToMain();
    }
}
