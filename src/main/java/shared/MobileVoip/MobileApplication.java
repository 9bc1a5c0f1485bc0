package shared.MobileVoip;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import GarleLin.ConfigurationStorage.IConfigurationStorage.Platform;
import GarleLin.WakeUp.IWakeUp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import app.callcontrol.AndroidConfigStorage;
import app.callcontrol.AppCommunicationControl;
import app.callcontrol.AppConnectivityControl;
import app.callcontrol.AppUserControl;
import app.callcontrol.AudioRouteController;
import app.callcontrol.CallController;
import app.callcontrol.ContactSource;
import app.callcontrol.MediaAudioHandler;
import app.callcontrol.PermissionDefs;
import app.callcontrol.PermissionSettings;
import app.callcontrol.PhoneDataControl;
import app.core.log.Logger;

import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The Application base of the app. Its start creates the app's controls and joins them; the app
 * reaches each control through the public fields below, one object under every name the callers
 * use. startServices (from the main screen, after the permission screens) starts the
 * connectivity and phone-data watchers and hands the controls to the engine (CGarleLin.Init).
 */
public abstract class MobileApplication extends Application implements IWakeUp, ContactsDataListener
{
    /**
     * Set first in onCreate, so code run from createControls can already reach the application
     * through it. Null before onCreate.
     */
    public static MobileApplication instance;
    /**
     * Always the same object as instance.
     */
    public static MobileApplication mobileVoipInstance;

    /** The resource ids of the event log screen (EventLog), from configure. */
    public static int productCode;
    public static int eventRowLayoutId;
    public static int eventTimeViewId;
    public static int eventCategoryViewId;
    public static int eventTextViewId;

    /** The user control. */
    public AppUserControl userAccountHandler;
    /**
     * Every AppUserControl field down to accountSettings holds the one object from createControls.
     * Assigning one field later leaves the others unchanged.
     */
    public AppUserControl appUserControl;
    public AppUserControl accountHandler;
    public AppUserControl controller;
    public AppUserControl control;
    public AppUserControl userControl;
    public AppUserControl mUserControl;
    public AppUserControl uiHelper;
    public AppUserControl notifications;
    public AppUserControl dialogManager;
    public AppUserControl dialogBuilder;
    public AppUserControl verificationManager;
    public AppUserControl verificationControl;
    public AppUserControl flowController;
    public AppUserControl accountSettings;

    /** The phone data of the contacts screen; it also holds the call history and the notibox. */
    public PhoneDataControl contactsPlugin;
    /**
     * contactsPlugin down to phoneInfo share one object. dialerPlugin and messagesPlugin are
     * separate objects with their own start.
     */
    public PhoneDataControl contactsApi;
    public PhoneDataControl notiboxService;
    public PhoneDataControl mPhoneDataControl;
    public PhoneDataControl phoneInfo;
    /** The phone data of the dialer. */
    public PhoneDataControl dialerPlugin;
    /** The phone data of the messages screen. */
    public PhoneDataControl messagesPlugin;

    /** The call control. */
    public AppCommunicationControl callManager;
    /**
     * All call control fields hold the one AppCommunicationControl from createControls.
     */
    public AppCommunicationControl callEventDispatcher;
    public AppCommunicationControl phone2PhoneControl;
    public AppCommunicationControl pushNotificationHandler;
    public AppCommunicationControl testCalls;
    public AppCommunicationControl mPhoneControl;

    /** The settings storage. */
    public AndroidConfigStorage configStorage;
    /**
     * The same storage object as configStorage.
     */
    public AndroidConfigStorage mConfigStore;
    public AndroidConfigStorage preferences;

    /** The feature flags. */
    public PermissionDefs notificationHandler;
    /**
     * The same flags object as notificationHandler.
     */
    public PermissionDefs permissions;
    public PermissionDefs features;
    public PermissionDefs permissionSettings;

    public MediaAudioHandler mediaHandler;
    public AppConnectivityControl connectionHandler;

