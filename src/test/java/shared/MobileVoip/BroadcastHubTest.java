/*
 * Checks a BroadcastHub: a listener subscribed to one action is called for broadcasts of that
 * action only, and only between start() and stop(). Broadcasts sent through the application are
 * delivered on the main looper, so each send is followed by idleMainLooper before the check.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A hub delivers the app's broadcasts to the listener of each subscribed action, while started. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastHubTest
{
    @Test
    public void deliversOnlySubscribedActionsWhileStarted()
    {
        List<String> received = new ArrayList<>();
        BroadcastHub hub = new BroadcastHub(RuntimeEnvironment.getApplication());
        // Subscribing happens before start(); the listener only records the action of each intent
        // it receives.
        hub.subscribe("solredor.MobileVoip.BroadCastId.A", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                received.add(intent.getAction());
            }
        });
        hub.start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.A"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.B"));
        ShadowLooper.idleMainLooper();
        // Action B has no subscriber, so only A arrives.
        assertEquals(List.of("solredor.MobileVoip.BroadCastId.A"), received);

        hub.stop();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.A"));
        ShadowLooper.idleMainLooper();
        // After stop() the same action is no longer delivered, which leaves the single earlier
        // entry.
        assertEquals(1, received.size());
    }
}
