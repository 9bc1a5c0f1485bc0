/*
 * Pushes messages through NotificationGcmListenerTest.pushMessage while logged on, then works the
 * notibox list opened from the navigation drawer. Each push first shows a dialog, which the tests
 * dismiss with Cancel; the message stays unread and counts toward the badge. Expanding a message,
 * or selecting rows and pressing read, sets its engine outbox status to Read and clears the badge.
 * A long click followed by the remove-all button sets the status to Removed and empties the list.
 * The second argument of pushMessage is the id that EngineStandIn.getOutboxStatus is queried with.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import GarleLin.EngineStandIn;
import GarleLin.UserAccount.IUserAccount;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.NonWidgets.NotificationGcmListenerTest;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/** The notibox (drawer "Notifications"): the push messages the user got, read and removed there. */
@RunWith(RobolectricTestRunner.class)
public class NotiboxFragmentTest
{
    private static ExpandableListView openNotibox(MainActivity main)
    {
        // Handing the drawer's item to onNavigationItemSelected opens the notibox without opening
        // the drawer first.
        MenuItem item = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_notifications);
        main.onNavigationItemSelected(item);
        AppRun.idle();
        // Idling lets the fragment transaction finish, so that the list view exists.
        return main.findViewById(R.id.pnListViewNotiboxList);
    }

    @Test
    public void aPushMessageAppearsInTheNotiboxAndIsReadAndRemoved()
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        NotificationGcmListenerTest.pushMessage("1", 77, "Cheap calls", "All calls half price today");
        assertEquals(List.of("Cheap calls", "All calls half price today", "Cancel", "OK"), AppRun.dialogTexts());
        // Cancel leaves the message unread, so the badge counts it as 1.
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", NotificationGcmListenerTest.badge(main));

        ExpandableListView list = openNotibox(main);
        // The group row's first two texts are the title, then the body.
        assertEquals(List.of("Cheap calls", "All calls half price today"), AppRun.texts(list.getChildAt(0)).subList(0, 2));
        // Expanding a message marks it Read in the engine and takes it off the badge.
        list.expandGroup(0);
        AppRun.idle();
        assertEquals(IUserAccount.OutboxStatus.Read, EngineStandIn.getOutboxStatus(77));
        assertEquals("", NotificationGcmListenerTest.badge(main));

        list.collapseGroup(0);
        // The long click selects the collapsed row before remove-all is pressed.
        list.getChildAt(0).performLongClick();
        main.findViewById(R.id.imagebuttonremoveall).performClick();
        AppRun.idle();
        assertEquals(IUserAccount.OutboxStatus.Removed, EngineStandIn.getOutboxStatus(77));
        assertEquals(0, list.getCount());
        // Once the list is empty, the No notifications text is shown.
        assertTrue(AppRun.texts(main).contains("No notifications"));
    }

    @Test
    public void selectAllMarksEveryMessageRead()
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        NotificationGcmListenerTest.pushMessage("1", 1, "One", "First news");
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        NotificationGcmListenerTest.pushMessage("1", 2, "Two", "Second news");
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2", NotificationGcmListenerTest.badge(main));

        ExpandableListView list = openNotibox(main);
        // Long-clicking the second row selects just that row, so the counter reads selected over
        // total, here 1 / 2.
        list.getChildAt(1).performLongClick();
        TextView total = main.findViewById(R.id.textview_totalmessages);
        assertEquals("1 / 2", total.getText().toString());
        ((CheckBox) main.findViewById(R.id.checkbox_selectall)).setChecked(true);
        // Select all raises the count to 2 / 2.
        assertEquals("2 / 2", total.getText().toString());

        main.findViewById(R.id.imagebuttonread).performClick();
        AppRun.idle();
        assertEquals(List.of(IUserAccount.OutboxStatus.Read, IUserAccount.OutboxStatus.Read),
                List.of(EngineStandIn.getOutboxStatus(1), EngineStandIn.getOutboxStatus(2)));
        assertEquals("", NotificationGcmListenerTest.badge(main));
        // Marking the selection read clears it, so the counter drops to 0 / 2 while both messages
        // stay listed.
        assertEquals("0 / 2", total.getText().toString());
    }
}
