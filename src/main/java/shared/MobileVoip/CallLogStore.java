package shared.MobileVoip;

import java.util.Date;

/**
 * Where the app writes the calls it makes and receives.
 */
public interface CallLogStore {
    /**
     * @param type       a CallLog.Calls type (INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE)
     * @param ownNumber  the own number the call went through
     * @param microCents the charge, null when unknown
     * @param durationMs the duration, null when unknown
     */
    void insert(Date date, int type, String ownNumber, String number, String name, Long microCents, Long durationMs);
}
