/*
 * Reports how an SMS sent with Sms.SendSms ended, matched by its system reference, with the
 * engine's integer result turned into an SmsResult.
 */
package GarleLin.Sms;

/**
 * Result of Sms.SendSms.
 */
public interface ISms
{
  void ISmsResult(int iSystemReference, SmsResult smsResult, String sOptionsResultString);

  enum SmsResult
  {
    Unknown(0),
    Success(1),
    Failed(2),
    BalanceTooLow(3),
    InvalidNumber(4);

    /**
     * The integer code the engine uses; getId and parse convert between it and the constant in
     * both directions.
     */
    private final int iId;

    SmsResult(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }

    /**
     * An id without a value gives Unknown.
     */
    public static SmsResult parse(int iId)
    {
      for (SmsResult e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      return Unknown;
    }
  }
}
