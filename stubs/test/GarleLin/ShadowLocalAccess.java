// Stands in for libGarleLin's local access functions behind GarleLin.LocalAccess.LocalAccess (the
// maker's native build is not to be had): it hands out a local number to dial for a destination,
// answered through CGarleLin's LocalAccessResult* callbacks, and keeps the wizard's settings.
package GarleLin;

import GarleLin.LocalAccess.LocalAccess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(value = LocalAccess.class, isInAndroidSdk = false)
public class ShadowLocalAccess
{
  // ILocalAccess.ELocalAccessResult ids
  static final int INVALID_NUMBER = 6;
  static final int NO_GEO_NUMBER = 7;
  static final int LOGIN_FAILED = 9;
  static final int LOW_BALANCE = 19;
  /** Refused at once. */
  static final int REQUEST_FAILED = 9000;

  /** The first local access number the service has, for a logged-on user with credit. */
  @Implementation
  protected int RequestLocalAccessNumber(int[] arrSystemReference, final String sDestinationNumber, int iContactId,
    int iSimOperator)
  {
    if (!EngineStandIn.s().initialized)
    {
      return REQUEST_FAILED;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        EngineStandIn.State st = EngineStandIn.s();
        int error = 0;
        String text = "";
        if (st.current == null)
        {
          error = LOGIN_FAILED;
          text = "Not logged on";
        }
        else if (!EngineStandIn.isValidNumber(sDestinationNumber))
        {
          error = INVALID_NUMBER;
          text = "Invalid number";
        }
        else if (st.current.balance <= 0)
        {
          error = LOW_BALANCE;
          text = "Balance too low";
        }
        else if (st.localAccessNumbers.isEmpty())
        {
          error = NO_GEO_NUMBER;
          text = "No local access number for this area";
        }
        if (error != 0)
        {
          CGarleLin.getInstance().LocalAccessResultError(ref, error, text);
        }
        else
        {
          CGarleLin.getInstance().LocalAccessResultOk(ref, st.localAccessNumbers.get(0));
        }
      }
    });
    return 0;
  }

  @Implementation
  protected void CancelRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  @Implementation
  protected void SetSIMImsiOperatorCode(int iOperatorCode)
  {
    EngineStandIn.s().simOperator = iOperatorCode;
  }

  @Implementation
  protected boolean GetWizardCompleted()
  {
    return EngineStandIn.s().localAccessWizardCompleted;
  }

  @Implementation
  protected void SetWizardCompleted()
  {
    EngineStandIn.s().localAccessWizardCompleted = true;
    EngineStandIn.saveSetting("LocalAccessWizardCompleted", "1");
  }

  @Implementation
  protected String GetOwnNumber()
  {
    return EngineStandIn.s().ownNumber;
  }

  @Implementation
  protected void SetOwnNumber(String sOwnNumber)
  {
    EngineStandIn.s().ownNumber = sOwnNumber == null ? "" : sOwnNumber;
    EngineStandIn.saveSetting("OwnNumber", EngineStandIn.s().ownNumber);
  }

  /** The country of the network the phone is on, as an engine country id. */
  @Implementation
  protected int GetCallIsoCountryCode()
  {
    if (!EngineStandIn.s().initialized)
    {
      return -1;
    }
    return ShadowLocalization.countryId(CGarleLin.getInstance().ConnectionsGetCurrentNetworkCountryIso());
  }

  /** The country of the SIM, as an engine country id. */
  @Implementation
  protected int GetSIMIsoCountryCode()
  {
    if (!EngineStandIn.s().initialized)
    {
      return -1;
    }
    return ShadowLocalization.countryId(CGarleLin.getInstance().ConnectionsGetCurrentSimCountryIso());
  }

  @Implementation
  protected boolean IsLocalAccessAllowed()
  {
    return EngineStandIn.loggedOn();
  }
}
