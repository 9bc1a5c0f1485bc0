/*
 * Logs a user on through EngineStandIn, gives the engine's account numbers, and opens the Caller
 * ID screen. It checks the list rows and what taps and long presses change in the account. The
 * screen is reached through the settings sheet card, a CALLERID_REQUESTED broadcast or the
 * missing-caller-id dialog of a call. Each row's texts come from AppRun.texts, and the list ends
 * with the no-caller-id row and the add row. Numbers are added after log-on but before the screen
 * opens, so the screen reads them when it is built.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.UserAccount;
import app.callerid.entry.CallerIdEntryFragment;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** The Caller ID screen: the account's numbers, the caller id chosen among them, removing and adding numbers. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdFragmentTest
{
    private static final String MOBILE = "+31612345678";
    private static final String LANDLINE = "+31201234567";

    private MainActivity main;
    private EngineStandIn.Account account;

    @Test
    public void settingsSheetShowsTheAccountsNumbers()
    {
        logOnWithNumbers();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
        AppRun.idle();
        RecyclerView cards = main.findViewById(R.id.settingsList);
        // Only the card whose texts include "Caller ID" is clicked; the cards are the
        // RecyclerView's laid-out children.
        for (int i = 0; i < cards.getChildCount(); i++)
        {
            if (AppRun.texts(cards.getChildAt(i)).contains("Caller ID")) cards.getChildAt(i).performClick();
        }
        AppRun.idle();
        // Each number gives three texts, in the order the numbers were added: type, number and
        // verification state. The two fixed rows follow.
        assertEquals(Arrays.asList("Mobile", MOBILE, verified(), "Landline", LANDLINE, main.getString(R.string.layout_callerid_not_verified),
                main.getString(R.string.PhoneNumbersActivity_GetViewNoCallerId), main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId)),
                AppRun.texts(list()));
    }

    /** Anonymous calls are not allowed for this account: a call asks for a caller id, and "Select now" opens the screen. */
    @Test
    public void callWithoutCallerIdAsksForOneAndOpensTheScreen()
    {
        main = AppRun.startMain();
        // Set before the sign-in because the engine passes this flag at log-on.
        EngineStandIn.addAccount("anna", "secret12", 5f).anonymousCallerIdAllowed = false;
        AppRun.app().userAccountHandler.setUserAccount("anna", "secret12", "", "", -1, "", -1);
        AppRun.app().userAccountHandler.startSignIn("anna"); // the engine tells at logon whether anonymous calls are allowed
        AppRun.idle();
        main.findViewById(R.id.fab_dialpad).performClick();
        AppRun.idle();
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("0031201112233");
        main.findViewById(R.id.fab_start_call).performClick();
        AppRun.idle();
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous)));
        // No activity was started, so the call did not go out while the dialog was up.
        assertNull(AppRun.nextStarted()); // no call goes out
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppRun.idle();
        // The positive button opens the screen in the main pane; with no numbers it holds only the
        // two fixed rows.
        assertTrue(AppRun.shown(main, R.id.main_pane) instanceof CallerIdFragment);
        assertEquals(Arrays.asList(main.getString(R.string.PhoneNumbersActivity_GetViewNoCallerId),
                main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId)), AppRun.texts(list()));
    }

    @Test
    public void tappingAVerifiedNumberMakesItTheCallerId()
    {
        openScreen();
        tapRow(MOBILE);
        assertEquals(MOBILE, account.getCallerId());
        // Only verified numbers can become the caller id, and the landline was added unverified.
        tapRow(LANDLINE); // not verified: nothing changes
        assertEquals(MOBILE, account.getCallerId());
        tapRow(main.getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
        // The no-caller-id row clears the caller id to null.
        assertNull(account.getCallerId());
    }

    /** Removing the caller id's number also clears the caller id; only real numbers go back to the account. */
    @Test
    public void removingANumberTakesItFromTheAccount()
    {
        openScreen();
        tapRow(MOBILE);
        // Removing the number that is the caller id also clears the caller id.
        AppRun.longPressAndChoose(row(MOBILE), main.getString(R.string.context_menu_remove_call_history));
        assertEquals(Arrays.asList(LANDLINE), numbers());
        assertNull(account.getCallerId());
        assertFalse(AppRun.texts(list()).contains(MOBILE));

        AppRun.longPressAndChoose(row(LANDLINE), main.getString(R.string.context_menu_remove_call_history));
        // numbers() reads the app's UserAccount, so the empty list shows that both removals
        // reached it.
        assertEquals(Arrays.asList(), numbers());
        assertEquals(Arrays.asList(main.getString(R.string.PhoneNumbersActivity_GetViewNoCallerId),
                main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId)), AppRun.texts(list()));
    }

    /** Four numbers and the two fixed rows still take an added number; a fifth number is the limit. */
    @Test
    public void addOpensTheNumberEntryUpToFiveNumbers()
    {
        logOnWithNumbers();
        // With the two numbers from logOnWithNumbers these make four, so adding is still allowed.
        account.addNumber(UserAccount.PhoneNumberType.Mobile, "+31611111111", false);
        account.addNumber(UserAccount.PhoneNumberType.Mobile, "+31622222222", false);
        openCallerIdScreen();
        tapRow(main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
        assertTrue(wizardStep() instanceof CallerIdEntryFragment);

        main.onBackPressed(); // closes the wizard
        main.onBackPressed(); // and the screen
        AppRun.idle();
        // This is the fifth number; from here adding is refused with a toast, and no wizard opens.
        account.addNumber(UserAccount.PhoneNumberType.Mobile, "+31633333333", false);
        openCallerIdScreen();
        tapRow(main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
        assertTrue(AppRun.toastTexts().contains(main.getString(R.string.PhoneNumbersActivity_MaxCalleridReached)));
        assertNull(wizardStep());
    }

    // ---------------------------------------------------------------------------------------

    private void logOnWithNumbers()
    {
        main = AppRun.startMain();
        AppRun.logOn("anna", "secret12", 5f);
        account = EngineStandIn.getAccount("anna");
        account.addNumber(UserAccount.PhoneNumberType.Mobile, MOBILE, true);
        account.addNumber(UserAccount.PhoneNumberType.Landline, LANDLINE, false);
    }

    private void openScreen()
    {
        logOnWithNumbers();
        openCallerIdScreen();
    }

    private void openCallerIdScreen()
    {
        // Idling afterwards lets the receiver run and the fragment show.
        main.sendBroadcast(new android.content.Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));
        AppRun.idle();
    }

    private String verified()
    {
        return main.getString(R.string.layout_callerid_verified);
    }

    private ListView list()
    {
        // Looked up anew on each call, since the fragment the main pane shows changes between
        // steps.
        return AppRun.shown(main, R.id.main_pane).getView().findViewById(R.id.pnListViewPhoneList);
    }

    private View row(String text)
    {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (AppRun.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The message lists every row's text, so a failed lookup shows what was on screen.
        throw new AssertionError("no row " + text + " in " + AppRun.texts(list));
    }

    private void tapRow(String text)
    {
        AppRun.tapRow(list(), text);
    }

    private java.util.List<String> numbers()
    {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Read from the app's UserAccount singleton rather than the engine's account, to see what
        // the app holds after a removal.
        for (UserAccount.PhoneVerifyInfo info : UserAccount.getInstance().GetPhoneNumberInfo().phoneVerifyInfoList) out.add(info.phoneInfo.phoneNr);
        return out;
    }

    /** The step the verification wizard shows, or null when it is not open. */
    private Fragment wizardStep()
    {
        java.util.List<Fragment> details = AppRun.shown(main, R.id.main_pane).getChildFragmentManager().getFragments();
        // The wizard sits two fragment managers down: the pane fragment's first child hosts it
        // under verification_wizard.
        return details.isEmpty() ? null : details.get(0).getChildFragmentManager().findFragmentById(R.id.verification_wizard);
    }
}
