package shared.MobileVoip;

import java.util.ArrayList;
import java.util.Date;

import app.core.log.Logger;

import shared.MobileVoip.events.EventEntry;

/**
 * The app's event log for the debug screens and the diagnose report: each entry goes to the
 * EventManager and to the logger.
 */
public class DebugLog
{
    public enum LogCategory
    {
        Application("Application"),
        C2DM("C2DM"),
        Connectivity("Connectivity"),
        P2P("P2P"),
        User("User"),
        VCCB("VCCB"),
        Phone("Phone"),
        /**
         * The display name is what the log lines show, e.g. "VoIP out".
         */
        VoipOut("VoIP out"),
        Creation("Creation");

        private final String displayName;

        LogCategory(String displayName)
        {
            this.displayName = displayName;
        }

        public String getDisplayName()
        {
            return displayName;
        }
    }

    /**
     * Static entry points for code that has no DebugLog at hand.
     */
    public static class DebugLogWriter
    {
        public static void write(LogCategory category, String message)
        {
            // The same as calling DebugLog.instance.log.
            instance.log(category, message);
        }

        /**
         * The newest numberOfEvents entries, newest first.
         */
        public static ArrayList<EventEntry> getEvents(int numberOfEvents)
        {
            // EventManager keeps at most 500 entries, so a larger count returns fewer.
            return EventManager.instance.loadEvents(numberOfEvents);
        }
    }

    public static final DebugLog instance = new DebugLog();

    private DebugLog()
    {
    }

    public void log(LogCategory category, String message)
    {
        // Written to the logger first, then added to EventManager, whose listeners run on this
        // calling thread.
        Logger.debug("DEBUGLOG", "[" + category.getDisplayName() + "] " + message);
        EventManager.instance.addEvent(new EventEntry(new Date(), category, message));
    }
}
