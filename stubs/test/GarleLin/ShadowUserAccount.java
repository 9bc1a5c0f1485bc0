// Stands in for libGarleLin's account functions behind GarleLin.UserAccount.UserAccount (the
// maker's native build is not to be had): logon, registration, numbers and their verification,
// lists and URLs, answered through CGarleLin's UserAccount* callbacks.
package GarleLin;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@DoNotInstrument
@Implements(value = UserAccount.class, isInAndroidSdk = false)
public class ShadowUserAccount
{
  /** Group 1 of this expression is the code in the verification SMS text. */
  static final String CODE_EXPRESSION = "(\\d{4,})";

  @Implementation
  protected int StartLogin(String sUserName)
  {
    if (sUserName == null || sUserName.isEmpty())
    {
      return EngineStandIn.NO_USER_ACCOUNT;
    }
    EngineStandIn.startLogon(sUserName);
    return 0;
  }

  @Implementation
  protected void LogOff()
  {
    EngineStandIn.logOff();
  }

  @Implementation
  protected String GetCurrentUserName()
  {
    EngineStandIn.State st = EngineStandIn.s();
    if (st.current != null)
    {
      return st.current.userName;
    }
    return st.sipUser == null ? "" : st.sipUser;
  }

  @Implementation
  protected String GetLabelName()
  {
    return EngineStandIn.labelName();
  }

  @Implementation
  protected String GetCurrency()
  {
    EngineStandIn.Account account = EngineStandIn.s().current;
    return account == null ? "" : account.currency;
  }

  @Implementation
  protected int GetCurrentCountryCode()
  {
    EngineStandIn.State st = EngineStandIn.s();
    if (st.current != null && st.current.countryId != -1)
    {
      return st.current.countryId;
    }
    return st.initialized ? CGarleLin.getInstance().ConfigurationStorageGetCountryCode() : -1;
  }

  @Implementation
  protected int GetSIPUserAccount(IUserAccount.UserAccountInfo userAccountInfo)
  {
    EngineStandIn.State st = EngineStandIn.s();
    if (st.sipUser == null)
    {
      EngineStandIn.loadStoredAccount();
    }
    if (st.sipUser == null)
    {
      return EngineStandIn.NO_USER_ACCOUNT;
    }
    userAccountInfo.sUserName = st.sipUser;
    userAccountInfo.sPassword = st.sipPassword;
    userAccountInfo.SIPProviderName = st.sipProvider;
    userAccountInfo.RegistrarHost = st.registrarHost;
    userAccountInfo.ProxyHost = st.proxyHost;
    userAccountInfo.ProxyPort = st.proxyPort;
    return 0;
  }

