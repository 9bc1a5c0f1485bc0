package shared.MobileVoip;

/**
 * The other party's number of an SMS conversation, as entered or stored.
 */
public class PhoneNumber {
    private final String number;

    /**
     * The number is kept exactly as given, including null.
     */
    public PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * True for both null and "", so callers need only this one check.
     */
    public boolean isEmpty() {
        return number == null || number.isEmpty();
    }

    @Override
    public String toString() {
        // Gives null when the number is null.
        return number;
    }
}
