package solredor.MobileVoip.services;

import app.core.log.Logger;

/**
 * Notes for crash reports: the app writes what led up to a failure here. Every note goes to the
 * logger with the user name last set, so a report read from the log shows whose session it was.
 */
public class CrashLogger
{
    /**
     * Starts empty, so notes logged before setUserName show "[]".
     */
    private static String userName = "";

    /**
     * Shares its lock with the log methods, so a note logged after this returns carries the new
     * name on any thread.
     */
    public static synchronized void setUserName(String name)
    {
        userName = name;
    }

    public static synchronized void log(String message)
    {
        Logger.info("CRASHLOG", "[" + userName + "] " + message);
    }

    public static synchronized void log(String key, String message)
    {
        Logger.info("CRASHLOG", "[" + userName + "] " + key + ": " + message);
    }

    /**
     * A failure that was caught and should still reach the report.
     */
    public static synchronized void report(String message)
    {
        Logger.error("CRASHLOG", "[" + userName + "] " + message);
    }
}
