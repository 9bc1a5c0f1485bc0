/*
 * Callback contract for app-to-app sessions. Every event except call statistics carries the
 * engine's system reference, the session type and the other party. The nested enums map integer
 * codes for session type, session result and the app's end reason. Session type and session result
 * each have a parse method that falls back to a default for unknown ids.
 */
package GarleLin.P2P;

/**
 * Sessions between two users of the service (app to app), reported by the engine.
 */
public interface IP2P
{
  /**
   * Carries no system reference but does include the other party's name, which most other events
   * lack.
   */
  void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult);

  void IP2PEndSession(int iSystemReference, SessionType eSessionType, String sOtherParty, SessionResult eSessionResult,
    String sInformation);

  /**
   * Along with the call statistics callback, this is the only event carrying the other party's
   * name.
   */
  void IP2PIncommingSession(int iSystemReference, SessionType eSessionType, String sOtherParty, String sOtherPartyName,
    String sInformation);

  void IP2PSessionAccepted(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);

  void IP2PSessionAlerting(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);

  /**
   * Reports a numeric error and its text instead of a SessionResult.
   */
  void IP2PSessionError(int iSystemReference, SessionType eSessionType, String sOtherParty, int iError, String sErrorString);

  void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty,
    String sServerInformation);

  /**
   * parse(1) gives sessionTypeCall. Every other id, including 0, gives sessionTypeUnknown.
   */
  enum SessionType
  {
    sessionTypeUnknown(0),
    sessionTypeCall(1);

    private final int iId;

    SessionType(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }

    /**
     * An id without a value gives sessionTypeUnknown.
     */
    public static SessionType parse(int iId)
    {
      for (SessionType e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      return sessionTypeUnknown;
    }
  }

  /**
   * parse(2) gives AcceptedOtherDevice, while parse(5) finds no match and returns Unknown, the
   * same as id 0.
   */
  enum SessionResult
  {
    Unknown(0),
    Accepted(1),
    AcceptedOtherDevice(2),
    Missed(3),
    Reject(4);

    private final int iId;

    SessionResult(int iId)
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
    public static SessionResult parse(int iId)
    {
      for (SessionResult e : values())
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
   * How the app ends a session it does not take (P2P.EndSession).
   */
  enum CallResult
  {
    /**
     * The only constant, with id 1; this enum has no parse method.
     */
    callResultBusy(1);

    private final int iId;

    CallResult(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }
  }
}
