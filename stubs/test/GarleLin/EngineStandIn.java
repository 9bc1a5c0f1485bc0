// Stands in for the state of the native engine libGarleLin (the maker's build is not to be had) and
// of the service behind it: accounts, logon, balance, numbers, codes, calls, in memory. The
// Shadow* classes of this package answer the app with it through CGarleLin's callbacks.
package GarleLin;

import GarleLin.Connections.Connections;
import GarleLin.Media.Media;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * The engine's state, one per app instance (a new MobileApplication, as in each test, starts a
 * fresh engine and service). Runs and tests use the public static members: put accounts in, read
 * the verification codes the service sent, point URLs at a local server, set flags and balance.
 * Answers are posted to the main Looper, so the app has stored its request reference before they
 * arrive; under Robolectric `ShadowLooper.idleMainLooper()` delivers them.
 */
@DoNotInstrument
public final class EngineStandIn
{
  /** The engine's storage key: the app encrypts what the engine stores with it. */
  static final byte[] KEY = "GarleLinStandIn".getBytes(StandardCharsets.UTF_8);

  // IUserAccount.UserState ids
  static final int CONNECTING = 1;
  static final int LOGGED_ON = 8;
  static final int LOGGED_ON_FAILED = 9;
  static final int LOGGED_OFF = 13;
  static final int TCP = 0;

  // shared.MobileVoip.ErrorCode numbers
  static final int NOT_LOGGED_ON = 1001;
  static final int WRONG_STATE = 1002;
  static final int NO_USER_ACCOUNT = 2003;
  static final int INVALID_USERNAME_PASSWORD = 2201;

  // DialogBuilder.VerificationEnums.ResultCode ids
  static final int RC_UNKNOWN = 1;
  static final int RC_SYSTEM_ERROR = 2;
  static final int RC_ALREADY_VERIFIED = 3;
  static final int RC_INVALID_CODE = 4;
  static final int RC_NO_FREE_LINENUMBER = 9;

  /** A user account of the service. */
  public static class Account
  {
    public final String userName;
    public String password;
    public float balance;
    public String currency = "EUR";
    public String email = "";
    public int wxxProduct;
    public int brand;
    public int product;
    /** Engine country id (CountryList codes); -1 = none, the SIM's country is used. */
    public int countryId = -1;
    public String voipInNumber;
    public boolean anonymousCallerIdAllowed = true;
    final List<UserAccount.PhoneInfo> numbers = new ArrayList<UserAccount.PhoneInfo>();
    final Set<String> verifiedNumbers = new HashSet<String>();
    String callerId;

    Account(String userName, String password)
    {
      this.userName = userName;
      this.password = password;
    }

    /** Adds a number to the account's list (as SetPhoneNrInfo would), verified or not. */
    public void addNumber(UserAccount.PhoneNumberType type, String number, boolean verified)
    {
      if (findNumber(number) == null)
      {
        numbers.add(new UserAccount.PhoneInfo(type, number));
      }
      if (verified)
      {
        verifiedNumbers.add(numberKey(number));
      }
    }

    public boolean isVerified(String number)
    {
      return verifiedNumbers.contains(numberKey(number));
    }

    public String getCallerId()
    {
      return callerId;
    }

    UserAccount.PhoneInfo findNumber(String number)
    {
      for (UserAccount.PhoneInfo info : numbers)
      {
        if (numberKey(info.phoneNr).equals(numberKey(number)))
        {
          return info;
        }
      }
      return null;
    }
  }

  /** A provider of the provider list (the registration screen's choice). */
  static class Provider
  {
    int wxxProduct;
    int brand;
    int product;
    String label;
  }

  /** A VoIP call (CallControl). */
  static class Call
  {
    int ref;
    String number;
    boolean connected;
    long connectedAt;
    boolean ended;
    StringBuilder dtmf = new StringBuilder();
  }

  /** A callback call (Phone2PhoneControl): side A is the user's phone, side B the destination. */
  static class CallBack
  {
    int ref;
    String aNumber;
    String bNumber;
    int aState;
    int bState;
    long aConnectedAt;
    long bConnectedAt;
    boolean ended;
  }

  /** An incoming P2P session. */
  static class Session
  {
    int ref;
    String otherParty;
    String otherName;
  }

  /** An SMS the app sent through the engine, and its result (0 until answered). */
  public static class SentSms
  {
    public final String to;
    public final String text;
    public int result;

    SentSms(String to, String text)
    {
      this.to = to;
      this.text = text;
    }
  }

