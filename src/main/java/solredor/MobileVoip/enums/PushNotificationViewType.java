package solredor.MobileVoip.enums;

/**
 * The screen a push message points to, sent as the numeric "ViewType" of the push data.
 * fromInt gives Unknown for a number that names no type.
 */
public enum PushNotificationViewType
{
    Unknown(0),
    Notibox(1),
    Url(2),
    Login(3),
    Register(4),
    BuyCredit(5),
    CallerId(6),
    Contacts(7),
    Dialpad(8),
    History(9),
    Diagnose(10),
    Feedback(11),
    Rates(12),
    TopUp(13),
    /**
     * VtpProxies is 50 and sits between 13 and 15. fromInt matches by number, so declaration order
     * does not matter, but numbers must stay unique.
     */
    VtpProxies(50),
    DynamicTest(15);

    private final int numericType;

    PushNotificationViewType(int numericType)
    {
        this.numericType = numericType;
    }

    public int getNumericType()
    {
        return numericType;
    }

    public static PushNotificationViewType fromInt(int numericType)
    {
        for (PushNotificationViewType type : values())
        {
            if (type.numericType == numericType)
            {
                return type;
            }
        }
        return Unknown;
    }
}
