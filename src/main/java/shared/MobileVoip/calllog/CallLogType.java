package shared.MobileVoip.calllog;

/**
 * The kind of call log a CallLogListener result belongs to. Nothing in the app sends such results
 * yet, so no kind is named.
 */
public enum CallLogType {
}
