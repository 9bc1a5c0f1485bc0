package shared.MobileVoip;

/**
 * The kind of internet connection the phone has. getValue() is the number handed to the engine.
 */
public enum ConnectionType
{
    /**
     * These numbers are what the engine reads, so changing one changes its meaning there.
     */
    connectionTypeUnknown(0),
    connectionTypeNoInternet(1),
    connectionTypeCellular(2),
    connectionTypeWiFi(3),
    connectionTypeEthernet(4);

    private final int value;

    ConnectionType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
