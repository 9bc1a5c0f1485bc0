package GarleLin.Vtp;

/**
 * Hands proxy addresses, well-known hosts and client settings received by push to the engine.
 */
public class VtpProxies
{
  private static VtpProxies instance = null;

  private VtpProxies()
  {
  }

  /**
   * Created on first use and shared afterwards.
   */
  public static VtpProxies getInstance()
  {
    if (instance == null)
    {
      instance = new VtpProxies();
    }

    return instance;
  }

  native public void AddProxies(Proxy[] arrProxies);
  native public void AddWellKnownHosts(Dns[] arrDns);
  native public void SetClientSettings(Setting[] arrSettings);
}
