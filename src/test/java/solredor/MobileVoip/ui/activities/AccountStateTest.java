/*
 * Checks what the main screen does with a logged-on account: logging off from the drawer or by
 * backing out of the home screen, showing the balance in the action bar and the drawer header, and
 * buying credit on the account website. Every test starts from the state set up in start(): the
 * main screen is open and alice is logged on with a balance of 12.5. The engine's side is read
 * back through EngineStandIn to confirm what the app did there, not only what it shows.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.IUserAccount;
import solredor.MobileVoip.AppRun;
import solredor.SmartVoip.R;

/** The logged-on account in the main screen: log off, balance, buy credit. */
@RunWith(RobolectricTestRunner.class)
public class AccountStateTest
{
    /**
     * Set fresh before each test by start(), together with the drawer.
     */
    private MainActivity main;
    private NavigationView drawer;

    @Before
    public void start()
    {
        main = AppRun.startMain();
        drawer = main.findViewById(R.id.nav_view);
        AppRun.logOn("alice", "secret12", 12.5f);
    }

    /**
     * The name and balance views are looked up in the drawer's first header.
     */
    private TextView headerView(int id)
    {
        return drawer.getHeaderView(0).findViewById(id);
    }

    private TextView actionBarBalance()
    {
        return main.findViewById(R.id.actionbar_balance);
    }

    @Test
    public void drawerLogoutLogsOffAndTheStoredUserIsOfferedAgain()
    {
        // While the user is logged on the login item is hidden; logging off swaps it with logout.
        assertFalse(drawer.getMenu().findItem(R.id.nav_login).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AppRun.idle();

        assertEquals(IUserAccount.UserState.LoggedOff, AppRun.app().userAccountHandler.getUserState());
        // The engine must also have no logged-on account, not just the app's own state.
        assertEquals(null, EngineStandIn.getLoggedOnAccount());
        assertEquals(main.getString(R.string.AppUserControl_Credit_NotLoggedOn), headerView(R.id.name).getText().toString());
        assertEquals("", headerView(R.id.balance).getText().toString());
        assertTrue(drawer.getMenu().findItem(R.id.nav_login).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.nav_logout).isVisible());

        drawer.getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
        // The login form is prefilled with the account name stored at logon, so the same user is
        // offered again.
        assertEquals("alice", ((EditText) main.findViewById(R.id.EditTextSettingsName)).getText().toString());
    }

    @Test
    public void backOnTheHomeScreenAsksAndLogsOff()
    {
        main.onBackPressed();
        // The exit question is the ask_for_exit format filled with the hello string; it is shown
        // by the back press itself, with no idle needed.
        assertTrue(AppRun.dialogTexts().contains(
                main.getString(R.string.ask_for_exit, main.getString(R.string.hello))));
        // The negative button only closes the question and keeps the user logged on.
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(IUserAccount.UserState.LoggedOn, AppRun.app().userAccountHandler.getUserState());

        main.onBackPressed();
        // The second back press shows the dialog again at once, so the positive button can be
        // pressed straight away; it logs off on both the app and the engine side.
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(IUserAccount.UserState.LoggedOff, AppRun.app().userAccountHandler.getUserState());
        assertEquals(null, EngineStandIn.getLoggedOnAccount());
    }

    @Test
    public void balanceReachesActionBarAndDrawerAndALowOneIsFlagged()
    {
        int normal = main.getColor(R.color.Balance);
        int low = main.getColor(R.color.BalanceLow);
        // The balance 12.5 is shown with a euro sign and two decimals, in the normal Balance
        // colour in both places.
        assertEquals("€ 12.50", actionBarBalance().getText().toString());
        assertEquals("€ 12.50", headerView(R.id.balance).getText().toString());
        assertEquals(normal, actionBarBalance().getCurrentTextColor());
        assertEquals(normal, headerView(R.id.balance).getCurrentTextColor());

        // A balance changed on the engine side reaches both views after the looper runs, and 2.0
        // is low enough to switch both to the BalanceLow colour.
        EngineStandIn.setBalance("alice", 2.0f);
        AppRun.idle();
        assertEquals("€ 2.00", actionBarBalance().getText().toString());
        assertEquals("€ 2.00", headerView(R.id.balance).getText().toString());
        assertEquals(low, actionBarBalance().getCurrentTextColor());
        assertEquals(low, headerView(R.id.balance).getCurrentTextColor());
    }

    @Test
    public void buyCreditStaysUnpaidAndOpensTheAccountWebsite() throws Exception
    {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.start();
        try
        {
            EngineStandIn.setUrlPort(site.getAddress().getPort());
            // A browser is installed so that the http link has an app to open it.
            AppRun.installBrowser();
            drawer.getMenu().performIdentifierAction(R.id.nav_credit, 0);
            AppRun.idle();

            Intent page = AppRun.nextStarted();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // The website opens on the engine's URL port with an autologin query naming the
            // logged-on user.
            assertEquals("http://127.0.0.1:" + site.getAddress().getPort() + "/autologin?user=alice", page.getDataString());
            // In-app billing is marked not possible, and the balance stays at 12.5 because the
            // purchase is left to the website.
            assertTrue(AppRun.app().userAccountHandler.getInAppPurchase().isInAppBillingNotPossible());
            assertEquals(12.5f, EngineStandIn.getAccount("alice").balance, 0f);
        }
        finally
        {
            site.stop(0);
        }
    }
}
