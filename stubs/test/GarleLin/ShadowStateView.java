// Stands in for libGarleLin's state overview behind GarleLin.Overview.StateView (the maker's native
// build is not to be had): the groups and changes kept by EngineStandIn.
package GarleLin;

import GarleLin.Overview.StateView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.List;
import java.util.Map;

@DoNotInstrument
@Implements(value = StateView.class, isInAndroidSdk = false)
public class ShadowStateView
{
  @Implementation
  protected StateView.Group[] GetGroups()
  {
    Map<String, Map<String, String>> overview = EngineStandIn.s().overview;
    StateView.Group[] groups = new StateView.Group[overview.size()];
    int i = 0;
    for (Map.Entry<String, Map<String, String>> group : overview.entrySet())
    {
      StateView.KeyValue[] keyValues = new StateView.KeyValue[group.getValue().size()];
      int j = 0;
      for (Map.Entry<String, String> value : group.getValue().entrySet())
      {
        keyValues[j++] = new StateView.KeyValue(value.getKey(), value.getValue());
      }
      groups[i++] = new StateView.Group(group.getKey(), keyValues);
    }
    return groups;
  }

  /** Newest first, at most iMaxChanges. */
  @Implementation
  protected StateView.StateChange[] GetStateChanges(int iMaxChanges)
  {
    List<StateView.StateChange> changes = EngineStandIn.s().stateChanges;
    int count = Math.max(0, Math.min(iMaxChanges, changes.size()));
    StateView.StateChange[] newest = new StateView.StateChange[count];
    for (int i = 0; i < count; i++)
    {
      newest[i] = changes.get(changes.size() - 1 - i);
    }
    return newest;
  }
}
