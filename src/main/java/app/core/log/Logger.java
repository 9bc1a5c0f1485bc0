/*
 * Every public method fixes one android.util.Log priority and forwards to write, which turns the
 * arguments into a single message and emits it with Log.println under the tag from tagOf; the
 * names differ only in the priority chosen. TraceLog also uses tagOf to name its callers.
 */
package app.core.log;

import android.util.Log;

/**
 * The app's one logger. Callers pass a tag, then a message and optionally a throwable; a caller
 * object in place of the tag is named by its class.
 */
public final class Logger
{
    private Logger()
    {
    }

    public static void verbose(Object tag, Object... args) { write(Log.VERBOSE, tag, args); }
    public static void trace(Object tag, Object... args) { write(Log.VERBOSE, tag, args); }
    public static void debug(Object tag, Object... args) { write(Log.DEBUG, tag, args); }
    public static void d(Object tag, Object... args) { write(Log.DEBUG, tag, args); }
    public static void logDebug(Object tag, Object... args) { write(Log.DEBUG, tag, args); }
    public static void info(Object tag, Object... args) { write(Log.INFO, tag, args); }
    public static void logInfo(Object tag, Object... args) { write(Log.INFO, tag, args); }
    public static void notice(Object tag, Object... args) { write(Log.INFO, tag, args); }
    public static void log(Object tag, Object... args) { write(Log.INFO, tag, args); }
    public static void warn(Object tag, Object... args) { write(Log.WARN, tag, args); }
    public static void warning(Object tag, Object... args) { write(Log.WARN, tag, args); }
    public static void error(Object tag, Object... args) { write(Log.ERROR, tag, args); }
    public static void logError(Object tag, Object... args) { write(Log.ERROR, tag, args); }
    public static void exception(Object tag, Object... args) { write(Log.ERROR, tag, args); }
    public static void logException(Object tag, Object... args) { write(Log.ERROR, tag, args); }
    public static void logThrowable(Object tag, Object... args) { write(Log.ERROR, tag, args); }
    /**
     * The only alias mapped to ASSERT, the highest priority.
     */
    public static void critical(Object tag, Object... args) { write(Log.ASSERT, tag, args); }

    /**
     * Package-private so TraceLog can share the rule; for example, passing a PushStorage instance
     * gives the tag "PushStorage".
     */
    static String tagOf(Object tag)
    {
        if (tag == null) return "MobileVoip";
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }

    /** The message parts joined by spaces; a throwable among them is logged with its stack. */
    static void write(int priority, Object tag, Object[] args)
    {
        StringBuilder text = new StringBuilder();
        Throwable thrown = null;
        for (Object arg : args)
        {
            // Only the first throwable gets a stack trace; later ones are joined as text. For
            // example write(ERROR, this, "failed", ex, 3) gives "failed 3", a newline, then ex's
            // stack.
            if (arg instanceof Throwable && thrown == null)
            {
                thrown = (Throwable) arg;
                continue;
            }
            // Spaces go between parts only, never before the first; a null part prints as "null".
            if (text.length() > 0) text.append(' ');
            text.append(arg);
        }
        if (thrown != null) text.append('\n').append(Log.getStackTraceString(thrown));
        Log.println(priority, tagOf(tag), text.toString());
    }
}
