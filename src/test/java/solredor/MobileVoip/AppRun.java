package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.IUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * What the job tests share: the app as a returning user starts it (consent and permission screens
 * done, permissions granted), logging on through the app's own AppUserControl, and reading what a
 * screen shows.
 */
public final class AppRun
{
    /**
     * This class is static helpers only and is never instantiated.
     */
    private AppRun()
    {
    }

    public static MobileApplication app()
    {
        return (MobileApplication) RuntimeEnvironment.getApplication();
    }

    /** Marks the consent and permission screens as done and grants what they ask for. */
    public static void returningUser()
    {
        // commit() writes synchronously, so the flags are stored before the main screen reads
        // them.
        app().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimePolicy", false).putBoolean("FirstTimePermission", false).commit();
        // RECORD_AUDIO is granted too. A test that wants the microphone prompt denies it after
        // this call.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Opens the main screen as the splash hands on to it, with the given start intent. */
    public static MainActivity startMain(Intent intent)
    {
        return startMainController(intent).get();
    }

    public static MainActivity startMain()
    {
        return startMain(null);
    }

    /** Logs on with an account the engine knows, through AppUserControl as the login screen does. */
    public static void logOn(String user, String password, float balance)
    {
        EngineStandIn.addAccount(user, password, balance);
        app().userAccountHandler.setUserAccount(user, password, "", "", -1, "", -1);
        app().userAccountHandler.startSignIn(user);
        // Sign-in completes on the main looper, so it has to run before the state is read.
        idle();
        // Failing here names the state reached, rather than letting a later assertion fail for no
        // clear reason.
        if (app().userAccountHandler.getUserState() != IUserAccount.UserState.LoggedOn)
        {
            throw new AssertionError("not logged on: " + app().userAccountHandler.getUserState());
        }
    }

    /** Runs what is due on the main looper, and what is posted for up to the given time. */
    public static void idle(long millis)
    {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static void idle()
    {
        ShadowLooper.idleMainLooper();
    }

    /** The fragment now shown in a container of the activity, or null. */
    public static Fragment shown(FragmentActivity activity, int containerId)
    {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** The activity started last by the app, or null. */
    public static Intent nextStarted()
    {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View view)
    {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    public static List<String> texts(Activity activity)
    {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out)
    {
        // Views that are not VISIBLE are skipped together with all their children. A null view
        // adds nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // A TextView with empty text adds no entry.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in child order, which gives layout order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Runs the main looper until done holds, letting the app's own background threads (call-log
     * reads, avatar lookups, the throttled contact loads) finish their part; false after 10 s.
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier done)
    {
        // The deadline is 10 s in nanoseconds: 10 × 1,000,000,000.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // nanoTime is monotonic, so a change to the wall clock does not alter the wait.
        while (System.nanoTime() < deadline)
        {
            idle();
            if (done.getAsBoolean()) return true;
            // Yielding lets the app's background threads run between looper passes.
            Thread.yield();
        }
        return false;
    }

    /** A browser on the device: an app that opens http and https links (ACTION_VIEW). */
    public static void installBrowser()
    {
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        installApp(browser, filter);
    }

    /** An app on the device whose activity answers the intents of the filter. */
    public static void installApp(android.content.ComponentName activity, android.content.IntentFilter filter)
    {
        // addActivityIfNotPresent lets the same app be installed more than once without a
        // duplicate entry.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The texts of the toast shown last (the app's popup toasts have their own view), or empty. */
    public static List<String> toastTexts()
    {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return new ArrayList<>();
        // A toast with its own view has no plain text, so the texts are read from that view.
        if (toast.getView() != null) return texts(toast.getView());
        List<String> out = new ArrayList<>();
        out.add(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        return out;
    }

    /** The texts of the dialog shown last while it is showing, or empty. */
    public static List<String> dialogTexts()
    {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dialog that was shown but dismissed counts as none.
        if (dialog == null || !dialog.isShowing()) return new ArrayList<>();
        return texts(dialog.getWindow().getDecorView());
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    public static void pressDialogButton(int which)
    {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The app shows both AppCompat and platform alert dialogs, and a cast to the wrong type
        // would throw.
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
        {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        else
        {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling lets whatever the button started run before the caller checks.
        idle();
    }

    /** Long-presses a view (a list row) and taps the item with that title in the context menu it opens. */
    public static void longPressAndChoose(View view, String item)
    {
        view.performLongClick();
        idle();
        // The context menu opens as a platform AlertDialog whose list items are MenuItems.
        android.widget.ListView menu = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
        {
            if (item.equals(String.valueOf(((android.view.MenuItem) menu.getItemAtPosition(i)).getTitle())))
            {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // The failure names the title when no menu item matches.
        throw new AssertionError("no menu item " + item);
    }

    /** As startMain(), but hands back the controller, to take the main screen through pause and resume (another app in front). */
    public static org.robolectric.android.controller.ActivityController<MainActivity> startMainController()
    {
        return startMainController(null);
    }

    private static org.robolectric.android.controller.ActivityController<MainActivity> startMainController(Intent intent)
    {
        // The returning-user state is set before the activity is built, so the consent and
        // permission screens do not appear.
        returningUser();
        if (intent == null) intent = new Intent(app(), MainActivity.class);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // This lets the work posted during setup run before the caller looks at the screen.
        idle();
        return controller;
    }

    /** The phone app on the device: an app that places calls (ACTION_CALL with a tel: number). */
    public static void installDialer()
    {
        android.content.ComponentName dialer = new android.content.ComponentName("org.example.dialer", "org.example.dialer.Call");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        installApp(dialer, filter);
    }

    /** Taps the row of a list showing that text (rows below the screen too, as after scrolling). */
    public static void tapRow(android.widget.ListView list, String text)
    {
        for (int i = 0; i < list.getCount(); i++)
        {
            // Each row is built from the adapter rather than taken from the list's children, so
            // rows below the screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text))
            {
                list.performItemClick(row, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
