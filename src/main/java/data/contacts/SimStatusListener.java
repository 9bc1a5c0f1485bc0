package data.contacts;

/**
 * The SIM's network codes as the phone data control reports them: the mobile country code and
 * the mobile network code of the SIM operator, -1 when unknown.
 */
public interface SimStatusListener {
    /**
     * Both are plain ints, so a network code written with a leading zero, such as "01", comes back
     * as 1.
     */
    int getSimMcc();

    int getSimMnc();
}
