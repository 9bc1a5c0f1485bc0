// Stands in for libGarleLin's state overview behind GarleLin.Overview.StateRegister (the maker's
// native build is not to be had): values go into EngineStandIn's overview, read by StateView.
package GarleLin;

import GarleLin.Overview.StateRegister;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = StateRegister.class, isInAndroidSdk = false)
public class ShadowStateRegister
{
  @Implementation
  protected void Set(String sGroup, String sKey, String sValue)
  {
    EngineStandIn.register(sGroup, sKey, sValue);
  }

  @Implementation
  protected void Set(String sGroup, String sKey, int iValue)
  {
    EngineStandIn.register(sGroup, sKey, Integer.toString(iValue));
  }
}
