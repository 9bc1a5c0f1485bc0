package GarleLin.UserAccount;

import GarleLin.VCCBException;

import java.util.ArrayList;

/**
 * The engine's account functions. A request that answers later returns 0 when it was accepted and
 * writes its system reference into element 0 of the int[] it is given; the answer arrives through
 * the IUserAccount delegate under that reference. Any other return value is an error code.
 */
public class UserAccount
{
  private static UserAccount instance = null;

  private UserAccount()
  {
  }

  /**
   * Created on the first call; all callers share the one instance.
   */
  public static UserAccount getInstance()
  {
    if (instance == null)
    {
      instance = new UserAccount();
    }

    return instance;
  }

  native public int StartLogin(String sUserName);
  native public void LogOff();
  native public String GetCurrentUserName();
  native public String GetLabelName();
  native public String GetCurrency();
  native public int GetCurrentCountryCode();
  native public int GetSIPUserAccount(IUserAccount.UserAccountInfo userAccountInfo);
  native public int SetSIPUserAccount(String sUserName,
    String sPassword,
    String sSIPProviderName,
    String sRegistrarHost,
    int iRegistrarPort,
    String sProxyHost,
    int iProxyPort);
  /**
   * iContactCount gives how many entries of arrUri and arrName are read.
   */
  native public void SetContactList(String[] arrUri, String[] arrName, int iContactCount);
  native public int GetWxxProductNumber();
  /**
   * The result is a boxed Boolean; unboxing it throws NullPointerException if it is null.
   */
  native public Boolean GetWxxProductNr(IUserAccount.WxxProduct wxxProduct);
  native public int GetMobileTopUpUrl(String sUserName, int[] arrSystemReference);
  native public int GetAutoLoginUrl(int[] arrSystemReference);
  native public void CancelGetUrl(int iSystemReference);
  native public int GetProviderList(int[] arrSystemReference);
  native public void CancelGetProviderList(int iSystemReference);
  native public int GetSIPProviderList(int[] arrSystemReference);
  native public PhoneNumberInfo GetPhoneNumberInfo();
  /**
   * iPhoneNrCount gives how many entries of arrPhoneNrType and arrPhoneNr are read.
   */
  native public int SetPhoneNrInfo(int iPhoneNrCount, int[] arrPhoneNrType, String[] arrPhoneNr);
  native public int SetCli(String sPhoneNr, boolean bWithPin);
  /**
   * VCCBException is checked, so callers must handle the case where no caller id can be given.
   */
  native public Cli GetCallerId() throws VCCBException;
  native public void RegistrationResult(int iError, byte[] barrHttpResultData, int iHttpResultFileSize);
  /**
   * Creates an account; the outcome arrives through IUserAccountCreateAccountResult (or
   * IUserAccountRegistrationFailed).
   */
  native public void CreateMVUser(int iWxxProduct,
    int iProduct,
    int iBrand,
    String sUserName,
    String sPassword,
    int iCountryId,
    String sEmail,
    String sMobileNumber);
  /**
   * eIssueType is passed as the enum itself, not as its id.
   */
  native public int SendFeedBack(int[] arrSystemReference, String sName, String sEmail, EIssueType eIssueType, String sMessage);
  native public void CancelSendFeedback(int iSystemReference);
  native public int GetAllowedInAppProducts(int[] arrSystemReference);
  native public void CancelGetAllowedInAppProducts(int iSystemReference);
  native public boolean IsFeatureEnabled(int iFeature);
  native public void updateOutboxStatus(int iMessageStatusId, long lMessageStatusCreatedTimestamp, IUserAccount.OutboxStatus eOutboxStatus);
  /**
   * Each start...Request below has a cancel...Request that takes the reference written into
   * element 0.
   */
  native public int startGetAllowedAnonymousCallerIdRequest(int[] arrSystemReference);
  native public void cancelGetAllowedAnonymousCallerIdRequest(int iSystemReference);
  native public int startGetAllowedVerificationTypesRequest(int[] arrSystemReference, String sPhoneNr);
  native public void cancelGetAllowedVerificationTypesRequest(int iSystemReference);
  native public int startAutoVerificationRequest(int[] arrSystemReference);
  native public void cancelAutoVerificationRequest(int iSystemReference);
  native public int startCallEndAutoVerificationRequest(int[] arrSystemReference, String sPhoneNr);
  native public void cancelCallEndAutoVerificationRequest(int iSystemReference);
  native public int startCancelAutoVerificationRequest(int[] arrSystemReference, String sPhoneNr);
  native public void cancelCancelAutoVerificationRequest(int iSystemReference);
  native public int startSmsVerificationRequest(int[] arrSystemReference, String sPhoneNr);
  native public void cancelSmsVerificationRequest(int iSystemReference);
  native public int startNarratorVerificationRequest(int[] arrSystemReference, String sPhoneNr);
  native public void cancelNarratorVerificationRequest(int iSystemReference);
  native public int startValidateVerificationRequest(int[] arrSystemReference, String sPhoneNr, String sVerificationCode);
  native public void cancelValidateVerificationRequest(int iSystemReference);

  /**
   * The kind of a phone number of the account. The names are also the texts of the type spinner
   * of the caller id entry screen.
   */
  public enum PhoneNumberType
  {
    /**
     * The ids are the values exchanged with the engine; keep them unchanged. Renaming a constant
     * also changes the spinner text.
     */
    Unspecified(0),
    Mobile(1),
    Landline(2),
    VOIPIn(3);

    private final int iId;

    PhoneNumberType(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }

    /**
     * An id without a value (such as -1 for a missing extra) gives Unspecified.
     */
    public static PhoneNumberType parse(int iId)
    {
      for (PhoneNumberType e : values())
      {
        if (e.iId == iId)
        {
          return e;
        }
      }
      return Unspecified;
    }
  }

  /**
   * The subject of a feedback message. FeedbackFragment lists them in this order, so the id is
   * also the spinner position.
   */
  public enum EIssueType
  {
    /**
     * Keep the ids equal to the declaration order; since the id is the spinner position,
     * reordering shifts the subjects shown.
     */
    issueTypeNotListed(0),
    issueTypeCallQuality(1),
    issueTypeConnection(2),
    issueTypeAccount(3),
    issueTypeCredit(4);

    private final int iId;

    EIssueType(int iId)
    {
      this.iId = iId;
    }

    public int getId()
    {
      return iId;
    }
  }

  /**
   * A phone number with its kind.
   */
  public static class PhoneInfo
  {
    public PhoneNumberType phoneNrType;
    public String phoneNr;

    public PhoneInfo(PhoneNumberType phoneNrType, String phoneNr)
    {
      this.phoneNrType = phoneNrType;
      this.phoneNr = phoneNr;
    }
  }

  /**
   * A phone number with whether it has been verified.
   */
  public static class PhoneVerifyInfo
  {
    public PhoneInfo phoneInfo;
    public boolean verified;

    public PhoneVerifyInfo(PhoneInfo phoneInfo, boolean verified)
    {
      this.phoneInfo = phoneInfo;
      this.verified = verified;
    }
  }

  /**
   * The account's numbers: the incoming VoIP number, if any, and the numbers set with
   * SetPhoneNrInfo with their verification state.
   */
  public static class PhoneNumberInfo
  {
    /**
     * Stays null unless set.
     */
    public String VoipInNr;
    /**
     * Starts as an empty list, not null.
     */
    public ArrayList<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
  }

  /**
   * The caller id shown to the called party.
   */
  public static class Cli
  {
    public String phoneNr;

    public Cli(String phoneNr)
    {
      this.phoneNr = phoneNr;
    }
  }
}
