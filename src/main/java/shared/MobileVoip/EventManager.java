/*
 * addEvent appends under the lock, trims the list to the newest entries and then notifies a copy
 * of the listener list outside the lock. loadEvents reads the list backwards. Both lists are
 * guarded by the instance's lock.
 */
package shared.MobileVoip;

import java.util.ArrayList;

import shared.MobileVoip.events.EventEntry;

/**
 * Keeps the app's event log in memory, the newest MAX_EVENTS entries, and tells registered
 * listeners about each new entry.
 */
public class EventManager
{
    public interface EventListener
    {
        void onEvent(EventEntry event);
    }

    private static final int MAX_EVENTS = 500;

    public static final EventManager instance = new EventManager();

    /** Oldest first. */
    private final ArrayList<EventEntry> events = new ArrayList<EventEntry>();
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

    private EventManager()
    {
    }

    public void addEvent(EventEntry event)
    {
        ArrayList<EventListener> current;
        synchronized (this)
        {
            events.add(event);
            // One removal per add keeps the list at MAX_EVENTS: the 501st entry pushes out the
            // oldest one at index 0.
            if (events.size() > MAX_EVENTS)
            {
                events.remove(0);
            }
            current = new ArrayList<EventListener>(listeners);
        }
        // Listeners run on the adding thread without the lock held, so a listener may add or
        // remove listeners or call loadEvents without deadlock or concurrent modification.
        for (EventListener listener : current)
        {
            listener.onEvent(event);
        }
    }

    /**
     * The newest maxEvents entries, newest first.
     */
    public synchronized ArrayList<EventEntry> loadEvents(int maxEvents)
    {
        ArrayList<EventEntry> result = new ArrayList<EventEntry>();
        for (int i = events.size() - 1; i >= 0 && result.size() < maxEvents; i--)
        {
            result.add(events.get(i));
        }
        return result;
    }

    public synchronized void addListener(EventListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(EventListener listener)
    {
        listeners.remove(listener);
    }
}
