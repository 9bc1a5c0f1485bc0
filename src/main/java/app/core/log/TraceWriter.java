package app.core.log;

/** Hands the engine's trace lines, indented as its traces nest, to the outputs TraceSettings keeps. */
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
        // No upper bound; each level adds two spaces to every line.
        indent += change;
    }

    public synchronized void popIndent(int change)
    {
        // Floored at 0, so an extra pop cannot make the indent negative.
        indent = Math.max(0, indent - change);
    }

    public synchronized void write(String text)
    {
        StringBuilder line = new StringBuilder();
        // For example, an indent of 3 gives six leading spaces.
        for (int i = 0; i < indent; i++) line.append("  ");
        TraceSettings.getInstance().write(line.append(text).toString());
    }
}
