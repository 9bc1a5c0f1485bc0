/*
 * Runs a device diagnose test and shows its progress and result, then lets the user leave or mail
 * a plain-text report. When the screen is set up, it checks RECORD_AUDIO. If the permission is
 * granted, it starts the test through the app's testManager, provided no call is active. It then
 * follows TEST_CHANGED broadcasts to update the text view and choose which buttons appear.
 * testFinished and testInfo are written both to the saved instance state and to the arguments
 * bundle, so a paused or recreated screen can show them again. Access to the test manager and the
 * UI updates made from broadcasts sit between CLock myLock and myUnlock calls.
 */
package app.callerid;

import GarleLin.CLock;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callcontrol.DialogBuilder.DialogBuilderButtons.DialogButton;
import app.callcontrol.CallController;
import app.callcontrol.TestState;
import app.callcontrol.TestResult;

import app.core.log.TraceLog;
import app.core.log.Logger;

import app.audio.AudioConfig;
import app.audio.AudioSettings;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastHub.BroadcastListener;
import shared.MobileVoip.DebugLog.DebugLogWriter;
import shared.MobileVoip.events.EventEntry;
import shared.MobileVoip.DebugLog.LogCategory;

/**
 * On tablets the requested orientation is held at the current one while the test runs
 * (applyTabletOrientation(false)). It goes back to sensor control when a button is pressed after
 * the test has finished, and in onDestroy.
 */
public class DiagnoseFragment extends BaseFragment {

    //region Attributes
    private TextView resultsView;

    /**
     * Shown only after a finished_failed broadcast, and it sends the report without the "Diagnose
     * OK" prefix.
     */
    private Button sendButton;
    /**
     * okButton and okSendAnywayButton are shown together: after finished_success, or in onResume
     * whenever no test is running.
     */
    private Button okButton;
    private Button okSendAnywayButton;

    /**
     * Set to true by every TEST_CHANGED broadcast and back to false only for inStep. It decides
     * whether onActivityCreated starts a test and whether a button press frees or pins tablet
     * orientation.
     */
    private boolean testFinished = false;
    /**
     * Non-null only while a dialog created in onResume is showing. Every cancel path sets it back
     * to null, so the null check in onResume stops a second dialog from being stacked.
     */
    private ProgressDialog progressDialog;
    /**
     * The latest test text from testManager. It is saved to both bundles, and onResume reloads it
     * from the arguments when no test is running.
     */
    private String testInfo;
    //endregion

    //region Public Methods
    public static int getLayoutIds() {
        // Used by onCreateView to inflate the view; the view ids read there must exist in this
        // layout.
        return R.layout.fragment_diagnose;
    }

