/*
 * Checks the routing of the start screens. On a first run the splash forwards to GetStarted; once
 * AppRun.returningUser() has marked both first-run flags done, it goes straight to MainActivity.
 * The consent and permission screens are driven directly, checking which activity each starts next
 * and that each writes its first-run flag in startup_prefs as false. Robolectric gives each test a
 * fresh application, so a test that skips returningUser() sees a first run.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import solredor.MobileVoip.AppRun;
import solredor.SmartVoip.R;

/** The start's routing: splash, then the consent and permission screens on a first run only. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest
{
    /** Shows the splash and returns the screen it routes on to once its wait is over. */
    private static Intent splashRoutes() throws Exception
    {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash waits on its own thread, kept in the private field splashThread, which is
        // read by reflection so the test can wait for it.
        Field thread = SplashScreenActivity.class.getDeclaredField("splashThread");
        thread.setAccessible(true);
        ((Thread) thread.get(splash)).join(5000);
        // The join waits at most 5 s; idling afterwards runs what was posted to the main looper
        // before the started activity is read.
        AppRun.idle();
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later call sees
        // the one started after it.
        return AppRun.nextStarted();
    }

    @Test
    public void firstRunGoesFromSplashToGetStarted() throws Exception
    {
        assertEquals(GetStartedActivity.class.getName(), splashRoutes().getComponent().getClassName());
    }

    @Test
    public void consentButtonLeadsOnOnlyWithTheBoxTicked()
    {
        GetStartedActivity screen = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        Button button = screen.findViewById(R.id.permission_button);
        button.performClick();
        // With the policy box unticked, the button starts nothing and the screen stays open.
        assertNull(AppRun.nextStarted());
        assertFalse(screen.isFinishing());

        ((CheckBox) screen.findViewById(R.id.policy_checkbox)).performClick();
        button.performClick();
        assertEquals(PermissionsActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // Reading the flag with true as the default proves it was written as false, not merely
        // left absent.
        assertFalse(AppRun.app().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE)
                .getBoolean("FirstTimePolicy", true));
    }

    @Test
    public void permissionsButtonAsksForTheMissingOnesThenOpensMain()
    {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        screen.findViewById(R.id.permission_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The screen asks only for permissions not yet granted; on a fresh application that comes
        // to six.
        assertEquals(6, asked.requestedPermissions.length);
        // The permission request itself is recorded as a started activity carrying the system's
        // request action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppRun.nextStarted().getAction());

        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so each
        // requested permission is answered as granted.
        int[] answers = new int[asked.requestedPermissions.length]; // granted
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        assertEquals(MainActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // With every permission granted, the screen opens MainActivity, finishes and writes
        // FirstTimePermission as false.
        assertTrue(screen.isFinishing());
        assertFalse(AppRun.app().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE)
                .getBoolean("FirstTimePermission", true));
    }

    @Test
    public void laterRunSkipsConsentAndPermissions() throws Exception
    {
        // With both flags written as false, the splash skips consent and permissions.
        AppRun.returningUser();
        assertEquals(MainActivity.class.getName(), splashRoutes().getComponent().getClassName());
    }
}
