package solredor.MobileVoip.NonWidgets;

import androidx.fragment.app.Fragment;

import shared.MobileVoip.DebugLog.DebugLogWriter;
import shared.MobileVoip.events.EventEntry;

import java.util.List;

/**
 * The app's recent events (as written to the debug log) for the event list screen.
 */
public class EventLog {
    private Fragment fragment;

    public EventLog(Fragment fragment) {
        this.fragment = fragment;
    }

    public List<EventEntry> getRecentEvents(int maxEvents) {
        // maxEvents is passed on unchanged to DebugLogWriter.
        return DebugLogWriter.getEvents(maxEvents);
    }
}