    /**
     * Does nothing when any call is active or a test is already running, so the text view keeps
     * whatever it showed. Otherwise the same start text goes both to the view and to testManager,
     * together with the activity's proximity sensor info.
     */
    public void startTest() {
        if (CallController.getInstance().getActiveCallCount() == 0 && !getApp().testManager.isTestRunning()) {
            DebugLogWriter.write(LogCategory.Application, "-- start diagnose test --");
            String sWork;
            sWork = "\nStart testing, this can take serveral minutes ...\n";
            resultsView.setText(sWork);
            CLock.getInstance().myLock();
            getApp().testManager.startTest(sWork, getBaseActivity().getProximitySensorInfo());
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Called by the activity once RECORD_AUDIO is granted on the request made in
     * onActivityCreated, which held the test back: it starts now, as it would have there.
     */
    public void onRecordAudioGranted() {
        // false pins tablet orientation to the current one, as onActivityCreated does before
        // starting the test.
        applyTabletOrientation(false);
        if (!testFinished) {
            startTest();
        }
    }

    /**
     * Builds the report and hands it to a mail chooser; okClicked is true only for the send-anyway
     * button. Sections are appended in this order: test result, user settings, client/server
     * settings, phone defaults, display, permissions, last events. Each "\n" becomes the platform
     * line.separator, except in the permission section, which is appended as it is.
     */
    public void sendReport(boolean okClicked) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            // Null when testManager has no result. In that case a fixed recipient is used and the
            // subject is built from Build.MODEL and Build.VERSION.RELEASE.
            TestResult testResult = getApp().testManager.getTestResult();

            StringBuilder sb = new StringBuilder();
            // The "Diagnose OK" marker comes first, with no line break before the result text.
            if (okClicked) {
                sb.append("Diagnose OK");
            }
            if (testResult != null) {
                sb.append(testResult.reportText.replace("\n", System.getProperty("line.separator")));
            }
            sb.append(getUserSettings().replace("\n", System.getProperty("line.separator")));
            sb.append(getClientServerSettings().replace("\n", System.getProperty("line.separator")));
            sb.append(getPhoneDefaultSettings().replace("\n", System.getProperty("line.separator")));
            sb.append(getDisplayInfo().replace("\n", System.getProperty("line.separator")));
            sb.append(getPermissionInfo());
            sb.append(getLastEvents().replace("\n", System.getProperty("line.separator")));

            new ArrayList<>();
            Intent sendIntent;
            // With a result, the recipient and subject come from the result itself; the body is
            // the same either way.
            if (testResult != null) {
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {testResult.emailAddress});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, testResult.subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            } else {
                String sSubject = "TestReport: " + "Android" + " [" + Build.MODEL + " " + Build.VERSION.RELEASE +"]";
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"testreport@mail.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            }

            //Remove this fragment from fragment stack
            getBaseActivity().popBackStackByTags(getFragmentTag());

            //Check if there is a mail app installed to receive this mail
            if (BaseActivity.canHandleIntent(getBaseActivity(), sendIntent)) {
                // The fragment has already been popped from the back stack at this point, whether
                // or not a mail app is found.
                try {
                    int categoryId = R.string.AnalyticsCategories_Diagnose;
                    int actionId = R.string.AnalyticsEventAction_SendDiagnose;
                    int labelId = R.string.AnalyticsEventLabel_TotalClicks;

                    // Records one analytics event with value 1 for each report that reaches the
                    // chooser step. Its category, action and label strings come from resources.
                    mTracker.sendEventWithValue(
                            getBaseActivity().getResources().getString(categoryId),
                            getBaseActivity().getResources().getString(actionId),
                            getBaseActivity().getResources().getString(labelId),
                            1L);

                    // Wraps the intent in a chooser titled from resources and starts it from the
                    // activity with request code 1. ActivityNotFoundException shows the same toast
                    // as "no mail app"; any other exception is only logged.
                    getBaseActivity()
                            .startActivityForResult(Intent.createChooser(sendIntent, getBaseResources().getString(R.string.DiagnoseActivity_TextSendMail)), 1);
                } catch (ActivityNotFoundException e) {
                    getApp().uiHelper.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);

                } catch (Exception ex) {
                    Logger.log("Diagnose", "Exception occured: " + ex.getMessage());
                }
            } else {
                //No mail app installed
                getApp().uiHelper.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        } finally {
            // Runs even if building the report throws, so the trace exit and myUnlock always pair
            // with the entry at the top.
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }
    //endregion

    //region Private Methods
    private String getClientServerSettings() {
        // One line per phone setting in the form "  - name : value\n"; for example, key "Codec"
        // with value "opus" gives "  - Codec : opus". Keys are cast to String and values are
        // printed with toString().
        String sSettingsText = "\nCLIENT SERVER SETTINGS\n\n";
        for (Map.Entry setting : getApp().configStorage.getPhoneSettings().entrySet()) {
            String settingName = (String) setting.getKey();
            Object settingValue = setting.getValue();

            // These five settings are left out of the report; all other keys are listed in map
            // iteration order.
            if (!settingName.equals("AllowDomainFronting")
                    && !settingName.equals("DomainFrontingLogging")
                    && !settingName.equals("NumberOfFingerprints")
                    && !settingName.equals("ContactsPerFingerprint")
                    && !settingName.equals("AllowOverlapWithOtherFingerprints")) {
                sSettingsText += "  - " + settingName + " : " + settingValue.toString() + "\n";
            }
        }

        return sSettingsText;
    }

    private String getUserSettings() {
        // Same line format as the client/server section, but every user override entry is listed,
        // with no exclusions.
        String sSettingsText = "\nUSER SETTINGS\n\n";
        for (Map.Entry setting : getApp().configStorage.getUserOverrideSettings().entrySet()) {
            String settingName = (String) setting.getKey();
            Object settingValue = setting.getValue();
            sSettingsText += "  - " + settingName + " : " + settingValue.toString() + "\n";
        }

        return sSettingsText;
    }

    private String getLastEvents() {
        String sDebugText;
        // The eventsLimit resource sets both how many events are requested and the count shown in
        // the header. A null list gives the header alone.
        int numberOfEvents = getResources().getInteger(R.integer.eventsLimit);
        ArrayList<EventEntry> events = DebugLogWriter.getEvents(numberOfEvents);
        StringBuilder sDebugEventsText = new StringBuilder();
        sDebugEventsText.append("\nLAST " + numberOfEvents + " EVENTS:\n\n");
        // The seconds field "s" is not zero-padded, so 5 seconds prints as "5", not "05".
        SimpleDateFormat df  = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
        if (events != null) {
            for (EventEntry event : events) {
                sDebugEventsText.append(df.format(event.time) + " " + event.message + "\n");
            }

        }
        sDebugText = sDebugEventsText.toString();
        return sDebugText;
    }

    /**
     * Below API 23 this returns an empty string, so callers that prepend it add nothing. On 23 and
     * above it gives a header plus one GRANTED or DENIED line for each of the three permissions.
     */
    private String getPermissionInfo() {
        StringBuilder sPermissionInfo = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sPermissionInfo.append("\nPERMISSION INFORMATION:\n\n");
            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                sPermissionInfo.append("Permission: READ_CONTACTS - GRANTED\n");
            } else {
                sPermissionInfo.append("Permission: READ_CONTACTS - DENIED\n");
            }
            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                sPermissionInfo.append("Permission: RECORD_AUDIO - GRANTED\n");
            } else {
                sPermissionInfo.append("Permission: RECORD_AUDIO - DENIED\n");
            }
            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                sPermissionInfo.append("Permission: READ_PHONE_STATE - GRANTED\n");
            } else {
                sPermissionInfo.append("Permission: READ_PHONE_STATE - DENIED\n");
            }
        }
        return sPermissionInfo.toString();
    }

    /**
     * Most boolean audio flags are turned into "1" or "0". Other values are concatenated as
     * returned, so RequestAudioFocus prints "true" or "false".
     */
    private String getPhoneDefaultSettings() {
        String sPhoneDefaultSettingsText;
        // The stored proximity sensor name is passed to getInvertProximitySensorValues, so the
        // inversion reported is the one for this device's sensor.
        String proximitySensor = getApp().configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
        sPhoneDefaultSettingsText = "\nPHONE DEFAULT SETTINGS\n\n";
        String isSamsungAudioManagerFix = AudioConfig.useSamsungAudioManagerFix() ? "1" : "0";
        sPhoneDefaultSettingsText += "  - UseSpecialSamsungAudioMangerFix : " + isSamsungAudioManagerFix + "\n";
        String isOverruleVolumeControl = AudioConfig.getInstance().isOverruleVolumeControl() ? "1" : "0";
        sPhoneDefaultSettingsText += "  - OverruleVolumeControl : " + isOverruleVolumeControl + "\n";
        String isBoostSpeakerVolume = AudioConfig.getInstance().isBoostSpeakerVolume() ? "1" : "0";
        sPhoneDefaultSettingsText += "  - BoostSpeakerVolume : " + isBoostSpeakerVolume + "\n";
        String isBoostMicrophoneVolume = AudioConfig.getInstance().isBoostMicrophoneVolume() ? "1"  : "0";
        sPhoneDefaultSettingsText += "  - BoostMicrophoneVolume : " + isBoostMicrophoneVolume + "\n";
        sPhoneDefaultSettingsText += "  - AudioManagerForRinging : " + AudioConfig.getInstance().getRingingAudioManagerMode() + "\n";
        // The negated test still gives "1" when the 16 kHz microphone flag is set, like the other
        // flags.
        String is16kHzMicrophone = !AudioConfig.getInstance().isSixteenKhzMicrophone() ? "0" : "1";
        sPhoneDefaultSettingsText += "  - 16kHzMicrophone : " + is16kHzMicrophone + "\n";
        sPhoneDefaultSettingsText += "  - MicrophoneGainPercentage : " + AudioSettings.getInstance().getMicrophoneGainPercentage(true) + "\n";
        sPhoneDefaultSettingsText += "  - PreferredAudioMethod : " + AudioConfig.getInstance().getPreferredAudioMethod() + "\n";
        sPhoneDefaultSettingsText += "  - InvertProximitySensorValues : " + AudioConfig.getInstance().getInvertProximitySensorValues(proximitySensor) + "\n";
        sPhoneDefaultSettingsText += "  - AudioManagerForSpeakerPhone : " + AudioConfig.getInstance().getCallAudioManagerMode() + "\n";
        sPhoneDefaultSettingsText += "  - RequestAudioFocus : " + AudioConfig.getInstance().isRequestAudioFocus() + "\n";
        sPhoneDefaultSettingsText += "  - AudioManagerModeForCall : " + AudioConfig.getInstance().getCallAudioManagerMode() + "\n";
        return sPhoneDefaultSettingsText;
    }

    /**
     * Reports the default display's pixel size, its density scale with a bucket name, and its
     * densityDpi.
     */
    private String getDisplayInfo() {
        String sResult;
        StringBuilder sDispInfo = new StringBuilder();
        sDispInfo.append("\nDISPLAY INFORMATION:\n\n");
        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sDispInfo.append(getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(metrics.widthPixels) + " x " + Integer.toString(metrics.heightPixels) + "\n");
        String scaleFactorDisplay = "";
        // The bucket is the first one whose dpi divided by DENSITY_DEFAULT (160) is at least the
        // density. For example, 2.0 fails 0.75, 1.0 and 1.5 but meets 320/160 = 2.0, giving XHDPI.
        // 2.625 lands in XXHDPI (480/160 = 3.0), and anything above 640/160 = 4.0 is UNKNOWN.
        if (metrics.density <= (double) DisplayMetrics.DENSITY_LOW / DisplayMetrics.DENSITY_DEFAULT) scaleFactorDisplay = "LDPI";
        else if (metrics.density <= (double) DisplayMetrics.DENSITY_DEFAULT / DisplayMetrics.DENSITY_DEFAULT) scaleFactorDisplay = "MDPI";
        else if (metrics.density <= (double) DisplayMetrics.DENSITY_HIGH / DisplayMetrics.DENSITY_DEFAULT) scaleFactorDisplay = "HDPI";
        else if (metrics.density <= (double) DisplayMetrics.DENSITY_XHIGH / DisplayMetrics.DENSITY_DEFAULT) scaleFactorDisplay = "XHDPI";
        else if (metrics.density <= (double) DisplayMetrics.DENSITY_XXHIGH / DisplayMetrics.DENSITY_DEFAULT) scaleFactorDisplay = "XXHDPI";
        else if (metrics.density <= (double) DisplayMetrics.DENSITY_XXXHIGH / DisplayMetrics.DENSITY_DEFAULT) scaleFactorDisplay = "XXXHDPI";
        else if (metrics.density > (double) DisplayMetrics.DENSITY_XXXHIGH / DisplayMetrics.DENSITY_DEFAULT) scaleFactorDisplay = "UNKNOWN";
        sDispInfo.append(getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + scaleFactorDisplay + ")" + "\n");
        sDispInfo.append(getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + "\n");

        sResult = sDispInfo.toString();
        return sResult;
    }

    /**
     * Does nothing unless R.bool.isTablet is true. complete=true hands orientation back to the
     * sensor. false pins it: landscape becomes SENSOR_LANDSCAPE (either landscape side), portrait
     * becomes fixed PORTRAIT, and any other configuration value leaves the request unchanged.
     */
    private void applyTabletOrientation(boolean complete) {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            //Don't do anything in case of no tablet
            return;
        }
        if (complete) {
            getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else  {
            int currentOrientation = getResources().getConfiguration().orientation;
            switch (currentOrientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Landscape mode
                    getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    // Portrait mode
                    getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
    }

    /**
     * Stops the test and clears the dialog through releaseTestState, tells the user, then
     * navigates back. A failure in onBackPressed is only logged, so the toast is still shown.
     */
    private void cancelTest() {
        releaseTestState();
        getApp().uiHelper.showToast(getBaseResources().getString(R.string.DiagnoseActivity_DiagnoseCancelled), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
        try {
            getBaseActivity().onBackPressed();
        } catch (Exception ex) {
            Logger.log("DEBUG", "onBackPressed() Failed -> error: " + ex.getMessage());
        }
    }

    /**
     * Runs on every pause as well as on cancel. It first copies testInfo and testFinished into the
     * arguments bundle, which the constructor always sets, so onResume can show them again. Then,
     * under the lock, it calls stopTest and dismisses any progress dialog.
     */
    private void releaseTestState() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("TestInfo", testInfo);
            bundle.putBoolean("Finished", testFinished);
        }

        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            getApp().testManager.stopTest();
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }
    //endregion

    //region Override Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                getLayoutIds()
                , container, false);
        // ScrollingMovementMethod lets the results text scroll when the report is longer than the
        // view.
        resultsView = (TextView) rootView.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);
        resultsView.setMovementMethod(new ScrollingMovementMethod());
        sendButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
        okButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonOk);
        okSendAnywayButton = (Button) rootView.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the test is unfinished this pins orientation instead of freeing it,
                // because applyTabletOrientation receives testFinished.
                applyTabletOrientation(testFinished);
                sendReport(false);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyTabletOrientation(testFinished);

                try {
                    getBaseActivity().onBackPressed();
                } catch (Exception ex) {
                    Logger.log("DEBUG", "onBackPressed() Failed -> error: " + ex.getMessage());
                }
            }
        });

        okSendAnywayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyTabletOrientation(testFinished);
                sendReport(true);
            }
        });

        // All buttons start hidden. Either a finished broadcast or onResume later decides which
        // ones to show.
        sendButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        okSendAnywayButton.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set to true when RECORD_AUDIO is missing on API 23 and above. In that case the
        // explanation dialog is shown and neither the orientation pin nor the test start happens
        // here.
        boolean permissionRequested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null) {
            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                Logger.log("PERMISSION", "[" + this.getClass().getName() + "] " + "onActivityCreated() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
                // The OK button asks for the permission. The cancel button has no listener, so the
                // test is simply never started from here.
                getApp().uiHelper.showAlertDialog(getBaseResources().getString(R.string.Permission_Title),
                        getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                        new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BaseActivity baseActivity = getBaseActivity();
                                // A new request is made with request code 6. currentFragment is
                                // set first so the activity can route the result back here.
                                // Without an activity the user is sent to this app's settings
                                // page, or to the general app list if no activity handles that.
                                if (baseActivity != null) {
                                    // Current fragment -> Track request permission results
                                    baseActivity.currentFragment = DiagnoseFragment.this;

                                    // Show standard Android permission dialog
                                    ActivityCompat.requestPermissions(baseActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                                            6);
                                }
                                else {
                                    // DONT Ask again (Activate 'Don't ask again' and CLICK DENY)
                                    // Show the Android - Application Permission settings
                                    try {
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }), new DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                // Makes the branch below skip both restoring Finished from savedInstanceState and
                // starting the test.
                permissionRequested = true;
            }
        }

        if (!permissionRequested) {
            applyTabletOrientation(false);
            Bundle savedState = savedInstanceState;
            if (savedState != null) {
                // Defaults to true, so a saved bundle without the key counts as finished and no
                // new test starts. With no saved bundle, the field keeps its initial false and the
                // test starts.
                testFinished = savedState.getBoolean("Finished", true);
            }
            // If not already finished -> Start test
            if (!testFinished) {
                startTest();
            }
        }
        // Call super after permission check
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        super.registerBroadcastReceivers(subscription);
        // Every broadcast sets testFinished to true before the state is read; only inStep sets it
        // back. If the extra is missing (-1), testFinished stays true and the view is left
        // unchanged. Any Throwable is logged, and the lock is released in finally.
        BroadcastListener testChangedReceiver = new BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                CLock.getInstance().myLock();
                TraceLog.enter();
                try {
                    testFinished = true;
                    int testStateVal = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);
                    if (testStateVal != -1) {
                        // The int extra is mapped to a TestState; the three states handled below
                        // drive the view, and other values change only testFinished.
                        TestState testState = TestState.fromValue(testStateVal);
                        switch (testState) {
                            case finished_success:
                                testInfo = getApp().testManager.getTestInfo();
                                // On success, permission info is followed directly by the test
                                // text, and the user is offered OK or send anyway.
                                resultsView.setText(getPermissionInfo() + testInfo);
                                sendButton.setVisibility(View.GONE);
                                okButton.setVisibility(View.VISIBLE);
                                okSendAnywayButton.setVisibility(View.VISIBLE);
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                    progressDialog = null;
                                }
                                break;
                            case finished_failed:
                                // On failure, a result explanation from resources is added to the
                                // test text, and only the send button is offered.
                                testInfo = getApp().testManager.getTestInfo() + "\n\n" + getBaseResources().getString(R.string.DiagnoseActivity_ResultText);
                                // The separating newline is added only where getPermissionInfo
                                // returns text, that is, API 23 and above.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    resultsView.setText(getPermissionInfo()+ "\n" + testInfo);
                                }
                                else {
                                    resultsView.setText(testInfo);
                                }
                                sendButton.setVisibility(View.VISIBLE);
                                okButton.setVisibility(View.GONE);
                                okSendAnywayButton.setVisibility(View.GONE);
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                    progressDialog = null;
                                }
                                break;
                            case inStep:
                                testInfo = getApp().testManager.getTestInfo();
                                resultsView.setText(getPermissionInfo() + testInfo);
                                // An intermediate step keeps the test counted as running, so
                                // buttons still pin orientation rather than free it.
                                testFinished = false;
                                break;
                        }
                    }
                } catch(Throwable ex) {
                    Logger.log("DIAGNOSE", "[" + this.getClass().getName() + "] " + "receive() -> error: " + ex);
                } finally {
                    TraceLog.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        };
        // The receiver is registered under this broadcast id on the subscription handed in by the
        // base fragment.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.TEST_CHANGED", testChangedReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Until the test reports or onResume runs, the view shows only the permission lines, which
        // are empty below API 23.
        resultsView.setText(getPermissionInfo());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Both values are saved, but onActivityCreated reads back only Finished. testInfo is
        // reloaded from the arguments bundle in onResume instead.
        savedInstanceState.putString("TestInfo", testInfo);
        savedInstanceState.putBoolean("Finished", testFinished);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            // While a test runs, only the progress dialog is shown. Otherwise the last result is
            // redisplayed with the OK buttons.
            if (getApp().testManager.isTestRunning()) {
                if (progressDialog == null) {
                    // Back can cancel the dialog, but a touch outside cannot. Cancelling while the
                    // test is still running stops the test and leaves the screen through
                    // cancelTest.
                    progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                    progressDialog.setTitle(getBaseResources().getString(R.string.DiagnoseActivity_LoadingTitle));
                    progressDialog.setMessage(getBaseResources().getString(R.string.Global_DialogTextPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            CLock.getInstance().myLock();
                            TraceLog.enter();
                            try {
                                // Cleared before cancelTest, so releaseTestState inside it finds
                                // null and does not cancel the dialog a second time.
                                progressDialog = null;

                                if (getApp().testManager.isTestRunning()) {
                                    cancelTest();
                                }
                            } finally {
                                TraceLog.exit();
                                CLock.getInstance().myUnlock();
                            }
                        }
                    });
                    progressDialog.show();
                }
            }
            else {
                Bundle bundle = getArguments();
                if (bundle != null) {
                    testInfo = bundle.getString("TestInfo");
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getBaseActivity() != null) {
                    if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                        // When RECORD_AUDIO is denied, the stored text is replaced by an
                        // explanation of why no test result exists.
                        testInfo = getBaseResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
                    }
                }

                // A null testInfo is shown as an empty string after the permission lines.
                resultsView.setText(getPermissionInfo() + (testInfo == null ? "" : testInfo));

                sendButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okSendAnywayButton.setVisibility(View.VISIBLE);

                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
            }
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
        // The title is set on every resume, after the lock has been released.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause writes state to the arguments and calls stopTest, even when the test has not
        // finished.
        releaseTestState();
    }

    @Override
    public void onDestroy() {
        // Hands orientation back to the sensor on tablets, whatever state the test is in.
        applyTabletOrientation(true);
        super.onDestroy();
    }
    //endregion

    //region Constructor
    public DiagnoseFragment() {
        super();

        mTitle = "Diagnose";
        // An empty arguments bundle gives releaseTestState and onResume a non-null bundle to write
        // to and read from.
        setArguments(new Bundle());
    }
    //endregion
}
