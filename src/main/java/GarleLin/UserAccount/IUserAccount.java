/*
 * Declares the callbacks through which the engine reports account work and asks the app for device
 * facts, plus the value types those callbacks use. Answers to requests started in UserAccount
 * carry the system reference that request wrote, while methods such as
 * IUserAccountGetDeviceIdentifier and IUserAccountGetConnectionType return values to the engine.
 * UserState, ConnectionType and OutboxStatus convert between engine ids and constants through
 * getId and parse. The nested classes are mutable holders with public fields.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;

/**
 * Account events of the engine (logon state, registration, verification, provider lists, URLs,
 * balance, feedback, banners) and the account facts it asks the app for.
 */
public interface IUserAccount
{
  void IUserAccountAllowedInAppProductsResult(int iSystemReference, boolean bAllowedInAppProductsError, String[] arrProductIds,
    int[] arrNumberOfCredits);

  void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode);

  void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyNumber);

  void IUserAccountBannerHide();

  void IUserAccountBannerShowContent(String sTitle, String sText);

  void IUserAccountBannerThirdParty(String[] names, String[] urls);

  void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int resultCode);

  void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber);

  void IUserAccountCallRegistrationUrl(String sUrl);

  void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode);

  void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference);

  void IUserAccountCancelGetLocation(int iSystemReference);

  void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode);

  void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int resultCode);

  void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed);

  void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int resultCode);

  void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount,
    VerificationType[] arrAllowedTypes);

  void IUserAccountGetAutoLoginUrlResult(int iSystemRef, int iSerialNr, String sUrl);

  /**
   * Returns a raw int; if it is passed to ConnectionType.parse, only 0, 1 or 2 give a constant and
   * any other value throws.
   */
  int IUserAccountGetConnectionType();

  void IUserAccountGetContactList();

  String IUserAccountGetDeviceIdentifier();

  /**
   * Returns true when the location was filled in at once.
   */
  boolean IUserAccountGetLocation(int iSystemReference, LocationResult cLocationResult);

  String IUserAccountGetNativeCellularNetworkType();

  void IUserAccountGetPushToken();

  int IUserAccountGetWxxProductNumber();

  void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode);

  void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference);

  void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);

  void IUserAccountNotificationConfirmation(String[] arrNotificationIds);

  void IUserAccountPhoneNumberListUpdated();

  void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrProviderId,
    int[] arrProviderState, int[] arrErrorCode, String[] arrErrorString);

  void IUserAccountRegistrationFailed(int iError, int iErrorCode);

  void IUserAccountSIPProviderListResult(int iSystemReference, String[] arrNames);

  void IUserAccountSendFeedbackError(int iSystemReference, int iError);

  void IUserAccountSendFeedbackOk(int iSystemReference);

  void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode);

  void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression);

  void IUserAccountUserBalanceInformationString(float fUserBalance, String sUserCurrency, String sUserBalanceInfo);

  void IUserAccountUserLogonResult(ConnectionType connectionType, UserState eUserState, int iError, String sError);

  void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int iPhoneNrType, String sPhoneNr);

  void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError,
    String sError);

  void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError);

  void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode);

  void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode);

  void IUserAccountVerificationValidationRequestSuccess(int iSystemReference);

  void IUserAccountVoipClientContact(String sFirstNameUtf8, String sLastNameUtf8, String sProfileImageUrl, String sEmailAddress,
    int iNumberCount, String[] arrNumber, int[] arrNumberType);

  void IValidateVerificationCode(int type);

  /**
   * The logon state of the user.
   */
  enum UserState
  {
    /**
     * Ids run 0 to 16 in declaration order, but parse matches on iId and not on the ordinal, so a
     * new constant needs its own unused id: were two constants to share one, parse would return
     * the one declared first. Example: parse(8) gives LoggedOn.
     */
    Unknown(0, "Unknown"),
    Connecting(1, "Connecting"),
    Connected(2, "Connected"),
    StartCalibrating(3, "Start calibrating"),
    ReadyCalibrating(4, "Ready calibrating"),
    LogonRequest(5, "Logon request"),
    Logging(6, "Logging in"),
    LoggingOn(7, "Logging on"),
    LoggedOn(8, "Logged on"),
    LoggedOnFailed(9, "Log on failed"),
    Registered(10, "Registered"),
    AfterRegistrationCalls(11, "After registration calls"),
    LogOff(12, "Logging off"),
    LoggedOff(13, "Logged off"),
    Disconnecting(14, "Disconnecting"),
    Disconnected(15, "Disconnected"),
    NoInternet(16, "No internet");

    private final int iId;
    /**
     * Text for display through toUserFriendlyString; it differs from the constant name for several
     * states, e.g. Logging shows "Logging in", LogOff shows "Logging off" and LoggedOnFailed shows
     * "Log on failed".
     */
    private final String sUserFriendly;

    UserState(int iId, String sUserFriendly)
    {
      this.iId = iId;
      this.sUserFriendly = sUserFriendly;
    }

    public int getId()
    {
      return iId;
    }

    public String toUserFriendlyString()
    {
      return sUserFriendly;
    }

    /**
     * An id without a value (such as -1 for a missing extra) gives Unknown.
     */
    public static UserState parse(int iId)
    {
      // values() returns a fresh copy of the constants on each call, so each parse allocates a
      // 17-element array and scans it from the first constant.
      for (UserState e : values())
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
   * How the engine is connected to the service.
   */
  enum ConnectionType
  {
    TCP(0),
    SSL(1),
    VTP(2);

    private final int iId;

    ConnectionType(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }

    /**
     * Throws InvalidParameterException for an id without a value.
     */
    public static ConnectionType parse(int iId)
    {
      for (ConnectionType e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      // InvalidParameterException extends IllegalArgumentException and so is unchecked, and no
      // caller is forced to catch it; parse(3) throws with the message "ConnectionType 3", where
      // UserState.parse would have returned a constant.
      throw new InvalidParameterException("ConnectionType " + iId);
    }
  }

  /**
   * The status of a notibox message; NotiboxMessage.m_OutboxStatus holds its id.
   */
  enum OutboxStatus
  {
    /**
     * Ids 0 to 4 in declaration order; UserAccount.updateOutboxStatus takes the constant itself,
     * and parse turns a stored id back into its constant.
     */
    New(0),
    Unread(1),
    Read(2),
    Removed(3),
    Opened(4);

    private final int iId;

    OutboxStatus(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }

    /**
     * Throws InvalidParameterException for an id without a value.
     */
    public static OutboxStatus parse(int iId)
    {
      for (OutboxStatus e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      // Unchecked, as in ConnectionType.parse; parse(5) throws with the message "OutboxStatus 5".
      throw new InvalidParameterException("OutboxStatus " + iId);
    }
  }

  /**
   * Filled by IUserAccountGetLocation when it returns true.
   */
  class LocationResult
  {
    /**
     * Java defaults leave result null and both coordinates 0.0 until the holder is written, so an
     * unfilled holder reads as no result at latitude 0, longitude 0.
     */
    public Result result;
    public double latitude;
    public double longitude;

    public enum Result
    {
      Success(0),
      Failed(1);

      private final int iId;

      Result(int iId)
      {
        this.iId = iId;
      }

      public int getId()
      {
        return iId;
      }
    }
  }

  /**
   * The stored SIP account, filled by UserAccount.GetSIPUserAccount. A port of -1 means none is
   * stored.
   */
  class UserAccountInfo
  {
    /**
     * The strings start null and only ProxyPort gets an explicit starting value, so a holder that
     * GetSIPUserAccount leaves untouched is recognised by ProxyPort being -1 rather than by a null
     * name.
     */
    public String sUserName;
    public String sPassword;
    public String SIPProviderName;
    public String RegistrarHost;
    public String ProxyHost;
    public int ProxyPort = -1;
  }

  /**
   * Filled by UserAccount.GetWxxProductNr.
   */
  class WxxProduct
  {
    /**
     * GetWxxProductNr returns a Boolean and writes the number here; wxxProductNr is 0 until it is
     * written.
     */
    public int wxxProductNr;
  }

  /**
   * Whether an account creation is running and whether the last one succeeded.
   */
  class RegistrationResult
  {
    /**
     * Both flags start false, which reads as no creation running and no success yet.
     */
    public boolean mCreating;
    public boolean mSuccess;
  }
}
