/*
 * Drives the app with Robolectric from the main screen's dial pad to the call screen and back.
 * Along the way it checks the call states the app broadcasts, the views of CallActivity, the
 * system audio state, and what EngineStandIn records, such as balance, DTMF digits and mute. Each
 * test logs on, dials through dial(), takes the started CallActivity through openCallScreen(), and
 * closes it through assertCallScreenCloses(). The fields callScreen and mainScreen are shared by
 * these helpers, so openCallScreen must run before any call-screen lifecycle step. The states list
 * gathers every call-state broadcast since start(), in arrival order.
 */
package app.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.UserAccount;
import app.audio.AudioFocusManager;
import app.audio.MicSpeakerController;
import app.callcontrol.CallEventListener.CallState;
import host.DeviceContactsProvider;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.SmartVoip.R;

/**
 * Calls from the dialer, as a new user places them once logged on: a VoIP call on the call screen
 * (CallActivity with ActiveCallService bound), its in-call controls, a callback, a local-access
 * call, and what the engine refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest
{
    /**
     * The number most tests dial, and also the only entry expected in the device's call log after
     * such a call ends.
     */
    private static final String NUMBER = "0031201234567";

    /**
     * Filled by the receiver registered in start(), one entry per broadcast in arrival order; a
     * broadcast without the extra is converted from -1.
     */
    private final List<CallState> states = new ArrayList<>();
    private DeviceContactsProvider phone;
    /**
     * Replaced by each openCallScreen() call, so lifecycle steps and assertCallScreenCloses always
     * act on the latest call screen.
     */
    private ActivityController<CallActivity> callScreen;
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @After
    public void stopAudio()
    {
        // getInstance hands out one shared controller, so its microphone and speaker are stopped
        // here and the next test starts without them running.
        MicSpeakerController.getInstance().stopMicrophoneAndSpeaker();
    }

    @Before
    public void start()
    {
        // the app's process-wide audio manager holder, as a new process has it
        ReflectionHelpers.setStaticField(AudioFocusManager.class, "instance", null);
        // The registered provider is what phone.callNumbers() reads when the tests check the call
        // log.
        phone = DeviceContactsProvider.register();
        // The controller is kept so the helpers can pause and resume the main screen around each
        // call screen, as the device does.
        mainScreen = AppRun.startMainController();
        main = mainScreen.get();
        // Registered on the application rather than an activity, so it keeps receiving while call
        // screens are created and destroyed; RECEIVER_EXPORTED is passed because newer platform
        // levels require an export flag for runtime receivers.
        AppRun.app().registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                states.add(CallState.fromValue(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1)));
            }
        }, new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE"), Context.RECEIVER_EXPORTED);
    }

    @Test
    public void voipCallRingsConnectsRunsAndEndsWithItsCharge()
    {
        // The third argument is the account's starting credit: 5 here, and 0 in the test where the
        // engine refuses the call.
        AppRun.logOn("ann", "secret", 5f);
        CallActivity call = voipCall(NUMBER);
        // The list must equal exactly these three states, so any extra broadcast, for example an
        // Idle before Dialing, fails the test.
        assertEquals(Arrays.asList(CallState.Dialing, CallState.Ringing, CallState.Connected), states);
        List<String> shown = AppRun.texts(call);
        assertTrue(shown.toString(), shown.contains(NUMBER) && shown.contains("Connected"));
        // The tariff of 0.02 a minute is shown with three decimals.
        assertTrue(shown.toString(), shown.toString().contains("0.020"));

        // Quality 8 is reported before time passes, so the label read after the 65 s idle reflects
        // it.
        EngineStandIn.reportPlayoutQuality(8);
        AppRun.idle(65000);
        assertTrue(AppRun.texts(call).contains(call.getString(R.string.AppMediaControl_CallQualityGood)));
        // The duration shows hours, then two-digit minutes and two-digit seconds.
        assertTrue(((TextView) call.findViewById(R.id.textviewduration)).getText().toString().matches("\\d+:\\d\\d:\\d\\d"));

        // Ending the call here charges the 65 s idled above: two started minutes at 0.02 cost
        // 0.04, and 5.00 − 0.04 leaves 4.96, the balance checked below.
        call.findViewById(R.id.fab_end_call).performClick();
        assertCallScreenCloses();
        // After the end, the last broadcast state is Idle.
        assertEquals(CallState.Idle, states.get(states.size() - 1));
        // The call log holds the dialed number exactly once.
        assertEquals(Arrays.asList(NUMBER), Arrays.asList(phone.callNumbers()));
        // 65 s at 0.02 a minute: two intervals charged
        assertEquals(4.96f, EngineStandIn.getAccount("ann").balance, 0.001f);
        // the main screen's drawer shows the balance left
        assertEquals("€ 4.96", ((TextView) main.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void inCallControls()
    {
        AppRun.logOn("ann", "secret", 5f);
        CallActivity call = voipCall(NUMBER);

        // The microphone button mutes the engine's microphone and marks itself selected.
        call.findViewById(R.id.imagebuttonmicrophone).performClick();
        assertTrue(EngineStandIn.isMicrophoneMuted());
        assertTrue(call.findViewById(R.id.imagebuttonmicrophone).isSelected());

        // The speaker button switches the system speakerphone on, which is read back from
        // AudioManager.
        call.findViewById(R.id.imagebuttonspeaker).performClick();
        AudioManager audio = (AudioManager) AppRun.app().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(call.findViewById(R.id.imagebuttonspeaker).isSelected());

        // no Bluetooth device: the Bluetooth settings open
        installSettings();
        // A component that resolves the Bluetooth settings action is installed first, so the start
        // this button triggers can be checked by its action.
        call.findViewById(R.id.imagebuttonbluetooth).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", AppRun.nextStarted().getAction());

        // The dial-pad toggle opens the in-call keypad; the engine collects each key in press
        // order, so 5 then # gives "5#".
        call.findViewById(R.id.imagebuttondialer2).performClick();
        call.findViewById(R.id.imagebutton5).performClick();
        call.findViewById(R.id.imagebuttonpound).performClick();
        assertEquals("5#", EngineStandIn.getDtmf());

        // a headset that connects during the call takes the call's audio
        AppRun.app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // Runs the main looper so the connection broadcast is delivered before SCO is checked.
        AppRun.idle();
        assertTrue(audio.isBluetoothScoOn());

        // Hiding the call screen starts MainActivity while the call stays Connected in the call
        // manager.
        call.findViewById(R.id.fab_hide_active_call).performClick();
        assertEquals(MainActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(CallState.Connected, AppRun.app().callManager.getCallState());

        // The hidden call screen was never destroyed, so its end button still ends the call.
        call.findViewById(R.id.fab_end_call).performClick();
        assertCallScreenCloses();
        assertEquals(CallState.Idle, AppRun.app().callManager.getCallState());
    }

    @Test
    public void theDurationRunsOnWhenTheCallScreenComesBack() throws InterruptedException
    {
        AppRun.logOn("ann", "secret", 5f);
        CallActivity call = voipCall(NUMBER);
        // Pausing and resuming stands for the user leaving the call screen and coming back.
        callScreen.pause().resume().postResume();
        TextView duration = call.findViewById(R.id.textviewduration);
        String shown = duration.getText().toString();
        // Idling alone advances only the scheduler's clock and would leave the text unchanged;
        // 1100 ms exceeds a second, so the seconds must move.
        Thread.sleep(1100); // the duration is counted on the wall clock
        // Lets the screen's pending update of the duration run.
        AppRun.idle(1000);
        assertNotEquals(shown, duration.getText().toString());
    }

    /** The UDP monitor of the debug settings waits out a call that ends before its timeout. */
    @Test
    public void aSecondCallDialsAfterTheUdpMonitorWaitedOutTheFirst()
    {
        AppRun.logOn("ann", "secret", 5f);
        AppRun.app().testCalls.setUdpMonitor(60000, 500);
        // The first call is ended at once, well inside the monitor's timeout.
        voipCall(NUMBER).findViewById(R.id.fab_end_call).performClick();
        assertCallScreenCloses();
        // Cleared so only the second call's broadcasts are compared.
        states.clear();
        voipCall(NUMBER);
        assertEquals(Arrays.asList(CallState.Dialing, CallState.Ringing, CallState.Connected), states);
    }

    @Test
    public void muteWithCallVolumeZeroOpensTheVolumeControl()
    {
        AppRun.logOn("ann", "secret", 5f);
        // The speaker volume override of 0 is set before the call, so it is in place when the mute
        // button is pressed.
        AppRun.app().configStorage.setUserOverrideInt("SpeakerVolumePercentage", 0);
        CallActivity call = voipCall(NUMBER);
        // With the volume at zero, the mute button opens VolumeControlFragment in the main pane,
        // and the engine's microphone stays unmuted.
        call.findViewById(R.id.imagebuttonmicrophone).performClick();
        AppRun.idle();
        assertTrue(AppRun.shown(call, R.id.main_pane) instanceof VolumeControlFragment);
        assertFalse(EngineStandIn.isMicrophoneMuted());
    }

    @Test
    public void callBackShowsBothLegsAndEnds()
    {
        AppRun.logOn("ann", "secret", 5f);
        // Gives the account a mobile number, which the caller-id list offers as the number to be
        // called back at.
        EngineStandIn.getAccount("ann").addNumber(UserAccount.PhoneNumberType.Mobile, "0031612345678", true);
        // The callback type is picked from the call-type menu before dialing, and dial() finds the
        // pad already open.
        chooseCallType(R.id.fab_call_back_type);
        dial(NUMBER);
        // the number to be called back at: the caller id picked
        android.app.AlertDialog pick = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the mobile number added above.
        shadowOf(pick.getListView()).performItemClick(0);
        AppRun.idle();
        CallActivity call = openCallScreen();
        // 65 s pass, so both legs are connected and charged before the texts are read.
        AppRun.idle(65000);
        String connected = call.getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
        // Leg A shows the account's own mobile number; leg B shows the dialed number.
        assertEquals(Arrays.asList("0031612345678", connected),
                texts(call, R.id.textviewtelephonenumberPh2PhA, R.id.textviewcallstatePh2PhA));
        assertEquals(Arrays.asList(NUMBER, connected),
                texts(call, R.id.textviewtelephonenumberPh2PhB, R.id.textviewcallstatePh2PhB));
        // each leg's tariff (0.02 a minute) and setup charge (none)
        assertTrue(texts(call, R.id.textviewCallingChargePh2PhA, R.id.textviewCallingChargePh2PhB).toString().matches(".*0\\.020.*0\\.020.*"));
        // The setup charge of leg A is shown as 0.000.
        assertTrue(texts(call, R.id.p2p_textviewstaticconnectionfeePh2PhA).get(0).contains("0.000"));

        // Both legs are charged for their 65 s: 2 legs × 0.04 = 0.08, and 5.00 − 0.08 leaves 4.92.
        call.findViewById(R.id.fab_end_call).performClick();
        assertCallScreenCloses();
        // Only the dialed number reaches the call log, not the number called back at.
        assertEquals(Arrays.asList(NUMBER), Arrays.asList(phone.callNumbers()));
        // both legs, 65 s each
        assertEquals(4.92f, EngineStandIn.getAccount("ann").balance, 0.001f);
    }

    @Test
    public void localAccessWizardThenTheNumberItGetsIsDialled()
    {
        AppRun.logOn("ann", "secret", 5f);
        // The SIM and network are given a country and an operator before the local-access type is
        // chosen.
        simIn("nl", "20408");
        // A phone app is installed to take the ACTION_CALL intent checked at the end.
        AppRun.installDialer();
        chooseCallType(R.id.fab_local_access_type);
        // With local access chosen, dialing opens the wizard on the main screen instead of a call
        // screen.
        dial(NUMBER);

        // The wizard's steps: get started, enter a phone number on the third page, then go next
        // through the fourth and fifth pages.
        main.findViewById(R.id.layout_local_access_button_get_started_f1).performClick();
        ((EditText) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("0031612345678");
        main.findViewById(R.id.layout_local_access_button_next_f3).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f4).performClick();
        main.findViewById(R.id.layout_local_access_button_next_f5).performClick();
        // The fifth page sums up both numbers before finishing.
        assertTrue(AppRun.texts(main).containsAll(Arrays.asList("0031612345678", NUMBER)));
        main.findViewById(R.id.layout_local_access_button_finish_f5).performClick();
        // Runs the looper so the toast for the missing local number is posted.
        AppRun.idle();
        // the service has no local number for this area yet
        assertTrue(AppRun.toastTexts().contains(main.getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber)));
        // Nothing is started: no call screen and no call intent.
        assertEquals(null, AppRun.nextStarted());

        // now it has one; the wizard is done, the number goes straight to the phone app
        EngineStandIn.addLocalAccessNumber("0201112222");
        // The second dial skips the finished wizard.
        dial(NUMBER);
        Intent gsm = AppRun.nextStarted();
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        // The phone app is asked to call the local-access number, not the dialed number.
        assertEquals(Uri.parse("tel:0201112222"), gsm.getData());
    }

    @Test
    public void numbersTheEngineRefusesEndWithTheCodesMessage()
    {
        // With zero credit the engine refuses the call: the buy-credit dialog appears and the last
        // state is Ended.
        AppRun.logOn("ann", "secret", 0f);
        voipCall(NUMBER);
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)));
        assertEquals(CallState.Ended, states.get(states.size() - 1));
        // The negative button dismisses the dialog, and the call screen then closes.
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertCallScreenCloses();

        // Credit is restored directly, so the next refusal can only come from the number itself.
        EngineStandIn.getAccount("ann").balance = 5f;
        // "12" is refused as an invalid number, shown by toast.
        voipCall("12");
        assertTrue(AppRun.toastTexts().contains(main.getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber)));
        assertCallScreenCloses();
    }

    @Test
    public void callStateRules()
    {
        AppRun.logOn("ann", "secret", 5f);
        CallActivity first = voipCall(NUMBER);

        // while a call runs, dialing again brings back the running call, no second one
        first.findViewById(R.id.fab_hide_active_call).performClick();
        // Stands for the system sending the hidden call screen to the background while the main
        // screen comes to the front.
        callScreen.pause().stop();
        mainScreen.resume();
        // Dialing another number during a running call only reopens the call screen; the current
        // number stays the first one.
        dial("0031209999999");
        assertTrue(AppRun.texts(openCallScreen()).contains(NUMBER));
        assertEquals(NUMBER, AppRun.app().callManager.getCurrentPhoneNumber());

        // the far side ends it: the cause is shown, the screen closes, the call is logged
        EngineStandIn.remoteEndCall(2);
        // Code 2 from the far side gives the busy message checked below, and the state becomes
        // Ended.
        AppRun.idle();
        assertTrue(AppRun.toastTexts().contains(main.getString(R.string.AppCommunicationControl_CallEndMessageBuzy)));
        assertEquals(CallState.Ended, AppRun.app().callManager.getCallState());
        assertCallScreenCloses();
        assertEquals(Arrays.asList(NUMBER), Arrays.asList(phone.callNumbers()));

        // a call in Ended counts as finished: the next one goes out
        voipCall("0031209999999");
        // Ended does not block a new call: the new number becomes current and reaches Connected.
        assertEquals("0031209999999", AppRun.app().callManager.getCurrentPhoneNumber());
        assertEquals(CallState.Connected, AppRun.app().callManager.getCallState());
    }

    // ---------------------------------------------------------------------------------------

    /** Dials from the dial pad with the call type chosen, and opens the call screen it asks for. */
    private CallActivity voipCall(String number)
    {
        dial(number);
        // The caller-id dialog appears only in some cases, so it is answered only when its message
        // is among the shown dialog texts; otherwise the call goes straight on.
        if (AppRun.dialogTexts().contains(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall)))
        {
            AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // Later: call without a caller id
        }
        // Fails if the dial started no CallActivity.
        return openCallScreen();
    }

    private void dial(String number)
    {
        // The pad is opened only when it is not already showing, so a pad opened by chooseCallType
        // is reused as it is.
        if (AppRun.shown(main, R.id.main_pane) == null || main.findViewById(R.id.dialpad_edittext) == null)
        {
            main.findViewById(R.id.fab_dialpad).performClick();
            AppRun.idle();
        }
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText(number);
        // The idle lets the app's reaction, such as a dialog, the wizard or a started activity, be
        // in place for the caller.
        main.findViewById(R.id.fab_start_call).performClick();
        AppRun.idle();
    }

    private void chooseCallType(int fab)
    {
        // Opens the pad and the call-type menu, then picks the given type button; the following
        // dial() uses that type.
        main.findViewById(R.id.fab_dialpad).performClick();
        AppRun.idle();
        main.findViewById(R.id.fab_select_call_type).performClick();
        main.findViewById(fab).performClick();
        AppRun.idle();
    }

    /**
     * The call screen the app started, with the call service bound as the device binds it; the
     * main screen goes to the background meanwhile.
     */
    private CallActivity openCallScreen()
    {
        // The activity intent the app started last, asserted to be the call screen.
        Intent intent = AppRun.nextStarted();
        assertNotNull("no call screen started", intent);
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not bind services on its own, so the service's binder is registered for
        // its component; CallActivity's bindService is then connected with it.
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppRun.app(), ActiveCallService.class), service.onBind(intent));
        // The main screen is paused, as the device does when another activity comes in front.
        mainScreen.pause();
        // setup() takes the call screen through create, start and resume.
        callScreen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // Runs the work posted during setup, including the service connection.
        AppRun.idle();
        return callScreen.get();
    }

    /** The call screen closes itself after the call (1.5 s); the main screen comes back. */
    private void assertCallScreenCloses()
    {
        // 2000 ms covers the 1.5 s close delay.
        AppRun.idle(2000);
        assertTrue(callScreen.get().isFinishing());
        // Finishing only marks the activity, so its lifecycle is ended by hand before the main
        // screen resumes.
        callScreen.pause().stop().destroy();
        mainScreen.resume();
        AppRun.idle();
    }

    /**
     * Returns the texts in the order the ids are given.
     */
    private static List<String> texts(CallActivity call, int... ids)
    {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(((TextView) call.findViewById(id)).getText().toString());
        return out;
    }

    /** The phone's SIM and network: country and operator. */
    private static void simIn(String country, String operator)
    {
        TelephonyManager telephony = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
        // SIM and network are both set, so either source gives the same country and operator.
        shadowOf(telephony).setSimCountryIso(country);
        shadowOf(telephony).setNetworkCountryIso(country);
        shadowOf(telephony).setSimOperator(operator);
        shadowOf(telephony).setNetworkOperator(operator);
    }

    /** The device's settings app, which opens the Bluetooth settings. */
    private static void installSettings()
    {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Bluetooth");
        IntentFilter filter = new IntentFilter("android.settings.BLUETOOTH_SETTINGS");
        // Implicit activity starts resolve only to filters with CATEGORY_DEFAULT, so the filter
        // needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        AppRun.installApp(settings, filter);
    }
}
