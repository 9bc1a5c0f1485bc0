package GarleLin.P2P;

/**
 * The engine's functions for sessions between two users of the service. The session's events
 * arrive through the IP2P delegate.
 */
public class P2P
{
  private static P2P instance = null;

  private P2P()
  {
  }

  public static P2P getInstance()
  {
    if (instance == null)
    {
      // Created on first use; later calls return the same object.
      instance = new P2P();
    }

    return instance;
  }

  /**
   * Ends the session. Returns 0 on success.
   */
  native public int EndSession(int iSystemReference, String sInformation);
  /**
   * Ends a session the app does not take, telling the other party why.
   */
  native public int EndSession(int iSystemReference, IP2P.CallResult eCallResult, String sInformation);
}
