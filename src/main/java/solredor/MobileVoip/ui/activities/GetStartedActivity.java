/*
 * First-run screen where the user must tick a privacy-policy checkbox before continuing. The
 * checkbox only recolors the continue button. The button's own listener checks the box, records an
 * analytics event, stores FirstTimePolicy as false in the startup_prefs preferences and moves on.
 * On Android M and later the next screen is the permission screen, and before M it is the main
 * screen; this activity then finishes. The privacy link opens a policy web page chosen by the app
 * name and shows a warning toast when the page cannot be opened.
 */
package solredor.MobileVoip.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.SmartVoip.R;

import shared.MobileVoip.MobileApplication;

public class GetStartedActivity extends BaseActivity {

    /**
     * Points at the most recently created instance; it is set in onCreate.
     */
    public static GetStartedActivity current = null;

    Button permissionButton;
    CheckBox policyCheckBox;
    TextView privacyPolicyView;

    //----------------------------------------------------------------------------------------------

    private void openPolicyLink(String applicationName) {

        // A null name, an intent that no app can handle, and an ActivityNotFoundException all end
        // in the same top-centered warning toast.
        if (applicationName != null) {
            Uri uri;
            // Four application names, compared without regard to case, use the first policy link
            // resource; any other name uses the second.
            if ((applicationName.compareToIgnoreCase("sipgo") == 0) || (applicationName.compareToIgnoreCase("softdialer") == 0)
                    || (applicationName.compareToIgnoreCase("yourdialer") == 0) || (applicationName.compareToIgnoreCase("mobicalls") == 0)) {

                uri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
            } else {
                uri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
            }

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            // canHandleIntent is checked first, and the catch below still covers a start that
            // fails despite that check.
            if (canHandleIntent(this, viewIntent)) {
                try {

                    MobileApplication application = MobileApplication.instance;
                    if (application != null) {
                        // The analytics event uses the application name as its label and is sent
                        // before the browser starts; it is skipped when no application instance
                        // exists.
                        application.getServiceManager().sendEventWithValue(getResources().getString(R.string.AnalyticsCategories_Permissions),
                                getResources().getString(R.string.AnalyticsEventAction_PermissionsViewPrivacy), applicationName, 1L);
                    }

                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n"
                            + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                    // The toast is centered horizontally and placed 100 pixels below the top edge.
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n"
                        + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n"
                    + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }
    }

    private void proceedToNextScreen() {

        // Go to main or permission screen
        Intent goToNextScreen;
        // Runtime permission requests exist only from Android M (API 23), so older devices skip
        // the permission screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            goToNextScreen = new Intent(GetStartedActivity.this, PermissionsActivity.class);
        } else {
            goToNextScreen = new Intent(GetStartedActivity.this, MainActivity.class);
        }
        startActivity(goToNextScreen);
        // Finishing removes this screen from the back stack, so back from the next screen does not
        // return here.
        finish();
    }

    //----------------------------------------------------------------------------------------------

    private void savePolicyAccepted() {
        Context context = getApplicationContext();

        SharedPreferences startupPrefs = context.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = startupPrefs.edit();

        // Remember that the policy has been accepted
        ed.putBoolean("FirstTimePolicy", false);
        // commit writes to storage before it returns, so the flag is saved before the next screen
        // is started.
        ed.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        current = this;

        MobileApplication application = MobileApplication.instance;
        if (application != null) {
            // The screen view is reported only when the shared application instance exists.
            application.getServiceManager().sendScreenView("Get Started");
        }

        policyCheckBox = (CheckBox) findViewById(R.id.policy_checkbox);
        permissionButton = (Button) findViewById(R.id.permission_button);
        privacyPolicyView = (TextView) findViewById(R.id.view_privacy_policy);

        // The checkbox only changes the button's color; it neither enables nor disables the
        // button.
        policyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                if (cb.isChecked() == true) {
                    permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Button));
                } else {
                    permissionButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ButtonTransparentPressed));
                }
            }
        });

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This check is the real gate: clicks while the box is unchecked do nothing.
                if (policyCheckBox.isChecked() == true) {

                    MobileApplication application = MobileApplication.instance;
                    if (application != null) {
                        application.getServiceManager().sendEventWithValue(getResources().getString(R.string.AnalyticsCategories_Permissions),
                                getResources().getString(R.string.AnalyticsEventAction_PermissionsAcceptPrivacy),
                                getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }

                    // The flag is saved before navigating because the activity finishes right
                    // after.
                    savePolicyAccepted();
                    proceedToNextScreen();
                }
            }
        });

        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app name string decides which policy page opens.
                openPolicyLink(getString(R.string.app_name));
            }
        });
    }
}
