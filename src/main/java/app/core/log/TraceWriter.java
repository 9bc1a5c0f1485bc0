package app.core.log;

import android.util.Log;

/** Writes the engine's trace lines to the log, indented as the engine's traces nest. */
public class TraceWriter
{
    private static final TraceWriter instance = new TraceWriter();
    private int indent;

    public static TraceWriter getInstance()
    {
        return instance;
    }

    public synchronized void pushIndent(int change)
    {
        indent += change;
    }

    public synchronized void popIndent(int change)
    {
        indent = Math.max(0, indent - change);
    }

    public synchronized void write(String text)
    {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < indent; i++) line.append("  ");
        Log.d("Engine", line.append(text).toString());
    }
}
