/*
 * Each test starts from openRegistration, which adds two providers to EngineStandIn (301 Alpha
 * Phone and 302 Beta Call), sets the SIM country to nl, and opens RegistrationFragment through New
 * user on the login screen. chooseFirstProvider goes from the form to the provider list and takes
 * row 0, Alpha Phone; the header, the page links and the created account then all reflect that
 * choice. fill and register drive the form and return the dialog texts, so each check compares
 * against strings. registration() finds the form by its class-name tag and returns null once it
 * has closed.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.IUserAccount;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** A new user registers from the login screen's "New user": provider, form, CreateMVUser, logged on. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest
{
    private MainActivity main;

    @Before
    public void openRegistration()
    {
        EngineStandIn.addProvider(301, 1, 2, "Alpha Phone");
        EngineStandIn.addProvider(302, 1, 3, "Beta Call");
        // The SIM country sets the country the account is created with and the +31 prefix that the
        // phone number gets.
        shadowOf((TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("nl");
        main = AppRun.startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);
        AppRun.idle();
        // New user replaces the login screen with the registration form.
        main.findViewById(R.id.ButtonNewUser).performClick();
        AppRun.idle();
    }

    private RegistrationFragment registration()
    {
        // Returns null once the form has been closed or replaced.
        return (RegistrationFragment) main.getSupportFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
    }

    /** Goes from the form to the engine's provider list and picks the first provider. */
    private void chooseFirstProvider()
    {
        main.findViewById(R.id.RegistrationButtonLabels).performClick();
        AppRun.idle();
        // A dialog comes up before the provider list, and its negative button leads on to the
        // list.
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        ListView providers = main.findViewById(R.id.ListViewSelectLabel);
        // Row 0 is Alpha Phone, listed under initial A as the next test checks.
        shadowOf(providers).performItemClick(0);
    }

    @Test
    public void theProviderListShowsEachInitialAboveItsProviders()
    {
        main.findViewById(R.id.RegistrationButtonLabels).performClick();
        AppRun.idle();
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        ListView providers = main.findViewById(R.id.ListViewSelectLabel);
        // The two providers have different initials, so rows 0 and 1 each carry their own letter,
        // A and B.
        for (int row = 0; row < 2; row++)
        {
            // The row is built directly from the adapter, so it doesn't depend on the ListView
            // having laid it out.
            TextView letter = providers.getAdapter().getView(row, null, providers).findViewById(R.id.TextViewIndexLetter);
            assertEquals(row == 0 ? "A" : "B", letter.getText().toString());
        }
    }

    private void fill(String user, String password, String repeat, String email)
    {
        ((EditText) main.findViewById(R.id.RegistrationEditTextUserName)).setText(user);
        ((EditText) main.findViewById(R.id.RegistrationEditTextPassword)).setText(password);
        ((EditText) main.findViewById(R.id.RegistrationEditTextRepeatPassword)).setText(repeat);
        ((EditText) main.findViewById(R.id.RegistrationEditTextEmail)).setText(email);
    }

    /** Presses Register and returns the warning or result dialog's texts. */
    private java.util.List<String> register()
    {
        main.findViewById(R.id.RegistrationButtonRegister).performClick();
        AppRun.idle();
        // Reads back whichever dialog the click raised, warning or result.
        return AppRun.dialogTexts();
    }

    @Test
    public void newUserRegistersWithAProviderAndIsLoggedOn()
    {
        chooseFirstProvider();
        // The header names the chosen provider.
        assertEquals(main.getString(R.string.RegistrationActivity_RegistrationTitle, "Alpha Phone"),
                ((TextView) main.findViewById(R.id.RegistrationTextViewHeader)).getText().toString());
        fill("newbie", "pass1234", "pass1234", "new@example.com");
        ((EditText) main.findViewById(R.id.RegistrationEditTextPhoneNumber)).setText("612345678");
        // Ticking the terms box enables Register, which starts disabled.
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();

        // The success message names the user and the provider, and the form is gone afterwards.
        assertTrue(register().contains(main.getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage,
                "newbie", "Alpha Phone")));
        assertNull(registration());
        EngineStandIn.Account account = EngineStandIn.getAccount("newbie");
        // The account records the chosen provider's id 301, the e-mail and the id of the SIM's
        // country.
        assertEquals(301, account.wxxProduct);
        assertEquals("new@example.com", account.email);
        assertEquals(AppRun.app().configStorage.getCountryByIso("nl").countryId, account.countryId);
        // The local digits 612345678 get the nl prefix, giving +31612345678.
        assertEquals("+31612345678", AppRun.app().userAccountHandler.getPhoneNumberInfo().phoneVerifyInfoList.get(0).phoneInfo.phoneNr);
        assertEquals(IUserAccount.UserState.LoggedOn, AppRun.app().userAccountHandler.getUserState());
        // The drawer header then shows the new user's name.
        assertEquals("newbie", ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void theFormIsCheckedBeforeAnythingIsSent()
    {
        assertFalse(main.findViewById(R.id.RegistrationButtonRegister).isEnabled());
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();
        fill("newbie", "pass1234", "pass1234", "new@example.com");
        // An otherwise valid form without a provider is refused with a request to choose one.
        assertTrue(register().contains(main.getString(R.string.RegistrationActivity_CheckParametersAskForProvider)));
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        chooseFirstProvider();
        fill("bob", "pass1234", "pass1234", "new@example.com");
        // "bob" (3 characters) is refused as too short while "newbie" (6) passes, so the minimum
        // length lies between 4 and 6.
        assertTrue(register().contains(main.getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername)));
        fill("newbie", "pass1234", "pass4321", "new@example.com");
        // A repeat password that differs is refused.
        assertTrue(register().contains(main.getString(R.string.RegistrationActivity_CheckParametersDifferentPassword)));
        fill("newbie", "pass1234", "pass1234", "new.example.com");
        // An e-mail without an @ is refused.
        assertTrue(register().contains(main.getString(R.string.RegistrationActivity_CheckParametersInvalidEmail)));

        // None of the refused attempts reached the engine, and the form is still open.
        assertNull(EngineStandIn.getAccount("newbie"));
        assertNotNull(registration());
    }

    @Test
    public void aRefusedRegistrationShowsTheEngineErrorAndStaysOnTheForm()
    {
        // An existing account named "taken" makes the engine refuse that name.
        EngineStandIn.addAccount("taken", "secret12", 1f);
        chooseFirstProvider();
        fill("taken", "pass1234", "pass1234", "new@example.com");
        main.findViewById(R.id.checkBoxTermsPolicy).performClick();

        // The failure dialog holds the title, the engine's username-in-use message and OK, in that
        // order.
        assertEquals(Arrays.asList(main.getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle),
                main.getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse), main.getString(R.string.Global_ButtonTextOk)),
                register());
        assertNotNull(registration());
        // The existing account keeps its password, and the user stays logged off.
        assertEquals("secret12", EngineStandIn.getAccount("taken").password);
        assertEquals(IUserAccount.UserState.LoggedOff, AppRun.app().userAccountHandler.getUserState());
    }

    @Test
    public void termsAndRatesOpenTheProviderPages()
    {
        // installBrowser gives the page intents an app to open with.
        AppRun.installBrowser();
        chooseFirstProvider();
        main.findViewById(R.id.textViewTerms).performClick();
        // The page addresses are built from the chosen provider's name with its space removed.
        assertEquals("https://www.AlphaPhone.com/terms_of_use", AppRun.nextStarted().getDataString());
        main.findViewById(R.id.textViewPolicy).performClick();
        assertEquals("https://www.AlphaPhone.com/privacy", AppRun.nextStarted().getDataString());
        main.findViewById(R.id.RegistrationButtonRates).performClick();
        assertEquals("http://www.AlphaPhone.com/mobile_info/", AppRun.nextStarted().getDataString());
    }
}
