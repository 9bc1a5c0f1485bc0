package GarleLin.Sms;

/**
 * The engine's SMS functions. SendSms returns 0 when the message was accepted and writes its
 * system reference into element 0 of arrSystemReference; the result arrives through
 * ISms.ISmsResult under that reference.
 */
public class Sms
{
  private static Sms instance = null;

  private Sms()
  {
  }

  public static Sms getInstance()
  {
    if (instance == null)
    {
      instance = new Sms();
    }

    return instance;
  }

  /**
   * arrSystemReference needs at least one element; element 0 gets the reference that ISmsResult
   * later reports.
   */
  native public int SendSms(int[] arrSystemReference, String sToNumber, String sText);
  /**
   * Writes the user's SMS allowance for sToNumber into element 0 of each array.
   */
  native public void SmsInfo(String sToNumber,
    int[] arrChargeFreeSmsLeft,
    int[] arrChargeFreeCharMaxLeft,
    int[] arrChargeCharMaxLeft,
    int[] arrChargeCentCentsPerSms);
  native public boolean IsSmsAllowed();
}