  static class State
  {
    boolean initialized;
    final List<Runnable> beforeInit = new ArrayList<Runnable>();
    final Handler handler = new Handler(Looper.getMainLooper());
    int nextRef = 1;
    final Set<Integer> cancelled = new HashSet<Integer>();

    // what the app told the engine through the pull callbacks
    int applicationType = -1;
    String applicationName = "";
    String pulledUser;
    String pulledPassword;
    String pulledSetting;

    // the service
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<Provider> providers = new ArrayList<Provider>();
    final List<String> sipProviders = new ArrayList<String>();
    final Set<Integer> features = new HashSet<Integer>();
    int urlPort;
    float newAccountBalance;
    long setupCharge = 0;
    long tariff = 20000;
    int tariffInterval = 60;
    long smsPrice = 70000;
    String autoVerifyLine;
    String simNumber;
    final List<String> localAccessNumbers = new ArrayList<String>();
    final Map<String, String> codes = new HashMap<String, String>();
    final Random random = new Random();

    // the engine's session
    String sipUser;
    String sipPassword;
    String sipProvider = "";
    String registrarHost = "";
    String proxyHost = "";
    int proxyPort = -1;
    Account current;
    int userState;
    boolean autoVerifyStarted;
    Call call;
    CallBack callBack;
    Session session;
    boolean audioActive;
    boolean audioTest;
    boolean microphoneMuted;
    volatile long microphoneSamples;
    volatile long speakerSamples;
    Media.TCodec enforcedCodec;
    final List<SentSms> sms = new ArrayList<SentSms>();
    final Map<Integer, IUserAccount.OutboxStatus> outbox = new HashMap<Integer, IUserAccount.OutboxStatus>();
    String[] contactUris = new String[0];
    final List<String> feedback = new ArrayList<String>();
    final List<String> statistics = new ArrayList<String>();
    final Map<String, Map<String, String>> overview = new LinkedHashMap<String, Map<String, String>>();
    final List<GarleLin.Overview.StateView.StateChange> stateChanges = new ArrayList<GarleLin.Overview.StateView.StateChange>();
    Proxy[] vtpProxies = new Proxy[0];
    Dns[] vtpHosts = new Dns[0];
    Setting[] vtpSettings = new Setting[0];
    final List<String> connectionResults = new CopyOnWriteArrayList<String>();
    Connections.TestConnectionServer testConnectionServer = new Connections.TestConnectionServer();
    Connections.TestServiceProcessor testServiceProcessor = new Connections.TestServiceProcessor();
    Connections.TestVoipGateway testVoipGateway = new Connections.TestVoipGateway();
    boolean localAccessWizardCompleted;
    String ownNumber = "";
    int simOperator = -1;
    int testRef;
    String[] startedTest;
    final Map<String, Object[]> handedBack = new HashMap<String, Object[]>();

    State()
    {
      // no test servers set: empty addresses (the debug screen compares its fields with them)
      testConnectionServer.address = "";
      testConnectionServer.vtpProxy = "";
      testServiceProcessor.address = "";
      testVoipGateway.address = "";
    }
  }

  private static State state;
  private static Object stateOwner;

  private EngineStandIn()
  {
  }

  /**
   * The state of the current app instance; a new MobileApplication gets a fresh one.
   */
  static State s()
  {
    Object owner = MobileApplication.instance;
    if (state == null || owner != stateOwner)
    {
      state = new State();
      stateOwner = owner;
    }
    return state;
  }

  // ---------------------------------------------------------------------------------------------
  // For runs and tests

  /** Puts an account into the service; returns it so more can be set (numbers, currency...). */
  public static Account addAccount(String userName, String password, float balance)
  {
    Account account = new Account(userName, password);
    account.balance = balance;
    s().accounts.put(userName.toLowerCase(Locale.US), account);
    return account;
  }

  /** The service's account of that user name (also those created through registration), or null. */
  public static Account getAccount(String userName)
  {
    return userName == null ? null : s().accounts.get(userName.toLowerCase(Locale.US));
  }

  /** The account logged on now, or null. */
  public static Account getLoggedOnAccount()
  {
    return s().current;
  }

  /** The last UserState id the engine reported (0 before any). */
  public static int getUserState()
  {
    return s().userState;
  }

  /**
   * The code last sent for that number by an SMS or phone-call verification request (as the
   * phone would receive it), or null.
   */
  public static String getVerificationCode(String number)
  {
    return s().codes.get(numberKey(number));
  }

