package solredor.MobileVoip.enums;

/**
 * The step the caller-id verification screen shows. getValue() is what travels in bundles.
 */
public enum VerificationState
{
    /**
     * Values must stay unique, because VerificationDetailFragment maps a bundle int back by
     * matching getValue().
     */
    addCallerId(0),
    verificationSelectMethod(1),
    verificationAutoVerify(2);

    private final int value;

    VerificationState(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
