// Stands in for libGarleLin's VoIP call functions behind GarleLin.CallControl.CallControl (the
// maker's native build is not to be had): a call rings, connects with its charge and audio, and
// ends with its total charge, answered through CGarleLin's Callcontrol* callbacks.
package GarleLin;

import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = CallControl.class, isInAndroidSdk = false)
public class ShadowCallControl
{
  /** End causes (CallcontrolEnd). */
  static final int END_BALANCE_TOO_LOW = 7;
  static final int END_INVALID_NUMBER = 9;

  /**
   * Refused when not logged on or while a call runs. A number that can't be dialled, or a user
   * without credit, ends the call with its cause; otherwise it rings, connects and stays
   * connected until the app ends it (EndCall) or the far side does (EngineStandIn.remoteEndCall).
   */
  @Implementation
  protected int StartCall(int[] arrSystemReference, String sPhoneNumber)
  {
    final EngineStandIn.State st = EngineStandIn.s();
    if (st.current == null)
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    if (st.call != null)
    {
      return EngineStandIn.WRONG_STATE;
    }
    final EngineStandIn.Call call = new EngineStandIn.Call();
    call.ref = EngineStandIn.newRef(arrSystemReference);
    call.number = sPhoneNumber;
    st.call = call;
    int endCause = 0;
    if (!EngineStandIn.isValidNumber(sPhoneNumber))
    {
      endCause = END_INVALID_NUMBER;
    }
    else if (st.current.balance <= 0)
    {
      endCause = END_BALANCE_TOO_LOW;
    }
    if (endCause != 0)
    {
      EngineStandIn.remoteEndCall(endCause);
      return 0;
    }
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (!call.ended)
        {
          CGarleLin.getInstance().CallcontrolRinging(call.ref);
        }
      }
    });
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        if (call.ended)
        {
          return;
        }
        call.connected = true;
        call.connectedAt = SystemClock.elapsedRealtime();
        CGarleLin.getInstance().CallcontrolConnected(call.ref);
        CGarleLin.getInstance().CallControlCharge(call.ref, st.setupCharge, st.tariff, st.tariffInterval);
        EngineStandIn.setAudio(true);
      }
    });
    return 0;
  }

  /** The app hung up: the engine reports the total charge (no CallcontrolEnd). */
  @Implementation
  protected int EndCall(int iSystemReference)
  {
    EngineStandIn.Call call = EngineStandIn.s().call;
    if (call == null || call.ref != iSystemReference)
    {
      return EngineStandIn.WRONG_STATE;
    }
    EngineStandIn.finishCall(call);
    return 0;
  }

  @Implementation
  protected void SendDtmf(int iSystemReference, String sDtmf)
  {
    EngineStandIn.Call call = EngineStandIn.s().call;
    if (call != null && call.ref == iSystemReference && sDtmf != null)
    {
      call.dtmf.append(sDtmf);
    }
  }

  /** The app gave up the audio and went idle: the call is ended without further notice. */
  @Implementation
  protected void AudioDeviceStopped(int iSystemReference, String sReason)
  {
    EngineStandIn.State st = EngineStandIn.s();
    EngineStandIn.Call call = st.call;
    if (call != null && call.ref == iSystemReference)
    {
      st.audioActive = false;
      EngineStandIn.finishCall(call);
    }
  }

  @Implementation
  protected boolean IsVoipCallAllowed()
  {
    return EngineStandIn.loggedOn();
  }

  @Implementation
  protected Media.TCodec GetEnforcedCodec()
  {
    return EngineStandIn.s().enforcedCodec;
  }

  @Implementation
  protected void SetEnforcedCodec(Media.TCodec codec)
  {
    EngineStandIn.s().enforcedCodec = codec;
  }

  @Implementation
  protected void ResetEnforcedCodec()
  {
    EngineStandIn.s().enforcedCodec = null;
  }
}
