package solredor.MobileVoip.enums;

/**
 * Which list the event list screen shows. m_iValue is what the callers store under "ListType";
 * it equals the position in values(), which is how the reader takes it back.
 */
public enum EventListType
{
    /**
     * The values must stay 0, 1, 2 in declaration order, because the reader maps them back by
     * position in values().
     */
    Unknown(0),
    StateChanges(1),
    Events(2);

    public final int m_iValue;

    EventListType(int value)
    {
        m_iValue = value;
    }
}
