/*
 * Tests the login screen inside the main activity against the in-memory engine state of
 * EngineStandIn, where start() adds one known account before the activity starts. Each test opens
 * the screen from the drawer, the action bar or the not-logged-on dialog, and fills in the fields
 * with typeAndLogIn. It then idles the main looper so the engine's posted answers arrive. The
 * result is read from the fragment manager, the views, the toasts and UserState, and from the
 * account the engine reports as logged on. A nested application class with another app name runs
 * the SIP provider login through @Config.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.IUserAccount;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** Logging in through the login screen, as a user opens it from the drawer, action bar or popup. */
@RunWith(RobolectricTestRunner.class)
public class LoginDetailsFragmentTest
{
    private MainActivity main;

    /**
     * The account must be added before the activity starts; the engine only accepts user names
     * that are already among its accounts.
     */
    @Before
    public void start()
    {
        EngineStandIn.addAccount("alice", "secret12", 12.5f);
        main = AppRun.startMain();
    }

    private LoginDetailsFragment loginScreen()
    {
        // Null once the screen has closed; tests use that to see that a logon finished and the
        // screen went away.
        return (LoginDetailsFragment) main.getSupportFragmentManager().findFragmentByTag(LoginDetailsFragment.class.getName());
    }

    private void openFromDrawer()
    {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
    }

    private void typeAndLogIn(String user, String password)
    {
        ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText(user);
        ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText(password);
        // No idling here: the caller decides how far the engine's posted answers are delivered, so
        // states in between can be checked.
        main.findViewById(R.id.ButtonSettingsLogin).performClick();
    }