  /**
   * The engine keeps the account and has the app store it. A SIP account (SipGo) is logged on
   * at once; the other applications call StartLogin.
   */
  @Implementation
  protected int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProviderName, String sRegistrarHost,
    int iRegistrarPort, String sProxyHost, int iProxyPort)
  {
    if (sUserName == null || sUserName.isEmpty())
    {
      return EngineStandIn.NO_USER_ACCOUNT;
    }
    EngineStandIn.State st = EngineStandIn.s();
    st.sipUser = sUserName;
    st.sipPassword = sPassword == null ? "" : sPassword;
    st.sipProvider = sSIPProviderName;
    st.registrarHost = sRegistrarHost;
    st.proxyHost = sProxyHost;
    st.proxyPort = iProxyPort;
    if (st.initialized)
    {
      CGarleLin.getInstance().ConfigurationStorageStoreUserAccount(EngineStandIn.KEY, st.sipUser, st.sipPassword);
    }
    if (EngineStandIn.applicationType() == IConfigurationStorage.ApplicationType.SipGo.getId())
    {
      EngineStandIn.startLogon(sUserName);
    }
    return 0;
  }

  /**
   * The address book, asked for after logon: contacts whose number belongs to another account
   * are reported as VoIP client contacts.
   */
  @Implementation
  protected void SetContactList(String[] arrUri, String[] arrName, int iContactCount)
  {
    EngineStandIn.State st = EngineStandIn.s();
    int count = Math.min(iContactCount, arrUri == null ? 0 : arrUri.length);
    st.contactUris = new String[count];
    for (int i = 0; i < count; i++)
    {
      st.contactUris[i] = arrUri[i];
    }
    for (final EngineStandIn.Account other : st.accounts.values())
    {
      if (other == st.current)
      {
        continue;
      }
      final List<String> numbers = new ArrayList<String>();
      final List<Integer> types = new ArrayList<Integer>();
      for (UserAccount.PhoneInfo info : other.numbers)
      {
        for (String uri : st.contactUris)
        {
          String number = uri != null && uri.startsWith("tel:") ? uri.substring(4) : uri;
          if (other.isVerified(info.phoneNr) && EngineStandIn.numberKey(number).equals(EngineStandIn.numberKey(info.phoneNr)))
          {
            numbers.add(info.phoneNr);
            types.add(info.phoneNrType.getId());
            break;
          }
        }
      }
      if (!numbers.isEmpty())
      {
        EngineStandIn.post(new Runnable()
        {
          @Override
          public void run()
          {
            int[] typeIds = new int[types.size()];
            for (int i = 0; i < typeIds.length; i++)
            {
              typeIds[i] = types.get(i);
            }
            CGarleLin.getInstance().UserAccountVoipClientContact(other.userName, "", "", other.email, numbers.size(),
              numbers.toArray(new String[0]), typeIds);
          }
        });
      }
    }
  }

  @Implementation
  protected int GetWxxProductNumber()
  {
    EngineStandIn.Account account = EngineStandIn.s().current;
    return account == null ? 0 : account.wxxProduct;
  }

  @Implementation
  protected Boolean GetWxxProductNr(IUserAccount.WxxProduct wxxProduct)
  {
    EngineStandIn.Account account = EngineStandIn.s().current;
    if (account == null)
    {
      return Boolean.FALSE;
    }
    wxxProduct.wxxProductNr = account.wxxProduct;
    return Boolean.TRUE;
  }

  @Implementation
  protected int GetMobileTopUpUrl(String sUserName, int[] arrSystemReference)
  {
    return requestUrl(arrSystemReference, "topup", sUserName);
  }

  @Implementation
  protected int GetAutoLoginUrl(int[] arrSystemReference)
  {
    EngineStandIn.Account account = EngineStandIn.s().current;
    return requestUrl(arrSystemReference, "autologin", account == null ? "" : account.userName);
  }

  /**
   * A page of the service for the logged-on user, on the local server the run set (result code 0);
   * without one the request fails (result code 1) and the app falls back.
   */
  private static int requestUrl(int[] arrSystemReference, String page, String userName)
  {
    if (!EngineStandIn.loggedOn())
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    final int port = EngineStandIn.s().urlPort;
    final String url = String.format(Locale.US, "http://127.0.0.1:%d/%s?user=%s", port, page, userName);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().UserAccountGetAutoLoginUrlResult(ref, port > 0 ? 0 : 1, port > 0 ? url : "");
      }
    });
    return 0;
  }

  @Implementation
  protected void CancelGetUrl(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  @Implementation
  protected int GetProviderList(int[] arrSystemReference)
  {
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        List<EngineStandIn.Provider> providers = EngineStandIn.s().providers;
        int count = providers.size();
        int[] wxxProducts = new int[count];
        int[] brands = new int[count];
        int[] products = new int[count];
        String[] labels = new String[count];
        for (int i = 0; i < count; i++)
        {
          wxxProducts[i] = providers.get(i).wxxProduct;
          brands[i] = providers.get(i).brand;
          products[i] = providers.get(i).product;
          labels[i] = providers.get(i).label;
        }
        CGarleLin.getInstance().UserAccountProviderListResult(ref, count, wxxProducts, brands, products, labels);
      }
    });
    return 0;
  }

  @Implementation
  protected void CancelGetProviderList(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  @Implementation
  protected int GetSIPProviderList(int[] arrSystemReference)
  {
    final int ref = EngineStandIn.newRef(arrSystemReference);
    final String[] names = EngineStandIn.s().sipProviders.toArray(new String[0]);
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().UserAccountSIPProviderListResult(ref, names);
      }
    });
    return 0;
  }

  @Implementation
  protected UserAccount.PhoneNumberInfo GetPhoneNumberInfo()
  {
    UserAccount.PhoneNumberInfo info = new UserAccount.PhoneNumberInfo();
    EngineStandIn.Account account = EngineStandIn.s().current;
    if (account != null)
    {
      info.VoipInNr = account.voipInNumber;
      for (UserAccount.PhoneInfo number : account.numbers)
      {
        info.phoneVerifyInfoList.add(new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(number.phoneNrType, number.phoneNr),
          account.isVerified(number.phoneNr)));
      }
    }
    return info;
  }

  /**
   * Replaces the account's numbers; a number verified before stays verified.
   */
  @Implementation
  protected int SetPhoneNrInfo(int iPhoneNrCount, int[] arrPhoneNrType, String[] arrPhoneNr)
  {
    EngineStandIn.Account account = EngineStandIn.s().current;
    if (account == null)
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    account.numbers.clear();
    for (int i = 0; i < iPhoneNrCount; i++)
    {
      account.addNumber(UserAccount.PhoneNumberType.parse(arrPhoneNrType[i]), arrPhoneNr[i], false);
    }
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().UserAccountPhoneNumberListUpdated();
      }
    });
    return 0;
  }

  /** An empty number clears the caller id. */
  @Implementation
  protected int SetCli(String sPhoneNr, boolean bWithPin)
  {
    EngineStandIn.Account account = EngineStandIn.s().current;
    if (account == null)
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    account.callerId = sPhoneNr == null || sPhoneNr.isEmpty() ? null : sPhoneNr;
    return 0;
  }

  @Implementation
  protected UserAccount.Cli GetCallerId()
  {
    EngineStandIn.Account account = EngineStandIn.s().current;
    return account == null || account.callerId == null ? null : new UserAccount.Cli(account.callerId);
  }

  @Implementation
  protected void RegistrationResult(int iError, byte[] barrHttpResultData, int iHttpResultFileSize)
  {
  }

  /**
   * The service creates the account when the user name is free and well formed and the password
   * good enough; the new account is then stored and logged on.
   */
  @Implementation
  protected void CreateMVUser(final int iWxxProduct, final int iProduct, final int iBrand, final String sUserName,
    final String sPassword, final int iCountryId, final String sEmail, final String sMobileNumber)
  {
    EngineStandIn.post(new Runnable()
    {
      @Override
      public void run()
      {
        int error = 0;
        if (sUserName == null || !sUserName.matches("[A-Za-z0-9._-]{3,32}"))
        {
          error = 2012;
        }
        else if (EngineStandIn.getAccount(sUserName) != null)
        {
          error = 2013;
        }
        else if (sPassword == null || sPassword.length() < 6)
        {
          error = 2100;
        }
        else if (sPassword.length() > 32)
        {
          error = 2101;
        }
        else if (sPassword.equalsIgnoreCase(sUserName))
        {
          error = 2103;
        }
        if (error != 0)
        {
          CGarleLin.getInstance().UserAccountCreateAccountResult(EngineStandIn.TCP, false, error, 0);
          return;
        }
        EngineStandIn.State st = EngineStandIn.s();
        EngineStandIn.Account account = EngineStandIn.addAccount(sUserName, sPassword, st.newAccountBalance);
        account.wxxProduct = iWxxProduct;
        account.product = iProduct;
        account.brand = iBrand;
        account.countryId = iCountryId;
        account.email = sEmail == null ? "" : sEmail;
        if (sMobileNumber != null && !sMobileNumber.isEmpty())
        {
          account.addNumber(UserAccount.PhoneNumberType.Mobile, sMobileNumber, false);
        }
        CGarleLin.getInstance().UserAccountCreateAccountResult(EngineStandIn.TCP, true, 0, 0);
        st.sipUser = sUserName;
        st.sipPassword = sPassword;
        CGarleLin.getInstance().ConfigurationStorageStoreUserAccount(EngineStandIn.KEY, sUserName, sPassword);
        EngineStandIn.startLogon(sUserName);
      }
    });
  }

  @Implementation
  protected int SendFeedBack(int[] arrSystemReference, String sName, String sEmail, UserAccount.EIssueType eIssueType,
    String sMessage)
  {
    final int ref = EngineStandIn.newRef(arrSystemReference);
    final boolean valid = sMessage != null && !sMessage.trim().isEmpty();
    if (valid)
    {
      EngineStandIn.s().feedback.add(String.format(Locale.US, "%s <%s> %s: %s", sName, sEmail, eIssueType, sMessage));
    }
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        if (valid)
        {
          CGarleLin.getInstance().UserAccountSendFeedbackOk(ref);
        }
        else
        {
          CGarleLin.getInstance().UserAccountSendFeedbackError(ref, 1);
        }
      }
    });
    return 0;
  }

  @Implementation
  protected void CancelSendFeedback(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  /** No product can be bought in the app: the list comes back empty. */
  @Implementation
  protected int GetAllowedInAppProducts(int[] arrSystemReference)
  {
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().UserAccountAllowedInAppProductsResult(ref, true, new String[0], new int[0]);
      }
    });
    return 0;
  }

  @Implementation
  protected void CancelGetAllowedInAppProducts(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  @Implementation
  protected boolean IsFeatureEnabled(int iFeature)
  {
    return EngineStandIn.s().features.contains(iFeature);
  }

  @Implementation
  protected void updateOutboxStatus(int iMessageStatusId, long lMessageStatusCreatedTimestamp,
    IUserAccount.OutboxStatus eOutboxStatus)
  {
    EngineStandIn.s().outbox.put(iMessageStatusId, eOutboxStatus);
  }

  @Implementation
  protected int startGetAllowedAnonymousCallerIdRequest(int[] arrSystemReference)
  {
    final EngineStandIn.Account account = EngineStandIn.s().current;
    if (account == null)
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().UserAccountGetAllowedAnonymousCallerIdRequestSuccess(ref, account.anonymousCallerIdAllowed);
      }
    });
    return 0;
  }

  @Implementation
  protected void cancelGetAllowedAnonymousCallerIdRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  /** SMS, phone call and "have a code" always; the SIM check while a verification line is free. */
  @Implementation
  protected int startGetAllowedVerificationTypesRequest(int[] arrSystemReference, final String sPhoneNr)
  {
    if (!EngineStandIn.loggedOn())
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    final boolean autoVerify = EngineStandIn.s().autoVerifyLine != null;
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        if (!EngineStandIn.isValidNumber(sPhoneNr))
        {
          CGarleLin.getInstance().UserAccountGetAllowedVerificationTypesRequestFailed(ref, EngineStandIn.RC_SYSTEM_ERROR);
          return;
        }
        VerificationType[] types = new VerificationType[] {
          new VerificationType(VerificationType.VerifyType.tpSms.getId(), true),
          new VerificationType(VerificationType.VerifyType.tpNarrator.getId(), true),
          new VerificationType(VerificationType.VerifyType.tpHaveCode.getId(), true),
          new VerificationType(VerificationType.VerifyType.tpAutoVerify.getId(), autoVerify) };
        CGarleLin.getInstance().UserAccountGetAllowedVerificationTypesRequestSuccess(ref, types.length, types);
      }
    });
    return 0;
  }

  @Implementation
  protected void cancelGetAllowedVerificationTypesRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  /** The service gives a line to call from the phone; the call's caller id is then verified. */
  @Implementation
  protected int startAutoVerificationRequest(int[] arrSystemReference)
  {
    if (!EngineStandIn.loggedOn())
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        EngineStandIn.State st = EngineStandIn.s();
        if (st.autoVerifyLine == null)
        {
          CGarleLin.getInstance().UserAccountAutoVerificationRequestFailed(ref, EngineStandIn.RC_NO_FREE_LINENUMBER);
          return;
        }
        st.autoVerifyStarted = true;
        CGarleLin.getInstance().UserAccountAutoVerificationRequestSuccess(ref, st.autoVerifyLine);
      }
    });
    return 0;
  }

  @Implementation
  protected void cancelAutoVerificationRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  /**
   * After the phone called the verification line: the number it called from is verified and
   * joins the account's numbers.
   */
  @Implementation
  protected int startCallEndAutoVerificationRequest(int[] arrSystemReference, final String sPhoneNr)
  {
    if (!EngineStandIn.loggedOn())
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        EngineStandIn.State st = EngineStandIn.s();
        String caller = EngineStandIn.simNumber();
        boolean called = st.autoVerifyStarted && st.autoVerifyLine != null
          && EngineStandIn.numberKey(sPhoneNr).equals(EngineStandIn.numberKey(st.autoVerifyLine));
        if (st.current == null || !called || !EngineStandIn.isValidNumber(caller))
        {
          CGarleLin.getInstance().UserAccountCallEndAutoVerificationRequestFailed(ref, sPhoneNr, EngineStandIn.RC_UNKNOWN);
          return;
        }
        st.autoVerifyStarted = false;
        st.current.addNumber(UserAccount.PhoneNumberType.Mobile, caller, true);
        CGarleLin.getInstance().UserAccountCallEndAutoVerificationRequestSuccess(ref, caller);
        CGarleLin.getInstance().UserAccountPhoneNumberListUpdated();
      }
    });
    return 0;
  }

  @Implementation
  protected void cancelCallEndAutoVerificationRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  @Implementation
  protected int startCancelAutoVerificationRequest(int[] arrSystemReference, String sPhoneNr)
  {
    if (!EngineStandIn.loggedOn())
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.s().autoVerifyStarted = false;
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().UserAccountCancelAutoVerificationRequestSuccess(ref);
      }
    });
    return 0;
  }

  @Implementation
  protected void cancelCancelAutoVerificationRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  /** A code is sent by SMS to the number (kept by the stand-in, where a run reads it). */
  @Implementation
  protected int startSmsVerificationRequest(int[] arrSystemReference, final String sPhoneNr)
  {
    return startCodeRequest(arrSystemReference, sPhoneNr, true);
  }

  @Implementation
  protected void cancelSmsVerificationRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  /** The number is called and a code read out (kept by the stand-in, where a run reads it). */
  @Implementation
  protected int startNarratorVerificationRequest(int[] arrSystemReference, String sPhoneNr)
  {
    return startCodeRequest(arrSystemReference, sPhoneNr, false);
  }

  @Implementation
  protected void cancelNarratorVerificationRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }

  private static int startCodeRequest(int[] arrSystemReference, final String sPhoneNr, final boolean bySms)
  {
    if (!EngineStandIn.loggedOn())
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        EngineStandIn.Account account = EngineStandIn.s().current;
        int failure = 0;
        if (account == null || !EngineStandIn.isValidNumber(sPhoneNr))
        {
          failure = EngineStandIn.RC_SYSTEM_ERROR;
        }
        else if (account.isVerified(sPhoneNr))
        {
          failure = EngineStandIn.RC_ALREADY_VERIFIED;
        }
        if (failure == 0)
        {
          EngineStandIn.issueCode(sPhoneNr);
        }
        if (bySms)
        {
          if (failure == 0)
          {
            CGarleLin.getInstance().UserAccountSmsVerificationRequestSuccess(ref, CODE_EXPRESSION);
          }
          else
          {
            CGarleLin.getInstance().UserAccountSmsVerificationRequestFailed(ref, failure);
          }
        }
        else
        {
          if (failure == 0)
          {
            CGarleLin.getInstance().UserAccountNarratorVerificationRequestSuccess(ref);
          }
          else
          {
            CGarleLin.getInstance().UserAccountNarratorVerificationRequestFailed(ref, failure);
          }
        }
      }
    });
    return 0;
  }

  /**
   * The code sent for the number verifies it (it joins the account's numbers when it is not
   * there yet); any other code is refused.
   */
  @Implementation
  protected int startValidateVerificationRequest(int[] arrSystemReference, final String sPhoneNr,
    final String sVerificationCode)
  {
    if (!EngineStandIn.loggedOn())
    {
      return EngineStandIn.NOT_LOGGED_ON;
    }
    final int ref = EngineStandIn.newRef(arrSystemReference);
    EngineStandIn.answer(ref, new Runnable()
    {
      @Override
      public void run()
      {
        EngineStandIn.State st = EngineStandIn.s();
        String key = EngineStandIn.numberKey(sPhoneNr);
        String code = st.codes.get(key);
        if (st.current == null || code == null || sVerificationCode == null || !code.equals(sVerificationCode.trim()))
        {
          CGarleLin.getInstance().UserAccountVerificationValidationRequestFailed(ref, EngineStandIn.RC_INVALID_CODE);
          return;
        }
        st.codes.remove(key);
        UserAccount.PhoneInfo known = st.current.findNumber(sPhoneNr);
        st.current.addNumber(known == null ? UserAccount.PhoneNumberType.Mobile : known.phoneNrType, sPhoneNr, true);
        CGarleLin.getInstance().UserAccountVerificationValidationRequestSuccess(ref);
        CGarleLin.getInstance().UserAccountPhoneNumberListUpdated();
      }
    });
    return 0;
  }

  @Implementation
  protected void cancelValidateVerificationRequest(int iSystemReference)
  {
    EngineStandIn.cancel(iSystemReference);
  }
}
