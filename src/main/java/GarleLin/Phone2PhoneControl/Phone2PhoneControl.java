package GarleLin.Phone2PhoneControl;

/**
 * The engine's phone-to-phone (callback) call functions. StartCall returns 0 when the call was
 * started and writes its system reference into element 0 of arrSystemReference; the call's
 * progress arrives through IPhone2PhoneControl under that reference.
 */
public class Phone2PhoneControl
{
  private static Phone2PhoneControl instance = null;

  private Phone2PhoneControl()
  {
  }

  /**
   * Created on the first call; every later call returns that same instance.
   */
  public static Phone2PhoneControl getInstance()
  {
    if (instance == null)
    {
      instance = new Phone2PhoneControl();
    }

    return instance;
  }

  /**
   * arrSystemReference needs at least one element, since the call's reference is written into
   * element 0.
   */
  native public int StartCall(int[] arrSystemReference, String sPhoneNumber, String sName);
  native public int EndCall(int iSystemReference);
  /**
   * The current state of the call, or null when there is no such call.
   */
  native public IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference);
  native public boolean IsPhone2PhoneAllowed();
}