  /** The text of the verification SMS for that number, matching the parse expression sent. */
  public static String getVerificationSmsText(String number)
  {
    String code = getVerificationCode(number);
    return code == null ? null : "Your verification code is " + code;
  }

  /** The port of the local server the engine's URLs point at (http://127.0.0.1:port/...); 0 = none. */
  public static void setUrlPort(int port)
  {
    s().urlPort = port;
  }

  /** Switches one of the engine's feature flags (UserAccount.IsFeatureEnabled ids, 6 = top-up). */
  public static void setFeature(int feature, boolean enabled)
  {
    if (enabled)
    {
      s().features.add(feature);
    }
    else
    {
      s().features.remove(feature);
    }
  }

  /** Sets an account's balance (a top-up elsewhere); a logged-on user is told the new balance. */
  public static void setBalance(String userName, float balance)
  {
    Account account = getAccount(userName);
    account.balance = balance;
    if (account == s().current)
    {
      reportBalance();
    }
  }

  /** The balance accounts created through registration start with. */
  public static void setNewAccountBalance(float balance)
  {
    s().newAccountBalance = balance;
  }

  /** Adds a provider to the provider list. */
  public static void addProvider(int wxxProduct, int brand, int product, String label)
  {
    Provider provider = new Provider();
    provider.wxxProduct = wxxProduct;
    provider.brand = brand;
    provider.product = product;
    provider.label = label;
    s().providers.add(provider);
  }

  /** Adds a SIP provider name to the SIP provider list. */
  public static void addSipProvider(String name)
  {
    s().sipProviders.add(name);
  }

  /**
   * The rates of calls and callbacks (setup, and tariff per interval, in millionths of the
   * currency, as the app formats them) and of an SMS.
   */
  public static void setRates(long setupCharge, long tariff, int tariffInterval, long smsPrice)
  {
    State st = s();
    st.setupCharge = setupCharge;
    st.tariff = tariff;
    st.tariffInterval = tariffInterval;
    st.smsPrice = smsPrice;
  }

  /** The service's line a phone calls for automatic (SIM) verification; null = none free. */
  public static void setAutoVerifyLine(String number)
  {
    s().autoVerifyLine = number;
  }

  /**
   * The number the phone calls from, as the service sees it on the verification line; when not
   * set, the phone's own line number (TelephonyManager) is used.
   */
  public static void setSimNumber(String number)
  {
    s().simNumber = number;
  }

  /** Adds a local access number the engine can hand out. */
  public static void addLocalAccessNumber(String number)
  {
    s().localAccessNumbers.add(number);
  }

