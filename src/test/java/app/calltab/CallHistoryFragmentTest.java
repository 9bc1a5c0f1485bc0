/*
 * Seeds the device's contacts and call log through DeviceContactsProvider before each test, starts
 * the main screen with AppRun, and reads the history list back as the texts its adapter draws for
 * each row. Because the list loads in the background, each test first polls with AppRun.idleUntil
 * until the expected row count (and sometimes a contact name) appears, then asserts on grouping,
 * merging, the detail pane and removal through the long-click menu.
 */
package app.calltab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.DeviceContactsProvider;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.SmartVoip.R;

/** The call history (the main screen's first tab): grouped by day, a call's detail, removal. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryFragmentTest
{
    /**
     * Three of the five seeded calls use this number, so it shows up both in the row texts and in
     * the call log numbers left after a removal.
     */
    private static final String ANNA = "+31612345678";

    private DeviceContactsProvider device;
    private MainActivity main;

    @Before
    public void deviceWithCalls()
    {
        // A provider registered anew for each test makes every test start from exactly these two
        // contacts and five calls.
        device = DeviceContactsProvider.register();
        device.addContact("Anna Berg", false, ANNA);
        device.addContact("Bert Jansen", false, "+31687654321");
        long now = System.currentTimeMillis();
        // The two calls to Anna are one millisecond apart and nothing lies between them, so the
        // first test expects one "Anna Berg (2)" row under Today.
        device.addCall(ANNA, "Anna Berg", CallLog.Calls.OUTGOING_TYPE, now, 30);
        device.addCall(ANNA, "Anna Berg", CallLog.Calls.MISSED_TYPE, now - 1, 0);
        // noon(-1) falls on yesterday's date, so this call gets its own row under the Yesterday
        // header.
        device.addCall("+31687654321", null, CallLog.Calls.INCOMING_TYPE, noon(-1), 10); // name from the contacts
        // Three days back puts this call under Older, and Bert's call lies between it and today's
        // run, so it stays a separate Anna row.
        device.addCall(ANNA, "Anna Berg", CallLog.Calls.INCOMING_TYPE, noon(-3), 5);
        // A null name with this number is expected to show as a "Private" row.
        device.addCall("-1", null, CallLog.Calls.INCOMING_TYPE, noon(-4), 0);
    }

    @Test
    public void newUserSeesTheCallsByDayWithRunsToOneNumberMergedAndContactNames()
    {
        main = AppRun.startMain();
        // Waiting for the name as well as the count keeps the asserts from running on a row whose
        // contact name has not been filled in yet.
        assertTrue(AppRun.idleUntil(() -> rowCount() == 4 && row(1).contains("Bert Jansen")));
        // Only the first three texts (day header, name with merge count, number) are checked, so
        // any further texts in the row may change freely.
        assertEquals(Arrays.asList("Today", "Anna Berg (2)", ANNA), row(0).subList(0, 3));
        assertEquals(Arrays.asList("Yesterday", "Bert Jansen", "+31687654321"), row(1).subList(0, 3));
        assertEquals(Arrays.asList("Older", "Anna Berg", ANNA), row(2).subList(0, 3));
        assertEquals("Private", row(3).get(0));
        // The private row has exactly two texts, unlike the named rows, which have at least three.
        assertEquals(2, row(3).size());
    }

    @Test
    public void contactNamesComeAlsoWhenTheNewestCallIsPrivate()
    {
        // One millisecond after now makes this private call the newest, so it takes row 0 and is
        // not merged with Anna's run, which pushes Bert down to row 2 and gives five rows.
        device.addCall("-1", null, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() + 1, 0);
        main = AppRun.startMain();
        assertTrue(AppRun.idleUntil(() -> rowCount() == 5 && row(2).contains("Bert Jansen")));
    }

    @Test
    public void aTappedEntryShowsTheContactsNumberAndAllItsCalls()
    {
        main = AppRun.startMain();
        assertTrue(AppRun.idleUntil(() -> rowCount() == 4));
        // Position 0 is Anna's merged Today row.
        list().performItemClick(null, 0, 0);
        AppRun.idle();

        // The details fragment is a child of whatever fragment fills fragment_container, so it is
        // found in that fragment's child manager under detail_pane.
        ContactDetailsFragment details = (ContactDetailsFragment) AppRun.shown(main, R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.detail_pane);
        ListView calls = details.getView().findViewById(R.id.ListViewHistoryDetailsCallsCalls);
        assertEquals(Arrays.asList("Anna Berg", ANNA, "Mobile"), AppRun.texts(details.getView().findViewById(R.id.contact_details_holder)).subList(0, 3));
        // Three calls means every call to Anna's number, including the Older one that has its own
        // row, and not only the two merged into the tapped row.
        assertEquals(3, calls.getAdapter().getCount());
    }

    @Test
    public void removeTakesTheEntrysCallsOutOfTheCallLog()
    {
        main = AppRun.startMain();
        assertTrue(AppRun.idleUntil(() -> rowCount() == 4));
        // A long click on the first row opens a dialog whose one item is the remove label, a colon
        // and the row's number.
        list().getChildAt(0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(Arrays.asList(main.getString(R.string.context_menu_remove_call_history) + ": " + ANNA),
                AppRun.texts(items.getAdapter().getView(0, null, items)));
        items.performItemClick(null, 0, 0);
        // Three rows remain: Bert under Yesterday, Anna under Older and Private, so only the two
        // merged calls are gone.
        assertTrue(AppRun.idleUntil(() -> rowCount() == 3 && row(0).contains("Bert Jansen")));
        // Anna's Older call is still in the log, which shows removal deletes the entry's own calls
        // rather than every call to that number.
        assertEquals(Arrays.asList("+31687654321", ANNA, "-1"), Arrays.asList(device.callNumbers()));
        assertEquals(Arrays.asList("Yesterday", "Bert Jansen"), row(0).subList(0, 2));
    }

    // ---------------------------------------------------------------------------------------------

    /** Noon of the day the given number of days from today. */
    private static long noon(int days)
    {
        // Minutes, seconds and milliseconds stay those of the current time, so the result lies
        // within the noon hour of the target day, which is enough to land on that date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, 12);
        return day.getTimeInMillis();
    }

    private ListView list()
    {
        return main.findViewById(R.id.ListViewHistory);
    }

    private int rowCount()
    {
        // Before the fragment sets its adapter the count reads as zero, so the idleUntil polls can
        // run from the first moment.
        return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
    }

    /** The texts a row of the history shows. */
    private List<String> row(int position)
    {
        // A null convertView makes the adapter build a new row each time, so the texts reflect its
        // current data rather than a recycled view.
        View row = list().getAdapter().getView(position, null, list());
        return new ArrayList<>(AppRun.texts(row));
    }
}