    private String text(int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void logInFromTheDrawerClosesTheScreenAndShowsAccountAndBalance()
    {
        openFromDrawer();
        typeAndLogIn("alice", "secret12");
        // Right after the click and before any looper task runs, the overlay replaces the form.
        assertEquals(View.VISIBLE, main.findViewById(R.id.LoggingInOverlay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LinearLayoutLoginHolder).getVisibility());
        String connecting = main.getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting);
        // startLogon posts CONNECTING and then the outcome as separate tasks. Running tasks one at
        // a time, at most 20, stops while the connecting text is still shown; a full idle would
        // skip straight to logged on.
        for (int i = 0; i < 20 && !connecting.equals(text(R.id.LoggingInText)); i++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(connecting, text(R.id.LoggingInText));

        // The remaining tasks deliver LoggedOn and then the balance.
        AppRun.idle();
        assertNull(loginScreen());
        assertEquals("alice", EngineStandIn.getLoggedOnAccount().userName);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("alice", ((TextView) header.findViewById(R.id.name)).getText().toString());
        // The 12.5f balance in the account's default EUR currency shows with two decimals as "€
        // 12.50", both in the drawer header and in the action bar.
        assertEquals("€ 12.50", ((TextView) header.findViewById(R.id.balance)).getText().toString());
        assertEquals("€ 12.50", text(R.id.actionbar_balance));
    }

    @Test
    public void actionBarAndLoginPopupOpenTheLoginScreen()
    {
        ((View) main.findViewById(R.id.actionbar_login).getParent()).performClick();
        // The login entry in the action bar is clicked through its parent view, which handles the
        // click.
        AppRun.idle();
        assertNotNull(loginScreen());
        main.onBackPressed();
        AppRun.idle();
        assertNull(loginScreen());

        // sending a message while logged off offers to log in
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.nav_messages);
        AppRun.idle();
        main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.AppUserControl_NotLoggedOn)));
        // The positive button of the not-logged-on dialog opens the login screen, so the fields
        // can be filled in right away.
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        typeAndLogIn("alice", "secret12");
        AppRun.idle();
        assertEquals(IUserAccount.UserState.LoggedOn, AppRun.app().userAccountHandler.getUserState());
    }

    @Test
    public void emptyFieldsAreRefusedWithTheirMessage()
    {
        openFromDrawer();
        // Whitespace-only fields count as empty. Both empty asks for credentials, only the
        // password empty asks for the password, and only the user name empty asks for the user
        // name.
        typeAndLogIn("", " \t");
        assertEquals(Arrays.asList(main.getString(R.string.LogOn_CheckParametersAskForCredentials)), AppRun.toastTexts());
        typeAndLogIn("alice", "");
        assertEquals(Arrays.asList(main.getString(R.string.LogOn_CheckParametersAskForPassword)), AppRun.toastTexts());
        typeAndLogIn("\n", "secret12");
        assertEquals(Arrays.asList(main.getString(R.string.LogOn_CheckParametersAskForUsername)), AppRun.toastTexts());

        AppRun.idle();
        // None of the refused tries reached the engine: no overlay, still LoggedOff, and no
        // current account.
        assertEquals(View.GONE, main.findViewById(R.id.LoggingInOverlay).getVisibility());
        assertEquals(IUserAccount.UserState.LoggedOff, AppRun.app().userAccountHandler.getUserState());
        assertNull(EngineStandIn.getLoggedOnAccount());
    }

    @Test
    public void refusedLoginShowsTheEngineErrorAndKeepsTheForm()
    {
        openFromDrawer();
        // A known user with the wrong password makes the engine report LOGGED_ON_FAILED with its
        // invalid user name or password error. The app shows that as a title toast followed by the
        // error's own message.
        typeAndLogIn("alice", "wrong");
        AppRun.idle();

        assertEquals(Arrays.asList(main.getString(R.string.SettingsActivity_LoginFailedDialogTitle),
                main.getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword)), AppRun.toastTexts());
        assertNotNull(loginScreen());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayoutLoginHolder).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.LoggingInOverlay).getVisibility());
        assertEquals(IUserAccount.UserState.LoggedOnFailed, AppRun.app().userAccountHandler.getUserState());
        assertNull(EngineStandIn.getLoggedOnAccount());
    }

    @Test
    public void forgotPasswordAndUserNameOpenTheSiteInTheBrowser()
    {
        // A browser activity has to be installed so the VIEW intent can resolve and be recorded.
        AppRun.installBrowser();
        openFromDrawer();
        main.findViewById(R.id.ButtonForgotPassword).performClick();
        Intent page = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.beta-phone.example/mobile/forgotpassword/index.php", page.getDataString());

        main.findViewById(R.id.ButtonForgotUserName).performClick();
        // Forgot user name opens the same page as forgot password.
        assertEquals("https://www.beta-phone.example/mobile/forgotpassword/index.php", AppRun.nextStarted().getDataString());
    }

    /** Stands in for the SipGo-branded build: the same app, whose brand name makes it SipGo. */
    public static class SipGoBuild extends MobileVoipApplication
    {
        /**
         * An application class whose only change is the app name; that name alone switches the
         * login screen to the SIP provider form.
         */
        @Override
        public String getAppName()
        {
            return "SipGo";
        }
    }

    /**
     * Robolectric builds SipGoBuild as the application for this test only.
     */
    @Test
    @Config(application = SipGoBuild.class)
    public void sipGoLogsOnThroughAProviderOrACustomServer()
    {
        // Added before the screen opens, so it is the spinner's entry at position 0.
        EngineStandIn.addSipProvider("sipcall");
        openFromDrawer();
        Spinner providers = main.findViewById(R.id.SipProviderSpinner);
        providers.setSelection(0);
        typeAndLogIn("alice", "secret12");
        AppRun.idle();
        assertNull(loginScreen());
        assertEquals("sipcall", AppRun.app().userAccountHandler.getCurrentAccountInfo().SIPProviderName);
        assertEquals("alice", EngineStandIn.getLoggedOnAccount().userName);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppRun.idle();
        openFromDrawer();
        providers = main.findViewById(R.id.SipProviderSpinner);
        // The last spinner entry is the custom server choice, which shows the server field; the
        // idle lets that layout change run.
        providers.setSelection(providers.getCount() - 1);
        AppRun.idle();
        ((EditText) main.findViewById(R.id.sip_login_sip_server)).setText("sip.example.org");
        // The proxy and port fields only show after this more button is pressed.
        main.findViewById(R.id.sip_login_more_push).performClick();
        ((EditText) main.findViewById(R.id.sip_login_proxy)).setText("proxy.example.org");
        ((EditText) main.findViewById(R.id.sip_login_port)).setText("5070");
        typeAndLogIn("alice", "secret12");
        AppRun.idle();
        IUserAccount.UserAccountInfo account = AppRun.app().userAccountHandler.getCurrentAccountInfo();
        // The typed port "5070" must be stored as the int 5070, next to the registrar and proxy
        // hosts.
        assertEquals(Arrays.asList("sip.example.org", "proxy.example.org", 5070),
                Arrays.asList(account.RegistrarHost, account.ProxyHost, account.ProxyPort));
        assertEquals(IUserAccount.UserState.LoggedOn, AppRun.app().userAccountHandler.getUserState());
    }
}
