/*
 * Checks the items the More tab's sheet lists for a new user and for a logged-on user, the screen
 * each item opens in main_pane, and the Proximity Sensor toggle. openSheet selects the More tab
 * and idles. tap opens the sheet and taps an item found by its text, and other tests in this
 * package reuse it. titles and assertOpens each press back afterwards, so calls can follow one
 * another on the same activity. tapItem and proximityIcon look only at the sheet's attached rows.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.AudioSettings;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.SmartVoip.R;

/** The More tab's settings sheet: each item opens its screen or toggles its setting. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSheetTest
{
    @Test
    public void newUserSeesTheSignUpItemsAndEachOpensItsScreen()
    {
        MainActivity main = AppRun.startMain();
        // A browser gives Forgot Password something to open.
        AppRun.installBrowser();
        // Logged off, the sheet starts with the three sign-up items.
        assertEquals(Arrays.asList("New User", "Forgot Username", "Forgot Password", "Volume Control", "Proximity Sensor",
                "Diagnose", "Customer Service"), titles(main));

        assertOpens(main, "New User", RegistrationFragment.class);
        assertOpens(main, "Volume Control", VolumeControlFragment.class);
        assertOpens(main, "Diagnose", DiagnoseFragment.class);
        assertOpens(main, "Customer Service", FeedbackFragment.class);

        tap(main, "Forgot Password");
        Intent web = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Forgot Password opens a web page rather than a screen in main_pane.
        assertTrue(web.getDataString().contains("forgotpassword"));
    }

    @Test
    public void loggedOnUserSeesAccountCallerIdAndLocalAccess()
    {
        TelephonyManager telephony = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country and operators are set before startMain, so they are in place when the
        // activity starts.
        shadowOf(telephony).setSimCountryIso("nl");
        shadowOf(telephony).setSimOperator("20408");
        shadowOf(telephony).setNetworkOperator("20408");
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        // Logged on, Account, Caller ID and Local Access take the place of the three sign-up
        // items, and the last four items stay.
        assertEquals(Arrays.asList("Account", "Caller ID", "Local Access", "Volume Control", "Proximity Sensor", "Diagnose",
                "Customer Service"), titles(main));

        assertOpens(main, "Account", AccountFragment.class);
        assertOpens(main, "Caller ID", CallerIdFragment.class);
        assertOpens(main, "Local Access", LocalAccessFragment.class);
    }

    @Test
    public void proximityItemTogglesTheSensorAndTheSheetShowsItAgain()
    {
        MainActivity main = AppRun.startMain();
        // The sensor starts enabled.
        assertTrue(AudioSettings.getInstance().isProximitySensorEnabled());

        tap(main, "Proximity Sensor");
        assertFalse(AudioSettings.getInstance().isProximitySensorEnabled());
        assertEquals(Arrays.asList("Proximity Sensor is disabled"), AppRun.toastTexts());
        // The sheet is opened again so that the icon is read from a freshly shown sheet.
        openSheet(main);
        assertEquals(R.drawable.ic_proximity_off_36dp, proximityIcon(main));

        // The sheet is already open from the line above, so tapItem is used instead of tap.
        tapItem(main, "Proximity Sensor");
        assertTrue(AudioSettings.getInstance().isProximitySensorEnabled());
        assertEquals(Arrays.asList("Proximity Sensor is enabled"), AppRun.toastTexts());
        openSheet(main);
        assertEquals(R.drawable.ic_proximity_on_36dp, proximityIcon(main));
    }

    /** Opens the More tab's sheet. */
    static RecyclerView openSheet(MainActivity main)
    {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        // Idling lets the tab switch finish, so that settingsList exists.
        AppRun.idle();
        return main.findViewById(R.id.settingsList);
    }

    /** Opens the sheet and taps the item with the title. */
    static void tap(MainActivity main, String title)
    {
        openSheet(main);
        tapItem(main, title);
    }

    /** Taps the item with the title on the open sheet. */
    private static void tapItem(MainActivity main, String title)
    {
        RecyclerView list = main.findViewById(R.id.settingsList);
        // Only attached children are scanned, so an item scrolled out of the RecyclerView would
        // not be found.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (AppRun.texts(list.getChildAt(i)).contains(title))
            {
                // The click goes to the card inside the row, not to the row itself.
                list.getChildAt(i).findViewById(R.id.cardview_generic).performClick();
                AppRun.idle();
                return;
            }
        }
        // Failing with the visible texts shows what was on the sheet.
        throw new AssertionError(title + " not in " + AppRun.texts(list));
    }

    private static List<String> titles(MainActivity main)
    {
        // A copy is taken before back closes the sheet.
        List<String> titles = new ArrayList<>(AppRun.texts(openSheet(main)));
        main.onBackPressed();
        AppRun.idle();
        return titles;
    }

    private static void assertOpens(MainActivity main, String title, Class<?> screen)
    {
        tap(main, title);
        // The screen is identified by the class of the fragment in main_pane.
        assertEquals(screen, AppRun.shown(main, R.id.main_pane).getClass());
        main.onBackPressed();
        AppRun.idle();
    }

    private static int proximityIcon(MainActivity main)
    {
        RecyclerView list = main.findViewById(R.id.settingsList);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View card = list.getChildAt(i);
            if (AppRun.texts(card).contains("Proximity Sensor"))
            {
                // getCreatedFromResId gives the drawable resource the icon came from, which is
                // compared with the on and off drawables.
                return shadowOf(((ImageView) card.findViewById(R.id.gridIcon)).getDrawable()).getCreatedFromResId();
            }
        }
        // Returns 0 when no Proximity Sensor row is attached; 0 equals neither drawable id, so the
        // comparison fails.
        return 0;
    }
}
