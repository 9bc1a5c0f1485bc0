/*
 * Checks the Messages tab end to end. Two SMS go to two numbers from the compose screen; then the
 * conversation list is read, a row is tapped to reopen its thread, and a row is removed through
 * its context menu. Each step is followed by AppRun.idle() so that posted UI work runs before the
 * next check. The row checks rely on the list putting the newest conversation first.
 */
package app.calltab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragmentTest;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.SmartVoip.R;

/** The Messages tab: one conversation per number, opened or removed from the list. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest
{
    @Test
    public void conversationsAreListedOpenedAndRemoved()
    {
        MainActivity main = ComposeMessageFragmentTest.openNewMessage();
        ComposeMessageFragmentTest.type(main, R.id.layout_history_sms_edittext_recipient, "+31201234567,");
        ComposeMessageFragmentTest.type(main, R.id.layout_history_sms_edittext_text, "First");
        // Only the first send meets the caller-id warning, so this helper answers it; the second
        // send below is a plain click on the send button.
        ComposeMessageFragmentTest.sendWithoutCallerId(main);
        main.onBackPressed();
        AppRun.idle();
        main.findViewById(R.id.new_message_button).performClick();
        AppRun.idle();
        ComposeMessageFragmentTest.type(main, R.id.layout_history_sms_edittext_recipient, "+31207654321,");
        ComposeMessageFragmentTest.type(main, R.id.layout_history_sms_edittext_text, "Second");
        main.findViewById(R.id.layout_history_sms_button_send).performClick();
        AppRun.idle();
        main.onBackPressed();
        AppRun.idle();

        ListView list = main.findViewById(R.id.ListViewHistory);
        // There is one row per number, so two messages to two numbers give two conversations, and
        // the later one is at the top.
        assertEquals(2, list.getCount());
        List<String> rows = AppRun.texts(list);
        assertEquals("+31207654321", rows.get(0));
        // The remaining texts are only checked as present, not for their position among the rows'
        // views.
        assertTrue(rows.containsAll(List.of("Second", "+31201234567", "First")));

        // Position 1 is the older conversation; opening it fills the recipient token with its
        // number and shows its message history.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRun.idle();
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        assertEquals("+31201234567", to.getObjects().get(0).number);
        assertTrue(AppRun.texts(main.findViewById(R.id.layout_history_sms_listview_sms)).contains("First"));
        main.onBackPressed();
        AppRun.idle();

        // Removing the top, newer conversation leaves the first number as the only row.
        AppRun.longPressAndChoose(list.getChildAt(0), "Remove conversation");
        assertEquals(1, list.getCount());
        assertEquals("+31201234567", AppRun.texts(list).get(0));
    }
}
