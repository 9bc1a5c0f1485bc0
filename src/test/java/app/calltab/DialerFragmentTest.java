/*
 * Exercises the dialer against two seeded contacts: the keypad fills the number field, the
 * predictive list narrows to matching contacts, and the call-type menu and call button decide what
 * is started. The main screen is started through an ActivityController so one test can pause and
 * resume it around a permission result. Each test picks a logon state through AppRun, opens the
 * dialer with openDialer, and then checks either the dialog texts shown or the Intent started for
 * CallActivity, whose extras carry the call type, number and name.
 */
package app.calltab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.DeviceContactsProvider;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.SmartVoip.R;

/**
 * The dialer, opened with the dial pad button: the keypad, the predictive contact list, the
 * call-type menu and the call button, which places the call (CallController.placeCall).
 */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest
{
    /**
     * Kept so the microphone test can pause and resume the activity around the permission result.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @Before
    public void start()
    {
        DeviceContactsProvider phone = DeviceContactsProvider.register();
        phone.addContact("Bob Jansen", false, "0031201234567");
        phone.addContact("Carla Smit", false, "0044207946000");
        mainScreen = AppRun.startMainController();
        main = mainScreen.get();
    }

    @Test
    public void keypadAndPredictiveListPlaceTheCall()
    {
        AppRun.logOn("ann", "secret", 5f);
        openDialer();
        // Keys 0, 0, 3, 1, 2 type "00312": Bob's number starts with it and Carla's ("00442…") does
        // not, so the predictive list is expected to hold one row.
        for (int key : new int[] {R.id.imagebutton0, R.id.imagebutton0, R.id.imagebutton3, R.id.imagebutton1, R.id.imagebutton2})
        {
            main.findViewById(key).performClick();
        }
        AppRun.idle();
        assertEquals("00312", ((EditText) main.findViewById(R.id.dialpad_edittext)).getText().toString());
        ListView predictive = main.findViewById(R.id.predictive_contacts);
        assertTrue(AppRun.idleUntil(() -> predictive.getAdapter() != null && predictive.getAdapter().getCount() == 1));
        assertTrue(AppRun.texts(predictive.getAdapter().getView(0, null, predictive)).contains("Bob Jansen"));

        // the call-type menu offers what the account may use
        main.findViewById(R.id.fab_select_call_type).performClick();
        // Logged on, the menu offers the VOIP type and hides the login entry.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_voip_type).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fab_login).getVisibility());
        main.findViewById(R.id.fab_voip_type).performClick();

        // Tapping Bob's predictive row places the call, so his stored number and name, not the
        // typed prefix, become the call's extras.
        shadowOf(predictive).performItemClick(0);
        AppRun.idle();
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // no caller id yet: call anyway
        Intent call = AppRun.nextStarted();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The call type travels as the view id of the chosen menu button.
        assertEquals(R.id.fab_voip_type, call.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));
        assertEquals("0031201234567", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertEquals("Bob Jansen", call.getStringExtra("MobibleVoipCallActivity_Name"));
    }

    @Test
    public void notLoggedOnTheCallButtonAsksToLogIn()
    {
        openDialer();
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("0031201234567");
        main.findViewById(R.id.fab_start_call).performClick();
        AppRun.idle();
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.AppUserControl_NotLoggedOn)));
        // The call button started no activity while logged off.
        assertEquals(null, AppRun.nextStarted());

        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog puts the login form into main_pane.
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof LoginDetailsFragment);
    }

    @Test
    public void aVoipCallFirstAsksForTheMicrophone()
    {
        AppRun.logOn("ann", "secret", 5f);
        shadowOf(AppRun.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openDialer();
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("0031201234567");
        main.findViewById(R.id.fab_start_call).performClick();
        AppRun.idle();
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.Permission_Explanation_RecordAudio)));
        assertEquals(null, AppRun.nextStarted());

        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The request uses code 2 and asks for RECORD_AUDIO alone.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // the user grants it: the typed number is called when the dialer comes back
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is delivered while the activity is paused and it is resumed afterwards, the
        // same order as when the system permission dialog covers the screen.
        mainScreen.pause();
        main.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        mainScreen.resume();
        AppRun.idle();
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // no caller id yet: call anyway
        assertEquals("0031201234567", AppRun.nextStarted().getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }

    private void openDialer()
    {
        main.findViewById(R.id.fab_dialpad).performClick();
        AppRun.idle();
        // Asserting the fragment here makes later view lookups fail early if the dialer did not
        // open.
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof DialerFragment);
    }
}
