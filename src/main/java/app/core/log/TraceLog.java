package app.core.log;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The app's one tracer. Trace calls take the calling object (or nothing) and a format with its
 * arguments; enter/leave (and their other names) mark a method's entry and exit.
 */
public class TraceLog
{
    static final String TAG = "Trace";

    /**
     * The entry, exit, section and lock markers write nothing.
     */
    public static void enter() { }
    public static void leave() { }
    public static void exit() { }
    public static void begin() { }
    public static void end() { }
    public static void beginSection() { }
    public static void endSection() { }
    public static void lockAcquired() { }
    public static void lockReleased() { }

    public static void debug(Object... args) { write(Log.DEBUG, args); }
    public static void d(Object... args) { write(Log.DEBUG, args); }
    public static void trace(Object... args) { write(Log.VERBOSE, args); }
    public static void log(Object... args) { write(Log.DEBUG, args); }
    public static void print(Object... args) { write(Log.DEBUG, args); }
    public static void info(Object... args) { write(Log.INFO, args); }
    public static void warning(Object... args) { write(Log.WARN, args); }
    public static void error(Object... args) { write(Log.ERROR, args); }

    /** Formats the trace: an optional caller first, then a format string and its arguments. */
    static String format(Object[] args)
    {
        // A first argument that is not a String is the caller. For example, (this, "x=%d", 5)
        // gives the caller's class name as the tag and "x=5" as the text.
        int first = args.length > 0 && !(args[0] instanceof String) ? 1 : 0;
        // With only a caller, its string form is logged; with no arguments, an empty line.
        if (args.length <= first) return first == 1 ? String.valueOf(args[0]) : "";
        String text = String.valueOf(args[first]);
        Object[] rest = new Object[args.length - first - 1];
        System.arraycopy(args, first + 1, rest, 0, rest.length);
        // A format string without arguments is returned as is, so a lone '%' does not throw.
        if (rest.length == 0) return text;
        try
        {
            return String.format(text, rest);
        }
        catch (IllegalFormatException ex)
        {
            // On a bad format the text and arguments are joined by spaces, e.g. ("x=%d", "a")
            // gives "x=%d a".
            StringBuilder joined = new StringBuilder(text);
            for (Object arg : rest) joined.append(' ').append(arg);
            return joined.toString();
        }
    }

    static void write(int priority, Object[] args)
    {
        // A null first argument also counts as a caller: the tag becomes "MobileVoip" and the text
        // "null".
        String tag = args.length > 0 && !(args[0] instanceof String) ? Logger.tagOf(args[0]) : TAG;
        Log.println(priority, tag, format(args));
    }
}
