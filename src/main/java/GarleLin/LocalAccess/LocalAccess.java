package GarleLin.LocalAccess;

/**
 * The engine's local access functions: a local number to dial that reaches a destination abroad.
 * RequestLocalAccessNumber returns 0 when the request was accepted and writes its system
 * reference into element 0 of arrSystemReference; the number arrives through ILocalAccess under
 * that reference. 9000 and 9001 are refusals the app explains to the user.
 */
public class LocalAccess
{
  private static LocalAccess instance = null;

  private LocalAccess()
  {
  }

  public static LocalAccess getInstance()
  {
    if (instance == null)
    {
      // Created on first use; later calls return the same object.
      instance = new LocalAccess();
    }

    return instance;
  }

  /**
   * Only a 0 return makes element 0 of arrSystemReference a reference to follow; 9000 and 9001
   * need an explanation to the user instead.
   */
  native public int RequestLocalAccessNumber(int[] arrSystemReference, String sDestinationNumber, int iContactId, int iSimOperator);
  /**
   * Takes the reference RequestLocalAccessNumber wrote into element 0.
   */
  native public void CancelRequest(int iSystemReference);
  native public void SetSIMImsiOperatorCode(int iOperatorCode);
  native public boolean GetWizardCompleted();
  native public void SetWizardCompleted();
  native public String GetOwnNumber();
  native public void SetOwnNumber(String sOwnNumber);
  native public int GetCallIsoCountryCode();
  native public int GetSIMIsoCountryCode();
  native public boolean IsLocalAccessAllowed();
}
