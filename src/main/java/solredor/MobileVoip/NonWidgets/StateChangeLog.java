package solredor.MobileVoip.NonWidgets;

import GarleLin.Overview.StateView;

import java.util.Arrays;
import java.util.List;

/**
 * The engine's recent state changes (group, key, value and time) for the state change list screen.
 */
public class StateChangeLog {

    public List<StateView.StateChange> getRecentChanges(int maxChanges) {
        // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(StateView.instance.GetStateChanges(maxChanges));
    }
}
