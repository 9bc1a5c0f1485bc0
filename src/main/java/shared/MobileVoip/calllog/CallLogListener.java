package shared.MobileVoip.calllog;

import shared.MobileVoip.CallLogOps.CallLogEntry;

/**
 * Listener for call-log events of a given kind: a resolved list of calls and a contact found for
 * a call.
 */
public interface CallLogListener {
    void onCallLogResolved(CallLogType callLogType, CallLogEntry[] entries);

    void onEvent(CallLogContact newContact, int contactId);
}
