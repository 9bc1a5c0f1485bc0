// Stands in for libGarleLin's sessions between users behind GarleLin.P2P.P2P (the maker's native
// build is not to be had): the app ends an incoming session (EngineStandIn.incomingSession starts
// one), reported through CGarleLin's P2P* callbacks.
package GarleLin;

import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = P2P.class, isInAndroidSdk = false)
public class ShadowP2P
{
  // IP2P.SessionResult ids
  static final int MISSED = 3;
  static final int REJECT = 4;

  /** The user ends the session: the other party was rejected. */
  @Implementation
  protected int EndSession(int iSystemReference, String sInformation)
  {
    return end(iSystemReference, REJECT);
  }

  /** The app answers busy: for the user it is a missed call. */
  @Implementation
  protected int EndSession(int iSystemReference, IP2P.CallResult eCallResult, String sInformation)
  {
    return end(iSystemReference, MISSED);
  }

  private static int end(int ref, final int result)
  {
    final EngineStandIn.Session session = EngineStandIn.s().session;
    if (session == null || session.ref != ref)
    {
      return EngineStandIn.WRONG_STATE;
    }
    EngineStandIn.s().session = null;
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().P2PCallStatistics(1, session.otherParty, session.otherName, result);
      }
    });
    return 0;
  }
}
