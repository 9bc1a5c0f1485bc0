package solredor.MobileVoip.enums;

/**
 * What the contact details screen was opened for. The int value travels in the
 * "ContactDetailType" bundle entry; valueOf(int) reads it back, Unknown for any other value.
 */
public enum ContactDetailType
{
    Unknown(0),
    Contact(1),
    History(2);

    private final int value;

    ContactDetailType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Unlike Enum.valueOf(String), this never throws. 0 and any unlisted number both give Unknown.
     */
    public static ContactDetailType valueOf(int value)
    {
        for (ContactDetailType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return Unknown;
    }
}
