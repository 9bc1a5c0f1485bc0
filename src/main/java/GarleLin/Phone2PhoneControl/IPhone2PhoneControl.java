package GarleLin.Phone2PhoneControl;

/**
 * Progress of a phone-to-phone (callback) call started with Phone2PhoneControl.StartCall: the
 * service calls side A, then side B, and connects them.
 */
public interface IPhone2PhoneControl
{
  void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation);

  /**
   * Each update carries the state of both sides.
   */
  void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation callInformation);

  /**
   * Uses the same numbers as the end cause of CallControl's End.
   */
  enum EndCause
  {
    Unknown(0),
    Normal(1),
    Busy(2),
    NoAnswer(3),
    SystemFailure(4),
    ExternalProtocolCause(5),
    NotFound(6),
    BalanceTooLow(7),
    /**
     * There is no 8: parse(8) gives Unknown, as does any id outside the list.
     */
    InvalidNumber(9),
    ServiceNotAllowdForThisLabel(10);

    private final int iId;

    EndCause(int iId)
    {
      // The engine exchanges this id, so each value must keep its number.
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }

    /**
     * An id without a value gives Unknown.
     */
    public static EndCause parse(int iId)
    {
      for (EndCause e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      return Unknown;
    }
  }

  /**
   * The side on which the call ended.
   */
  enum EndLocation
  {
    Unknown(0),
    ASide(1),
    BSide(2);

    private final int iId;

    EndLocation(int iId)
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
    public static EndLocation parse(int iId)
    {
      for (EndLocation e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      // parse(3) gives Unknown, the same as id 0.
      return Unknown;
    }
  }

  /**
   * The state of both sides of a phone-to-phone call. A side's Charge is null unless its charge
   * is valid. Charges are in millicents, the interval in seconds.
   */
  class CallInformation
  {
    public SideInfo ASideInfo;
    public SideInfo BSideInfo;

    /**
     * The parameters are two runs of seven, A side first: number, state, connected seconds, charge
     * valid flag, setup, tariff, interval.
     */
    public CallInformation(String sANr, int iAState, int iAConnectedSecs, boolean bAChargeValid, long lASetup, long lATarif,
      int iAInterval, String sBNr, int iBState, int iBConnectedSecs, boolean bBChargeValid, long lBSetup, long lBTarif,
      int iBInterval)
    {
      ASideInfo = new SideInfo(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval);
      BSideInfo = new SideInfo(sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
    }

    public enum PhoneState
    {
      psIdle(0),
      psDialing(1),
      psRinging(2),
      psConnected(3),
      psDisconnected(4);

      private final int iId;

      PhoneState(int iId)
      {
        this.iId = iId;
      }

      public int getId()
      {
        return iId;
      }

      /**
       * An id without a value gives psIdle.
       */
      public static PhoneState parse(int iId)
      {
        for (PhoneState e : values())
        {
          if (e.iId == iId)
          {
            return e;
          }
        }
        // psIdle is also the value of id 0, so an unknown id and a real idle state look the same.
        return psIdle;
      }
    }

    public static class SideInfo
    {
      public String Nr;
      public PhoneState State;
      /**
       * Whole seconds, whereas ICallControl reports durations in milliseconds.
       */
      public int ConnectedSecs;
      public ChargeInfo Charge;

      public SideInfo(String sNr, int iState, int iConnectedSecs, boolean bChargeValid, long lSetup, long lTarif, int iInterval)
      {
        Nr = sNr;
        // A state id outside 0 to 4 becomes psIdle, so an unknown state reads as idle.
        State = PhoneState.parse(iState);
        ConnectedSecs = iConnectedSecs;
        // When bChargeValid is false, setup, tariff and interval are dropped whatever values they
        // hold.
        Charge = bChargeValid ? new ChargeInfo(lSetup, lTarif, iInterval) : null;
      }
    }

    public static class ChargeInfo
    {
      public long SetupCharge;
      public long Tariff;
      public int Interval;

      /**
       * For example, a setup of 5000 millicents is 5 cents.
       */
      public ChargeInfo(long lSetupCharge, long lTariff, int iInterval)
      {
        SetupCharge = lSetupCharge;
        Tariff = lTariff;
        Interval = iInterval;
      }
    }
  }
}