  /** The far side ends the running VoIP call with an end cause (1 normal, 2 busy, 3 no answer...). */
  public static void remoteEndCall(final int endCause)
  {
    final Call call = s().call;
    if (call == null)
    {
      return;
    }
    post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().CallcontrolEnd(call.ref, endCause, "");
      }
    });
    finishCall(call);
  }

  /** Another user calls this user: an incoming P2P session. */
  public static void incomingSession(final String otherParty, final String otherName)
  {
    final Session session = new Session();
    session.ref = s().nextRef++;
    session.otherParty = otherParty;
    session.otherName = otherName;
    s().session = session;
    post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().P2PIncommingSession(session.ref, 1, otherParty, otherName, "");
      }
    });
  }

  /** The other user gives up the incoming session before it is taken: a missed call. */
  public static void remoteEndSession()
  {
    final Session session = s().session;
    if (session == null)
    {
      return;
    }
    s().session = null;
    post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().P2PEndSession(session.ref, 1, session.otherParty, 3, "");
        CGarleLin.getInstance().P2PCallStatistics(1, session.otherParty, session.otherName, 3);
      }
    });
  }

  public static List<SentSms> getSentSms()
  {
    return s().sms;
  }

  public static List<String> getFeedback()
  {
    return s().feedback;
  }

  /** The statistics messages sent (KeyValueDataMessageBuilder): "category {key=value, ...}". */
  public static List<String> getStatistics()
  {
    return s().statistics;
  }

  /** The outbox status the app set for a notibox message, or null. */
  public static IUserAccount.OutboxStatus getOutboxStatus(int messageStatusId)
  {
    return s().outbox.get(messageStatusId);
  }

  /** The proxies, hosts and client settings a push handed the engine (VtpProxies). */
  public static Proxy[] getVtpProxies()
  {
    return s().vtpProxies;
  }

  public static Dns[] getVtpHosts()
  {
    return s().vtpHosts;
  }

  public static Setting[] getVtpSettings()
  {
    return s().vtpSettings;
  }

  /** The address book the app handed the engine (SetContactList): "tel:<number>" uris. */
  /** The last connection test the app started (Test.StartTest): {info, proximityInfo, url}, or null. */
  public static String[] getStartedTest()
  {
    return s().startedTest;
  }

  public static String[] getContactUris()
  {
    return s().contactUris;
  }

  /** The DTMF digits sent during the running call. */
  public static String getDtmf()
  {
    return s().call == null ? "" : s().call.dtmf.toString();
  }

  /** Samples the engine received from the app's microphone thread. */
  public static long getMicrophoneSamples()
  {
    return s().microphoneSamples;
  }

  /** Samples the app's speaker thread took from the engine to play. */
  public static long getSpeakerSamples()
  {
    return s().speakerSamples;
  }

  /** Whether the app told the engine to mute the microphone (Media.MuteMicrophone). */
  public static boolean isMicrophoneMuted()
  {
    return s().microphoneMuted;
  }

  /**
   * The engine measured the playout quality of the running call's audio (0 poor .. 10
   * excellent) and reports it (MediaStreamPlayoutQuality).
   */
  public static void reportPlayoutQuality(final int quality)
  {
    if (!s().audioActive)
    {
      return;
    }
    post(new Runnable()
    {
      @Override
      public void run()
      {
        CGarleLin.getInstance().MediaStreamPlayoutQuality(quality);
      }
    });
  }

  /**
   * The engine has the app open a TCP connection (to a local server): returns its reference, or
   * -1 when the app refused. What the app reports back goes to getConnectionResults().
   */
  public static int openTcpConnection(String host, int port)
  {
    int ref = s().nextRef++;
    return CGarleLin.getInstance().ConnectionsStartTcpConnection(ref, host, port) ? ref : -1;
  }

  /** The engine sends data on a connection it opened. */
  public static void sendData(int ref, byte[] data)
  {
    CGarleLin.getInstance().ConnectionsSendData(ref, data, data.length);
  }

  /** The engine closes a connection it opened. */
  public static void closeConnection(int ref)
  {
    CGarleLin.getInstance().ConnectionsCancelConnection(ref);
  }

  /**
   * The results the app reported for the engine's connection work (Connections.*), e.g.
   * "TcpSslConnectionConnected 7 127.0.0.1 5000", "TcpSslConnectionData 7 hello"; reported from
   * the app's connection threads.
   */
  public static List<String> getConnectionResults()
  {
    return s().connectionResults;
  }

  /**
   * The values the app last handed back to the engine through one of CGarleLin's set...Result
   * natives (e.g. "setConfigurationStorageLoadProxyIpAddressArrayResult"), in its argument order,
   * or null when it was not called.
   */
  public static Object[] getHandedBack(String nativeName)
  {
    return s().handedBack.get(nativeName);
  }

  // ---------------------------------------------------------------------------------------------
  // The engine

  static void handBack(String nativeName, Object... values)
  {
    s().handedBack.put(nativeName, values);
  }

  /**
   * Delivers an answer later on the main Looper (before Init, once Init has run).
   */
  static void post(Runnable answer)
  {
    State st = s();
    if (st.initialized)
    {
      st.handler.post(answer);
    }
    else
    {
      st.beforeInit.add(answer);
    }
  }

  /** Hands out a new request reference into element 0 of the app's array. */
  static int newRef(int[] arrSystemReference)
  {
    int ref = s().nextRef++;
    arrSystemReference[0] = ref;
    return ref;
  }

  static void cancel(int ref)
  {
    s().cancelled.add(ref);
  }

  /** Posts the answer to a request, which the engine gives unless the app cancelled it meanwhile. */
  static void answer(final int ref, final Runnable answer)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (!isCancelled(ref))
        {
          answer.run();
        }
      }
    });
  }

  static boolean isCancelled(int ref)
  {
    return s().cancelled.contains(ref);
  }

  static boolean loggedOn()
  {
    return s().current != null;
  }

  /**
   * The engine starts (CGarleLin.Init): it asks the app who it is, loads its settings and the
   * stored account, and logs that account on unless the user logged off last time.
   */
  static int start()
  {
    State st = s();
    st.initialized = true;
    CGarleLin lin = CGarleLin.getInstance();
    lin.ConfigurationStorageGetApplicationInfo();
    lin.ConfigurationStorageGetUniqueNr();
    st.localAccessWizardCompleted = "1".equals(loadSetting("LocalAccessWizardCompleted"));
    String ownNumber = loadSetting("OwnNumber");
    st.ownNumber = ownNumber == null ? "" : ownNumber;
    if (st.sipUser != null)
    {
      lin.ConfigurationStorageStoreUserAccount(KEY, st.sipUser, st.sipPassword);
    }
    for (Runnable answer : st.beforeInit)
    {
      st.handler.post(answer);
    }
    st.beforeInit.clear();
    String[] stored = loadStoredAccount();
    if (stored != null && !"0".equals(loadSetting("AutoLogon")))
    {
      startLogon(stored[0]);
    }
    else
    {
      reportUserState(LOGGED_OFF, 0, "");
    }
    return 0;
  }

  /** The engine stops (CGarleLin.Exit): running calls are dropped, nothing is reported. */
  static int stop()
  {
    State st = s();
    st.call = null;
    st.callBack = null;
    st.session = null;
    st.audioActive = false;
    st.initialized = false;
    return 0;
  }

  /** The stored account through ConfigurationStorageGetUserAccount: {user, password} or null. */
  static String[] loadStoredAccount()
  {
    State st = s();
    if (!st.initialized)
    {
      return null;
    }
    st.pulledUser = null;
    st.pulledPassword = null;
    if (CGarleLin.getInstance().ConfigurationStorageGetUserAccount(KEY) && st.pulledUser != null)
    {
      st.sipUser = st.pulledUser;
      st.sipPassword = st.pulledPassword;
      return new String[] { st.pulledUser, st.pulledPassword };
    }
    return null;
  }

  /** One of the engine's own settings through ConfigurationStorageSettingGet, or null. */
  static String loadSetting(String key)
  {
    State st = s();
    st.pulledSetting = null;
    if (st.initialized && CGarleLin.getInstance().ConfigurationStorageSettingGet(KEY, "Engine." + key))
    {
      return st.pulledSetting;
    }
    return null;
  }

  static void saveSetting(String key, String value)
  {
    if (s().initialized)
    {
      CGarleLin.getInstance().ConfigurationStorageSettingSet(KEY, "Engine." + key, value);
    }
  }

  /**
   * Logs a user on: the engine connects, reads the stored password, and the service accepts a
   * known user name with its password (logged on, then the balance) and refuses anything else.
   */
  static void startLogon(final String userName)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        reportUserStateNow(CONNECTING, 0, "");
      }
    });
    post(new Runnable()
    {
      @Override
      public void run()
      {
        State st = s();
        String[] stored = loadStoredAccount();
        String password = stored != null && stored[0].equalsIgnoreCase(userName) ? stored[1] : null;
        Account account = getAccount(userName);
        if (account != null && password != null && account.password.equals(password))
        {
          st.current = account;
          saveSetting("AutoLogon", "1");
          reportUserStateNow(LOGGED_ON, 0, "");
          reportBalance();
          post(new Runnable()
          {
            @Override
            public void run()
            {
              if (loggedOn())
              {
                CGarleLin.getInstance().UserAccountGetContactList();
              }
            }
          });
        }
        else
        {
          st.current = null;
          reportUserStateNow(LOGGED_ON_FAILED, INVALID_USERNAME_PASSWORD, "Invalid user name or password");
        }
      }
    });
  }

  static void logOff()
  {
    State st = s();
    st.current = null;
    st.autoVerifyStarted = false;
    saveSetting("AutoLogon", "0");
    reportUserState(LOGGED_OFF, 0, "");
  }

  static void reportUserState(final int userState, final int error, final String text)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        reportUserStateNow(userState, error, text);
      }
    });
  }

  private static void reportUserStateNow(int userState, int error, String text)
  {
    s().userState = userState;
    register("UserAccount", "UserState", IUserAccount.UserState.parse(userState).toString());
    CGarleLin.getInstance().UserAccountUserLogonResult(TCP, userState, error, text);
  }

  /** Tells the logged-on user the balance. */
  static void reportBalance()
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        Account account = s().current;
        if (account != null)
        {
          CGarleLin.getInstance().UserAccountUserBalanceInformationString(account.balance, account.currency);
        }
      }
    });
  }

  /** Takes a charge (millionths of the currency) from the logged-on user's balance. */
  static void charge(long amount)
  {
    Account account = s().current;
    if (account != null && amount > 0)
    {
      account.balance -= amount / 1000000f;
      reportBalance();
    }
  }

  /** What a call of that many milliseconds costs at the current rates. */
  static long callCharge(long durationMs)
  {
    State st = s();
    long intervalMs = st.tariffInterval * 1000L;
    long intervals = (durationMs + intervalMs - 1) / intervalMs;
    return st.setupCharge + intervals * st.tariff;
  }

  /**
   * Ends a VoIP call on the engine's side: audio stops, the total charge is reported and taken
   * from the balance.
   */
  static void finishCall(final Call call)
  {
    State st = s();
    if (st.call == call)
    {
      st.call = null;
    }
    call.ended = true;
    final long durationMs = call.connected ? SystemClock.elapsedRealtime() - call.connectedAt : 0;
    final long total = call.connected ? callCharge(durationMs) : 0;
    final boolean stopAudio = st.audioActive && !st.audioTest;
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (stopAudio)
        {
          // the engine takes microphone data until it tells the app to stop (one step for the
          // app's audio threads, which call Media under CLock)
          CLock.getInstance().myLock();
          try
          {
            s().audioActive = false;
            CGarleLin.getInstance().MediaStopMicrophoneAndSpeaker();
          }
          finally
          {
            CLock.getInstance().myUnlock();
          }
        }
        CGarleLin.getInstance().CallControlTotalCharge(call.ref, true, total, (int) durationMs);
      }
    });
    charge(total);
  }

  /** Writes a value into the engine's state overview (StateRegister / StateView). */
  static void register(String group, String key, String value)
  {
    State st = s();
    Map<String, String> values = st.overview.get(group);
    if (values == null)
    {
      values = new LinkedHashMap<String, String>();
      st.overview.put(group, values);
    }
    values.put(key, value);
    st.stateChanges.add(new GarleLin.Overview.StateView.StateChange(group, key, value, new Date()));
  }

  /** A new verification code for a number, kept until it is validated or replaced. */
  static String issueCode(String number)
  {
    State st = s();
    String code = String.format(Locale.US, "%06d", st.random.nextInt(1000000));
    st.codes.put(numberKey(number), code);
    return code;
  }

  /** The number the phone calls from: the one set by the run, else the phone's line number. */
  static String simNumber()
  {
    State st = s();
    if (st.simNumber != null)
    {
      return st.simNumber;
    }
    TelephonyManager telephony = (TelephonyManager) MobileApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      return telephony.getLine1Number();
    }
    catch (SecurityException e)
    {
      return null;
    }
  }

  /** The digits of a number, without an international "00"; the key numbers are compared by. */
  static String numberKey(String number)
  {
    if (number == null)
    {
      return "";
    }
    StringBuilder digits = new StringBuilder();
    for (char c : number.toCharArray())
    {
      if (c >= '0' && c <= '9')
      {
        digits.append(c);
      }
    }
    String key = digits.toString();
    return key.startsWith("00") ? key.substring(2) : key;
  }

  /** A dialable phone number: digits with the usual separators, 6 to 15 digits. */
  static boolean isValidNumber(String number)
  {
    if (number == null || !number.trim().matches("\\+?[0-9 ()./-]+"))
    {
      return false;
    }
    int digits = numberKey(number).length();
    return digits >= 6 && digits <= 15;
  }

  /** The application type the app reported (ApplicationType id), -1 before Init. */
  static int applicationType()
  {
    return s().applicationType;
  }

  /** The label of the logged-on account's provider, else the application's name. */
  static String labelName()
  {
    State st = s();
    if (st.current != null)
    {
      for (Provider provider : st.providers)
      {
        if (provider.wxxProduct == st.current.wxxProduct)
        {
          return provider.label;
        }
      }
    }
    return st.applicationName;
  }

  static boolean isAudioActive()
  {
    return s().audioActive;
  }

  /** The engine asks the app to start or stop microphone and speaker. */
  static void setAudio(final boolean active)
  {
    State st = s();
    if (st.audioActive == active)
    {
      return;
    }
    st.audioActive = active;
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (active)
        {
          CGarleLin.getInstance().MediaStartMicrophoneAndSpeaker(16000, 16000, s().microphoneMuted);
        }
        else
        {
          CGarleLin.getInstance().MediaStopMicrophoneAndSpeaker();
        }
      }
    });
  }

  /** The debug screen's audio test: microphone and speaker on, and off again on the next press. */
  static void testAudio()
  {
    State st = s();
    if (st.audioTest)
    {
      st.audioTest = false;
      setAudio(false);
    }
    else if (!st.audioActive)
    {
      st.audioTest = true;
      setAudio(true);
    }
  }
}
