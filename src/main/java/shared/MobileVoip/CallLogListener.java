package shared.MobileVoip;

/**
 * Receives the results of CallLogOps' requests, on CallLogOps' worker thread.
 */
public interface CallLogListener {
    /** calls is null when the call log could not be read. */
    void onCallLogResolved(CallLogOps.ResolveRequest theRequest, CallLogOps.CallLogEntry[] theCalls);

    /**
     * theDeletedCount is 0 both when nothing matched and when removal failed.
     */
    void onCallLogDeleted(CallLogOps.DeleteRequest theRequest, int theDeletedCount);
}
