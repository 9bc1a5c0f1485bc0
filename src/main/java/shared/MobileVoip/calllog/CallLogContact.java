package shared.MobileVoip.calllog;

/**
 * A contact found for a call of the call log, as reported through CallLogListener.onEvent.
 * Nothing in the app reads its details.
 */
public class CallLogContact {
}
