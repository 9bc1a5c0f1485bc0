/*
 * Two callbacks report the result of a local access number request by system reference. The error
 * callback carries a reason from ELocalAccessResult and a text. The parse method turns a raw
 * integer into that reason.
 */
package GarleLin.LocalAccess;

/**
 * Result of LocalAccess.RequestLocalAccessNumber: the local access number to dial, or the reason
 * why there is none.
 */
public interface ILocalAccess
{
  void ILocalAccessResultError(int iSystemReference, ELocalAccessResult eLocalAccessResult, String sResultDescription);

  void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse);

  /**
   * Ids run from 0 to 24 without gaps, in declaration order.
   */
  enum ELocalAccessResult
  {
    Unspecified(0),
    AllGeoNumbersInUseForThisSource(1),
    MaxFreeCallsReached(2),
    MaxTariffReached(3),
    NotFree(4),
    Blocked(5),
    InvalidNumber(6),
    NoGeoNumberForThisArea(7),
    GeoNumberNotRecognized(8),
    LoginFailed(9),
    QueryServerTimeout(10),
    NoQueryServerAvailable(11),
    DecodeError(12),
    DecodeErrorFromQs(13),
    EncodeErrorToQs(14),
    MissingIE(15),
    MissingMessageType(16),
    UnsupportedMessageType(17),
    DestinationNotSupported(18),
    LowBalance(19),
    GeoCallServerNotAvailable(20),
    GeoCallServerRespTimeout(21),
    ConditionRed(22),
    ServiceNotAllowdForThisLabel(23),
    Unknown(24);

    private final int iId;

    ELocalAccessResult(int iId)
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
    public static ELocalAccessResult parse(int iId)
    {
      // A linear scan over values(), at most 25 comparisons. For example, parse(19) gives
      // LowBalance.
      for (ELocalAccessResult e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      // Reached for ids such as -1 or 25, so Unknown stands both for id 24 and for any unmatched
      // id. getId on the result can then differ from the input.
      return Unknown;
    }
  }
}
