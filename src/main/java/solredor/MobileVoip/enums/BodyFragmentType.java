package solredor.MobileVoip.enums;

/**
 * The kind of body a fragment shows inside a container or detail pane.
 */
public enum BodyFragmentType
{
    /**
     * Unknown is declared first, so it has ordinal 0.
     */
    Unknown,
    Contacts,
    Dialer,
    History,
    Message,
    MobileTopUp,
    Overview,
    EventList,
    DebugSettings
}
