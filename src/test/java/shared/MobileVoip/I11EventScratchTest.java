package shared.MobileVoip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solredor.MobileVoip.AppRun;

@RunWith(RobolectricTestRunner.class)
public class I11EventScratchTest
{
    @Test
    public void scratch()
    {
        AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        EventLog log = Robolectric.buildActivity(EventLog.class).setup().get();
        AppRun.idle();
        System.out.println("EV0 " + AppRun.texts(log));
        DebugLog.DebugLogWriter.write(DebugLog.LogCategory.User, "hello event");
        AppRun.idle();
        System.out.println("EV1 " + AppRun.texts(log));
    }
}
