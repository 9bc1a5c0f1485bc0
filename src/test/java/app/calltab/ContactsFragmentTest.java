/*
 * Tests the contacts tab by seeding three device contacts (Anna as favourite with a photo, Bert
 * with two numbers, a lowercase "carl"), opening the tab through its navigation button and
 * switching lists through the filter dialog. Rows are compared as the flat list of texts the
 * adapter draws, and assertRows polls until that list settles because the app loads contacts in
 * the background. Before each test, freshProcess nulls three static fields so that cached state
 * from an earlier test cannot leak into this one, and this must happen before the provider is
 * registered and filled. Some tests log on through AppRun to reach the VOIP paths, and those check
 * the started Intent or the dialog shown.
 */
package app.calltab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.UserAccount;
import host.DeviceContactsProvider;
import phonebook.sync.ContactBookProvider;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.NonWidgets.PhoneContactsSource;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.SmartVoip.R;

/** The contacts tab: list, filter, search, new contact, a contact's details and a call from them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest
{
    private DeviceContactsProvider device;
    private MainActivity main;

    @Before
    public void deviceWithContacts() throws Exception
    {
        // Cleared first, so a cached address book or search text from a previous test is not used
        // with this test's provider.
        freshProcess();
        device = DeviceContactsProvider.register();
        // The true flag puts Anna among the favourites: the default list shows only her, and the
        // ALL list shows her star.
        long anna = device.addContact("Anna Berg", true, "+31612345678");
        device.setPhoto(anna, png());
        device.addContact("Bert Jansen", false, "+31687654321", "+31201234567");
        // The lowercase name still sorts and gets the header "C", so the section letters do not
        // depend on case.
        device.addContact("carl de Vries", false, "+31611111111");
    }

    @Test
    public void newUserSeesFavouritesThenAllContactsWithSectionsAndAvatars()
    {
        openContacts();
        // The default filter shows only favourites, with "A" as the letter header.
        assertRows(Arrays.asList("A", "Anna Berg"));
        assertTrue("Anna's photo", isPhoto(row(0)));

        pickFilter("ALL Contacts");
        // The ALL list starts with the favourites under no header, then every contact under its
        // letter, which gives 7 texts for 4 rows.
        assertRows(Arrays.asList("Anna Berg", "A", "Anna Berg", "B", "Bert Jansen", "C", "carl de Vries"));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ImageFavorite).getVisibility());
        // The letter header is drawn inside the first row of its section, so position 1 is Anna
        // under "A" and position 2 is Bert under "B".
        assertTrue(isPhoto(row(1)));
        assertTrue("placeholder for Bert", !isPhoto(row(2)));
    }

    @Test
    public void fastScrollJumpsToTheFirstRowOfEachLetter()
    {
        device.addContact("Dirk Smit", true, "+31622222222");
        openContacts();
        pickFilter("ALL Contacts");
        assertRows(Arrays.asList("Anna Berg", "Dirk Smit", "A", "Anna Berg", "B", "Bert Jansen", "C", "carl de Vries", "D", "Dirk Smit"));
        SectionIndexer index = (SectionIndexer) list().getAdapter();
        // The empty first section stands for the favourites block at the top, so the loop below
        // starts at 1.
        assertEquals(Arrays.asList("", "A", "B", "C", "D"), Arrays.asList(index.getSections()));
        for (int section = 1; section < 5; section++)
        {
            int position = index.getPositionForSection(section);
            // With Dirk added, rows are Anna fav, Dirk fav, A Anna, B Bert, C carl, D Dirk, so
            // section 2 "B" must map to position 3, whose first text is "B", and back again to
            // section 2.
            assertEquals(index.getSections()[section], AppRun.texts(row(position)).get(0));
            assertEquals(section, index.getSectionForPosition(position));
        }
    }

    @Test
    public void aVoipCallFromAContactFirstAsksForTheMicrophone()
    {
        openContacts();
        // Logged on, a call goes down the VOIP path, which needs the microphone.
        AppRun.logOn("alice", "secret", 5f);
        shadowOf(AppRun.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        pickFilter("ALL Contacts");
        tapRow("Bert Jansen");
        ContactDetailsFragment details = (ContactDetailsFragment) AppRun.shown(main, R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.detail_pane);
        ListView numbers = details.getView().findViewById(R.id.ListViewPhoneList);
        // Position 1 selects Bert's second listed number before the VOIP button is pressed.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        details.getView().findViewById(R.id.fab_voip_type).performClick();
        AppRun.idle();
        assertTrue(AppRun.dialogTexts().contains(main.getString(R.string.Permission_Explanation_RecordAudio)));
        AppRun.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button on the explanation leads to a permission request with code 2, the
        // same code DialerFragmentTest expects.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void searchKeepsTheContactsWhoseNameHoldsTheText()
    {
        openContacts();
        pickFilter("ALL Contacts");
        main.findViewById(R.id.imagebuttonsearch).performClick();
        EditText search = main.findViewById(R.id.edittextsearchinput);

        // "JAN" finds "Bert Jansen", so the match ignores case, and "de v" shows that a match may
        // start in the middle of the name.
        search.setText("JAN");
        assertRows(Arrays.asList("B", "Bert Jansen"));
        search.setText("de v");
        assertRows(Arrays.asList("C", "carl de Vries"));
        // No name holds these digits, so the list is empty and the empty-search message is shown
        // instead.
        search.setText("0612");
        assertRows(new ArrayList<String>());
        assertEquals(main.getString(R.string.empty_search_result), text(R.id.empty_contact_list));
        // An empty search brings back the full ALL list, favourites block included, which filtered
        // results lack.
        search.setText("");
        assertRows(Arrays.asList("Anna Berg", "A", "Anna Berg", "B", "Bert Jansen", "C", "carl de Vries"));
    }

    @Test
    public void filtersKeepPhoneContactsOrTheEnginesVoipUsers()
    {
        EngineStandIn.addAccount("bert", "pw", 1f).addNumber(UserAccount.PhoneNumberType.Mobile, "+31687654321", true);
        openContacts();
        pickFilter("Phone");
        assertRows(Arrays.asList("A", "Anna Berg", "B", "Bert Jansen", "C", "carl de Vries"));

        pickFilter("VOIP Users");
        // Before logon the VOIP filter hides the list entirely and shows an error message, and
        // rows() then reads as empty.
        assertEquals(View.GONE, list().getVisibility());
        assertTrue(text(R.id.MultipleContactsErrorMessage).startsWith(main.getString(R.string.MultipleContactsActivity_VoipContactUnavailable)));

        // At logon the engine asks for the address book and names its users among the numbers.
        AppRun.logOn("alice", "secret", 5f);
        // Four URIs, one for each number of the three contacts, with both of Bert's numbers in
        // order.
        assertTrue(AppRun.idleUntil(() -> EngineStandIn.getContactUris().length == 4));
        assertEquals(Arrays.asList("tel:+31612345678", "tel:+31687654321", "tel:+31201234567", "tel:+31611111111"),
                Arrays.asList(EngineStandIn.getContactUris()));
        pickFilter("VOIP Users");
        // The row shows the account name with a trailing space, as the adapter draws it, rather
        // than the contact's name.
        assertRows(Arrays.asList("B", "bert "));
    }

    @Test
    public void addContactOpensTheContactsAppsNewContactScreenAndListsTheNewContact()
    {
        openContacts();
        pickFilter("ALL Contacts");
        main.findViewById(R.id.imagebuttoncontactadd).performClick();
        AppRun.idle();
        // With no activity resolving ACTION_INSERT, nothing starts and a toast with the failure
        // text appears instead.
        assertNull(AppRun.nextStarted());
        assertEquals(Arrays.asList(main.getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed)),
                AppRun.texts(ShadowToast.getLatestToast().getView()));

        Intent insert = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "com.android.contacts";
        contactsApp.activityInfo.name = "com.android.contacts.ContactEditorActivity";
        // Registering a handler for exactly this insert Intent makes the second click start it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(insert, contactsApp);
        main.findViewById(R.id.imagebuttoncontactadd).performClick();
        Intent sent = AppRun.nextStarted();
        assertEquals(Intent.ACTION_INSERT, sent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, sent.getData());

        device.addContact("Dora Smit", false, "+31622222222"); // saved in the contacts app
        // assertRows only polls, so the new contact has to reach the list without reopening the
        // tab.
        assertRows(Arrays.asList("Anna Berg", "A", "Anna Berg", "B", "Bert Jansen", "C", "carl de Vries", "D", "Dora Smit"));
    }

    @Test
    public void aTappedContactShowsItsNumbersAndCallsAndCallsTheChosenNumber()
    {
        // An incoming call one hour ago, lasting 42 seconds, gives the details pane exactly one
        // call to list.
        device.addCall("+31687654321", "Bert Jansen", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 3600000, 42);
        openContacts();
        pickFilter("ALL Contacts");
        tapRow("Bert Jansen");

        ContactDetailsFragment details = (ContactDetailsFragment) AppRun.shown(main, R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.detail_pane);
        ListView numbers = details.getView().findViewById(R.id.ListViewPhoneList);
        ListView calls = details.getView().findViewById(R.id.ListViewHistoryDetailsCallsCalls);
        // The calls list fills in the background, so the test waits until its adapter exists and
        // holds that one call.
        assertTrue(AppRun.idleUntil(() -> calls.getAdapter() != null && calls.getAdapter().getCount() == 1));
        assertEquals("Bert Jansen", text(details.getView(), R.id.ContactDetailsTextViewName));
        // Each number row shows the number and its type label, so two numbers give four texts.
        assertEquals(Arrays.asList("+31201234567", "Mobile", "+31687654321", "Mobile"), AppRun.texts(numbers));

        // While logged off, choosing a number only brings up the not-logged-on dialog.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        assertEquals(Arrays.asList(main.getString(R.string.AppUserControl_NotLoggedOn)),
                AppRun.texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        AppRun.logOn("alice", "secret", 5f);
        // After logon the same pick is accepted and the VOIP button goes on to place the call.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        details.getView().findViewById(R.id.fab_voip_type).performClick();
        AppRun.idle();
        // A new user has no caller id yet: the app asks once, and "Later" calls without one.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        Intent call = AppRun.nextStarted();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The extra key is read with its exact spelling, so it must match the key CallActivity is
        // given.
        assertEquals("+31687654321", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
    }

    // ---------------------------------------------------------------------------------------------

    /** What a new process starts with: no address book read yet, no search typed, no label read. */
    private static void freshProcess() throws Exception
    {
        // Each field must exist under this exact name or getDeclaredField throws and the setup
        // fails; all three are static, so set(null, null) resets them.
        for (Field field : new Field[]{ContactBookProvider.class.getDeclaredField("instance"),
                ContainerHeaderFragment.class.getDeclaredField("searchText"),
                PhoneContactsSource.class.getDeclaredField("appContext")})
        {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static byte[] png()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8×8 PNG is enough, since the photo only has to decode as a bitmap drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void openContacts()
    {
        main = AppRun.startMain();
        main.findViewById(R.id.nav_contacts).performClick();
        AppRun.idle();
    }

    private ListView list()
    {
        return main.findViewById(R.id.ListViewMultipleContact);
    }

    private View row(int position)
    {
        return list().getAdapter().getView(position, null, list());
    }

    /** The texts of every row of the contact list, as its adapter draws them. */
    private List<String> rows()
    {
        List<String> texts = new ArrayList<>();
        // A hidden list, as under an unavailable VOIP filter, counts as no rows, so assertRows can
        // expect an empty list.
        if (list().getVisibility() == View.VISIBLE && list().getAdapter() != null)
        {
            for (int i = 0; i < list().getAdapter().getCount(); i++) texts.addAll(AppRun.texts(row(i)));
        }
        return texts;
    }

    /** The list settles on what the app loads in the background; it must end as expected. */
    private void assertRows(List<String> expected)
    {
        // The polling result is ignored on purpose, so that the assertEquals that follows reports
        // both lists when the list never settles.
        AppRun.idleUntil(() -> rows().equals(expected));
        assertEquals(expected, rows());
    }

    private static boolean isPhoto(View row)
    {
        ImageView avatar = row.findViewById(R.id.ImageContactAvatar);
        // A row counts as showing a photo only when its avatar is a bitmap drawable with no color
        // filter, and the placeholder fails one of these two checks.
        return avatar.getDrawable() instanceof BitmapDrawable && avatar.getColorFilter() == null;
    }

    private void pickFilter(String label)
    {
        main.findViewById(R.id.imagebuttoncontactfilter).performClick();
        ListView filters = ShadowDialog.getLatestDialog().findViewById(R.id.contact_filter_list);
        // Every item whose texts contain the label is clicked, not only the first one.
        for (int i = 0; i < filters.getCount(); i++)
        {
            if (AppRun.texts(filters.getAdapter().getView(i, null, filters)).contains(label))
            {
                filters.performItemClick(null, i, i);
            }
        }
        AppRun.idle();
    }

    private void tapRow(String name)
    {
        // rows() is a flat list of texts, so the name must equal one text exactly, not just appear
        // inside one.
        AppRun.idleUntil(() -> rows().contains(name));
        for (int i = 0; i < list().getCount(); i++)
        {
            if (AppRun.texts(row(i)).contains(name))
            {
                list().performItemClick(null, i, i);
                AppRun.idle();
                return;
            }
        }
        // The message lists every text on screen, which shows what was there instead.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private String text(int id)
    {
        // Searching from the window's decor view finds views outside the contact list, such as the
        // empty-list message.
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id)
    {
        TextView view = root.findViewById(id);
        // Asserting first turns a missing view into a test failure instead of a
        // NullPointerException.
        assertNotNull(view);
        return view.getText().toString();
    }
}
