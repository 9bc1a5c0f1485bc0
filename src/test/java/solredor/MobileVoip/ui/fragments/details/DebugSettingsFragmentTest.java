/*
 * Drives the hidden debug screen through the real main activity and checks what its controls
 * change. Each test starts the main activity, opens the dial pad and opens the screen with the
 * star-then-pound long presses in open(). The settings test leaves the screen with Back and then
 * reads the app-wide Connections, CallControl and AudioSettings singletons to see what was
 * applied. It then reopens the screen to see the same values shown again. The other tests press
 * buttons and read the engine state kept by EngineStandIn, or the rows of the overview and event
 * lists.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.CallControl.CallControl;
import GarleLin.Connections.Connections;
import GarleLin.EngineStandIn;
import app.audio.AudioSettings;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/**
 * The hidden debug screen (long-press * then # in the dialer): its settings, saved when it is left
 * and shown again, the audio test, UDP disruption, and the engine's overview and event lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsFragmentTest
{
    /**
     * The activity started by each test; all the view helpers below look their ids up in it.
     */
    private MainActivity main;

    @Test
    public void starThenPoundOpensItAndItsSettingsAreSavedAndReloaded()
    {
        main = AppRun.startMain();
        openDialer();
        // The same two keys pressed in the other order must not open the screen, so the check
        // below tests the order as well as the keys.
        longPress(R.id.imagebuttonpound);
        longPress(R.id.imagebuttonstar);
        assertFalse("# then * opens nothing", AppRun.shown(main, R.id.main_pane) instanceof DebugSettingsFragment);
        open();

        click(R.id.RadioButton_JavaAudioMethode);
        click(R.id.RadioButton_EC_Native);
        click(R.id.Codec_checkbox);
        ((Spinner) main.findViewById(R.id.Codec_spinner)).setSelection(2);
        click(R.id.use_custom_settings_checkbox);
        click(R.id.Input_Address_checkbox);
        type(R.id.Input_Address, "127.0.0.1");
        click(R.id.Input_Port_checkbox);
        type(R.id.Input_Port, "5060");
        click(R.id.checkbox_filetrace);
        // Leaving the screen is what applies the choices, so the singletons are only read after
        // Back and idling.
        main.onBackPressed();
        AppRun.idle();

        Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
        // One list comparison, so a failure shows all five custom-server values at once: use
        // custom settings, address, address override, port 5060 as an int, and port override.
        assertEquals(Arrays.asList(true, "127.0.0.1", true, 5060, true),
                Arrays.asList(server.use_custom_settings, server.address, server.overrule_address, server.port, server.overrule_port));
        // Spinner position 2, chosen above, has to come out as the enforced codec described as
        // "G.722".
        assertEquals("G.722", CallControl.getInstance().GetEnforcedCodec().getDescription());
        assertEquals(0, AudioSettings.getInstance().getPreferredAudioMethod());
        assertEquals(1, AudioSettings.getInstance().getEchoCancellerMode());

        openDialer();
        open();
        // Every box ticked before leaving must show ticked on the fresh screen; the resource entry
        // name labels a failing box.
        for (int box : new int[] {R.id.RadioButton_JavaAudioMethode, R.id.RadioButton_EC_Native, R.id.Codec_checkbox,
                R.id.use_custom_settings_checkbox, R.id.Input_Address_checkbox, R.id.Input_Port_checkbox, R.id.checkbox_filetrace})
        {
            assertTrue(main.getResources().getResourceEntryName(box), ((CompoundButton) main.findViewById(box)).isChecked());
        }
        assertEquals("G.722", ((TextView) ((Spinner) main.findViewById(R.id.Codec_spinner)).getSelectedView()).getText().toString());
        assertEquals(Arrays.asList("127.0.0.1", "5060"), Arrays.asList(text(R.id.Input_Address), text(R.id.Input_Port)));
        // The reloaded port field must be editable, not only filled in.
        assertTrue(main.findViewById(R.id.Input_Port).isEnabled());
    }

    @Test
    public void udpDisruptionAndTheAudioTestReachTheCallControl()
    {
        main = AppRun.startMain();
        openDialer();
        open();
        type(R.id.inputSetUdpDiruptionDelay, "1000");
        type(R.id.inputSetUdpDiruptionDuration, "500");
        click(R.id.ButtonetUdpDiruptionSet);
        // The delay typed into the field ends up as the active call timer's timeout, and the
        // duration as its retry time.
        assertEquals(1000, AppRun.app().testCalls.getActiveCallTimer().getTimeoutMs());
        assertEquals(500, AppRun.app().testCalls.getActiveCallTimer().getRetryMs());
        click(R.id.ButtonetUdpDiruptionClear);
        // Clear removes the timer completely rather than zeroing it.
        assertNull(AppRun.app().testCalls.getActiveCallTimer());

        click(R.id.ButtonTestAudio);
        // The microphone sample count is raised from the app's audio thread, so the test idles
        // until it is above zero rather than checking once.
        assertTrue("the microphone runs", AppRun.idleUntil(() -> EngineStandIn.getMicrophoneSamples() > 0));
        // In EngineStandIn.testAudio a second press clears the test flag and turns audio off.
        click(R.id.ButtonTestAudio); // and stops again
    }

    @Test
    public void overviewShowsTheEngineStateAndTheListsShowChangesAndEvents()
    {
        // The SIM values are set before the activity starts, so they are in place when the
        // overview's Phone group is read.
        TelephonyManager telephony = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("nl");
        shadowOf(telephony).setSimOperator("20408");
        main = AppRun.startMain();
        openDialer();
        open();
        click(R.id.ButtonShowOverview);
        List<String> overview = AppRun.texts(main.findViewById(R.id.ListViewOverviewGroups));
        assertTrue(overview.toString(), overview.containsAll(Arrays.asList("Phone", "CountryCode:", "204", "OperatorCode:", "8",
                "IsoCountry:", "nl")));
        assertTrue(overview.toString(), overview.containsAll(Arrays.asList("UserAccount", "UserState:", "LoggedOff")));
        // Logging on records UserState=LoggedOn in the engine's overview and its change list,
        // through reportUserStateNow. Refresh has to reload the list to show it.
        AppRun.logOn("ann", "secret", 5f);
        click(R.id.ButtonOverviewRefresh);
        assertTrue(AppRun.texts(main.findViewById(R.id.ListViewOverviewGroups)).contains("LoggedOn"));

        click(R.id.ButtonOverviewChanges);
        List<String> changes = rows();
        // The change rows read "group key=value", built from each StateChange that register added.
        assertTrue(changes.toString(), changes.containsAll(Arrays.asList("Phone IsoCountry=nl", "UserAccount UserState=LoggedOn")));

        // Two Back presses step out of the change list and then the overview, so the event list
        // button can be reached.
        main.onBackPressed();
        AppRun.idle();
        main.onBackPressed();
        AppRun.idle();
        click(R.id.ButtonShowEventList);
        assertTrue(rows().toString(), rows().contains("User User state: LoggedOn"));
    }

    private void openDialer()
    {
        main.findViewById(R.id.fab_dialpad).performClick();
        AppRun.idle();
    }

    /** Long-presses * then # on the dial pad. */
    private void open()
    {
        longPress(R.id.imagebuttonstar);
        longPress(R.id.imagebuttonpound);
        AppRun.idle();
        // Fails at once if the key presses did not show the debug screen in the main pane.
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof DebugSettingsFragment);
    }

    private void longPress(int key)
    {
        main.findViewById(key).performLongClick();
    }

    private void click(int id)
    {
        main.findViewById(id).performClick();
        AppRun.idle();
    }

    private void type(int id, String text)
    {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private String text(int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The event list's rows: "type info". */
    private List<String> rows()
    {
        // Only rows that are laid out count, since a ListView's children are only its visible
        // rows; the lists the tests read are assumed short enough to fit.
        ListView list = main.findViewById(R.id.ListViewEventRows);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.event_type)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.event_info)).getText());
        }
        return rows;
    }
}
