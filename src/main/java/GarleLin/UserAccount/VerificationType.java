package GarleLin.UserAccount;

/**
 * One verification type and whether the service allows it for a number. eVerificationType holds
 * the id of a VerifyType.
 */
public class VerificationType
{
  /**
   * An int, not the enum; VerifyType.parse reads it and gives tpUnknown for an unmatched id.
   */
  public int eVerificationType;
  public boolean bAllowed;

  public VerificationType(int eVerificationType, boolean bAllowed)
  {
    this.eVerificationType = eVerificationType;
    this.bAllowed = bAllowed;
  }

  public enum VerifyType
  {
    /**
     * The ids are matched by parse; keep them unchanged.
     */
    tpUnknown(0),
    tpSms(1),
    tpNarrator(2),
    tpHaveCode(3),
    tpAutoVerify(4);

    private final int iId;

    VerifyType(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }

    /**
     * An id without a value gives tpUnknown.
     */
    public static VerifyType parse(int iId)
    {
      for (VerifyType e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      return tpUnknown;
    }
  }
}
