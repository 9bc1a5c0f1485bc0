package GarleLin.CallControl;

import GarleLin.Media.Media;

/**
 * The engine's VoIP call functions. StartCall returns 0 when the call was started and writes its
 * system reference into element 0 of arrSystemReference; the call's progress arrives through the
 * ICallControl delegate under that reference.
 */
public class CallControl
{
  private static CallControl instance = null;

  private CallControl()
  {
  }

  public static CallControl getInstance()
  {
    if (instance == null)
    {
      // Created on the first getInstance call; later calls return this same object.
      instance = new CallControl();
    }

    return instance;
  }

  /**
   * Check the return first: only on 0 is element 0 of arrSystemReference a reference to follow, so
   * the array needs at least one element.
   */
  native public int StartCall(int[] arrSystemReference, String sPhoneNumber);
  /**
   * Takes the reference StartCall wrote into arrSystemReference.
   */
  native public int EndCall(int iSystemReference);
  native public void SendDtmf(int iSystemReference, String sDtmf);
  native public void AudioDeviceStopped(int iSystemReference, String sReason);
  native public boolean IsVoipCallAllowed();
  /**
   * The codec every call must use, or null when none is enforced.
   */
  native public Media.TCodec GetEnforcedCodec();
  native public void SetEnforcedCodec(Media.TCodec codec);
  native public void ResetEnforcedCodec();
}
