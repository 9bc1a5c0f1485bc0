/*
 * Drives the caller-id verification wizard on the Caller ID screen against EngineStandIn, for a
 * logged-on user who has one unverified landline. openCallerId starts MainActivity through a
 * controller, logs on, adds the landline and broadcasts the Caller ID request. The controller is
 * kept so that one test can stop and restart the activity around a phone call. enterNumber, tap,
 * setText and submitCode act on the wizard's current step, which step() finds inside main_pane.
 * Codes are fetched from EngineStandIn by number, and verification is checked on the account
 * record.
 */
package app.callerid.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.UserAccount;
import host.ShadowSmsRetrieverClient;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import solredor.SmartVoip.R;

/**
 * The caller-id verification wizard, from the Caller ID screen: number entry, the choice of method
 * (SMS read by the SMS retriever, phone call, a code the user has, the SIM's own call) and the code
 * step, with the engine's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class VerificationWizardTest
{
    /**
     * The nl-prefixed form of the digits 687654321 that the tests enter.
     */
    private static final String NEW_NUMBER = "+31687654321";
    /**
     * The landline that openCallerId adds as unverified.
     */
    private static final String LANDLINE = "+31201234567";

    private TelephonyManager telephony;
    /**
     * Kept so the activity can be stopped and restarted while the phone app is in front.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The logged-on user's engine record, used for the verification and caller-id checks.
     */
    private EngineStandIn.Account account;

    @Before
    public void simCountry()
    {
        telephony = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
        // With nl set, entered digits get +31, so 687654321 becomes NEW_NUMBER.
        shadowOf(telephony).setSimCountryIso("nl");
    }

    @Test
    public void smsCodeIsReadFromTheSmsAndTheNumberBecomesTheCallerId()
    {
        openCallerId();
        enterNumber("687654321");
        // The method step shows the full number, prefix included, after two spaces.
        assertTrue(AppRun.texts(step().getView()).contains(main.getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + NEW_NUMBER));
        assertTrue(view(R.id.RelLayoutVerificationTypeSelectionText).isShown()); // the engine allows SMS and a call
        assertTrue(view(R.id.RelLayoutVerificationTypeSelectionPhonecall).isShown());

        tap(R.id.RelLayoutVerificationTypeSelectionText);
        assertNull(step()); // the SMS is on its way: back to the list
        assertFalse(account.isVerified(NEW_NUMBER));

        // receiveSms hands the engine's SMS text to the retriever and reports whether it was
        // accepted; the code is then taken from it without the user typing anything.
        assertTrue(ShadowSmsRetrieverClient.receiveSms(EngineStandIn.getVerificationSmsText(NEW_NUMBER)));
        AppRun.idle();
        assertTrue(account.isVerified(NEW_NUMBER));
        assertEquals(NEW_NUMBER, account.getCallerId());
        List<String> rows = AppRun.texts(list());
        // In the phone list, the status label is the row text right after the number.
        assertEquals(main.getString(R.string.layout_callerid_verified), rows.get(rows.indexOf(NEW_NUMBER) + 1));
    }

    @Test
    public void codeFromThePhoneCallVerifiesTheNumber()
    {
        openCallerId();
        enterNumber("687654321");
        tap(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        // The phone-call choice leads to the code step with the phone info text.
        assertTrue(step() instanceof VerifyCodeFragment);
        assertTrue(AppRun.texts(step().getView()).contains(main.getString(R.string.EnterVerificationCodeActivity_InfoPhone)));

        submitCode(EngineStandIn.getVerificationCode(NEW_NUMBER));
        assertTrue(account.isVerified(NEW_NUMBER));
        assertNull(step());
        List<String> rows = AppRun.texts(list());
        assertEquals(main.getString(R.string.layout_callerid_verified), rows.get(rows.indexOf(NEW_NUMBER) + 1));
    }

    /** The SMS for a listed number came after the retriever gave up: its code is typed in under "I have a code". */
    @Test
    public void codeTheUserHasVerifiesAListedNumber()
    {
        openCallerId();
        // Tapping a listed number opens the method step for that number, with no entry step.
        tapRow(LANDLINE);
        // Requesting the SMS makes the engine issue a code, which is read here without the SMS
        // ever being delivered.
        tap(R.id.RelLayoutVerificationTypeSelectionText);
        String code = EngineStandIn.getVerificationCode(LANDLINE);

        tapRow(LANDLINE);
        tap(R.id.RelLayoutVerificationTypeSelectionHavecode);
        assertTrue(AppRun.texts(step().getView()).contains(main.getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode)));
        submitCode(code);
        assertTrue(account.isVerified(LANDLINE));
        assertNull(step());
    }

    /** With a SIM number the phone calls the engine's verification line; after the call the SIM's number is verified. */
    @Test
    public void simNumberIsVerifiedByACallFromThePhone()
    {
        // With the SIM's own number, Add a caller id opens the auto-verify step instead of number
        // entry.
        shadowOf(telephony).setLine1Number("+31611111111");
        AppRun.installDialer();
        EngineStandIn.setAutoVerifyLine("+31880000000");
        openCallerId();
        tapRow(main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
        assertTrue(step() instanceof AutoVerifyCallerIdFragment);
        assertTrue(AppRun.texts(step().getView()).get(0).contains("+31611111111"));

        tap(R.id.button_proceed);
        // Proceed dials the engine's verification line.
        assertEquals("tel:+31880000000", AppRun.nextStarted().getDataString());
        controller.pause().stop(); // the phone app is in front
        // The call state goes off-hook, then back to idle, as a finished call does.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppRun.idle();
        // The activity comes back after the call, and only then are the results checked.
        controller.restart().start().resume();
        AppRun.idle();

        assertTrue(account.isVerified("+31611111111"));
        assertEquals("+31611111111", account.getCallerId());
        assertNull(step());
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.PhoneNumbersActivity_Errorcode_rcSuccess)));
    }

    @Test
    public void wrongCodeIsRefusedWithTheEnginesError()
    {
        openCallerId();
        enterNumber("687654321");
        tap(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        // "000" is not the code the engine issued.
        submitCode("000");
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.PhoneNumbersActivity_Errorcode_rcValidateInvalidCode)));
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE); // Retry: the code step stays for another try
        assertTrue(step() instanceof VerifyCodeFragment);
        assertFalse(account.isVerified(NEW_NUMBER));

        // The right code still works after a wrong one.
        submitCode(EngineStandIn.getVerificationCode(NEW_NUMBER));
        assertTrue(account.isVerified(NEW_NUMBER));
    }

    /** The entry's own checks (country, number), then the engine's: a number it can't verify is offered only "I have a code". */
    @Test
    public void entryRefusesAMissingNumberOrCountry()
    {
        openCallerId();
        // An empty number is refused by the entry itself with a toast, and the entry step stays.
        enterNumber("");
        assertTrue(AppRun.toastTexts().contains(main.getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber)));
        assertTrue(step() instanceof CallerIdEntryFragment);

        ((CountryTextView) view(R.id.textview_callerid_country)).clear(); // the user deletes the country
        // Idling lets the cleared country reach the entry before the number is set.
        AppRun.idle();
        setText(R.id.phone_number, "687654321");
        tap(R.id.button_verify);
        assertTrue(AppRun.toastTexts().contains(main.getString(R.string.RegistrationActivity_SelectYourbeforeVerification)));
        assertTrue(step() instanceof CallerIdEntryFragment);

        // Back leaves this entry, and enterNumber then opens a fresh one through Add a caller id.
        main.onBackPressed();
        AppRun.idle();
        enterNumber("12");
        assertTrue(step() instanceof VerificationSelectMethodFragment);
        assertFalse(view(R.id.RelLayoutVerificationTypeSelectionText).isShown());
        assertFalse(view(R.id.RelLayoutVerificationTypeSelectionPhonecall).isShown());
        assertTrue(view(R.id.RelLayoutVerificationTypeSelectionHavecode).isShown());
    }

    /** The engine answers an SMS request for a number verified before with "already verified": the wizard ends with its message. */
    @Test
    public void numberVerifiedBeforeEndsTheWizardWithTheEnginesMessage()
    {
        openCallerId();
        // The number is added as already verified before the wizard asks about it.
        account.addNumber(UserAccount.PhoneNumberType.Mobile, NEW_NUMBER, true);
        enterNumber("687654321");
        tap(R.id.RelLayoutVerificationTypeSelectionText);
        assertNull(step());
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.PhoneNumbersActivity_Errorcode_rcAlreadyVerified)));
    }

    @Test
    public void redialIsOfferedAfterThirtySeconds()
    {
        openCallerId();
        enterNumber("687654321");
        tap(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        String firstCode = EngineStandIn.getVerificationCode(NEW_NUMBER);
        assertFalse(view(R.id.Button_Redial).isEnabled());
        // After 29 seconds Redial is still off; one more second makes 30 and enables it.
        AppRun.idle(29000);
        assertFalse(view(R.id.Button_Redial).isEnabled());
        AppRun.idle(1000);
        assertTrue(view(R.id.Button_Redial).isEnabled());

        tap(R.id.Button_Redial); // a new call with a new code
        assertFalse(view(R.id.Button_Redial).isEnabled());
        // Redial gets a fresh code from the engine, and that new code is the one that verifies.
        assertNotEquals(firstCode, EngineStandIn.getVerificationCode(NEW_NUMBER));
        submitCode(EngineStandIn.getVerificationCode(NEW_NUMBER));
        assertTrue(account.isVerified(NEW_NUMBER));
    }

    @Test
    public void simVerificationWithoutAFreeLineShowsTheEnginesError()
    {
        shadowOf(telephony).setLine1Number("+31611111111");
        AppRun.installDialer();
        openCallerId();
        tapRow(main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
        // No auto-verify line was set on the engine in this test, so Proceed brings the
        // no-free-line error and dials nothing.
        tap(R.id.button_proceed);
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.PhoneNumbersActivity_Errorcode_rcAutoverifyNoFreeLinenumber)));
        assertNull(AppRun.nextStarted());
        assertFalse(account.isVerified("+31611111111"));
    }

    // ---------------------------------------------------------------------------------------

    /** A logged-on user with one unverified landline opens the Caller ID screen. */
    private void openCallerId()
    {
        controller = AppRun.startMainController();
        main = controller.get();
        // The account record only exists in the engine once this user has logged on.
        AppRun.logOn("anna", "secret12", 5f);
        account = EngineStandIn.getAccount("anna");
        account.addNumber(UserAccount.PhoneNumberType.Landline, LANDLINE, false);
        // The landline is added before the broadcast opens the Caller ID screen, so the list shows
        // it.
        main.sendBroadcast(new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));
        AppRun.idle();
    }

    /** "Add a caller id", then the number (after the SIM country's prefix) and Verify. */
    private void enterNumber(String digits)
    {
        tapRow(main.getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
        setText(R.id.phone_number, digits);
        tap(R.id.button_verify);
    }

    private void submitCode(String code)
    {
        setText(R.id.Input_VerifyCode, code);
        tap(R.id.Button_SubmitVerifyCode);
    }

    private ListView list()
    {
        // The phone list lives in the view of the fragment shown in main_pane.
        return AppRun.shown(main, R.id.main_pane).getView().findViewById(R.id.pnListViewPhoneList);
    }

    private void tapRow(String text)
    {
        AppRun.tapRow(list(), text);
    }

    /** The wizard's step on screen, or null when the wizard is closed. */
    private Fragment step()
    {
        List<Fragment> details = AppRun.shown(main, R.id.main_pane).getChildFragmentManager().getFragments();
        // The wizard sits two fragment managers down: in the first child of main_pane's fragment,
        // under the verification_wizard container.
        return details.isEmpty() ? null : details.get(0).getChildFragmentManager().findFragmentById(R.id.verification_wizard);
    }

    private View view(int id)
    {
        // Looks only in the current step's view, so ids from other steps can't match.
        return step().getView().findViewById(id);
    }

    private void tap(int id)
    {
        view(id).performClick();
        // Idling lets the step change or engine request that the click posted finish before the
        // caller asserts.
        AppRun.idle();
    }

    private void setText(int id, String text)
    {
        ((EditText) view(id)).setText(text);
    }
}
