// Stands in for libGarleLin's connection test behind GarleLin.Test.Test (the maker's native build
// is not to be had): it checks what it can without a server (the data connection, the logon) and
// reports each step and the outcome through CGarleLin's Test* callbacks.
package GarleLin;

import GarleLin.Test.Test;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = Test.class, isInAndroidSdk = false)
public class ShadowTest
{
  @Implementation
  protected int StartTest(final String sInfo, String sProximityInfo, String sUrl)
  {
    final EngineStandIn.State st = EngineStandIn.s();
    if (!st.initialized)
    {
      return EngineStandIn.WRONG_STATE;
    }
    final int ref = st.nextRef++;
    st.testRef = ref;
    st.startedTest = new String[] {sInfo, sProximityInfo, sUrl};
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (st.testRef != ref)
        {
          return;
        }
        boolean connection = CGarleLin.getInstance().ConnectionsIsDataConnectionAvailable();
        CGarleLin.getInstance().TestTestDataEachStep(ref, "Data connection", connection ? "ok" : "not available");
        boolean loggedOn = EngineStandIn.loggedOn();
        CGarleLin.getInstance().TestTestDataEachStep(ref, "Logon", loggedOn ? "ok" : "not logged on");
        st.testRef = 0;
        if (connection && loggedOn)
        {
          CGarleLin.getInstance().TestResultOk(ref);
        }
        else
        {
          CGarleLin.getInstance().TestResultFailed(ref, connection, false, "", "Connection test: " + sInfo,
            "Data connection: " + (connection ? "ok" : "not available") + "\nLogon: " + (loggedOn ? "ok" : "not logged on"));
        }
      }
    });
    return 0;
  }

  @Implementation
  protected void StopTest()
  {
    EngineStandIn.s().testRef = 0;
  }
}
