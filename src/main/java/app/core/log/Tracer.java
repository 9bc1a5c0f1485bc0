package app.core.log;

/** The name under which the engine bridge reaches the one tracer, TraceLog. */
public class Tracer extends TraceLog
{
}
