/*
 * Drives MainActivity through Robolectric as a user would after the splash screen, using AppRun to
 * start the activity, log on, advance the looper and read fragments, dialogs and started intents,
 * and EngineStandIn to set and read engine state. The helpers tap, drawer and text all act on the
 * live activity, and tap and drawer call AppRun.idle after each action so the fragment changes and
 * broadcasts they cause are done before any assertion. Tests cover the bottom tabs, the drawer
 * items and header, the action bar balance and call counter, and the tel:, sms: and push intents
 * the activity receives. hangUp runs after every test and ends call 1, so a call one test starts
 * cannot outlive it.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import GarleLin.EngineStandIn;
import app.callcontrol.PermissionDefs;
import app.callerid.CallerIdFragment;
import app.callerid.NotiboxFragment;
import app.callerid.SettingsSheetFragment;
import app.calltab.CallHistoryFragment;
import app.calltab.ContactsFragment;
import app.calltab.MessagesFragment;
import app.calltab.MobileTopUpFragment;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.SmartVoip.R;

/**
 * The main screen as a user meets it after the splash: the bottom navigation, the drawer, the action
 * bar, the broadcasts it follows and the intents other apps send it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /** A call left running would keep its audio threads on the engine lock into the next test. */
    @After
    public void hangUp()
    {
        // Ends call 1 from the remote side, then waits 2000 ms so the audio threads let go of the
        // engine lock before the next test.
        EngineStandIn.remoteEndCall(1);
        AppRun.idle(2000);
    }

    private static void tap(MainActivity main, int id)
    {
        main.findViewById(id).performClick();
        AppRun.idle();
    }

    private static void drawer(MainActivity main, int item)
    {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppRun.idle();
    }

    private static String text(MainActivity main, int id)
    {
        // The cast assumes the id names a TextView and throws ClassCastException otherwise.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void bottomNavigationLoadsEachTabAndMoreOpensTheSettingsSheet()
    {
        MainActivity main = AppRun.startMain();
        // With no tab chosen, the call history fills the container and the action bar reads
        // "Recent".
        assertTrue(AppRun.shown(main, R.id.fragment_container) instanceof CallHistoryFragment);
        assertEquals("Recent", main.getSupportActionBar().getTitle());

        tap(main, R.id.nav_contacts);
        assertTrue(AppRun.shown(main, R.id.fragment_container) instanceof ContactsFragment);
        assertEquals("Contacts", main.getSupportActionBar().getTitle());

        tap(main, R.id.nav_messages);
        assertTrue(AppRun.shown(main, R.id.fragment_container) instanceof MessagesFragment);

        tap(main, R.id.nav_settings);
        // More does not replace the tab content, because the settings sheet goes into its own
        // bottom-sheet pane.
        assertTrue(AppRun.shown(main, R.id.bottom_sheet_pane) instanceof SettingsSheetFragment);
    }

    @Test
    public void topUpTabOnlyForALoggedOnUserWhenTheEngineAllowsIt()
    {
        MainActivity main = AppRun.startMain();
        assertEquals(View.GONE, main.findViewById(R.id.nav_topup).getVisibility());

        // With feature 6 off the tab stays hidden even after logon. It appears only once feature 6
        // is on and the user logs on again, and logout hides it.
        EngineStandIn.setFeature(6, false);
        AppRun.logOn("anna", "secret", 12.5f);
        assertEquals(View.GONE, main.findViewById(R.id.nav_topup).getVisibility());

        // Logging out first means the next logOn is a fresh sign-in that reads feature 6 as newly
        // set.
        drawer(main, R.id.nav_logout);
        EngineStandIn.setFeature(6, true);
        AppRun.logOn("anna", "secret", 12.5f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_topup).getVisibility());
        tap(main, R.id.nav_topup);
        assertTrue(AppRun.shown(main, R.id.fragment_container) instanceof MobileTopUpFragment);

        drawer(main, R.id.nav_logout);
        assertEquals(View.GONE, main.findViewById(R.id.nav_topup).getVisibility());
    }

    @Test
    public void messagesTabHiddenWhenTheSmsFlagIsOff()
    {
        // The permission check is replaced with one that grants every permission except sms, and
        // it is set before the activity starts.
        AppRun.app().permissions = permission -> permission != PermissionDefs.Permission.sms;
        MainActivity main = AppRun.startMain();
        assertEquals(View.GONE, main.findViewById(R.id.nav_messages).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_contacts).getVisibility());
    }

    @Test
    public void drawerLogInOpensTheLoginScreenAndHomeGoesBack()
    {
        MainActivity main = AppRun.startMain();
        drawer(main, R.id.nav_login);
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof LoginDetailsFragment);

        drawer(main, R.id.nav_home);
        // Home empties main_pane, leaving the tab container underneath with the call history.
        assertNull(AppRun.shown(main, R.id.main_pane));
        assertTrue(AppRun.shown(main, R.id.fragment_container) instanceof CallHistoryFragment);
    }

    @Test
    public void userStateRefreshesTheDrawerAndLogOutSignsOut()
    {
        MainActivity main = AppRun.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_logout).isVisible());

        AppRun.logOn("anna", "secret", 12.5f);
        assertTrue(AppRun.texts(nav.getHeaderView(0)).contains("anna"));
        // The 12.5f balance is shown with a euro sign and two decimals, as "€ 12.50".
        assertTrue(AppRun.texts(nav.getHeaderView(0)).contains("€ 12.50"));
        assertTrue(nav.getMenu().findItem(R.id.nav_logout).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_login).isVisible());

        drawer(main, R.id.nav_logout);
        // After the drawer logout the engine reports user state 13, and the header no longer shows
        // the user.
        assertEquals(13, EngineStandIn.getUserState());
        assertFalse(AppRun.texts(nav.getHeaderView(0)).contains("anna"));
        assertTrue(nav.getMenu().findItem(R.id.nav_login).isVisible());
    }

    @Test
    public void drawerNotificationsOpenTheNotiboxAndPrivacyTheBrowser()
    {
        MainActivity main = AppRun.startMain();
        drawer(main, R.id.nav_notifications);
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof NotiboxFragment);

        // A browser is installed first so the ACTION_VIEW intent for the policy link has an app to
        // go to.
        AppRun.installBrowser();
        drawer(main, R.id.nav_privacy_policy);
        Intent sent = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(main.getString(R.string.PolicyLink_Solredor), sent.getDataString());
    }

    @Test
    public void theBalanceFollowsChangesAndBuyingCreditEndsOnTheWebsite()
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("anna", "secret", 12.5f);
        assertEquals("€ 12.50", text(main, R.id.actionbar_balance));
        // A balance change in the engine reaches the action bar once the looper has run, with no
        // user action.
        EngineStandIn.setBalance("anna", 3.25f);
        AppRun.idle();
        assertEquals("€ 3.25", text(main, R.id.actionbar_balance));

        // While logged on, the balance item opens the website; when not logged on, the same item
        // opens the login screen.
        tap(main, R.id.item_action_balance);
        Intent site = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().startsWith("http"));

        drawer(main, R.id.nav_credit);
        assertEquals(Intent.ACTION_VIEW, AppRun.nextStarted().getAction());
    }

    @Test
    public void notLoggedOnTheActionBarOffersTheLogin()
    {
        MainActivity main = AppRun.startMain();
        assertTrue(main.findViewById(R.id.actionbar_login).isShown());
        tap(main, R.id.item_action_balance);
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof LoginDetailsFragment);
    }

    @Test
    public void telIntentWhenLoggedOnStartsTheCallAndTheBadgeOpensTheCallScreen()
    {
        ActivityController<MainActivity> controller = AppRun.startMainController();
        MainActivity main = controller.get();
        AppRun.logOn("anna", "secret", 12.5f);
        // newIntent delivers the tel: link to the running activity, like a link tapped in another
        // app while this one is open.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0612345678")));
        AppRun.idle();
        Intent call = AppRun.nextStarted();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0612345678", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        // With no call type stored, the call goes out as the type of the fab_voip_type button.
        assertEquals(R.id.fab_voip_type, call.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));

        // The service is bound before the call screen starts, because Robolectric does not bind
        // services by itself.
        bindCallService();
        Robolectric.buildActivity(CallActivity.class, call).setup();
        AppRun.idle();
        // While the call is up, the action bar counter reads "1", and tapping the active-call item
        // starts the call screen again.
        assertEquals("1", text(main, R.id.actionbar_notifcation_textview));
        tap(main, R.id.item_active_call);
        assertEquals(CallActivity.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void telIntentKeepsThePlusOfAnInternationalNumber()
    {
        ActivityController<MainActivity> controller = AppRun.startMainController();
        AppRun.logOn("anna", "secret", 12.5f);
        // The plus sign must survive both as a literal "+" and as "%2B". The link is passed as the
        // assertion message, so a failure names the form that broke.
        for (String link : new String[] {"tel:+31612345678", "tel:%2B31612345678"})
        {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            AppRun.idle();
            assertEquals(link, "+31612345678", AppRun.nextStarted().getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        }
    }

    @Test
    public void telIntentWithAStrayPercentOpensTheMainScreenWithoutACall()
    {
        // "%3" is not followed by two hex digits, so the number cannot be decoded: the activity
        // stays open and starts no call.
        MainActivity main = AppRun.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0612%3"), AppRun.app(), MainActivity.class));
        assertFalse(main.isFinishing());
        assertNull(AppRun.nextStarted());
    }

    @Test
    public void telIntentWhenNotLoggedOnWaitsForTheLogon()
    {
        AppRun.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0612345678"), AppRun.app(), MainActivity.class));
        // Without a logon the number waits behind a showing progress dialog, and no call starts
        // until logOn, which then dismisses the dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AppRun.nextStarted());

        AppRun.logOn("anna", "secret", 12.5f);
        Intent call = AppRun.nextStarted();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0612345678", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A drawer screen as DrawerBaseActivity's subclasses make one: the main layout. */
    public static class DrawerScreen extends DrawerBaseActivity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
        }
    }

    @Test
    public void aDrawerScreenShowsTheBalanceInItsHeaderAndBackClosesItsOpenDrawer()
    {
        AppRun.startMain();
        AppRun.logOn("anna", "secret", 12.5f);
        // not laid out yet, so the drawer opens and closes without its slide
        DrawerScreen screen = Robolectric.buildActivity(DrawerScreen.class).create().start().postCreate(null).resume().get();
        AppRun.idle();
        View header = ((NavigationView) screen.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("€ 12.50", ((TextView) header.findViewById(R.id.balance)).getText().toString());

        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer at once without animation, so onBackPressed finds it open
        // and closes it instead of leaving the screen.
        drawer.openDrawer(GravityCompat.START, false);
        screen.onBackPressed();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void callBackTypeWithoutCallerIdLeadsToTheCallerIdScreen()
    {
        ActivityController<MainActivity> controller = AppRun.startMainController();
        MainActivity main = controller.get();
        // The call type is stored by resource name, not id, and commit writes it at once, so the
        // setting is in place before the tel: intent is handled.
        main.getPreferences(0).edit().putString("sCalltype", main.getResources().getResourceName(R.id.fab_call_back_type)).commit();
        AppRun.logOn("anna", "secret", 12.5f);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0612345678")));
        AppRun.idle();

        // With call-back as the type and no caller id set, a dialog offers to add one, and its
        // positive button opens the caller-id screen.
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.Global_ButtonTextAddNow)));
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof CallerIdFragment);
    }

    @Test
    public void smsIntentOpensTheComposeScreen()
    {
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:0612345678"), AppRun.app(), MainActivity.class);
        // The text in the sms_body extra is carried into the compose screen and shown there.
        sms.putExtra("sms_body", "hello");
        MainActivity main = AppRun.startMain(sms);
        assertTrue(AppRun.shown(main, R.id.detail_pane) instanceof ComposeMessageFragment);
        // The screen's texts are passed as the assertion message, so a failure shows what the
        // screen held.
        assertTrue(AppRun.texts(main).toString(), AppRun.texts(main).contains("hello"));
    }

    @Test
    public void switchDetailsViewShowsTheDetailPane()
    {
        MainActivity main = AppRun.startMain();
        Bundle args = new Bundle();
        args.putBoolean("new", true);
        args.putString("number", "0612345678");
        // The bundle's "new" flag and number go as arguments to the compose fragment, which is
        // shown in the detail pane and not in main_pane.
        main.switchToView(ComposeMessageFragment.class, args);
        AppRun.idle();
        assertTrue(AppRun.shown(main, R.id.detail_pane) instanceof ComposeMessageFragment);
    }

    @Test
    public void delayedPushDialogShowsOnResume()
    {
        Intent push = new Intent(AppRun.app(), MainActivity.class);
        // These extras make a plain start intent carry a push: the flag marks it and the title,
        // content and view type fill the dialog.
        push.putExtra("PushNotification", true);
        push.putExtra("Title", "Weekend offer");
        push.putExtra("Content", "Calls half price");
        push.putExtra("ViewType", "1");
        AppRun.startMain(push);
        // The dialog does not show as soon as the activity starts, only after the looper has been
        // advanced 1000 ms.
        assertFalse(AppRun.dialogTexts().contains("Weekend offer"));
        AppRun.idle(1000);
        assertTrue(AppRun.dialogTexts().contains("Weekend offer"));
        assertTrue(AppRun.dialogTexts().contains("Calls half price"));
    }

    /** The system binds the app's call service for the call screen (Robolectric binds nothing by itself). */
    private static void bindCallService()
    {
        // Only create runs, enough for onBind. Registering its binder for the service's
        // ComponentName means a bindService call from the call screen gets this binder back.
        ActiveCallService service = Robolectric.buildService(ActiveCallService.class).create().get();
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppRun.app(), ActiveCallService.class), service.onBind(null));
    }
}