    /** The connection test. */
    public TestManager testManager;
    /**
     * The same object as testManager.
     */
    public TestManager diagnostics;

    /** The debug screen's test timer: while it runs, the app reports itself running. */
    public MobileApplication testTimer;

    private int appIndex;
    private ApplicationType applicationType;
    private Platform platform;
    private String applicationName;
    private String purchaseLabel;

    private AnalyticsTracker analytics;
    private ContactSource contactSource;
    private ContactEnricher contactEnricher;

    /**
     * Set at the start of startServices, so a second call starts nothing. stopApplication clears
     * it after stopping everything.
     */
    private boolean servicesStarted = false;
    /**
     * Never reset. Once true, startDynamicTestRun does nothing.
     */
    private boolean shuttingDown = false;
    private boolean running = false;
    /**
     * Screens between onStart and onStop. On a switch the new screen starts before the old one
     * stops, so the count does not pass through 0.
     */
    private int startedActivities = 0;
    /**
     * 0 means no run yet: the first request is not held back by the time limit.
     */
    private long lastDynamicTestRun = 0;

    /**
     * Calls configure with the app's identity.
     */
    protected abstract void initPlatform();

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;
        mobileVoipInstance = this;

        // Registered before any screen can start, so the count begins at 0 and every stop has a
        // matching start.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityStarted(Activity activity)
            {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });

        // Must precede createControls: configure sets the type, platform, name and index that the
        // controls are built with.
        initPlatform();
        createControls();
    }

    /**
     * The app's identity: its index and type, the platform, its name and the label of its
     * purchases, the main screen, the event log screen's resource ids (-1 where the app has none),
     * the name and icon resources and the splash screen.
     */
    protected void configure(int appIndex, ApplicationType applicationType, Platform platform, String applicationName,
            String purchaseLabel, Class<?> mainActivityClass, int productCode, int eventRowLayoutId, int eventTimeViewId,
            int eventCategoryViewId, int eventTextViewId, int eventListLayoutId, int eventListViewId, int eventEmptyViewId,
            int appNameResId, int iconResId, Class<?> splashActivityClass)
    {
        this.appIndex = appIndex;
        this.applicationType = applicationType;
        this.platform = platform;
        this.applicationName = applicationName;
        this.purchaseLabel = purchaseLabel;

        // Static so the event log screen can read them without an application object.
        MobileApplication.productCode = productCode;
        MobileApplication.eventRowLayoutId = eventRowLayoutId;
        MobileApplication.eventTimeViewId = eventTimeViewId;
        MobileApplication.eventCategoryViewId = eventCategoryViewId;
        MobileApplication.eventTextViewId = eventTextViewId;
    }

    /**
     * Creates every control and joins them with the set-up calls their code has.
     */
    private void createControls()
    {
        analytics = new AnalyticsTracker(this);

        // Uses the type, platform and name set by configure.
        AndroidConfigStorage storage = new AndroidConfigStorage(this, applicationType, platform, applicationName);
        configStorage = storage;
        mConfigStore = storage;
        preferences = storage;

        PermissionSettings flags = new PermissionSettings(this);
        notificationHandler = flags;
        permissions = flags;
        features = flags;
        permissionSettings = flags;

        AppConnectivityControl connectivity = new AppConnectivityControl(this);
        connectionHandler = connectivity;

        MediaAudioHandler media = new MediaAudioHandler(this);
        // The connectivity control is created first because the media handler needs it as its
        // network monitor.
        media.setNetworkMonitor(connectivity);
        mediaHandler = media;

        AppUserControl user = new AppUserControl(this, appIndex);
        userAccountHandler = user;
        appUserControl = user;
        accountHandler = user;
        controller = user;
        control = user;
        userControl = user;
        mUserControl = user;
        uiHelper = user;
        notifications = user;
        dialogManager = user;
        dialogBuilder = user;
        verificationManager = user;
        verificationControl = user;
        flowController = user;
        accountSettings = user;

        AppCommunicationControl communication = new AppCommunicationControl(this, "");
        callManager = communication;
        callEventDispatcher = communication;
        phone2PhoneControl = communication;
        pushNotificationHandler = communication;
        testCalls = communication;
        mPhoneControl = communication;

        contactSource = new ContactSource();

        PhoneDataControl contacts = new PhoneDataControl(this, this);
        // Each phone data control needs the user control, storage and contact source, so those are
        // created before it. All three share the same contactSource.
        contacts.init(user, storage, contactSource, this);
        contactsPlugin = contacts;
        contactsApi = contacts;
        notiboxService = contacts;
        mPhoneDataControl = contacts;
        phoneInfo = contacts;

        dialerPlugin = new PhoneDataControl(this, this);
        dialerPlugin.init(user, storage, contactSource, this);

        messagesPlugin = new PhoneDataControl(this, this);
        messagesPlugin.init(user, storage, contactSource, this);

        // Joined only after creation because user, communication and contacts refer to each other.
        user.initServices(communication, storage, connectivity, this, contactSource, contacts);
        connectivity.setListeners(communication, user);

        contactEnricher = new ContactEnricher();
        AudioRouteController route = new AudioRouteController(this);
        // The arguments are positional. CallLogOps.instance is the call log store, route fills two
        // places and contacts three.
        communication.initialize(route, user, route, CallLogOps.instance, storage, contacts, contacts, contacts,
                contactEnricher, flags);

        TestManager test = new TestManager(this);
        testManager = test;
        diagnostics = test;

        // The test timer is the application itself, through setRunning and isRunning.
        testTimer = this;
    }

    /**
     * Starts the watchers and the engine once; later calls do nothing. The chat, chat storage and
     * notibox delegates are none: nothing in the app asks the engine for chats or notibox lists.
     */
    public void startServices()
    {
        if (servicesStarted)
        {
            return;
        }
        servicesStarted = true;

        // The watchers are started before the engine gets the controls in Init.
        connectionHandler.start();

        contactsPlugin.start(PhoneDataControl.ViewSource.Contacts);
        dialerPlugin.start(PhoneDataControl.ViewSource.Dialer);
        messagesPlugin.start(PhoneDataControl.ViewSource.Messages);

        // Started only when the flag allows it. stopApplication still calls cancel in any case.
        if (features.isAllowed(PermissionDefs.Permission.contact_enrichment))
        {
            contactEnricher.start(this);
        }

        // The engine takes its delegates by position. callManager and userAccountHandler each fill
        // several places, and the nulls are the chat, chat storage and notibox delegates.
        CGarleLin.getInstance().Init(callManager, connectionHandler, userAccountHandler, configStorage, mediaHandler,
                userAccountHandler, callManager, null, null, callManager, callManager, callManager, callManager,
                testManager, null);
    }

    /**
     * Ends the app: the services stop, the engine exits and the current screen closes.
     */
    public void stopApplication()
    {
        Logger.info("MOBILEAPPLICATION", "stopApplication()");
        // Set first, so a test request that arrives while stopping is ignored.
        shuttingDown = true;

        if (servicesStarted)
        {
            servicesStarted = false;
            // Tests, enricher and watchers stop before the engine exits.
            testManager.stopTest();
            contactEnricher.cancel();
            contactsPlugin.stop();
            dialerPlugin.stop();
            messagesPlugin.stop();
            connectionHandler.stop();

            // Exit runs while holding CLock. The finally block releases it even when Exit throws.
            CLock.getInstance().myLock();
            try
            {
                CGarleLin.getInstance().Exit();
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }

        // Runs even if the services never started. Only the current screen is finished.
        if (BaseActivity.currentActivity != null)
        {
            BaseActivity.currentActivity.finish();
        }
    }

    public boolean isShuttingDown()
    {
        return shuttingDown;
    }

    /**
     * Set by the debug screen's test timer while it runs.
     */
    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * True while none of the app's screens is started.
     */
    public boolean isInBackground()
    {
        // Also true before the first screen starts.
        return startedActivities == 0;
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active.
        return networkInfo != null && networkInfo.isConnected();
    }

    public ApplicationType getApplicationType()
    {
        return applicationType;
    }

    /**
     * getServiceManager, getAnalytics and getTracker all return the same tracker.
     */
    public AnalyticsTracker getServiceManager()
    {
        return analytics;
    }

    public AnalyticsTracker getAnalytics()
    {
        return analytics;
    }

    public AnalyticsTracker getTracker()
    {
        return analytics;
    }

    public String getPurchaseLabel()
    {
        return purchaseLabel;
    }

    /**
     * The device's identifier for analytics. No advertising-id service is on the class path, so
     * this is the platform's per-device id (Settings.Secure.ANDROID_ID).
     */
    public String getAdvertisingId()
    {
        // From Android 8 on this value differs per app signing key and user.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppLanguage()
    {
        return configStorage.IConfigurationStorageGetAppLanguage();
    }

    /**
     * The own number registered for local access calls.
     */
    public String getLocalAccessNumber()
    {
        return callManager.getOwnNumber();
    }

    /**
     * A test run the app starts by itself (a lost connection, a failed call, a push). While no
     * screen is started the request is kept under "PostponedDycoloTest" and started at the next
     * logon. Nothing starts while a test or a call runs, nor sooner than DynamicTestTimeLimit ms
     * after the last run, unless a push asked for it.
     */
    public void startDynamicTestRun(String reason, String proximityInfo, boolean pushRequested, String url)
    {
        if (shuttingDown)
        {
            return;
        }

        if (isInBackground())
        {
            // Only the last reason is kept, because a later request overwrites it.
            // lastDynamicTestRun is not touched.
            configStorage.setGeneralString("PostponedDycoloTest", reason);
            return;
        }

        // A request made during a test or a call is dropped, not postponed.
        if (testManager.isTestRunning() || CallController.getInstance().getActiveCallCount() > 0)
        {
            return;
        }

        long now = System.currentTimeMillis();
        // The default is 3,600,000 ms, one hour.
        int timeLimit = configStorage.getGeneralInt("DynamicTestTimeLimit", 1000 * 60 * 60);
        // With the default limit and a last run at time t, a request at t + 1,800,000 ms is
        // dropped and one at t + 3,600,000 ms runs. Push requests skip this check.
        if (!pushRequested && lastDynamicTestRun != 0 && now - lastDynamicTestRun < timeLimit)
        {
            return;
        }

        // Recorded before the start, so a start that fails still counts against the limit.
        lastDynamicTestRun = now;
        DebugLog.DebugLogWriter.write(DebugLog.LogCategory.Application, "dynamic test run: " + reason);
        testManager.startDynamicTest(reason, proximityInfo, url);
    }

    /**
     * Stops a test run the app started by itself, e.g. because the user starts a call.
     */
    public void cancelDynamicTestRun()
    {
        testManager.stopDynamicTest();
    }

    /**
     * The wake-up id is the push token the device is reached under; none while Firebase is not
     * set up for the app.
     */
    @Override
    public boolean IWakeUpGetWakeUpId(IWakeUp.WakeUpIdentifier wakeUpIdentifier)
    {
        // FirebaseInstanceId needs an initialized FirebaseApp, so without one the method returns
        // before calling it.
        if (FirebaseApp.getApps(this).isEmpty())
        {
            return false;
        }
        // The token may be null while none has been issued yet. sWakeUpId is then set to null and
        // the result is false.
        String token = FirebaseInstanceId.getInstance().getToken();
        wakeUpIdentifier.sWakeUpId = token;
        return token != null;
    }

    /**
     * The phone data has (again) loaded its contacts: nothing to add here, each screen hears of
     * its contacts through the phone data's own broadcasts.
     */
    @Override
    public void onDataReady()
    {
        Logger.debug("MOBILEAPPLICATION", "contacts ready");
    }
}
