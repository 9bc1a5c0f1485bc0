/*
 * Connects Java to the GarleLin native library through one lazily created object that holds
 * fifteen handler interfaces, all set together by Init. Its public methods either forward events,
 * with their arguments converted where needed, to the matching handler, or answer queries from
 * Android Build values, system properties, audio settings and the stored configuration. Most
 * forwarders take the CLock pair and a Tracer scope and release both in finally, so a throwing
 * handler still unlocks. When a query yields structured data, the method fills a Java holder from
 * a handler and pushes the values back through a private native set...Result method instead of
 * returning them. Init must run before the forwarders are used, because the handler fields are
 * null until then. Only SmsResult, the two LocalAccess results and UserAccountGetWxxProductNumber
 * check for a missing handler.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CAccount;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CApplicationInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CProxyAddress;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CSetting;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CWellKnownAddress;
import GarleLin.Connections.IConnections;
import GarleLin.Crashlytics.CCrashlyticsInterface;
import GarleLin.Crypto.Crypto;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.IP2P.SessionResult;
import GarleLin.P2P.IP2P.SessionType;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.CallInformation;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.IUserAccount.ConnectionType;
import GarleLin.UserAccount.IUserAccount.LocationResult;
import GarleLin.UserAccount.IUserAccount.UserState;
import GarleLin.UserAccount.VerificationType;
import GarleLin.UserAlert.IUserAlert;

import android.annotation.TargetApi;
import android.os.Build;

import app.callcontrol.DialogBuilder;
import app.core.log.TraceWriter;
import app.core.log.Logger;
import app.core.log.Tracer;
import app.audio.AudioFocusManager;
import app.audio.AudioSettings;

import solredor.MobileVoip.services.CrashLogger;
import solredor.SmartVoip.R;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shared.MobileVoip.MobileApplication;

/**
 * Cannot be created from outside, so the handler fields set by Init are shared by every caller
 * that goes through getInstance.
 */
public class CGarleLin
{
  /**
   * Runs once, when the class is first initialized, so the native library is bound before any
   * native method here can run, such as Init or the set...Result calls. If the library cannot be
   * found, System.loadLibrary throws UnsatisfiedLinkError and class initialization fails.
   */
  static
  {
    System.loadLibrary("GarleLin");
  }
  /**
   * Stays null until the first getInstance call and then keeps the one object for the life of the
   * class.
   */
  private static CGarleLin instance = null;
  /**
   * Read only through getFrameworkReference. No Java code in this class assigns it, so from this
   * class alone it keeps the int default of 0.
   */
  private int frameworkReference;
  /**
   * This and the handler fields below are null until Init stores them. Forwarders dereference
   * their handler directly unless noted, so a call made before Init throws NullPointerException;
   * the locked ones still release the CLock pair in finally.
   */
  private ICallControl callControl;
  private IConnections connections;
  private IUserAlert userAlert;
  private IConfigurationStorage configurationStorage;
  private IMedia media;
  /**
   * UserAccountGetWxxProductNumber also reads this field and returns 0 while it is null instead of
   * throwing.
   */
  private IUserAccount userAccount;
  private IP2P p2p;
  private IChat chat;
  private IStorage storage;
  private ICharge charge;
  private IPhone2PhoneControl phone2PhoneControl;
  /**
   * One of the few handlers checked for null before use, so an SMS result that arrives with no
   * handler set is only traced.
   */
  private ISms sms;
  /**
   * Checked for null in both LocalAccess result methods, so results arriving without a handler are
   * traced and dropped.
   */
  private ILocalAccess localAccess;
  private ITest test;
  private INotiboxMessage notiboxMessage;

  /**
   * Private so that getInstance is the only way to obtain an object of this class.
   */
  private CGarleLin()
  {
  }

  /**
   * Creates the object on the first call and returns the same reference on every later call, so
   * handlers stored by Init are visible through every caller's reference.
   */
  public static CGarleLin getInstance()
  {
    if (instance == null)
    {
      instance = new CGarleLin();
    }

    return instance;
  }

  public int getFrameworkReference()
  {
    return frameworkReference;
  }

  /**
   * Traces the three charge figures and the interval, then hands them unchanged and in the same
   * order to callControl.Charge.
   */
  public void CallControlCharge(int iSystemReference,
    long lSetupCharge,
    long lTariff,
    int iTariffInterval)
  {
    // The lock is taken before Tracer.enter and released after Tracer.leave, so the trace scope
    // nests inside the locked region; the locked methods below keep this same order.
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "CallcontrolCharge - iSystemReference=%d, SetupCharge=%d Tariff=%d TariffInterval=%d",
        iSystemReference,
        lSetupCharge,
        lTariff,
        iTariffInterval);

