package solredor.MobileVoip.enums;

/**
 * The pages of the tab control. getValue() is the page position TabControlFragment uses: Call,
 * Message and MobileTopUp are added in that order.
 */
public enum TabFragmentType
{
    /**
     * Unknown is -1, so it matches no page position.
     */
    Unknown(-1),
    Call(0),
    Message(1),
    MobileTopUp(2),
    Settings(3),
    History(4),
    Contacts(5),
    Dialer(6);

    private final int value;

    TabFragmentType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
