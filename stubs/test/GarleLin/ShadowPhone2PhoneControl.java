// Stands in for libGarleLin's callback calls behind GarleLin.Phone2PhoneControl.Phone2PhoneControl
// (the maker's native build is not to be had): the service calls the user's phone (side A), then
// the destination (side B), reported through CGarleLin's Phone2PhoneControl* callbacks.
package GarleLin;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = Phone2PhoneControl.class, isInAndroidSdk = false)
public class ShadowPhone2PhoneControl
{
  // CallInformation.PhoneState ids
  static final int DIALING = 1;
  static final int RINGING = 2;
  static final int CONNECTED = 3;
  static final int DISCONNECTED = 4;
  // IPhone2PhoneControl.EndCause and EndLocation ids
  static final int END_NORMAL = 1;
  static final int END_NOT_FOUND = 6;
  static final int END_BALANCE_TOO_LOW = 7;
  static final int END_INVALID_NUMBER = 9;
  static final int LOCATION_UNKNOWN = 0;
  static final int LOCATION_A = 1;
  static final int LOCATION_B = 2;

  /**
   * The app passes side A first (the user's phone the service calls back: the caller id the user
   * picked) and side B second (the destination). A goes dialling, ringing, connected; then B does
   * the same and both stay connected until EndCall. A user without credit, or a side that can't
   * be dialled, gets the end cause at once.
   */
  @Implementation
  protected int StartCall(int[] arrSystemReference, String sPhoneNumber, String sName)
  {
    EngineStandIn.State st = EngineStandIn.s();
    if (st.current == null)
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    if (st.callBack != null)
    {
      return EngineStandIn.WRONG_STATE;
    }
    final EngineStandIn.CallBack call = new EngineStandIn.CallBack();
    call.ref = EngineStandIn.newRef(arrSystemReference);
    call.aNumber = sPhoneNumber;
    call.bNumber = sName;
    st.callBack = call;
    if (st.current.balance <= 0)
    {
      end(call, END_BALANCE_TOO_LOW, LOCATION_UNKNOWN);
      return 0;
    }
    if (!EngineStandIn.isValidNumber(call.aNumber))
    {
      end(call, END_NOT_FOUND, LOCATION_A);
      return 0;
    }
    update(call, DIALING, 0);
    update(call, RINGING, 0);
    update(call, CONNECTED, DIALING);
    if (!EngineStandIn.isValidNumber(call.bNumber))
    {
      EngineStandIn.post(new Runnable()
      {
        @Override
        public void run()
        {
          end(call, END_INVALID_NUMBER, LOCATION_B);
        }
      });
      return 0;
    }
    update(call, CONNECTED, RINGING);
    update(call, CONNECTED, CONNECTED);
    return 0;
  }

  @Implementation
  protected int EndCall(int iSystemReference)
  {
    EngineStandIn.CallBack call = EngineStandIn.s().callBack;
    if (call == null || call.ref != iSystemReference)
    {
      return EngineStandIn.WRONG_STATE;
    }
    end(call, END_NORMAL, LOCATION_A);
    return 0;
  }

  /** The latest state of both sides; null once the call has ended. */
  @Implementation
  protected IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference)
  {
    EngineStandIn.CallBack call = EngineStandIn.s().callBack;
    if (call == null || call.ref != iSystemReference || call.ended)
    {
      return null;
    }
    return information(call);
  }

  @Implementation
  protected boolean IsPhone2PhoneAllowed()
  {
    return EngineStandIn.loggedOn();
  }

  private static void update(final EngineStandIn.CallBack call, final int aState, final int bState)
  {
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (call.ended)
        {
          return;
        }
        long now = SystemClock.elapsedRealtime();
        if (aState == CONNECTED && call.aState != CONNECTED)
        {
          call.aConnectedAt = now;
        }
        if (bState == CONNECTED && call.bState != CONNECTED)
        {
          call.bConnectedAt = now;
        }
        call.aState = aState;
        call.bState = bState;
        IPhone2PhoneControl.CallInformation info = information(call);
        CGarleLin.getInstance().Phone2PhoneControlCallUpdate(call.ref, info.ASideInfo.Nr, aState, info.ASideInfo.ConnectedSecs,
          info.ASideInfo.Charge != null, info.ASideInfo.Charge != null ? info.ASideInfo.Charge.SetupCharge : 0,
          info.ASideInfo.Charge != null ? info.ASideInfo.Charge.Tariff : 0,
          info.ASideInfo.Charge != null ? info.ASideInfo.Charge.Interval : 0, info.BSideInfo.Nr, bState,
          info.BSideInfo.ConnectedSecs, info.BSideInfo.Charge != null,
          info.BSideInfo.Charge != null ? info.BSideInfo.Charge.SetupCharge : 0,
          info.BSideInfo.Charge != null ? info.BSideInfo.Charge.Tariff : 0,
          info.BSideInfo.Charge != null ? info.BSideInfo.Charge.Interval : 0);
      }
    });
  }

  /** A side's charge is known (valid) once it is connected. */
  private static IPhone2PhoneControl.CallInformation information(EngineStandIn.CallBack call)
  {
    EngineStandIn.State st = EngineStandIn.s();
    long now = SystemClock.elapsedRealtime();
    boolean aConnected = call.aState == CONNECTED;
    boolean bConnected = call.bState == CONNECTED;
    int aSecs = aConnected ? (int) ((now - call.aConnectedAt) / 1000) : 0;
    int bSecs = bConnected ? (int) ((now - call.bConnectedAt) / 1000) : 0;
    return new IPhone2PhoneControl.CallInformation(call.aNumber, call.aState, aSecs, aConnected, st.setupCharge, st.tariff,
      st.tariffInterval, call.bNumber, call.bState, bSecs, bConnected, st.setupCharge, st.tariff, st.tariffInterval);
  }

  /** Ends the call: both connected legs are charged. */
  private static void end(final EngineStandIn.CallBack call, final int endCause, final int endLocation)
  {
    EngineStandIn.State st = EngineStandIn.s();
    long now = SystemClock.elapsedRealtime();
    long total = 0;
    if (call.aState == CONNECTED)
    {
      total += EngineStandIn.callCharge(now - call.aConnectedAt);
    }
    if (call.bState == CONNECTED)
    {
      total += EngineStandIn.callCharge(now - call.bConnectedAt);
    }
    call.ended = true;
    call.aState = DISCONNECTED;
    call.bState = DISCONNECTED;
    if (st.callBack == call)
    {
      st.callBack = null;
    }
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().Phone2PhoneControlCallEnd(call.ref, endCause, endLocation);
      }
    });
    EngineStandIn.charge(total);
  }
}