      callControl.Charge(iSystemReference,
        lSetupCharge,
        lTariff,
        iTariffInterval);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The trace tags the total with mcents and the duration with ms, but both values reach
   * callControl.TotalCharge without conversion. They are forwarded even when bValidTotalCharge is
   * false, so the handler must check the flag.
   */
  public void CallControlTotalCharge(int iSystemReference,
    boolean bValidTotalCharge,
    long lTotalCharge,
    int iDuration)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "CallcontrolTotalCharge - iSystemReference=%d, bValidTotalCharge=%s, TotalCharge=%d (mcents) Duration=%d ms",
        iSystemReference,
        bValidTotalCharge ? "true" : "false",
        lTotalCharge,
        iDuration);

      callControl.TotalCharge(iSystemReference,
        bValidTotalCharge,
        lTotalCharge,
        iDuration);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Only the system reference is passed on; the handler identifies the call by it.
   */
  public void CallcontrolConnected(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "CallcontrolConnected - iSystemReference=%d",
        iSystemReference);

      callControl.Connected(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * sInformation is forwarded to the handler but kept out of the trace, which logs only the
   * reference and end cause.
   */
  public void CallcontrolEnd(int iSystemReference,
    int iEndCause,
    String sInformation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d",
        iSystemReference,
        iEndCause);

      callControl.End(iSystemReference,
        iEndCause, sInformation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same lock-and-trace wrapper as the other call-control forwarders, passing only the reference
   * to callControl.Ringing.
   */
  public void CallcontrolRinging(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "CallcontrolRinging - iSystemReference=%d",
        iSystemReference);

      callControl.Ringing(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Unlike the call-control forwarders, the two charge-info methods call the handler with no CLock
   * pair and no trace scope.
   */
  public void ChargeInfoFailed(int iSystemReference)
  {
    charge.IChargeInfoFailed(iSystemReference);
  }

  /**
   * Setup charge, tariff and tariff interval reach charge.IChargeInfoSuccess in the order they
   * arrive, with no conversion.
   */
  public void ChargeInfoSuccess(int iSystemReference,
    long lSetupCharge,
    long lTariff,
    int iTariffInterval)
  {
    charge.IChargeInfoSuccess(iSystemReference,
      lSetupCharge,
      lTariff,
      iTariffInterval);
  }

  /**
   * Each conversation is traced through its ToString before the handler sees the array. A null
   * array or a null element throws NullPointerException in that loop, so the handler is never
   * called, while finally still unlocks.
   */
  public void ChatAllConversationsResult(int iUserReference,
    Conversation[] arrConversation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatAllConversationsResult - UserReference=%d", iUserReference);

      // Writes one debug line per element, so the trace grows with the size of the result.
      for(int i = 0; i < arrConversation.length; i++)
      {
        Tracer.debug(this, "Elem:%d ->%s", i, arrConversation[i].ToString());
      }

      chat.IChatAllConversations(iUserReference, arrConversation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards the boolean outcome of a delete-conversation request for iUserReference; the boolean
   * is traced as the text true or false.
   */
  public void ChatDeleteConversationResult(int iUserReference,
    boolean bResult)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatDeleteConverationResult - UserReference=%d Result=%s", iUserReference, bResult ? "true" : "false");

      chat.IChatDeleteConverationResult(iUserReference, bResult);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same shape as the delete-conversation forwarder, for the outcome of deleting a single message.
   */
  public void ChatDeleteMessageResult(int iUserReference,
    boolean bResult)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatDeleteMessageResult - UserReference=%d Result=%s", iUserReference, bResult ? "true" : "false");

      chat.IChatDeleteMessageResult(iUserReference, bResult);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Count and success flag are forwarded together; the handler receives iCount even when bResult
   * is false.
   */
  public void ChatGetUnreadMessageCountResult(int iUserReference,
    boolean bResult,
    int iCount)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatGetUnreadMessageCountResult - UserReference=%d Result=%s Count=%d", iUserReference, bResult ? "true" : "false", iCount);

      chat.IChatGetUnreadMessageCountResult(iUserReference, bResult, iCount);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Both mesInfo and mesData are turned into strings for the trace before forwarding, so neither
   * may be null. The two queue flags are passed on unchanged.
   */
  public void ChatMessage(MessageInfo mesInfo,
    MessageData mesData,
    boolean bQueued,
    boolean bQueuedfirst)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatMessage - MesInfo=%s MessageData=%s queued=%s queuedfirst=%s", mesInfo.ToString(), mesData.ToString(), bQueued ? "true" : "false", bQueuedfirst ? "true" : "false");

      chat.IChatMessage(mesInfo, mesData, bQueued, bQueuedfirst);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The six timestamp parts arrive as separate ints and are combined into one UtcDate, in year,
   * month, day, hour, minute, second order, before chat.IChatMessageDelivered is called.
   */
  public void ChatMessageDelivered(long i64UniqueReference,
    int iTimestampYear,
    int iTimestampMonth,
    int iTimestampDay,
    int iTimestampHour,
    int iTimestampMinute,
    int iTimestampSecond)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatMessageDelivered - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d",
        i64UniqueReference,
        iTimestampYear,
        iTimestampMonth,
        iTimestampDay,
        iTimestampHour,
        iTimestampMinute,
        iTimestampSecond);

      chat.IChatMessageDelivered(i64UniqueReference, new UtcDate(iTimestampYear, iTimestampMonth, iTimestampDay, iTimestampHour, iTimestampMinute, iTimestampSecond));
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same timestamp packing as ChatMessageDelivered, but reports the earlier delivering stage
   * through chat.IChatMessageDelivering.
   */
  public void ChatMessageDelivering(long i64UniqueReference,
    int iTimestampYear,
    int iTimestampMonth,
    int iTimestampDay,
    int iTimestampHour,
    int iTimestampMinute,
    int iTimestampSecond)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatMessageDelivering - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d",
        i64UniqueReference,
        iTimestampYear,
        iTimestampMonth,
        iTimestampDay,
        iTimestampHour,
        iTimestampMinute,
        iTimestampSecond);

      chat.IChatMessageDelivering(i64UniqueReference, new UtcDate(iTimestampYear, iTimestampMonth, iTimestampDay, iTimestampHour, iTimestampMinute, iTimestampSecond));
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Passes the numeric error and its text unchanged; no UtcDate is built because this event
   * carries no timestamp.
   */
  public void ChatMessageDeliveryFailed(long i64UniqueReference,
    int iError,
    String sError)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatMessageDeliveryFailed - i64UniqueReference=%d, eError=%d, sError=%s", i64UniqueReference, iError, sError);

      chat.IChatMessageDeliveryFailed(i64UniqueReference, iError, sError);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Takes an array of references so that one timestamp marks several messages as read. Only the
   * array length is traced, and a null array throws on that length before the handler runs.
   */
  public void ChatMessageRead(long[] i64UniqueReference,
    int iTimestampYear,
    int iTimestampMonth,
    int iTimestampDay,
    int iTimestampHour,
    int iTimestampMinute,
    int iTimestampSecond)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatMessageRead - i64UniqueReferenceSize=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d",
        i64UniqueReference.length,
        iTimestampYear,
        iTimestampMonth,
        iTimestampDay,
        iTimestampHour,
        iTimestampMinute,
        iTimestampSecond);

      chat.IChatMessageRead(i64UniqueReference, new UtcDate(iTimestampYear, iTimestampMonth, iTimestampDay, iTimestampHour, iTimestampMinute, iTimestampSecond));
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * arrMessageData is read at every index of arrMessageInfo in the trace loop, so it must have at
   * least as many entries. A shorter data array throws ArrayIndexOutOfBoundsException before
   * chat.IChatMessagesResult is reached.
   */
  public void ChatMessagesResult(int iUserReference,
    MessageInfo[] arrMessageInfo,
    MessageData[] arrMessageData)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ChatAllConversations - UserReference=%d", iUserReference);

      for(int i = 0; i < arrMessageInfo.length; i++)
      {
        Tracer.debug(this, "Elem:%d ->%s - %s", i, arrMessageInfo[i].ToString(), arrMessageData[i].ToString());
      }

      chat.IChatMessagesResult(iUserReference, arrMessageInfo, arrMessageData);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Builds a path inside the application's cache directory from the name and extension; for
   * example, tone and wav give <cacheDir>/tone.wav. Only the path is computed: no file is created
   * or checked, and no lock is taken.
   */
  public String ConfigurationStorageGetAbsolutePathForResource(String sName,
    String sExtension)
  {
    return new File(MobileApplication.instance.getBaseContext().getCacheDir(), sName + "." + sExtension).getAbsolutePath();
  }

  /**
   * Answered by configurationStorage with no lock or trace.
   */
  public String ConfigurationStorageGetAppLanguage()
  {
    return configurationStorage.IConfigurationStorageGetAppLanguage();
  }

  /**
   * Lets the handler fill a fresh CApplicationInfo, then pushes its fields to the native side
   * through setConfigurationStorageGetApplicationInfoResult instead of returning them.
   */
  public void ConfigurationStorageGetApplicationInfo()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      CApplicationInfo cApplicationInfo = new CApplicationInfo();
      configurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);

      Tracer.debug(this, "cApplicationInfo=%s", cApplicationInfo.toString());
      // eApplicationType and ePlatform must be non-null after the handler returns, because getId
      // is called on both to send them as ints.
      setConfigurationStorageGetApplicationInfoResult(cApplicationInfo.eApplicationType.getId(),
        cApplicationInfo.ePlatform.getId(), cApplicationInfo.iMajor,
        cApplicationInfo.iMinor, cApplicationInfo.iBuild, cApplicationInfo.sApplicationName);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Answered by the application's contacts plugin rather than by configurationStorage, without the
   * CLock pair. MobileApplication.instance and its contactsPlugin must already be set.
   */
  public int ConfigurationStorageGetCountryCode()
  {
    return MobileApplication.instance.contactsPlugin.getSimCountryId();
  }

  /**
   * Reads the JVM os.arch property, which System.getProperty returns as null if it is not defined.
   * The value is traced and returned as is.
   */
  public String ConfigurationStorageGetDeviceInfoCpuArch()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    String sArchitecture;
    try
    {
      sArchitecture = System.getProperty("os.arch");
      Tracer.print("Architecture = %s", sArchitecture);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
    return sArchitecture;
  }

  /**
   * These Build-backed getters return the platform constants directly, with no lock or trace.
   */
  public String ConfigurationStorageGetDeviceInfoFirmware()
  {
    return Build.FINGERPRINT;
  }

  public String ConfigurationStorageGetDeviceInfoManufacturer()
  {
    return Build.MANUFACTURER;
  }

  public String ConfigurationStorageGetDeviceInfoModel()
  {
    return Build.MODEL;
  }

  /**
   * Returns the same os.arch value as ConfigurationStorageGetDeviceInfoCpuArch. The ABI list is
   * computed only for the trace output and is not part of the result.
   */
  public String ConfigurationStorageGetDeviceInfoProcessortType()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    String sArchitecture;
    try
    {
      // Build.SUPPORTED_ABIS exists from SDK level 21, so older devices fall back to the CPU_ABI
      // and CPU_ABI2 pair.
      String sAbi = Build.VERSION.SDK_INT >= 21 ? GetAbiStringLvl21() : GetAbiStringLvL8();
      sArchitecture = System.getProperty("os.arch");
      Tracer.print("Architecture = %s", sArchitecture);
      Tracer.print("ABI          = %s", sAbi);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
    return sArchitecture;
  }

  /**
   * Forwarded to configurationStorage with no lock or trace; the handler's string is returned
   * unchanged.
   */
  public String ConfigurationStorageGetDeviceInfoProximitySensorName()
  {
    return configurationStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
  }

  public String ConfigurationStorageGetDeviceInfoVersion()
  {
    return Build.VERSION.RELEASE;
  }

  /**
   * A null IMEI from the handler becomes an empty string, so callers never receive null. The
   * return value is computed before finally runs, and finally still releases the lock.
   */
  public String ConfigurationStorageGetImeiNumber()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConfigurationStorageGetImeiNumber");
      String sImeiNumber = configurationStorage.IConfigurationStorageGetImeiNumber();
      return sImeiNumber == null ? "" : sImeiNumber;
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns the handler's int as given, with no lock or trace.
   */
  public int ConfigurationStorageGetMsTimestamp()
  {
    return configurationStorage.IConfigurationStorageGetMsTimestamp();
  }

  public String ConfigurationStorageGetOsLanguage()
  {
    return configurationStorage.IConfigurationStorageGetOsLanguage();
  }

  /**
   * On success, pushes the user name and password to the native side through
   * setConfigurationStorageGetUserAccountResult and returns true. On failure nothing is pushed.
   * barrEncryptionKey goes to the handler unchanged.
   */
  public boolean ConfigurationStorageGetUserAccount(
    byte[] barrEncryptionKey)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      CAccount cAccount = new CAccount();

      if(configurationStorage.IConfigurationStorageGetUserAccount(barrEncryptionKey, cAccount))
      {
        // Only the user name is written to the trace; asterisks take the place of the password.
        Tracer.debug(this, "user=" + cAccount.sUserName + ", pass= ********");
        setConfigurationStorageGetUserAccountResult(cAccount.sUserName, cAccount.sPassword);
        return true;
      }
      else
      {
        Tracer.debug(this, "GetUserAccount failed!");
        return false;
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same null-to-empty mapping as ConfigurationStorageGetImeiNumber, so the caller always gets a
   * non-null string.
   */
  public String ConfigurationStorageGetProjectId()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConfigurationStorageGetProjectId");
      String sProjectId = configurationStorage.IConfigurationStorageGetProjectId();
      return sProjectId == null ? "" : sProjectId;
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The number is pushed to native only when the handler reports success. On failure the method
   * returns with nothing pushed, and having no return value, it gives no other signal.
   */
  public void ConfigurationStorageGetUniqueNr()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      CUniqueNr cUniqueNr = new CUniqueNr();

      if(configurationStorage.IConfigurationStorageGetUniqueNr(cUniqueNr))
      {
        Tracer.debug(this, "uniqueNr.sNumber=" + cUniqueNr.sNumber);
        setConfigurationStorageGetUniqueNrResult(cUniqueNr.sNumber);
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Flattens the handler's list of CProxyAddress into three parallel arrays, where index i of each
   * array describes the same proxy, and pushes them with the count. An empty list still succeeds:
   * zero-length arrays and a count of 0 are pushed, and true is returned.
   */
  public boolean ConfigurationStorageLoadProxyIpAddressArray(
    byte[] barrEncryptionKey)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      List<CProxyAddress> arrCProxyAddresses = new ArrayList<CProxyAddress>();

      if(configurationStorage.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, arrCProxyAddresses))
      {
        // All three arrays are sized from the same list, so the count passed along with them
        // always equals their length.
        String sSslServiceNames[] = new String[arrCProxyAddresses.size()];
        String sIpAddresses[] = new String[arrCProxyAddresses.size()];
        int iPortNrs[] = new int[arrCProxyAddresses.size()];

        int iIndex = 0;

        // iIndex advances once per element, keeping the three arrays aligned with the list order.
        for (CProxyAddress i : arrCProxyAddresses)
        {
          sSslServiceNames[iIndex] = i.sSslServiceName;
          sIpAddresses[iIndex] = i.sIpAddress;
          iPortNrs[iIndex] = i.iPortNr;

          Tracer.debug(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", i.sSslServiceName, i.sIpAddress, i.iPortNr);

          iIndex++;
        }

        setConfigurationStorageLoadProxyIpAddressArrayResult(sSslServiceNames, sIpAddresses, iPortNrs, arrCProxyAddresses.size());
        return true;
      }
      else
      {
        Tracer.debug(this, "LoadProxyIpAddressArray: failed!");
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }

    // Reached only when the handler reported failure, because the success path returns from inside
    // the try.
    return false;
  }

  /**
   * Same flattening as the proxy loader but into two arrays (addresses and ports). It runs with no
   * CLock pair and no tracing, and returns false without pushing anything when the handler fails.
   */
  public boolean ConfigurationStorageLoadWellKnownIpAddressArray(
      byte[] barrEncryptionKey, String sServiceName)
  {
    List<CWellKnownAddress> arrCWellKnownAddresses = new ArrayList<CWellKnownAddress>();

    if(configurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sServiceName, arrCWellKnownAddresses))
    {
      String sIpAddresses[] = new String[arrCWellKnownAddresses.size()];
      int iPortNrs[] = new int[arrCWellKnownAddresses.size()];

      int iIndex = 0;

      for (CWellKnownAddress i : arrCWellKnownAddresses)
      {
        sIpAddresses[iIndex] = i.sIpAddress;
        iPortNrs[iIndex] = i.iPortNr;
        iIndex++;
      }

      setConfigurationStorageLoadWellKnownIpAddressArrayResult(sIpAddresses, iPortNrs, arrCWellKnownAddresses.size());
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Places sKey in a CSetting and lets the handler fill sValue. On success it pushes that value
   * through setConfigurationStorageSettingGetResult; false means no value was pushed.
   */
  public boolean ConfigurationStorageSettingGet(byte[] barrEncryptionKey,
    String sKey)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      // barrEncryptionKey.length is read for the trace, so a null key throws NullPointerException
      // before the handler is consulted.
      Tracer.debug(this, "barrEncryptionKey=%s(%d), sKey=%s", barrEncryptionKey, barrEncryptionKey.length, sKey);
      CSetting cSetting = new CSetting();
      cSetting.sKey = sKey;

      if(configurationStorage.IConfigurationStorageSettingGet(barrEncryptionKey, cSetting))
      {
        setConfigurationStorageSettingGetResult(cSetting.sValue);
        return true;
      }
      else
      {
        Tracer.debug(this, "not found sKey=" + sKey);

        return false;
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Writes one key/value pair through the handler. As in SettingGet, the trace reads
   * barrEncryptionKey.length, so a null key throws first. The handler gives no outcome, so none is
   * reported back.
   */
  public void ConfigurationStorageSettingSet(byte[] barrEncryptionKey,
    String sKey,
    String sValue)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", barrEncryptionKey, barrEncryptionKey.length, sKey, sValue);
      CSetting cSetting = new CSetting();
      cSetting.sKey = sKey;
      cSetting.sValue = sValue;
      configurationStorage.IConfigurationStorageSettingSet(barrEncryptionKey, cSetting);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The three arrays are passed through untouched; their lengths are not compared here.
   */
  public void ConfigurationStorageStoreClientSettings(String[] sClientSettingName,
    int[] iClientSettingMajor,
    String[] sClientSettingText)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      configurationStorage.IConfigurationStorageStoreClientSettings(sClientSettingName, iClientSettingMajor, sClientSettingText);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Rebuilds CProxyAddress objects from parallel arrays, using iProxyAddressCount as the size, so
   * each input array needs at least that many entries or ArrayIndexOutOfBoundsException is thrown.
   * The parameters list sIpAddress before sSslServiceName, the reverse of the order in
   * setConfigurationStorageLoadProxyIpAddressArrayResult.
   */
  public void ConfigurationStorageStoreProxyIpAddressArray(
    byte[] barrEncryptionKey,
    String[] sIpAddress,
    String[] sSslServiceName,
    int[] iPortNr,
    int iProxyAddressCount)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      CProxyAddress[] carrCProxyAddresses =
        new CProxyAddress[iProxyAddressCount];

      // A count of 0 stores an empty array; a negative count has already thrown
      // NegativeArraySizeException at the allocation above.
      for (int i = 0; i < iProxyAddressCount; i++)
      {
        carrCProxyAddresses[i] = new CProxyAddress();
        carrCProxyAddresses[i].sSslServiceName = sSslServiceName[i];
        carrCProxyAddresses[i].sIpAddress = sIpAddress[i];
        carrCProxyAddresses[i].iPortNr = iPortNr[i];
        Tracer.debug(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", carrCProxyAddresses[i].sSslServiceName, carrCProxyAddresses[i].sIpAddress, carrCProxyAddresses[i].iPortNr);
      }

      configurationStorage.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, carrCProxyAddresses);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Packs the name and password into a CAccount and returns the handler's success flag; only the
   * user name appears in the trace.
   */
  public boolean ConfigurationStorageStoreUserAccount(
    byte[] barrEncryptionKey,
    String sUserName,
    String sPassword)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StoreUserAccount: sUserName=" + sUserName +
        ", sPassword=********");
      CAccount cAccount = new CAccount();
      cAccount.sPassword = sPassword;
      cAccount.sUserName = sUserName;

      if(configurationStorage.IConfigurationStorageStoreUserAccount(barrEncryptionKey, cAccount))
      {
        return true;
      }
      else
      {
        Tracer.debug(this, "StoreUserAccount failed!");
        return false;
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Counterpart of the proxy store for well-known addresses: the same count-driven array building
   * with two fields, but no CLock pair and no trace.
   */
  public void ConfigurationStorageStoreWellKnownIpAddressArray(
    byte[] barrEncryptionKey,
    String sServiceName,
    String[] sIpAddress,
    int[] iPortNr,
    int iProxyAddressCount)
  {
    CWellKnownAddress[] carrCProxyAddresses =
      new CWellKnownAddress[iProxyAddressCount];

    // Each input array must hold at least iProxyAddressCount entries, as in the proxy store.
    for (int i = 0; i < iProxyAddressCount; i++)
    {
      carrCProxyAddresses[i] = new CWellKnownAddress();
      carrCProxyAddresses[i].sIpAddress = sIpAddress[i];
      carrCProxyAddresses[i].iPortNr = iPortNr[i];
    }

    configurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(
        barrEncryptionKey,
        sServiceName,
        carrCProxyAddresses);
  }

  /**
   * Returns the handler's result for the cancel, unlike the DNS, mail and web-request cancels
   * below, which return nothing.
   */
  public boolean ConnectionsCancelConnection(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsCancelConnection - iSystemReference=%d",
        iSystemReference);

      return connections.IConnectionsCancelConnection(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same wrapper as ConnectionsCancelConnection, but nothing is returned to the caller.
   */
  public void ConnectionsCancelDnsQuery(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsCancelDnsQuery - iSystemReference=%d",
        iSystemReference);

      connections.IConnectionsCancelDnsQuery(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void ConnectionsCancelMail(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsCancelMail - iSystemReference=%d",
        iSystemReference);

      connections.IConnectionsCancelMail(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void ConnectionsCancelWebRequest(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsCancelWebRequest - iSystemReference=%d",
        iSystemReference);

      connections.IConnectionsCancelWebRequest(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns the handler's boolean, which tells only whether the query was started or refused. Any
   * query answer is not part of this return value.
   */
  public boolean ConnectionsDnsQuery(int iSystemReference,
    String sTargetName)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s",
        iSystemReference, sTargetName);

      return connections.IConnectionsDnsQuery(iSystemReference, sTargetName);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns the handler's string unchanged; nothing here splits or checks it.
   */
  public String ConnectionsDnsSystemGetDnsServerIpAddresses()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsDnsSystemGetDnsServerIpAddresses");

      return connections.IConnectionsDnsSystemGetDnsServerIpAddresses();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns the handler's connection type as a raw int, with no mapping to an enum here.
   */
  public int ConnectionsGetCurrentInternetConnectionType()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsGetCurrentInternetConnectionType");

      return connections.IConnectionsGetCurrentInternetConnectionType();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public String ConnectionsGetCurrentNativeCellularNetworkType()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsGetCurrentNativeCellularNetworkType");

      return connections.IConnectionsGetCurrentNativeCellularNetworkType();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The four country and operator getters below differ only in their trace text and in the handler
   * method they call.
   */
  public String ConnectionsGetCurrentNetworkCountryIso()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Return Network Country ISO");

      return connections.IConnectionsGetCurrentNetworkCountryIso();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public String ConnectionsGetCurrentNetworkCountryOperator()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Return Network Country MCC & MNC");

      return connections.IConnectionsGetCurrentNetworkCountryOperator();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public String ConnectionsGetCurrentSimCountryIso()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Return Sim Country ISO");

      return connections.IConnectionsGetCurrentSimCountryIso();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public String ConnectionsGetCurrentSimCountryOperator()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Return Sim Country MCC & MNC");

      return connections.IConnectionsGetCurrentSimCountryOperator();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns whatever the handler gives, including null, under the usual lock and trace scope.
   */
  public String ConnectionsGetCurrentWifiBssid()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Return connected wifi bssid");

      return connections.IConnectionsGetCurrentWifiBssid();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public String ConnectionsGetCurrentWifiSsid()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Return connected wifi ssid");

      return connections.IConnectionsGetCurrentWifiSsid();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns the handler's int unchanged.
   */
  public int ConnectionsGetSignalStrength()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsGetSignalStrength");
      return connections.IConnectionsGetSignalStrength();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwarded under the CLock pair so the answer is read inside the same locked region as the
   * other connection queries.
   */
  public boolean ConnectionsIsAppInBackground()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsIsAppInBackground");
      return connections.IConnectionsIsAppInBackground();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns true from inside the try when data is available. Otherwise it falls through to the
   * false after finally, so both outcomes release the lock.
   */
  public boolean ConnectionsIsDataConnectionAvailable()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      if(connections.IConnectionsIsDataConnectionAvailable())
      {
        Tracer.debug(this,
          "Return data connection available");

        return true;
      }
      else
      {
        Tracer.debug(this,
          "Return no data connection available");
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
    return false;
  }

  public boolean ConnectionsIsRoaming()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Return if device is roaming");

      return connections.IConnectionsIsRoaming();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Sends with no CLock pair and no trace scope. barrData and iDataLength go to the handler
   * together and are not checked against each other here.
   */
  public void ConnectionsSendData(int iSystemReference,
    byte[] barrData,
    int iDataLength)
  {
    connections.IConnectionsSendData(iSystemReference,
      barrData,
      iDataLength);
  }

  /**
   * The recipient, title and full body are written to the trace before the mail request is handed
   * off.
   */
  public boolean ConnectionsStartMail(int iSystemReference,
    String sToAddress,
    String sTitle,
    String sBody)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsStartMail - iSystemReference=%d, toAddress=%s, title=%s, body=%s",
        iSystemReference, sToAddress, sTitle, sBody);

      return connections.IConnectionsStartMail(iSystemReference,
        sToAddress,
        sTitle,
        sBody);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The handler's boolean is returned as is, so false reaches the caller directly.
   */
  public boolean ConnectionsStartSslConnection(int iSystemReference,
    String sTargetAddress,
    int iPortNr,
    String sSSlServiceName)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s",
        iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);

      return connections.IConnectionsStartSslConnection(iSystemReference,
        sTargetAddress,
        iPortNr,
        sSSlServiceName);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same pattern as the SSL start, without a service name.
   */
  public boolean ConnectionsStartTcpConnection(int iSystemReference,
    String sTargetAddress,
    int iPortNr)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
        iSystemReference, sTargetAddress, iPortNr);

      return connections.IConnectionsStartTcpConnection(iSystemReference,
        sTargetAddress,
        iPortNr);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Identical wrapper to the TCP start, forwarding to the UDP handler method.
   */
  public boolean ConnectionsStartUdpConnection(int iSystemReference,
    String sTargetAddress,
    int iPortNr)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d",
        iSystemReference, sTargetAddress, iPortNr);

      return connections.IConnectionsStartUdpConnection(iSystemReference,
        sTargetAddress,
        iPortNr);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Only the reference and URL are traced before the request is handed to the handler.
   */
  public boolean ConnectionsStartWebRequest(int iSystemReference,
    String sUrl)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s",
        iSystemReference, sUrl);

      return connections.IConnectionsStartWebRequest(iSystemReference,
        sUrl);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * When isDomainFrontingEnabled returns false, which the method in this class always does, this
   * returns true at once without touching connections. Otherwise the front-domain array is copied
   * into a list before the handler call.
   */
  public boolean ConnectionsStartWebRequestDomainFrontPost(int iSystemreference,
                                                           boolean ssl,
                                                           String[] sFrontDomainUrls,
                                                           String sHostUrl,
                                                           byte[] sPayload)
  {
    CLock.getInstance().myLock();
    Tracer.enter();
    try
    {
      // The early return still runs finally, so the lock and the trace scope are released.
      if (!isDomainFrontingEnabled())
      {
        return true;
      }

      // Arrays.asList wraps the array and the ArrayList constructor copies it, giving the handler
      // a resizable list; a null sFrontDomainUrls throws NullPointerException here.
      ArrayList<String> lstFrontDomainUrls = new ArrayList<>(Arrays.asList(sFrontDomainUrls));

      Tracer.debug(this, "ConnectionsStartWebRequestDomainFrontPost - iSystemReference=%d, sHostUrl=%s", iSystemreference, sHostUrl);

      return connections.IConnectionsStartWebRequestDomainFrontPost(iSystemreference, ssl, lstFrontDomainUrls, sHostUrl, sPayload);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The payload bytes are not traced; only the reference and URL are.
   */
  public boolean ConnectionsStartWebRequestPost(int iSystemReference,
    String sUrl,
    byte[] barrPayload)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "ConnectionsStartWebRequestPost - iSystemReference=%d, sUrl=%s",
        iSystemReference, sUrl);

      return connections.IConnectionsStartWebRequestPost(iSystemReference,
        sUrl,
        barrPayload);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Joins the two legacy ABI fields with one space; if CPU_ABI2 is empty, the result ends in a
   * space.
   */
  @TargetApi(8)
  public String GetAbiStringLvL8()
  {
    return Build.CPU_ABI + " " + Build.CPU_ABI2;
  }

  /**
   * Builds a space-separated list of Build.SUPPORTED_ABIS in their given order; for example,
   * arm64-v8a and armeabi-v7a give "arm64-v8a armeabi-v7a". An empty array yields an empty string.
   */
  @TargetApi(21)
  public String GetAbiStringLvl21()
  {
    String[] arrAbis = Build.SUPPORTED_ABIS;
    String sAbis = "";

    for(int i = 0; i < arrAbis.length; i++)
    {
      // The first element starts the string, so no leading space appears.
      if(i == 0)
      {
        sAbis = arrAbis[i];
      }
      else
      {
        sAbis = sAbis + " " + arrAbis[i];
      }
    }

    return sAbis;
  }

  /**
   * Stores every handler, then calls the native Init, then the crypto and crash-reporting
   * singletons, all inside the CLock pair. The fields are assigned first so that forwarders used
   * once initialization has begun already have their handlers.
   */
  public void Init(ICallControl callControl,
    IConnections connections,
    IUserAlert userAlert,
    IConfigurationStorage configurationStorage,
    IMedia media,
    IUserAccount userAccount,
    IP2P p2p,
    IChat chat,
    IStorage storage,
    ICharge charge,
    IPhone2PhoneControl phone2PhoneControl,
    ISms sms,
    ILocalAccess localAccess,
    ITest test,
    INotiboxMessage notiboxMessage)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      this.callControl = callControl;
      this.connections = connections;
      this.userAlert = userAlert;
      this.configurationStorage = configurationStorage;
      this.media = media;
      this.userAccount = userAccount;
      this.p2p = p2p;
      this.chat = chat;
      this.storage = storage;
      this.charge = charge;
      this.phone2PhoneControl = phone2PhoneControl;
      this.sms = sms;
      this.localAccess = localAccess;
      this.test = test;
      this.notiboxMessage = notiboxMessage;

      // The int returned by the native Init is not checked here.
      Init();

      // Initialize plugins
      Crypto.getInstance().Init();
      CCrashlyticsInterface.getInstance().Init();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Formats a balance as a symbol, a space and the amount with two decimals. EUR, GBP and USD are
   * matched case-insensitively and become the euro, pound and dollar signs; any other code is kept
   * as given. For example, 12.5f with eur gives "€ 12.50", and 3f with CHF gives "CHF 3.00".
   */
  public String LocalizationFormatSaldo(float fSaldo, String sCurrency)
  {
    // The pattern gives at least one integer digit and exactly two decimals, so 0.5 prints as
    // 0.50. DecimalFormat rounds half-even and uses the default locale's decimal separator.
    DecimalFormat balanceFormat = new DecimalFormat("####0.00");

    // A null sCurrency throws NullPointerException here.
    if(sCurrency.compareToIgnoreCase("EUR") == 0)
    {
      sCurrency = "\u20ac";
    }
    if(sCurrency.compareToIgnoreCase("GBP") == 0)
    {
      sCurrency = "\u00a3";
    }

    // USD is checked only at this point, after the EUR and GBP replacements have had their chance.
    return (sCurrency.compareToIgnoreCase("USD") == 0 ? "$" : sCurrency) + " " + balanceFormat.format(fSaldo);
  }

  /**
   * Forwarded straight to media with no lock or trace.
   */
  public void MediaAudioMethodSwitched(int iAudioMethod)
  {
    media.IMediaAudioMethodSwitched(iAudioMethod);
  }

  /**
   * Answered by CDeviceInfo rather than by the media handler.
   */
  public boolean MediaCpuHasNeonSupport()
  {
    return CDeviceInfo.getInstance().HasNeonSupport();
  }

  public boolean MediaCpuHasVfpSupport()
  {
    return CDeviceInfo.getInstance().HasVfpSupport();
  }

  /**
   * The AudioSettings and AudioFocusManager getters here read the setting directly, with no CLock
   * pair and no trace.
   */
  public boolean MediaEnable16KhzMicSampleRate()
  {
    return AudioSettings.getInstance().isSixteenKhzMicrophone();
  }

  public boolean MediaEnableEchoCanceler()
  {
    return AudioFocusManager.getInstance().isEchoCancelerEnabled();
  }

  /**
   * Uses a trace scope but no CLock pair; finally closes the scope even if the settings read
   * throws.
   */
  public boolean MediaEnableMicRecording()
  {
    Tracer.enter();

    try
    {
      return AudioSettings.getInstance().isMicRecordingEnabled();
    }
    finally
    {
      Tracer.leave();
    }
  }

  /**
   * Passes true to isBoostMicrophoneVolume; the speaker-boost and percentage getters below pass
   * true in the same way.
   */
  public boolean MediaEnableMicrophoneBoost()
  {
    return AudioSettings.getInstance().isBoostMicrophoneVolume(true);
  }

  public boolean MediaEnableSRTP()
  {
    return AudioSettings.getInstance().isSrtpEnabled();
  }

  public boolean MediaEnableSpeakerBoost()
  {
    return AudioSettings.getInstance().isBoostSpeakerVolume(true);
  }

  /**
   * Asks AudioFocusManager with fixed arguments (16000, the SPEAKER route and 0), then logs the
   * answer at info level and returns it after unlocking.
   */
  public boolean MediaEnableSpeakerUpsampling()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    boolean bEnabled;
    try
    {
      bEnabled = AudioFocusManager.getInstance().isUpsamplingEnabled(16000, AudioFocusManager.Route.SPEAKER, 0);
      Tracer.info("MediaEnableSpeakerUpsampling -> SpeakerUpsampling IsEnabled: " + bEnabled);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
    return bEnabled;
  }

  /**
   * Logs through Logger before taking the lock, then reads the setting under the CLock pair; the
   * value is returned after finally has released it.
   */
  public int MediaGetMaxAudioMethodSwitches()
  {
    Logger.info("JAVA_VCCB", "[" + getClass().getName() + "] > MediaGetMaxAudioMethodSwitches");
    CLock.getInstance().myLock();
    Tracer.enter();

    int iMaxSwitches;
    try
    {
      iMaxSwitches = AudioSettings.getInstance().getMaxAudioMethodSwitches();
      Tracer.debug(this, "Retreived MaxAudioMethodSwitches: %d", iMaxSwitches);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
    return iMaxSwitches;
  }

  /**
   * Same pattern as MediaGetMaxAudioMethodSwitches, here for the preferred audio method number.
   */
  public int MediaGetPreferredAudioMethod()
  {
    Logger.info("JAVA_VCCB", "[" + getClass().getName() + "] > MediaGetPreferredAudioMethod");
    CLock.getInstance().myLock();
    Tracer.enter();

    int iAudioMethod;
    try
    {
      iAudioMethod = AudioSettings.getInstance().getPreferredAudioMethod();
      Tracer.debug(this, "Retreived AudioMethod: %d", iAudioMethod);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
    return iAudioMethod;
  }

  public int MediaMicrophoneGainPercentageWanted()
  {
    return AudioSettings.getInstance().getMicrophoneGainPercentage(true);
  }

  /**
   * Runs setupAudioManager first. Then, only for method 1, it sets audio mode 0 and saves 0, so
   * the stored setting matches the mode just applied. No lock is taken.
   */
  public void MediaSetAndroidAudioManager()
  {
    Logger.info("JAVA_VCCB", "[" + getClass().getName() + "] > MediaSetAndroidAudioManager");
    AudioFocusManager.getInstance().setupAudioManager();

    // Audio method 1 is OpenSL ES
    if(AudioSettings.getInstance().getPreferredAudioMethod() == 1)
    {
      Logger.info("JAVA_VCCB", "[" + getClass().getName() + "]> AUDIO_METHOD_OPENSLES used < ");
      AudioFocusManager.getInstance().setAudioMode(0, false);
      AudioSettings.getInstance().saveAudioMode(0);
    }
  }

  /**
   * With bFocus true, requests focus for iStreamType; with false, abandons focus and ignores
   * iStreamType.
   */
  public void MediaSetAudioFocus(int iStreamType, boolean bFocus)
  {
    if(bFocus)
    {
      AudioFocusManager.getInstance().requestAudioFocus(iStreamType);
    }
    else
    {
      AudioFocusManager.getInstance().abandonAudioFocus();
    }
  }

  /**
   * Stores the new method under the CLock pair, so it does not interleave with the locked reads of
   * the same setting.
   */
  public void MediaSetPreferredAudioMethod(int iAudioMethod)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Set AudioMethod to: %d", iAudioMethod);
      AudioSettings.getInstance().setPreferredAudioMethod(iAudioMethod);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Applies to the thread that calls this method. Any Exception from Process.setThreadPriority
   * turns into false instead of propagating.
   */
  public boolean MediaSetThreadAudioPriority()
  {
    try
    {
      // -19 is the urgent audio thread priority
      android.os.Process.setThreadPriority(-19);
      return true;
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  public int MediaSpeakerVolumePercentageWanted()
  {
    return AudioSettings.getInstance().getSpeakerVolumePercentage(true);
  }

  /**
   * Writes the failure to the crash log and Logger and sends an analytics event with sReason as
   * the label and 1 as the value. It optionally shows an alert and always tells callManager, with
   * sReason, that the audio device stopped.
   */
  public void MediaStartAudioFailed(boolean bShowAlert, String sReason)
  {
    CrashLogger.log(getClass().getName()
      + ".MediaStartAudioFailed() > Failed to initialize the audio. You can not hear or speak to the other party. (Show Alert: "
      + bShowAlert + ")");
    Logger.info("JAVA_VCCB", "[" + getClass().getName() + "] > MediaStartAudioFailed() -> showAlert: " + bShowAlert);

    MobileApplication application = MobileApplication.instance;
    // This null check guards only the analytics event; the alert and the callManager step below
    // read MobileApplication.instance directly.
    if(application != null)
    {
      application.getAnalytics().sendEventWithValue(MobileApplication.instance.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
        MobileApplication.instance.getResources().getString(R.string.AnalyticsEventAction_EndCauseSoundProblem),
        sReason, 1L);
    }

    if(bShowAlert)
    {
      // The dialog has a single Ok button with no action attached.
      MobileApplication.instance.dialogManager.showAlertDialog("Audio failure",
        "Failed to initialize the audio device.\nThe call will be ended.", new DialogBuilder.DialogBuilderButtons.DialogButton("Ok", null), null);
    }

    MobileApplication.instance.callManager.onAudioDeviceStopped(sReason);
  }

  /**
   * The three media pass-throughs below call the handler with no CLock pair and no trace.
   */
  public void MediaStartMicrophoneAndSpeaker(int iSampleRate, int iChannels, boolean bFlag)
  {
    media.IMediaStartMicrophoneAndSpeaker(iSampleRate, iChannels, bFlag);
  }

  public void MediaStopMicrophoneAndSpeaker()
  {
    media.IMediaStopMicrophoneAndSpeaker();
  }

  public void MediaStreamPlayoutQuality(int iQuality)
  {
    media.IMediaStreamPlayoutQuality(iQuality);
  }

  /**
   * Forwards the messages under the CLock pair, then counts the array elements after unlocking and
   * logs the total. The logged count comes from walking the array, not from iNotiboxMessagesCount.
   */
  public void NotiboxMessagesResult(
    int iNotiboxMessagesCount,
    NotiboxMessage[] arrNotiboxMessage)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iNotiboxMessagesCount=%d,", iNotiboxMessagesCount);
      notiboxMessage.INotiboxMessagesResult(iNotiboxMessagesCount,
        arrNotiboxMessage);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }

    int iMsgCount = 0;
    // A null array reaches the handler first and then throws NullPointerException here, outside
    // the locked region.
    for (NotiboxMessage msg : arrNotiboxMessage)
    {
      iMsgCount++;
    }

    Logger.debug("NOTIBOX", "TOTAL Push message received: " + iMsgCount);

  }

  /**
   * Reuses the NEON check, so a CPU-intense codec is allowed exactly when MediaCpuHasNeonSupport
   * would return true.
   */
  public boolean P2PAllowCpuIntenseCodec()
  {
    return CDeviceInfo.getInstance().HasNeonSupport();
  }

  /**
   * Session type and result arrive as ints and are converted with SessionType.parse and
   * SessionResult.parse before the handler sees them; the trace shows the raw ints.
   */
  public void P2PCallStatistics(int iSessionType,
    String sOtherInformation,
    String sOtherPartyName,
    int iSessionResult)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iSessionResult=%d",
        iSessionType, sOtherInformation, sOtherPartyName, iSessionResult);

      p2p.IP2PCallStatistics(
        SessionType.parse(iSessionType),
        sOtherInformation,
        sOtherPartyName,
        SessionResult.parse(iSessionResult));
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Converts both the session type and the result code before forwarding; sInformation is passed
   * through unchanged.
   */
  public void P2PEndSession(int iSystemReference,
    int iSessionType,
    String sOtherParty,
    int iResult,
    String sInformation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iResult=%d, sInformation=%s",
        iSystemReference, iSessionType, sOtherParty, iResult, sInformation);

      p2p.IP2PEndSession(
        iSystemReference,
        SessionType.parse(iSessionType),
        sOtherParty,
        SessionResult.parse(iResult),
        sInformation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Only the session type is converted; the other party text, name and information strings are
   * forwarded as given.
   */
  public void P2PIncommingSession(int iSystemReference,
    int iSessionType,
    String sOtherInformation,
    String sOtherPartyName,
    String sInformation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s",
        iSystemReference,
        iSessionType,
        sOtherInformation,
        sOtherPartyName,
        sInformation);

      p2p.IP2PIncommingSession(iSystemReference,
        SessionType.parse(iSessionType),
        sOtherInformation,
        sOtherPartyName,
        sInformation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The session type is parsed before forwarding, as in the other P2P session events.
   */
  public void P2PSessionAccepted(int iSystemReference,
    int iSessionType,
    String sOtherInformation,
    String sInformation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s",
        iSystemReference,
        iSessionType,
        sOtherInformation,
        sInformation);

      p2p.IP2PSessionAccepted(iSystemReference,
        SessionType.parse(iSessionType),
        sOtherInformation,
        sInformation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same conversion and trace pattern as P2PSessionAccepted, for the alerting stage.
   */
  public void P2PSessionAlerting(int iSystemReference,
    int iSessionType,
    String sOtherInformation,
    String sInformation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s",
        iSystemReference,
        iSessionType,
        sOtherInformation,
        sInformation);

      p2p.IP2PSessionAlerting(iSystemReference,
        SessionType.parse(iSessionType),
        sOtherInformation,
        sInformation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The error stays a raw int; only the session type is parsed into an enum.
   */
  public void P2PSessionError(int iSystemReference,
    int iSessionType,
    String sOtherInformation,
    int iError,
    String sErrorString)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iError=%d, sErrorString=%s",
        iSystemReference,
        iSessionType,
        sOtherInformation,
        iError,
        sErrorString);

      p2p.IP2PSessionError(iSystemReference,
        SessionType.parse(iSessionType),
        sOtherInformation,
        iError,
        sErrorString);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards the server information string with the parsed session type.
   */
  public void P2PSessionServerInformation(int iSystemReference,
    int iSessionType,
    String sOtherInformation,
    String sServerInformation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s",
        iSystemReference,
        iSessionType,
        sOtherInformation,
        sServerInformation);

      p2p.IP2PSessionServerInformation(
        iSystemReference,
        SessionType.parse(iSessionType),
        sOtherInformation,
        sServerInformation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Parses the end cause and end location into IPhone2PhoneControl.EndCause and EndLocation values
   * before forwarding.
   */
  public void Phone2PhoneControlCallEnd(int iSystemReference,
                                        int iEndCause,
                                        int iEndLocation)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Phone2PhoneControlCallEnd - SystemReference=%d, iEndCause, iEndLocation", iSystemReference, iEndCause, iEndLocation);

      phone2PhoneControl.IPhone2PhoneControlCallEnd(iSystemReference, IPhone2PhoneControl.EndCause.parse(iEndCause), IPhone2PhoneControl.EndLocation.parse(iEndLocation));
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Packs fourteen values, seven per party in the same order for A and B (number, state, connected
   * seconds, charge-valid flag, setup, tariff and interval), into one CallInformation for the
   * handler.
   */
  public void Phone2PhoneControlCallUpdate(int iSystemReference,
                                           String sANr,
                                           int iAState,
                                           int iAConnectedSecs,
                                           boolean bAChargeValid,
                                           long lASetup,
                                           long lATarif,
                                           int iAInterval,
                                           String sBNr,
                                           int iBState,
                                           int iBConnectedSecs,
                                           boolean bBChargeValid,
                                           long lBSetup,
                                           long lBTarif,
                                           int iBInterval)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "Phone2PhoneControlCallUpdate - SystemReference=%d, sANr=%s, iAState=%d, iAConnectedSecs=%d, bAChargeValid=%s, lASetup=%d, lATarif=%d, lAInterval=%d, sBNr=%s, iBState=%d, iBConnectedSecs=%d, bBChargeValid=%s, lBSetup=%d, lBTarif=%d, lBInterval=%d",
        iSystemReference, sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);

      CallInformation callInformation = new CallInformation(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval,
        sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);

      phone2PhoneControl.IPhone2PhoneControlCallUpdate(iSystemReference, callInformation);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Parses the result into ISms.SmsResult only when an sms handler is set; otherwise the call is
   * traced and dropped.
   */
  public void SmsResult(int iSystemReference,
                        int iSmsResult,
                        String sOptionsResultString)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "SmsResult - iSystemReference=%d, iSmsResult=%d, sOptionsResultString=%s", iSystemReference, iSmsResult, sOptionsResultString);

      if(sms != null)
      {
        sms.ISmsResult(iSystemReference, ISms.SmsResult.parse(iSmsResult), sOptionsResultString);
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards the cancel for iSystemReference to storage under the usual wrapper.
   */
  public void StorageCancel(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageCancel - SystemReference=%d", iSystemReference);

      storage.IStorageCancel(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Callers pass the system reference last, but the handler receives it first, followed by the
   * user name. The storage forwarders below that take a user name all reorder their arguments this
   * way.
   */
  public void StorageDeleteConversation(String sUserName,
                                        String sOtherParty,
                                        int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageDeleteConversation - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);

      storage.IStorageDeleteConversation(iSystemReference, sUserName, sOtherParty);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The message reference is a long and reaches the handler after the system reference and user
   * name.
   */
  public void StorageDeleteMessage(String sUserName,
                                   long lMessageReference,
                                   int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageDeleteMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, lMessageReference, iSystemReference);

      storage.IStorageDeleteMessage(iSystemReference, sUserName, lMessageReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Only the user name is needed; the conversations come back through a separate result call, not
   * as a return value.
   */
  public void StorageGetAllConversations(String sUserName,
                                         int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageGetAllConversations - UserName=%s SystemRef=%d", sUserName, iSystemReference);

      storage.IStorageGetAllConversations(iSystemReference, sUserName);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same argument reordering as the other storage forwarders, for fetching one message by
   * reference.
   */
  public void StorageGetMessage(String sUserName,
                                long lMessageReference,
                                int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageGetMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, lMessageReference, iSystemReference);

      storage.IStorageGetMessage(iSystemReference, sUserName, lMessageReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Fetches the messages exchanged with sOtherParty; the handler returns nothing here.
   */
  public void StorageGetMessages(String sUserName,
                                 String sOtherParty,
                                 int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageGetMessages - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);

      storage.IStorageGetMessages(iSystemReference, sUserName, sOtherParty);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwarded under the usual wrapper with the system reference moved to the front.
   */
  public void StorageGetUnreadMessageCount(String sUserName,
                                           int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageGetUnreadMessageCount - UserName=%s SystemRef=%d", sUserName, iSystemReference);

      storage.IStorageGetUnreadMessageCount(iSystemReference, sUserName);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * A null user name is traced as the text null, but mesInfo and mesData are dereferenced for the
   * trace and must be non-null.
   */
  public void StorageInsertMessage(String sUserName,
                                   MessageInfo mesInfo,
                                   MessageData mesData,
                                   int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageInsertMessage - UserName=%s MesInfo=%s MesData=%s SystemRef=%d", sUserName == null ? "null" : sUserName,
        mesInfo.ToString(), mesData.ToString(), iSystemReference);

      storage.IStorageInsertMessage(iSystemReference, sUserName, mesInfo, mesData);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Combines the six timestamp ints into one UtcDate. iStatus is forwarded but not traced, and a
   * null reference array throws on its length during tracing.
   */
  public void StorageUpdateMessageStatus(String sUserName,
                                         long[] arrMessageReference,
                                         int iStatus,
                                         int iTimestampYear,
                                         int iTimestampMonth,
                                         int iTimestampDay,
                                         int iTimestampHour,
                                         int iTimestampMinute,
                                         int iTimestampSecond,
                                         int iError,
                                         String sError,
                                         int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "StorageUpdateMessageStatus - UserName=%s MessageRefSize=%d TimeStamp=%04d/%02d/%02d %02d:%02d:%02d iError=%d ErrorString=%s SystemRef=%d",
        sUserName, arrMessageReference.length, iTimestampYear, iTimestampMonth, iTimestampDay, iTimestampHour, iTimestampMinute, iTimestampSecond, iError, sError, iSystemReference);

      storage.IStorageUpdateMessageStatus(iSystemReference, sUserName, arrMessageReference, iStatus,
        new UtcDate(iTimestampYear, iTimestampMonth, iTimestampDay, iTimestampHour, iTimestampMinute, iTimestampSecond), iError, sError);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Converts the result code with ELocalAccessResult.parse only when a localAccess handler exists;
   * without one the call is only traced.
   */
  public void LocalAccessResultError(int iSystemReference,
                                     int iLocalAccessResult,
                                     String sResultDescription)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "LocalAccessResultError - iSystemRef=%d iLocalAccessResult=%d ResultDescription=%s", iSystemReference, iLocalAccessResult, sResultDescription);

      if(localAccess != null)
      {
        localAccess.ILocalAccessResultError(iSystemReference, ILocalAccess.ELocalAccessResult.parse(iLocalAccessResult), sResultDescription);
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same null guard as LocalAccessResultError, so the number is dropped when no handler is set.
   */
  public void LocalAccessResultOk(int iSystemReference,
                                  String LocalAccessNumberToUse)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "LocalAccessResultOk - iSystemRef=%d LocalAccessNumberToUse=%s", iSystemReference, LocalAccessNumberToUse);

      if(localAccess != null)
      {
        localAccess.ILocalAccessResultOk(iSystemReference, LocalAccessNumberToUse);
      }
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Both booleans are traced as text, and all six values reach the test handler unchanged.
   */
  public void TestResultFailed(int iSystemRef,
    boolean bConnectionPossible,
    boolean bAudioPossible,
    String sEmailAddress,
    String sReportDataSubject,
    String sReportDataBody)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "TestResultFailed - iSystemRef=%d bConnectionPossible=%s bAudioPossible=%s sEmailAddress=%s sReportDataSubject=%s sReportDataBody=%s",
        iSystemRef, bConnectionPossible ? "true" : "false", bAudioPossible ? "true" : "false", sEmailAddress, sReportDataSubject, sReportDataBody);

      test.ITestResultFailed(iSystemRef, bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards only the reference under the usual lock and trace scope.
   */
  public void TestResultOk(int iSystemRef)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "TestResultOk - iSystemRef=%d", iSystemRef);

      test.ITestResultOk(iSystemRef);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Passes each step's test name and result text straight to the test handler.
   */
  public void TestTestDataEachStep(int iSystemRef,
    String sTest,
    String sResult)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "TestTestDataEachStep - iSystemRef=%d sTest=%s sResult=%s", iSystemRef, sTest, sResult);

      test.ITestTestDataEachStep(iSystemRef, sTest, sResult);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Catches any Throwable from popIndent, Errors included, logs its message and prints the stack
   * trace, so a failed pop never reaches the caller. pushIndent and write have no such guard.
   */
  public void TracePopIndent(int iIndentChange)
  {
    try
    {
      TraceWriter.getInstance().popIndent(iIndentChange);
    }
    catch(Throwable t)
    {
      Logger.error("BOEM", t.getMessage());
      t.printStackTrace();
    }
  }

  /**
   * Uses neither the CLock pair nor a trace scope, so indentation changes do not themselves
   * produce trace entries.
   */
  public void TracePushIndent(int iIndentChange)
  {
    TraceWriter.getInstance().pushIndent(iIndentChange);
  }

  public void TraceTrace(String sTraceText)
  {
    TraceWriter.getInstance().write(sTraceText);
  }

  /**
   * arrProductIds.length is traced, so a null array throws before forwarding; arrNumberOfCredits
   * is passed on unchecked.
   */
  public void UserAccountAllowedInAppProductsResult(int iSystemReference,
                                                    boolean bAllowedInAppProductsError,
                                                    String[] arrProductIds,
                                                    int[] arrNumberOfCredits)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d, arrProductIds.length=%d", iSystemReference, arrProductIds.length);
      userAccount.IUserAccountAllowedInAppProductsResult(iSystemReference, bAllowedInAppProductsError, arrProductIds, arrNumberOfCredits);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Each verification-request result below traces its arguments and forwards them unchanged, under
   * the CLock pair, to the matching userAccount method.
   */
  public void UserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, iResultCode);
      userAccount.IUserAccountAutoVerificationRequestFailed(iSystemReference, iResultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyNumber)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d autoVerifyNumber=%s", iSystemReference, sAutoVerifyNumber);
      userAccount.IUserAccountAutoVerificationRequestSuccess(iSystemReference, sAutoVerifyNumber);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards a ready-made balance string, unlike UserAccountUserBalanceInformationString, which
   * builds one itself.
   */
  public void UserAccountBalanceInformationString(float fUserBalance, String sUserCurrency, String sUserBalanceInfo)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "sUserBalanceInfo=%s",sUserBalanceInfo);
      userAccount.IUserAccountUserBalanceInformationString(fUserBalance, sUserCurrency, sUserBalanceInfo);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Runs the handler under the CLock pair with no trace text, only the enter and leave markers.
   */
  public void UserAccountBannerHide()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      userAccount.IUserAccountBannerHide();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountBannerShowContent(String sTitle, String sText)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      userAccount.IUserAccountBannerShowContent(sTitle, sText);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * names.length is traced, so a null names array throws before forwarding; urls is passed on
   * unchecked.
   */
  public void UserAccountBannerThirdParty(String[] names, String[] urls)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "names.length=%d", names.length);
      userAccount.IUserAccountBannerThirdParty(names, urls);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The verified phone number and result code are traced together before forwarding.
   */
  public void UserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int resultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d sVerifiedPhonenumber=%s resultCode=%d", iSystemReference, sVerifiedPhonenumber, resultCode);
      userAccount.IUserAccountCallEndAutoVerificationRequestFailed(iSystemReference, sVerifiedPhonenumber, resultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d sVerifiedPhonenumber=%s", iSystemReference, sVerifiedPhonenumber);
      userAccount.IUserAccountCallEndAutoVerificationRequestSuccess(iSystemReference, sVerifiedPhonenumber);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Traces the URL and forwards it unchanged.
   */
  public void UserAccountCallRegistrationUrl(String sUrl)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "sUrl=%s", sUrl);
      userAccount.IUserAccountCallRegistrationUrl(sUrl);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
      userAccount.IUserAccountCancelAutoVerificationRequestFailed(iSystemReference, resultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountCancelAutoVerificationRequestSuccess(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d", iSystemReference);
      userAccount.IUserAccountCancelAutoVerificationRequestSuccess(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards the cancel for the location request identified by iSystemReference.
   */
  public void UserAccountCancelGetLocation(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "UserAccountCancelGetLocation - iSystemReference=%d", iSystemReference);
      userAccount.IUserAccountCancelGetLocation(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Parses the connect type with ConnectionType.parse before forwarding; the success flag and both
   * error values pass unchanged.
   */
  public void UserAccountCreateAccountResult(int iConnectType,
                                             boolean bSuccess,
                                             int iError,
                                             int iErrorCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectType, bSuccess ? "true" : "false", iError, iErrorCode);

      userAccount.IUserAccountCreateAccountResult(ConnectionType.parse(iConnectType), bSuccess, iError, iErrorCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int resultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
      userAccount.IUserAccountGetAllowedAnonymousCallerIdRequestFailed(iSystemReference, resultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d bAllowed=%s", iSystemReference, bAllowed ? "true" : "false");
      userAccount.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(iSystemReference, bAllowed);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int resultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
      userAccount.IUserAccountGetAllowedVerificationTypesRequestFailed(iSystemReference, resultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards the count and the array as given; nothing here checks that iAllowedTypesCount matches
   * the array length.
   */
  public void UserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] arrAllowedTypes)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d iAllowedTypesCount=%d", iSystemReference, iAllowedTypesCount);
      userAccount.IUserAccountGetAllowedVerificationTypesRequestSuccess(iSystemReference, iAllowedTypesCount, arrAllowedTypes);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Uses no CLock pair and no trace; the serial number is passed on with the URL.
   */
  public void UserAccountGetAutoLoginUrlResult(int iSystemRef, int iSerialNr, String sUrl)
  {
    userAccount.IUserAccountGetAutoLoginUrlResult(iSystemRef, iSerialNr, sUrl);
  }

  /**
   * Returns the handler's connection type as a raw int under the CLock pair.
   */
  public int UserAccountGetConnectionType()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      return userAccount.IUserAccountGetConnectionType();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountGetContactList()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      userAccount.IUserAccountGetContactList();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns the handler's identifier unchanged, null included.
   */
  public String UserAccountGetDeviceIdentifier()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      return userAccount.IUserAccountGetDeviceIdentifier();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * On success, pushes the result id, latitude and longitude to native through
   * setUserAccountGetLocationSyncResult and returns true; on false, nothing is pushed.
   */
  public boolean UserAccountGetLocation(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "UserAccountGetLocation - iSystemReference=%d", iSystemReference);
      LocationResult cLocationResult = new LocationResult();
      if(userAccount.IUserAccountGetLocation(iSystemReference, cLocationResult))
      {
        // result must be non-null when the handler reports success, because getId is called on it.
        setUserAccountGetLocationSyncResult(cLocationResult.result.getId(), cLocationResult.latitude, cLocationResult.longitude);
        return true;
      }
      return false;
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public String UserAccountGetNativeCellularNetworkType()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      return userAccount.IUserAccountGetNativeCellularNetworkType();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountGetPushToken()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      userAccount.IUserAccountGetPushToken();
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Returns 0 while no userAccount handler is set, instead of throwing.
   */
  public int UserAccountGetWxxProductNumber()
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      if(userAccount != null)
      {
        return userAccount.IUserAccountGetWxxProductNumber();
      }
      return 0;
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * resultCode is forwarded but not traced; only the reference appears in the trace.
   */
  public void UserAccountNarratorVerificationRequestFailed(int iSystemReference, int resultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d", iSystemReference);
      userAccount.IUserAccountNarratorVerificationRequestFailed(iSystemReference, resultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountNarratorVerificationRequestSuccess(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d", iSystemReference);
      userAccount.IUserAccountNarratorVerificationRequestSuccess(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * All three ints are traced and forwarded without conversion; the verification type stays a raw
   * int.
   */
  public void UserAccountNewVerificationCodeResult(int iError,
                                                   int iErrorCode,
                                                   int iVerificationType)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);

      userAccount.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The array length is traced, so a null array throws before the handler runs.
   */
  public void UserAccountNotificationConfirmation(String[] arrNotificationIds)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "notificationIds.length=%d", arrNotificationIds.length);

      userAccount.IUserAccountNotificationConfirmation(arrNotificationIds);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Calls the handler with no CLock pair and no trace.
   */
  public void UserAccountPhoneNumberListUpdated()
  {
    userAccount.IUserAccountPhoneNumberListUpdated();
  }

  /**
   * Forwards four parallel arrays with their count; their lengths are not compared here.
   */
  public void UserAccountProviderListResult(int iSystemReference,
                                            int iProviderListCount,
                                            int[] arrProviderId,
                                            int[] arrProviderState,
                                            int[] arrErrorCode,
                                            String[] arrErrorString)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d, iProviderListCount=%d", iSystemReference, iProviderListCount);

      userAccount.IUserAccountProviderListResult(iSystemReference,
        iProviderListCount,
        arrProviderId,
        arrProviderState,
        arrErrorCode,
        arrErrorString);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountRegistrationFailed(int iError,
                                            int iErrorCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iError=%d iErrorCode=%d", iError, iErrorCode);

      userAccount.IUserAccountRegistrationFailed(iError, iErrorCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Traces 0 for a null name array, so a null list reaches the handler without failing here.
   */
  public void UserAccountSIPProviderListResult(int iSystemReference,
                                               String[] arrNames)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d, arrNames.length=%d", iSystemReference, arrNames != null ? arrNames.length : 0);

      userAccount.IUserAccountSIPProviderListResult(iSystemReference, arrNames);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards the feedback error code with its reference.
   */
  public void UserAccountSendFeedbackError(int iSystemReference,
    int iError)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d, error=%d", iSystemReference, iError);
      userAccount.IUserAccountSendFeedbackError(iSystemReference, iError);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountSendFeedbackOk(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d", iSystemReference);
      userAccount.IUserAccountSendFeedbackOk(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountSmsVerificationRequestFailed(int iSystemReference, int resultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
      userAccount.IUserAccountSmsVerificationRequestFailed(iSystemReference, resultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The parse expression from a successful SMS verification request is traced and forwarded
   * unchanged.
   */
  public void UserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d parseExpression=%s", iSystemReference, parseExpression);
      userAccount.IUserAccountSmsVerificationRequestSuccess(iSystemReference, parseExpression);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Builds the display string with the same symbol rules as LocalizationFormatSaldo; for example,
   * 7.456f with GBP gives "£ 7.46". The handler receives the original currency code as well as the
   * built string.
   */
  public void UserAccountUserBalanceInformationString(float fUserBalance, String sUserCurrency)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      DecimalFormat balanceFormat = new DecimalFormat("####0.00");

      String currency = sUserCurrency;
      // Each check runs on the value left by the one before, so once EUR is replaced the later
      // checks see the euro sign and leave it alone.
      if(sUserCurrency.compareToIgnoreCase("EUR") == 0)
      {
        currency = "€";
      }
      if(currency.compareToIgnoreCase("GBP") == 0)
      {
        currency = "£";
      }
      if(currency.compareToIgnoreCase("USD") == 0)
      {
        currency = "$";
      }

      userAccount.IUserAccountUserBalanceInformationString(fUserBalance, sUserCurrency, currency + " " + balanceFormat.format(fUserBalance));
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Converts the connect type and user state with their parse methods. An
   * InvalidParameterException from the try block is traced and not rethrown, so a normal return
   * does not prove the handler was called.
   */
  public void UserAccountUserLogonResult(int iConnectType,
                                         int iUserState,
                                         int iError,
                                         String sError)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iConnectType=%d, iUserState=%d iError=%d sError=%s", iConnectType, iUserState, iError, sError);

      userAccount.IUserAccountUserLogonResult(ConnectionType.parse(iConnectType), UserState.parse(iUserState), iError, sError);
    }
    catch(InvalidParameterException ex)
    {
      Tracer.debug(this, "Exception caught: %s", ex.toString());
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Traces the phone-number type and number, then forwards them with the reference.
   */
  public void UserAccountValidatePhoneNrVerificationCode(int iSystemReference,
                                                         int iPhoneNrType,
                                                         String sPhoneNr)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iPhoneNrType=%d, sPhoneNr=%s", iPhoneNrType, sPhoneNr);
      userAccount.IUserAccountValidatePhoneNrVerificationCode(iSystemReference, iPhoneNrType, sPhoneNr);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * The success flag is passed to the trace as a boolean object, not as the true/false text used
   * elsewhere, and is forwarded unchanged.
   */
  public void UserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType,
                                                               String sPhoneNr,
                                                               boolean bSuccess,
                                                               int iError,
                                                               String sError)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iPhoneNrType=%d, sPhoneNr=%s, bSuccess=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, bSuccess, iError, sError);

      userAccount.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards the number, its type and both error values unchanged.
   */
  public void UserAccountValidatePhoneNrVerificationError(int iPhoneNrType,
                                                          String sPhoneNr,
                                                          int iError,
                                                          String sError)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iPhoneNrType=%d, sPhoneNr=%s, iError=%d, sError=%s", iPhoneNrType, sPhoneNr, iError, sError);

      userAccount.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, iError, sError);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Forwards to userAccount.IValidateVerificationCode, which has a differently shaped name from
   * the other handler methods called here.
   */
  public void UserAccountValidateVerificationCode(int type)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "type=%d", type);

      userAccount.IValidateVerificationCode(type);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Parses the connect type with ConnectionType.parse, as UserAccountCreateAccountResult does,
   * before forwarding the outcome.
   */
  public void UserAccountValidateVerificationCodeResult(int iConnectType,
    boolean bSuccess,
    int iError,
    int iErrorCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d",
            iConnectType,
            bSuccess ? "true" : "false",
            iError,
            iErrorCode);

      userAccount.IUserAccountValidateVerificationCodeResult(ConnectionType.parse(iConnectType), bSuccess, iError, iErrorCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same trace and forward pattern as the other verification-request failures.
   */
  public void UserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);
      userAccount.IUserAccountVerificationValidationRequestFailed(iSystemReference, resultCode);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  public void UserAccountVerificationValidationRequestSuccess(int iSystemReference)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      Tracer.debug(this, "iSystemReference=%d", iSystemReference);
      userAccount.IUserAccountVerificationValidationRequestSuccess(iSystemReference);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Passes the contact fields, the number arrays and their count straight through, with no CLock
   * pair and no trace.
   */
  public void UserAccountVoipClientContact(String sFirstNameUtf8,
                                           String sLastNameUtf8,
                                           String sProfileImageUrl,
                                           String sEmailAddress,
                                           int iNumberCount,
                                           String[] arrNumber,
                                           int[] arrNumberType)
  {
    userAccount.IUserAccountVoipClientContact(sFirstNameUtf8, sLastNameUtf8, sProfileImageUrl, sEmailAddress, iNumberCount, arrNumber, arrNumberType);
  }

  /**
   * Forwards the alert text with no trace line of its own.
   */
  public void UserAlertAlert(String sMessage)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      userAlert.IUserAlertAlert(sMessage);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Same wrapper as UserAlertAlert, for status text.
   */
  public void UserAlertStatus(String sStatus)
  {
    CLock.getInstance().myLock();
    Tracer.enter();

    try
    {
      userAlert.IUserAlertStatus(sStatus);
    }
    finally
    {
      Tracer.leave();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * These private native setters return results to the library. Each is called from the matching
   * Java method while the CLock pair is held, except the well-known address setter, which runs
   * unlocked.
   */
  native private void setConfigurationStorageGetApplicationInfoResult(
    int iApplicationType,
    int iPlatform,
    int iMajor,
    int iMinor,
    int iBuild,
    String sApplicationName);
  native private void setConfigurationStorageGetUniqueNrResult(String sNumber);
  native private void setConfigurationStorageGetUserAccountResult(
    String sUserName, String sPassword);
  /**
   * Receives the three parallel arrays built in ConfigurationStorageLoadProxyIpAddressArray, in
   * the order service names, addresses, ports.
   */
  native private void setConfigurationStorageLoadProxyIpAddressArrayResult(
    String[] sSslServiceName,
    String[] sIpAddress,
    int[] iPortNr,
    int iProxyAddressCount);
  native private void setConfigurationStorageLoadWellKnownIpAddressArrayResult(
    String[] sIpAddress,
    int[] iPortNr,
    int iProxyAddressCount);
  native private void setConfigurationStorageSettingGetResult(String sValue);
  /**
   * Called from UserAccountGetLocation with the LocationResult id and coordinates.
   */
  native private void setUserAccountGetLocationSyncResult(int error, double latitude, double longitude);
  native public int Exit();
  /**
   * Called by the handler-taking Init only after every handler field has been assigned.
   */
  native public int Init();
  native public void TestFunction();

  /**
   * Package-private and fixed at false, which makes ConnectionsStartWebRequestDomainFrontPost
   * return true without sending anything.
   */
  boolean isDomainFrontingEnabled()
  {
    return false;
  }
}
