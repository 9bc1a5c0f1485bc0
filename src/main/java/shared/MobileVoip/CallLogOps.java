/*
 * fetchCallLog and deleteCallLogs each queue a job on one shared daemon thread, so a fetch and a
 * removal never overlap and finish in the order they were queued. Each job ends by calling its
 * listener, with null or 0 when the provider call failed. insert instead writes on the caller's
 * thread and only logs a failure. Every provider call reaches the content resolver through
 * MobileApplication.instance, so the application must have been created first.
 */
package shared.MobileVoip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import app.core.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Reads, writes and removes calls of the phone's call log (CallLog.Calls). Reads and removals run
 * one at a time on a worker thread and report to the listener from there; inserts run at once.
 */
public class CallLogOps implements CallLogStore {
    public static final CallLogOps instance = new CallLogOps();

    /** One call of the call log. Entries sort newest first. */
    public static class CallLogEntry implements Comparable<CallLogEntry> {
        public String name;
        public String number;
        public Calendar date;
        public int type;
        public long duration;

        @Override
        public int compareTo(CallLogEntry other) {
            // The arguments are swapped against the natural order, so a later date sorts first: a
            // call at 10:00 comes before one at 09:00. Both entries must have a date set.
            return other.date.compareTo(date);
        }
    }

    /** Identifies one fetch; handed back with its result. */
    public static class ResolveRequest {
    }

    /** Identifies one removal; handed back with its result. */
    public static class DeleteRequest {
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CallLogOps");
            thread.setDaemon(true);
            return thread;
        }
    });

    private ContentResolver getContentResolver() {
        return MobileApplication.instance.getContentResolver();
    }

    /** Fetches the newest calls, at most limit of them. */
    public void fetchCallLog(final CallLogListener listener, final int limit) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResolveRequest request = new ResolveRequest();
                // This stays null when the query gives no cursor or throws, even after some rows
                // were read, so the listener sees a failure rather than a partial list.
                CallLogEntry[] calls = null;
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                            new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
                                    CallLog.Calls.TYPE, CallLog.Calls.DURATION},
                            null, null, CallLog.Calls.DATE + " DESC");
                    if (cursor != null) {
                        ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();
                        // The size test comes first, so a limit of 0 or less gives an empty array
                        // without reading a row. Because rows arrive newest first, the entries
                        // kept are the newest limit calls.
                        while (entries.size() < limit && cursor.moveToNext()) {
                            CallLogEntry entry = new CallLogEntry();
                            entry.number = cursor.getString(0);
                            entry.name = cursor.getString(1);
                            entry.date = Calendar.getInstance();
                            // DATE holds milliseconds since the epoch, and the Calendar takes the
                            // device's default time zone.
                            entry.date.setTimeInMillis(cursor.getLong(2));
                            entry.type = cursor.getInt(3);
                            entry.duration = cursor.getLong(4);
                            entries.add(entry);
                        }
                        calls = entries.toArray(new CallLogEntry[entries.size()]);
                    }
                } catch (Exception ex) {
                    Logger.error("CALLLOG", "fetchCallLog failed", ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                listener.onCallLogResolved(request, calls);
            }
        });
    }

    /** Removes the calls with the number made between the two dates, both included. */
    public void deleteCallLogs(final CallLogListener listener, final String number, final Date from, final Date to) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The bounds are put in order so the two dates can be given either way round: from
                // 2000 and to 1000 ms give start 1000 and end 2000.
                long start = Math.min(from.getTime(), to.getTime());
                long end = Math.max(from.getTime(), to.getTime());
                // This stays 0 when the delete throws, so the listener hears of no removal.
                int deleted = 0;
                try {
                    // NUMBER is compared as an exact string, so the same line stored in another
                    // format is not removed. Both bounds are inclusive.
                    deleted = getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                            CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " <= ?",
                            new String[]{number, String.valueOf(start), String.valueOf(end)});
                } catch (Exception ex) {
                    Logger.error("CALLLOG", "deleteCallLogs failed", ex);
                }
                listener.onCallLogDeleted(new DeleteRequest(), deleted);
            }
        });
    }

    /**
     * The call log has no columns for the own number and the charge, so those are not written.
     */
    @Override
    public void insert(Date date, int type, String ownNumber, String number, String name, Long microCents, Long durationMs) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date.getTime());
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.CACHED_NAME, name);
        // Milliseconds become whole seconds, the unit of the DURATION column, with the remainder
        // dropped: 61999 ms is stored as 61. An unknown duration is stored as 0.
        values.put(CallLog.Calls.DURATION, durationMs == null ? 0 : durationMs / 1000);
        try {
            getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        } catch (Exception ex) {
            Logger.error("CALLLOG", "insert failed", ex);
        }
    }
}
