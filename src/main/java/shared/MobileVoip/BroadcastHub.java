package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the app's broadcasts (sent with Context.sendBroadcast) for one owner. The owner
 * subscribes a listener per action, then start() registers one receiver for exactly those actions;
 * an intent goes to the listener of its action and to no other. stop() unregisters the receiver
 * and forgets the subscriptions, so an owner that subscribes again on every resume gets each
 * listener once.
 */
public class BroadcastHub implements BroadcastSubscription
{
    /**
     * Called on the main thread with the received intent.
     */
    public static abstract class BroadcastListener
    {
        public abstract void receive(Intent intent);
    }

    private final Context context;
    /**
     * One listener per action: subscribing the same action again replaces the earlier listener.
     */
    private final Map<String, BroadcastListener> listeners = new HashMap<String, BroadcastListener>();
    private BroadcastReceiver receiver = null;

    public BroadcastHub(Context context)
    {
        this.context = context;
    }

    @Override
    public synchronized void subscribe(String action, BroadcastListener listener)
    {
        listeners.put(action, listener);
    }

    /**
     * Does nothing while already started or when nothing is subscribed.
     */
    public synchronized void start()
    {
        // Actions subscribed after start are not in the filter. They reach no listener until a
        // stop, a new subscribe and a new start.
        if (receiver != null || listeners.isEmpty())
        {
            return;
        }

        IntentFilter filter = new IntentFilter();
        for (String action : listeners.keySet())
        {
            filter.addAction(action);
        }

        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                BroadcastListener listener;
                // The lookup is under the hub's lock because subscribe and stop may change the map
                // from another thread. The listener itself runs outside the lock.
                synchronized (BroadcastHub.this)
                {
                    listener = listeners.get(intent.getAction());
                }
                if (listener != null)
                {
                    listener.receive(intent);
                }
            }
        };

        // The app's own broadcasts only: from Android 13 on a receiver must say so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void stop()
    {
        if (receiver != null)
        {
            // Unregistered only when registered: unregisterReceiver throws for a receiver that is
            // not registered.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Cleared even when start never ran, so stop always leaves no subscriptions.
        listeners.clear();
    }
}
