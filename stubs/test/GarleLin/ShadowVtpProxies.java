// Stands in for libGarleLin's proxy list behind GarleLin.Vtp.VtpProxies (the maker's native build
// is not to be had): what a push hands the engine is kept by EngineStandIn.
package GarleLin;

import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = VtpProxies.class, isInAndroidSdk = false)
public class ShadowVtpProxies
{
  @Implementation
  protected void AddProxies(Proxy[] arrProxies)
  {
    EngineStandIn.s().vtpProxies = arrProxies;
  }

  @Implementation
  protected void AddWellKnownHosts(Dns[] arrDns)
  {
    EngineStandIn.s().vtpHosts = arrDns;
  }

  @Implementation
  protected void SetClientSettings(Setting[] arrSettings)
  {
    EngineStandIn.s().vtpSettings = arrSettings;
  }
}
