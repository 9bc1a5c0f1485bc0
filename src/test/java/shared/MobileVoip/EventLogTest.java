/*
 * Checks the EventLog activity's list. After a logon, the user-state events appear with the newest
 * state above older ones. An event written while the screen is open shows up once the looper runs.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.AppRun;

/** The event log screen: what the app logged, newest first, and new events as they come. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest
{
    @Test
    public void theEventLogShowsTheAppsEventsNewestFirst()
    {
        AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        EventLog screen = Robolectric.buildActivity(EventLog.class).setup().get();
        List<String> shown = AppRun.texts(screen.getListView());
        assertTrue(shown.toString(), shown.containsAll(List.of("User", "User state: LoggedOn")));
        // LoggedOn happens after Connecting, so its lower index shows the newest-first order.
        assertTrue(shown.indexOf("User state: LoggedOn") < shown.indexOf("User state: Connecting"));

        DebugLog.DebugLogWriter.write(DebugLog.LogCategory.VCCB, "Sms result: Success");
        AppRun.idle();
        shown = AppRun.texts(screen.getListView());
        // The new event's category and text take positions 1 and 2, right after the first shown
        // text.
        assertEquals(List.of("VCCB", "Sms result: Success"), shown.subList(1, 3));
    }
}
