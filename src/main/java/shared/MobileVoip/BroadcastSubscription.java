package shared.MobileVoip;

/**
 * What a screen or control gets to subscribe its listeners: one listener per broadcast action.
 */
public interface BroadcastSubscription
{
    /**
     * A second listener for the same action replaces the first.
     */
    void subscribe(String action, BroadcastHub.BroadcastListener listener);
}
