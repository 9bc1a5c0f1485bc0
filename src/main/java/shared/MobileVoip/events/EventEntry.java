package shared.MobileVoip.events;

import java.util.Date;

import shared.MobileVoip.DebugLog.LogCategory;

/**
 * One entry of the app's event log: when it happened, its category and its text.
 */
public class EventEntry
{
    public final Date time;
    public final LogCategory category;
    public final String message;

    public EventEntry(Date time, LogCategory category, String message)
    {
        this.time = time;
        this.category = category;
        this.message = message;
    }
}
