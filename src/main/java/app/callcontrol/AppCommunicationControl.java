/*
 * Runs the app's outgoing VoIP calls, P2P sessions, phone-to-phone call backs, local access dials
 * and SMS sends by calling into the GarleLin singletons, and receives their results through the
 * CallEventListener callbacks. Those callbacks update state held in this object: callState,
 * p2pState, the current number, a pending call log entry and a map of pending SMS requests. Each
 * change reaches the UI as a broadcast intent, and a BroadcastHub carries notification buttons and
 * push messages back in. Most native calls are wrapped in CLock. initialize() must run after
 * construction, because the dialog, audio, storage and contacts collaborators are assigned only
 * there.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.IP2P.SessionResult;
import GarleLin.P2P.IP2P.SessionType;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndLocation;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.audio.AudioFocusManager;
import app.callcontrol.CallEventListener.CallType;
import app.callcontrol.CallEventListener.MonitorInfo;
import app.callcontrol.CallEventListener.P2PState;
import app.callcontrol.CallEventListener.Recipient;
import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.NotiboxFragment;
import app.callerid.RegistrationFragment;
import app.calltab.DialerFragment;
import app.util.BackgroundBlocker;
import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.NonWidgets.VerificationIdGenerator;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.services.CrashLogger;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment2;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogStore;
import shared.MobileVoip.ContactEnrichment;
import shared.MobileVoip.DebugLog;
import shared.MobileVoip.DebugLog.LogCategory;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;

public class AppCommunicationControl implements CallEventListener {
    /**
     * When true, startCall and startCallBack stop with a toast before touching the native layer.
     * It changes only through setCallBlocked.
     */
    boolean callBlocked;
    /**
     * Static, so every instance shares it. startCall overwrites it with the activity that placed
     * the latest VoIP call.
     */
    static BaseActivity activity;
    private ContactEnrichment contactEnrichment;
    private ConfigStore settings;
    /**
     * Starts and stops call audio for VoIP, P2P and call back calls. It is filled from the
     * audioCallHandler parameter of initialize.
     */
    private AudioRouteController audioController;
    /**
     * Plays the busy, end and error tones, the ringtone and the ringback. It is filled from the
     * audioRouteController parameter of initialize, so it is a separate object from
     * audioController even though both have the same type.
     */
    private AudioRouteController routeController;
    /**
     * Shows dialogs, toasts and buy-credit prompts, answers permission checks and supplies caller
     * id data. It is null until initialize runs.
     */
    private DialogBuilder userController;
    /**
     * Gives the SIM operator codes, the call log state hooks and the SMS store used by sendSms and
     * ISmsResult.
     */
    private ContactsApi phoneController;
    private CallLogStore callLogStore;
    /**
     * Set when Connected arrives and cleared by processCallLog. prepareCallLog uses it as the log
     * timestamp, so null means the call never connected.
     */
    private Date callStartTime;
    /**
     * Session handle that CallControl.StartCall writes back. EndCall, SendDtmf and
     * AudioDeviceStopped all target this value, so it must stay unchanged until the VoIP call is
     * over.
     */
    private int p2pSessionRef;
    /**
     * System reference taken from the most recent P2P callback. endP2PSession ends the session
     * this names, so it always points at the last session that reported anything.
     */
    private int p2pSessionSystemRef;
    private BroadcastHub broadcastManager;
    private CallEventListener.CallRequest pendingRequest = null;
    /**
     * VoIP call state. It changes only inside updateCallState, which also broadcasts every change.
     */
    private CallEventListener.CallState callState = CallEventListener.CallState.Idle;
    private CallEventListener.CallType callType = CallEventListener.CallType.None;
    private Context context;
    /**
     * Guards p2pState together with onP2PEvent's own synchronization. getP2PState reads through
     * this lock.
     */
    private final Object stateLock = new Object();
    /**
     * Current node of the P2P state machine in onP2PEvent. Any value other than idle counts as a
     * call in progress.
     */
    private CallEventListener.P2PState p2pState = CallEventListener.P2PState.idle;
    /**
     * Outgoing call waiting to be written to the system call log. Whichever of processCallLog or
     * processPostponedCallLog runs first consumes it and sets it to null.
     */
    private CallLogEntry callLog = null;
    Timer callTimer = new Timer();
    /**
     * SMS messages whose send request succeeded, keyed by the system reference Sms.SendSms
     * returned. ISmsResult removes each entry when its delivery result arrives.
     */
    private Hashtable<Integer, SmsDetails.LastMessage> pendingSmsRequests = new Hashtable<Integer, SmsDetails.LastMessage>();
    /**
     * Set once by the constructor and used as the own party in every call log row. setOwnNumber
     * changes the value in LocalAccess, not this field.
     */
    private String  ownNumber;
    /**
     * Busy-tone monitor for VoIP calls. It is null whenever setUdpMonitor got a zero timeout or
     * retry value.
     */
    UdpMonitor udpMonitor = null;
    /**
     * Non-null while a phone-to-phone call back runs. startCallBack refuses a second call back
     * while it is set, and isCallInProgress counts it as an active call.
     */
    Integer phone2PhoneCallId = null;
    /**
     * Id of the outstanding local access number request. It is cleared by either result callback,
     * and requestLocalAccess cancels it before sending a new request.
     */
    Integer localAccessId = null;
    int lastSystemRef = 0;
    private boolean phoneListenerRegistered;
    /**
     * Number shown for the active call and carried by every call-state broadcast. It is set to ""
     * after the call, not to null.
     */
    private String currentPhoneNumber = "";
    private String currentOtherName = "";
    private int cursorPosition = 0;
    private String incomingNumber;
    private String incomingName;
    private int endCause = 0;
    private int endCauseCode;
    private String currencySymbol = null;
    private String currentCharge = "";
    private String verifyNumber = null;
    private String autoVerifyNumber = "";
    /**
     * True while the GSM phone rings or is off hook. IP2PIncommingSession rejects incoming
     * sessions as busy while it is set.
     */
    private boolean phoneBusy = false;
    /**
     * Persisted under "smswarned", so the missing caller id hint for SMS appears only once across
     * launches.
     */
    private boolean smsWarned = false;
    /**
     * Persisted under "calleridwarned". checkCallerIdRequired shows its one-time caller id hint
     * only while this is false.
     */
    private boolean callerIdWarned = false;
    /**
     * Set just before the GSM dial of a local access number. The next IDLE phone state logs that
     * call and clears the flag.
     */
    private boolean localAccessCallActive = false;
    /**
     * Set when startAutoVerificationCall launches a GSM call. The next IDLE phone state runs the
     * end-of-verification flow and clears it.
     */
    private boolean autoVerifyActive = false;
    /**
     * Re-entry guard around the call log insert, so the same entry is never written twice by
     * overlapping paths.
     */
    private boolean callLogInserting = false;
    /**
     * Private preferences file whose "Allowed" key decides in checkCallerIdRequired whether calls
     * without a caller id need a prompt.
     */
    SharedPreferences anonymousCallerPrefs;
    /**
     * Formatted setup charge from the last Charge callback. getSetupCharge returns it.
     */
    String setupCharge = "";

    /**
     * Registers the broadcast subscriptions, starts the hub and begins listening to GSM call
     * state. The collaborator fields stay null until initialize runs, so initialize must come
     * before any path that uses them.
     */
    public AppCommunicationControl(Context context, String sOwnNumber) {
        super();
        this.phoneListenerRegistered = false;
        this.context = context;
        this.ownNumber = sOwnNumber;

        //Initializing the broadcast manager
        broadcastManager = new BroadcastHub(context);
        // All subscriptions are added before start(), so the hub begins with its full set of
        // listeners.
        registerBroadcastReceivers(broadcastManager);
        broadcastManager.start();
        registerPhoneStateListener();
        // Opened here once and read later by checkCallerIdRequired.
        anonymousCallerPrefs = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
    }

    /**
     * Charge info results are ignored here. Tariff data for the UI comes through Charge instead.
     */
    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
    }

    @Override
    public void IChargeInfoFailed(int iSystemReference) {
    }

    /**
     * Copies the MNC that phoneController reads into LocalAccess. requestLocalAccess calls this
     * when the MNC comes back as -1, then reads it again.
     */
    private void updateSimOperatorCode() {
        int operatorCode = phoneController.getSimMnc();
        LocalAccess.getInstance().SetSIMImsiOperatorCode(operatorCode);
    }





    /**
     * Does nothing unless both strings are present and non-empty. Otherwise it hands them to
     * startCallBack in the order shown, so the callback runs under its own CLock and permission
     * checks.
     */
    private void startCallBackIfValid(Context context, String sNumber, String sName) {
        // only proceed if necessary field parameters exist
        if (sName == null || sNumber == null || sName.length() == 0 || sNumber.length() == 0 || sName==sNumber) {
            return;
        }
        startCallBack(sName, sNumber);
    }


    /**
     * Shows the local access setup wizard until LocalAccess reports it completed. After that it
     * saves the destination and requests a local access number directly, so the wizard shows once
     * per setup.
     */
    private void openLocalAccessFragment(Context context, String sNumber, String sName) {
        boolean bLocalAccessEnabled = LocalAccess.getInstance().GetWizardCompleted();
        if (bLocalAccessEnabled == false) {

            try {
                // open the wizard
                FragmentActivity activity = (FragmentActivity)context;
                LocalAccessFragment localAccessDialog = new LocalAccessFragment();
                Bundle bundle = new Bundle();
                bundle.putString("phonenumber", sNumber);
                bundle.putString("name", sName);
                localAccessDialog.setArguments(bundle);
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                // The fragment replaces main_pane and is tagged with its class name. The same name
                // is used for the back stack entry, so the class name can look it up either way.
                transaction.replace(R.id.main_pane, localAccessDialog, localAccessDialog.getClass().getName());
                // Add the transaction to the back stack so the user can navigate back
                transaction.addToBackStack(localAccessDialog.getClass().getName());
                // Commit the transaction
                transaction.commit();
            } catch (ClassCastException e) {
                // the context gives no access to a fragment manager
                Logger.debug("CONTROL",
                        "Can't get the fragment manager with this");
            }
        } else {
            // The number and name go into activity preferences before the request starts, so they
            // are already stored when the local access result comes back.
            storeActiveLocalAccessNumber(sNumber, sName);
            // start local access call
            requestLocalAccess(sNumber);
        }
    }


    /**
     * Tracks the GSM call state and keeps phoneBusy in step with it. On IDLE it also finishes
     * whichever GSM side call this class started, either a local access dial or an auto
     * verification dial.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int iState, String sIncomingNumber) {
            Logger.debug("APPCOMCTRL]","[PhoneStateListener:onCallStateChanged] state: " + iState);
            switch (iState) {
                // the phone is ringing
                case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing only marks the phone busy. An app call already running is left alone
                    // until the phone goes off hook.
                    phoneBusy = true;
                    break;
                // the phone is on a call
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off hook ends any VoIP call and P2P session through stopAnyCalls, so the GSM
                    // call is not shared with app audio.
                    phoneBusy = true;

                    // stop our own calls while the phone is in use
                    stopAnyCalls();
                    break;
                // no calls are running anymore
                case TelephonyManager.CALL_STATE_IDLE:
                    // the phone is idle, again
                    phoneBusy = false;
                    // Lets phoneController reset its call log tracking before the local access
                    // call is logged below.
                    phoneController.initCallLogState(true);
                    // Local access takes priority. If both flags were set, the auto verify flag
                    // stays true until a later IDLE event.
                    if (localAccessCallActive == true) {
                        // the local access call has ended
                        phoneController.logLocalAccessCall();
                        localAccessCallActive = false;
                    } else if (autoVerifyActive) {
                        // we were auto verifying our SIM number
                        Logger.debug("APPCOMCTRL",">>>>>>> Auto Verify Call ended <<<<<<");
                        // The verification flow is started under CLock, like other paths that
                        // reach the native layer.
                        CLock.getInstance().myLock();
                        try {
                            userController.startCallEndAutoVerificationFlow(autoVerifyNumber);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                        // reset the call state
                        autoVerifyActive = false;
                    }
                    break;
            }

            // Runs for every state, including ones not listed above, so the busy broadcast repeats
            // the current value each time.
            setPhoneBusy(phoneBusy);
            TraceLog.debug(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", iState, sIncomingNumber, Boolean.toString(phoneBusy));
        }
    };


    /**
     * Registers the listener at most once. Any failure is logged and leaves the flag false, so a
     * later call would try again.
     */
    private void registerPhoneStateListener() {
        try {
            if (phoneListenerRegistered == false) {
                TelephonyManager mTelephonyManager = (TelephonyManager) context.getApplicationContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                phoneListenerRegistered = true;
            }
        } catch (Throwable e) {
            Logger.exception("MobileVoip", "", e);
        }
    }

    /**
     * Prefers currentActivity and falls back to sharedActivity, and returns without saving if
     * neither is set. The keys are stored in that activity's private preferences with commit(),
     * which writes synchronously.
     */
    private void storeActiveLocalAccessNumber(final String sNumber, final String sName) {
        Activity activity = BaseActivity.currentActivity;
        if (activity == null) {
            activity = BaseActivity.sharedActivity;
        }

        if (activity == null)
            return;

        final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            Logger.debug("LOCALACCESS",
                    "storeRunningLocalAccessNumber() > number: " + sNumber + ", name: " + sName);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ActiveLocalAccessNumber", sNumber);
            editor.putString("ActiveLocalAccessName", sName);
            editor.commit();
        }
    }

    /**
     * Sets the flag in memory and in settings, so the SMS caller id hint stays suppressed after a
     * restart.
     */
    private void markSmsWarned()  {
        smsWarned = true;
        settings.setGeneralBool("smswarned", true);
    }



    /**
     * Inserts the pending outgoing call log without charge data. It passes the field itself to
     * processCallLog, so the identity check there passes whenever an entry is waiting.
     */
    private void processWaitingCallLog() {
        // insert the call log if there is one waiting
        if (callLog != null) {
            Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog: nr: " + callLog.number + ", date: " + callLog.timestamp.toString());
            CLock.getInstance().myLock();
            try {
                processCallLog(callLog);
            } finally {
                CLock.getInstance().myUnlock();
            }
        } else {
            Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog is NULL!");
        }
    }




    /**
     * The tag argument is only logged. The method posts to the UI thread and asks the visible
     * active call fragment to end itself. When no fragment is found and the app is in the
     * background, it stops the call activity directly. It does nothing when no CallActivity
     * instance exists.
     */
    private void stopActiveCall(String sFragmentTag) {
        Logger.debug("CONTROL",
                "StopActiveCall -> FragmentTag: " + sFragmentTag);

        // Without a CallActivity there is no call screen to close.
        if (CallActivity.instance != null) {

            BaseActivity activity = BaseActivity.currentActivity;
            if (activity == null)
                activity = BaseActivity.sharedActivity;
            // Captured as final so the Runnable below can use it.
            final BaseActivity target = activity;

            try {
                Logger.debug("CONTROL", "App is beeing shown");
                target.runOnUiThread(new Runnable() {
                    public void run() {
                        Class<?> clazz = null;
                        Fragment fragment = null;


                        // Foreground status decides two things: whether the call screen is brought
                        // up and the back stack searched, and, if no fragment turns up, whether
                        // the call activity is stopped.
                        boolean bAppOnForeground =  isAppInForeground(target);
                        if (bAppOnForeground) {
                            Logger.debug("CONTROL", "App is on foreground, show call activity");

                            // The call screen is started only when the target is not itself a
                            // CallActivity and the menu is disabled.
                            if (!(target instanceof CallActivity) && BaseActivity.isMenuEnabled() == false) {
                                target.startCallScreen();
                            }
                            FragmentManager fragManager = CallActivity.instance.getSupportFragmentManager();

                            int iFragEntryCount = fragManager.getBackStackEntryCount();
                            // The newest back stack entry's name is used as the tag to find the
                            // top fragment. This works because the entries are added with their
                            // class name as both tag and name.
                            if (iFragEntryCount > 0) {
                                // get the top application fragment
                                fragment = (BaseFragment) fragManager.findFragmentByTag(fragManager.getBackStackEntryAt(fragManager.getBackStackEntryCount() - 1).getName());
                                if (fragment != null) {
                                    clazz = fragment.getClass();
                                }
                            }

                        } else {
                            Logger.debug("CONTROL", "App is on background, show call activity");
                        }

                        // Falls back to the fragment CallActivity tracks itself. In the background
                        // this is the only place a fragment can come from.
                        if (fragment == null) {
                            fragment = CallActivity.instance.currentFragment;
                            if (fragment != null) {
                                clazz = fragment.getClass();
                            }
                        }

                        // Only the two active call fragment classes have scheduleEnd. Any other
                        // fragment found here is left alone.
                        if (fragment != null) {
                            if (clazz == ActiveCallFragment.class) {
                                ((ActiveCallFragment) fragment).scheduleEnd();
                            } else if (clazz == ActiveCallFragment2.class) {
                                ((ActiveCallFragment2) fragment).scheduleEnd();
                            }
                        } else {
                            // In the foreground with no fragment, nothing is done. Only a
                            // background app stops the call activity this way.
                            if (bAppOnForeground == false) {
                                //We assume that no GUI is shown and stop the call
                                Logger.debug("CONTROL", "App is not beeing shown, just stop the call");
                                CallController.getInstance().stopCallActivity(target);
                            }

                        }
                    }
                });
            } catch (Throwable e) {
                Logger.exception("MobileVoip", "", e);
            }
        }
    }


    /**
     * Replaces any entry already waiting, so only the latest call's data can be logged.
     */
    private void setCallLog(Date timestamp,String number, String name) {
        callLog = new CallLogEntry(timestamp,number, name);
    }

    /**
     * stopForeground(true) also removes the ongoing call notification. When no activity is set or
     * the service is not bound, nothing happens.
     */
    private void stopForegroundService() {
        Activity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.sharedActivity;

        if (activity != null && ((BaseActivity)activity).getMobileVoipApplication().isServiceBound())
            ((BaseActivity)activity).getMobileVoipApplication().getCallService().stopForeground(true);
    }


    /**
     * Stores only the first identifier the generator returns, under "VerificationAppIdentity".
     * initialize runs this each time, so the stored value is replaced on every start.
     */
    private void generateVerificationAppId()  {
        VerificationIdGenerator veriSMSGen = new VerificationIdGenerator(context);
        ArrayList<String> items = veriSMSGen.generate();
        String sAppTokenVerifier = items.get(0);
        Logger.debug("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + sAppTokenVerifier);
        settings.setGeneralString("VerificationAppIdentity", sAppTokenVerifier);
    }




    /**
     * Builds the ongoing notification for a call back. Its end button broadcasts the call back end
     * action, which is routed to endCallBack. It is posted through startForeground with id 2,
     * separate from the VoIP notification id 1, and only when the call service is bound.
     */
    private void showActiveCallNotificationWithCallback(Context context, String sPhoneNumber, String sName, Date dtCallTime) {
        final String ACT_END = "MobibleVoipApplication_Broadcast_End_CallBack";
        Intent mainIntent;
        Resources res = context.getResources();
        String channelId;

        Intent endHandler = new Intent(ACT_END);


        mainIntent = new Intent(context, solredor.MobileVoip.ui.activities.CallActivity.class);
        // The "activecall" extra goes to CallActivity when the user taps the notification.
        mainIntent.putExtra("activecall", true);

        // NEW_TASK is needed to start an activity from this non-activity context. SINGLE_TOP
        // reuses a CallActivity already on top instead of stacking another one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of an existing matching
        // PendingIntent instead of creating a second one.
        PendingIntent pending = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels exist only from Android O. Before that, NotificationCompat ignores the empty
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channelId = ensureCallNotificationChannel();

        } else {

            channelId = "";

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource( context.getResources(), R.drawable.icon));
        builder.setContentTitle(res.getString(R.string.hello));
        builder.setContentText(sPhoneNumber + " - " + sName);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        builder.setOnlyAlertOnce(true);

        // Request code 1 keeps this PendingIntent separate from the content intent. FLAG_ONE_SHOT
        // lets the end button fire only once.
        PendingIntent pendingIntentEnd = PendingIntent.getBroadcast(context, 1, endHandler, PendingIntent.FLAG_ONE_SHOT);

        builder.addAction(new NotificationCompat.Action(
                R.drawable.ic_call_end_white_48dp, res.getString(R.string.LayoutCall_BTN_endcall),
                pendingIntentEnd));

        builder.setContentIntent(pending);

        builder.setPriority(2);

        // A call without a start time shows no timestamp. With a start time, the notification
        // counts up from it as a chronometer.
        builder.setWhen(0);

        if (dtCallTime != null) {
            builder.setWhen(dtCallTime.getTime());
            builder.setUsesChronometer(true);
        }

        Notification notification = builder.build();

        Activity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.sharedActivity;

        // Without a bound service the built notification is dropped silently.
        if (activity != null && ((BaseActivity)activity).getMobileVoipApplication().isServiceBound()) {
            ((BaseActivity)activity).getMobileVoipApplication().getCallService().startForeground(2, notification);
        }
    }


    /**
     * Posts or replaces the VoIP call notification with foreground id 1. startCall posts it with
     * no time while dialing, and Connected posts it again with the start time to switch on the
     * chronometer. setOnlyAlertOnce keeps that second post from alerting again. Build and post
     * failures are caught and logged.
     */
    private void createActiveCallNotification(final Context context, String sPhoneNumber, Date dtCallTime) {
        Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] createActiveCallNotification -> BROADCAST_END_CALL "
        );

        final String ACT_END = "MobibleVoipApplication_Broadcast_End_Call";
        Intent mainIntent;
        Resources res = context.getResources();
        String channelId;

        Intent endHandler = new Intent(ACT_END);


        mainIntent = new Intent(context, solredor.MobileVoip.ui.activities.CallActivity.class);
        mainIntent.putExtra("activecall", true);

        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pending = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channelId = ensureCallNotificationChannel();

        } else {

            channelId = "";

        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource( context.getResources(), R.drawable.icon));
        builder.setContentTitle(res.getString(R.string.hello));
        // Only the number is shown here, unlike the call back notification, which adds the name.
        builder.setContentText(sPhoneNumber);
        builder.setOngoing(true);
        builder.setAutoCancel(false);

        builder.setOnlyAlertOnce(true);

        PendingIntent pendingIntentEnd = PendingIntent.getBroadcast(context, 1, endHandler, PendingIntent.FLAG_ONE_SHOT);

        builder.addAction(new NotificationCompat.Action(
                R.drawable.ic_call_end_white_48dp, res.getString(R.string.LayoutCall_BTN_endcall),
                pendingIntentEnd));

        builder.setContentIntent(pending);

        builder.setPriority(2);

        builder.setWhen(0);

        if (dtCallTime != null) {
            builder.setWhen(dtCallTime.getTime());
            builder.setUsesChronometer(true);
        }

        Notification notification;

        try {
            notification = builder.build();

        Activity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.sharedActivity;

        // Unlike the call back variant, a missing activity or an unbound service is logged as an
        // error.
        if (activity != null && ((BaseActivity)activity).getMobileVoipApplication().isServiceBound()) {
            ((BaseActivity)activity).getMobileVoipApplication().getCallService().startForeground(
                    1, notification);
        } else {
            Logger.error("APPCOM", "["+ getClass().getName()+"] > createActiveCallNotification() ->  Activity: " + (activity==null ? "NULL": activity) + " or Service is not bound!");
        }

        } catch(Throwable e) {
            Logger.exception("MobileVoip", "", e);
        }


    }

    /**
     * Creates the channel on every call and returns its fixed id. Re-creating an existing channel
     * id does not add a second channel. IMPORTANCE_LOW posts without sound, and VISIBILITY_PRIVATE
     * hides the details on a secure lock screen.
     */
    private String ensureCallNotificationChannel() {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "call_service";

        String channelName = "My Background Service";

        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);

        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


        notificationManager.createNotificationChannel(chan);
        return channelId;
    }







    /**
     * Works the symbol out once from the account currency and caches it. Only EUR, GBP and USD (in
     * any case) get a symbol. Any other currency caches "", and because an empty value fails the
     * cache test, the account is queried again on every later call.
     */
    private String getCurrencySymbol() {
        if (currencySymbol == null || currencySymbol.length() == 0) {
            // get the corresponding formatted charge value
            String currency = UserAccount.getInstance().GetCurrency();
            TraceLog.debug(this, "GetCurrency = %s", currency);
            if (currency.compareToIgnoreCase("EUR") == 0) {
                currencySymbol = "\u20ac";
            } else if(currency.compareToIgnoreCase("GBP") == 0) {
                currencySymbol = "\u00A3";
            } else if (currency.compareToIgnoreCase("USD") == 0) {
                currencySymbol = "$";
            } else {
                currencySymbol = "";
            }
        }
        return currencySymbol;
    }


    /**
     * Writes a P2P call to the system call log. Accepted, whether here or on another device,
     * becomes an incoming row; Missed and Reject become missed rows. Other results and non-call
     * session types are not logged. A missing permission only triggers a request, and the insert
     * is still attempted.
     */
    private void insertCallLog(SessionType sessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult) {
        Logger.debug("APPCOM", "["+ AppCommunicationControl.class.getName()+"] insertCallLog()");
        Activity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.sharedActivity;

        // Both READ and WRITE call log permissions are checked. Either one being denied triggers
        // the request for both.
        if (context != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)) {
            Logger.error("PERMISSION", "["+ AppCommunicationControl.class.getName()+"] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
            }
        }
        // Only call sessions are logged; other session types fall through without a row.
        if (sessionType == SessionType.sessionTypeCall) {
            switch (eSessionResult) {
                case AcceptedOtherDevice:
                case Accepted:
                    callLogStore.insert(new Date(), CallLog.Calls.INCOMING_TYPE, ownNumber, sOtherParty, sOtherPartyName,null, null);
                    break;
                case Missed:
                    callLogStore.insert(new Date(), CallLog.Calls.MISSED_TYPE, ownNumber, sOtherParty, sOtherPartyName,null, null);
                    break;
                case Reject:
                    callLogStore.insert(new Date(), CallLog.Calls.MISSED_TYPE,  ownNumber,sOtherParty, sOtherPartyName,null, null);
                    break;
            }
        }
    }

    /**
     * Looks for a running process named like the package whose importance is FOREGROUND. A null
     * process list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }






    /**
     * Sets up the outgoing log entry from the current number. A call that connected uses its start
     * time, and any other call is stamped with now. It must run before the number is cleared:
     * afterwards getCurrentPhoneNumber returns "", which makes an entry with an empty number that
     * processCallLog then drops.
     */
    private void prepareCallLog() {
        Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > prepareCallLog() -> mCallStartTime: " + callStartTime);
        if (callStartTime != null) {
            setCallLog(callStartTime, this.getCurrentPhoneNumber(), this.getCurrentOtherName());
        }
        else {
            String sPhoneNumber = this.getCurrentPhoneNumber();
            if (sPhoneNumber != null)
                 setCallLog(new Date(), sPhoneNumber,this.getCurrentOtherName());
        }
    }

    /**
     * Writes the pending entry as an outgoing call without charge or duration, then clears the
     * entry and callStartTime. The argument must be the same object as the field; any other object
     * is ignored, so a stale entry cannot be logged. An empty number is logged as invalid and
     * dropped.
     */
    private void processCallLog(CallLogEntry callLog) {
        Logger.debug("APPCOM", "["+ AppCommunicationControl.class.getName() + "] processCallLog");
        // Both null passes this test as well. That case reaches the invalid branch and just clears
        // the state.
        if (callLog == this.callLog && !callLogInserting) {
            callLogInserting = true;
            if (this.callLog == null || this.callLog.number.isEmpty()) {
                Logger.debug("APPCOM", "["+ AppCommunicationControl.class.getName() + "] mCallLog is not valid!");
            } else {
                callLogStore.insert(this.callLog.timestamp, CallLog.Calls.OUTGOING_TYPE, ownNumber, this.callLog.number, this.callLog.name, null, null);
            }
            // Clearing the entry here means a TotalCharge arriving later finds nothing left to
            // complete.
            this.callLog = null;
            callStartTime = null;
            callLogInserting = false;
        } else {
            // there was no call log to process
            TraceLog.debug(this, "processCallLog - No Call log to insert");
        }
    }


    /**
     * Writes the pending entry together with the charge and duration from TotalCharge. Only
     * callLog is cleared; callStartTime stays as it was. Nothing is written if End or stopCall
     * already consumed the entry.
     */
    private void processPostponedCallLog(long iMicroCents, long iDurationMs) {
        Logger.debug("APPCOM", "["+ AppCommunicationControl.class.getName()+"] processPostponedCallLog()");
        if (callLog != null && !callLogInserting) {
            callLogInserting = true;
            // insert the prepared call log with the charge information
            callLogStore.insert(callLog.timestamp, CallLog.Calls.OUTGOING_TYPE, ownNumber, callLog.number, callLog.name, iMicroCents, iDurationMs);
            callLog = null;
            callLogInserting = false;
        } else {
            // postponed call log is not valid or an insertion is already running
            TraceLog.debug(this, "processPostponedCallLog - No postponed call" +
                            " log for charge %d and duration %d, m_bInsertingCallLog: %s, mCallLog: %s",
                    iMicroCents, iDurationMs, callLogInserting, callLog);
        }
    }


    /**
     * Sets the phone busy state
     *
     * @param phoneBusy true while the phone is ringing or on a call
     */
    private void setPhoneBusy(boolean phoneBusy) {
        // Stores the flag and announces it with a PHONE_BUSY broadcast whose boolean extra uses
        // the same string as the action, so receivers read the extra under that name.
        Intent phoneBusyBroadcast;
        String msg;

        TraceLog.debug(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(phoneBusy));
        msg = (phoneBusy) ? "Phone is busy" : "Phone is not busy";
        DebugLog.DebugLogWriter.write(LogCategory.Phone, msg);

        // store the values
        this.phoneBusy = phoneBusy;

        // notify listeners about the busy state
        phoneBusyBroadcast = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
        phoneBusyBroadcast.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", phoneBusy);
        context.sendBroadcast(phoneBusyBroadcast);
    }



    /**
     * Turns a push notification intent into a one-button alert, unless the view type makes it
     * pointless or the Notibox screen is showing. OK marks the message opened, records analytics
     * and broadcasts a switch-to-view with the push extras. Cancel only records analytics.
     * Notification id 112 is cancelled first, so the tray entry goes away as soon as the dialog is
     * handled.
     */
    public void showPushNotificationDialog(final Intent intent) {
        int iMessageStatusId = 0;
        String sTitle = intent.getStringExtra("Title");
        String sContent = intent.getStringExtra("Content");
        String sButtonText = intent.getStringExtra("Button");
        String sViewType = intent.getStringExtra("ViewType");
        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
        String sMessageStatusId = intent.getStringExtra("MessageStatusId");
        String sMessageStatusCreated = intent.getStringExtra("MessageStatusCreated");
        long j_messageStatusCreated = 0;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(112);

        // fall back to the "Subject" extra
        if (sTitle == null || sTitle.isEmpty())
            sTitle = intent.getStringExtra("Subject");

        // no button text means we display the button with the default text "OK"
        if (sButtonText == null || sButtonText.isEmpty())
            sButtonText = "OK";

        if (sViewType != null) {
            // A view type that is not a number throws NumberFormatException here, which is not
            // caught in this method.
            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
        }

        try {
            // If either id fails to parse, both stay 0 and the OK handler skips the opened-status
            // update because messageId is not above 0.
            iMessageStatusId = Integer.parseInt(sMessageStatusId);
            j_messageStatusCreated = Long.parseLong(sMessageStatusCreated);
        } catch (Throwable e) {
            Logger log = null;
            log.exception("APPCOM", "Failed to convert message status info, error: ", e);
        }

        final int messageId = iMessageStatusId;
        final long messageCreated = j_messageStatusCreated;

        // Login and Register pushes are dropped for a logged-on user, and TopUp pushes are dropped
        // without the mobile top-up permission. All other types go on to the dialog.
        switch (eViewType) {
            case Register:
            case Login:
                // if we are already logged on, do not enter the dialog
                if (userController.getUserState() == IUserAccount.UserState.LoggedOn) {
                    Logger log = null;
                    log.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
                break;
            case TopUp:
                boolean bTopUpAllowed = MobileApplication.instance.permissions.isAllowed(PermissionDefs.Permission.show_mobile_top_up);
                if (bTopUpAllowed == false) {
                    Logger log = null;
                    log.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + bTopUpAllowed);
                    return;
                }
                    break;
        }

        // get the current activity
        Activity activity = BaseActivity.currentActivity;
        if (activity == null)
            activity = BaseActivity.sharedActivity;

        // display the title and content
        Logger log = null;
        log.debug("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");

        // With Notibox in front, the message already appears in the list. The screen is told to
        // hide its empty hint, and no dialog is shown.
        if (activity != null && MobileApplication.instance != null) {
            try {
                String strCurrentFragment = ((BaseActivity)activity).getCurrentFragmentTag();
                log.debug("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + strCurrentFragment);
                if (strCurrentFragment.contentEquals(NotiboxFragment.class.getName())) {
                    String ACT_PUSH_HIDE_EMPTY_MESSAGE = "MobibleVoipApplication_Broadcast_Push_Hide_Empty_List";
                    Intent pushMessagesIntent = new Intent(ACT_PUSH_HIDE_EMPTY_MESSAGE);
                    // The Hide flag is put on the received intent, and all of that intent's extras
                    // are then copied into the new broadcast.
                    intent.putExtra("Hide", true);
                    pushMessagesIntent.putExtras(intent);
                    context.sendBroadcast(pushMessagesIntent);
                    return;
                }
            } catch (Exception error) {
                log.error("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + error.getMessage());
            }
        }


        // The second argument is a cancel button. Both handlers check MobileApplication.instance,
        // so analytics are skipped when the application object is gone.
        userController.showAlertDialog(sTitle, sContent, new DialogBuilder.DialogBuilderButtons.DialogButton(
                sButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (MobileApplication.instance != null) {

                    // A positive id from the push updates the stored message to Opened, using the
                    // parsed creation time as its key data.
                    if (messageId > 0) {
                        NotiboxMessage message = new NotiboxMessage(messageCreated, messageId, "", System.currentTimeMillis(), IUserAccount.OutboxStatus.New.getId(), "");
                        MobileApplication.instance.contactsPlugin.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);
                    }

                    MobileApplication.instance.getAnalytics().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                            context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
                    MobileApplication.instance.getAnalytics().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                            context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
                }
                // Forwards every push extra, including ViewType and Url, to the switch-to-view
                // subscriber registered in registerBroadcastReceivers.
                String ACT_SWITCH_TO_VIEW = "MobibleVoipApplication_Broadcast_Switch_to_View";
                Intent switchIntent = new Intent(ACT_SWITCH_TO_VIEW);
                switchIntent.putExtras(intent);
                context.sendBroadcast(switchIntent);
            }
            }), new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (MobileApplication.instance != null) {
                        MobileApplication.instance.getAnalytics().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                                context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                        MobileApplication.instance.getAnalytics().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
                    }
                }
            }));
    }

    /**
     * Writes the number into LocalAccess under CLock. The ownNumber field used for call log rows
     * does not change.
     */
    public void setOwnNumber(String sNumber) {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetOwnNumber(sNumber);
        CLock.getInstance().myUnlock();
    }

    /**
     * End, stopCall and the call back paths reset this to 0, so a non-zero value lasts only until
     * the next call ends.
     */
    public void setEndCause(int iEndCause)
    {
        this.endCause = iEndCause;
    }







    /**
     * Charge callback of call control interface
     *
     * @param iSystemReference
     *            reference for matching this callback to all previously executed requests
     *
     * @param lSetupCharge
     *            the price of the connection setup of a call
     *
     * @param lTariff
     *            the price of the time interval specified by
     *            iTariffInterval.
     *
     * @param iTariffInterval
     *            the tariff time interval
     */
    @Override
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
        // Formats the tariff and setup charge, stores them for the getters and broadcasts both.
        // For lTariff 25000 the amount becomes 0.025, and for lSetupCharge 1234567 the setup text
        // is the symbol, a space and 1.234567. Listeners must subscribe to exactly the action
        // string used below.
        TraceLog.debug(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
        DebugLog.DebugLogWriter.write(LogCategory.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));
        // convert the charge and the setup charge to string
        currentCharge = formatCharge(lTariff, iTariffInterval);
        setupCharge = formatSetupCharge(lSetupCharge);

        // notify listeners about the charge and the setup charge
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
        intent.putExtra("solredor.MobileVoip.Value.CHARGE", currentCharge);
        intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupCharge);
        context.sendBroadcast(intent);
    }

    /**
     * This callback informs the calling party that the called party has
     * accepted the call.
     *
     * @param iSystemReference
     *            reference for matching this callback to all previously
     *            executed requests
     */
    @Override
    public void Connected(int iSystemReference) {
        // The start time is set before the state broadcast and the notification, so prepareCallLog
        // and the notification chronometer both use the moment the call connected.
        TraceLog.debug(this, "Connected - iSystemReference=%d", iSystemReference);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "Call connected");
        // prepare the call log parameter by adding the call start time

        callStartTime = new Date();

        // tell the listeners that we are connected
        setCallState(CallEventListener.CallState.Connected);

        // create the active call notification
        createActiveCallNotification(context, currentPhoneNumber, callStartTime);

    }

    /**
     * Swaps the monitor under CLock. The old one is reset first, which cancels its timer and any
     * busy tone. A new monitor is created only when both values are non-zero: (3000, 5000) makes
     * one, while (0, 5000) leaves the monitor off and getActiveCallTimer returns null.
     */
    public void setUdpMonitor(int timeoutMs, int retryMs) {
        CLock.getInstance().myLock();
        try {

            if (udpMonitor != null) {
                udpMonitor.reset();
                udpMonitor = null;
            }

            if (timeoutMs != 0 && retryMs != 0) {
                udpMonitor = new UdpMonitor(timeoutMs, retryMs);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Callback for the caller id picker. showCallerIdDialog always passes false for expired.
     */
    private interface ItemSelectListener {
        void onItemSelected(String item, boolean expired);
    }

    /**
     * Shows the caller id picker when items is non-empty, otherwise a hint dialog offering to add
     * a caller id. "Not listed" is appended to the caller's own list, so that list grows by one
     * each time. Choosing the last row opens the same hint. For [A, B], picking index 2 shows the
     * hint, and index 0 reports A to the listener.
     */
    void showCallerIdDialog(ArrayList<String> items, final ItemSelectListener listener, final String message, String title, Context dialogContext, final String sToNr) {
        if (items != null && items.size() > 0) {

            if (items.size() == 0) {
                // the user does not have any caller id reserved
                userController.showAlertDialog(context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber), sToNr,
                        new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // request the caller id selection
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(intent);
                                    }
                                }), new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater), null));
            } else {
                // The sentinel row is always last, which is what the which < length - 1 test below
                // relies on.
                items.add("Not listed");

                // copy the list of caller id entries and add the additional string
                final String[] items2 = new String[items.size()];
                items.toArray(items2);

                AlertDialog.Builder builder;
                // create the alert builder
                builder = new AlertDialog.Builder(new ContextThemeWrapper(dialogContext, R.style.AlertDialogCustom));

                builder.setTitle(title);
                builder.setItems(items2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any index before the last is a real caller id. The last index is always
                        // the appended sentinel.
                        if (which < items2.length - 1) {
                            // normal select
                            if (listener != null) {
                                listener.onItemSelected(items2[which], false);
                            }
                        } else {
                            // "Not listed" was selected
                            userController.showAlertDialog(context.getResources().getString(R.string.Global_DialogTitleHint), message,
                                    new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // request the caller id selection
                                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                                    context.sendBroadcast(intent);
                                                }
                                            }), new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater), null));
                        }
                    }
                });

                // create and show dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            // Reached with a null or empty list. The user can open caller id selection or choose
            // later.
            userController.showAlertDialog(context.getResources().getString(R.string.Global_DialogTitleHint), message,
                    new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(intent);
                                }
                            }), new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater), null));
        }
    }

    /**
     * Fills the sms capabilities for the given destination
     *
     * @param sToNumber     the sms destination phone number
     * @param iCountry      the country code
     * @param smsInfo       receives the sms capabilities of the current user
     */
    public void fillSmsInfo(String sToNumber, int iCountry, CallEventListener.SmsInfo smsInfo) {
        // The native call fills these one-element arrays as output parameters, and their values
        // are copied into smsInfo below.
        int[] aiChargeFreeSmsLeft = new int[1], aiChargeFreeCharMaxLeft = new int[1];
        int[] aiChargeCharMaxLeft = new int[1], aiChargeCentCentsPerSms = new int[1];

        Sms.getInstance().SmsInfo(sToNumber, aiChargeFreeSmsLeft, aiChargeFreeCharMaxLeft, aiChargeCharMaxLeft, aiChargeCentCentsPerSms);
        smsInfo.iUserChargeFreeSmsLeft = aiChargeFreeSmsLeft[0];
        smsInfo.iUserChargeFreeSmsCharMaxLeft = aiChargeFreeCharMaxLeft[0];
        smsInfo.iUserChargeSmsCharMaxLeft = aiChargeCharMaxLeft[0];
        smsInfo.iUserChargeCentsPerSms = aiChargeCentCentsPerSms[0];
    }

    /**
     * Splits the text into SMS parts: smsCount parts, the part being typed spans startOffset to
     * endOffset, and maxLength is the longest text a concatenated SMS (at most 255 parts) carries.
     */
    public void fillSmsCounter(String sText, CallEventListener.SmsInfo smsInfo) {
        // [0] parts, [1] code units used, [2] code units left in the last part, [3] code unit size
        int[] aiLength = SmsMessage.calculateLength(sText, false);
        // Part length is used plus remaining divided by parts. For 200 GSM 7-bit characters the
        // library gives [2, 200, 106, 1], so the part length is 153, startOffset 153 and endOffset
        // 200. For 10 characters it gives [1, 10, 150, 1], so the part length is 160 and
        // startOffset 0.
        int iPartLength = (aiLength[1] + aiLength[2]) / aiLength[0];
        smsInfo.smsCount = aiLength[0];
        smsInfo.startOffset = (aiLength[0] - 1) * iPartLength;
        smsInfo.endOffset = aiLength[1];
        // Each part of a concatenated message carries 153 characters in 7-bit encoding and 67
        // otherwise. With 255 parts that gives 39015 or 17085 characters.
        smsInfo.maxLength = 255 * (aiLength[3] == SmsMessage.ENCODING_7BIT ? 153 : 67);
    }




    /**
     * Handles the end of a VoIP call. It prepares the log entry, clears the number, plays a tone,
     * picks a message and analytics label for the end cause, moves the state to Ended and writes
     * the call log. For causes 4, 5, 16 and 17 it also starts a diagnostic test run. Cause 6 is
     * not matched, so it is reported as "Unknown (6)" and no popup appears.
     */
    @Override
    public void End(int iSystemReference, int iEndCause, String sInfo) {
        String strEndCause, sEndCauseMessage = null;
        String mFirebaseinfo, sEventLabel;

        TraceLog.debug(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", iSystemReference, iEndCause, sInfo);
        // Must come before setCurrentNumber below, because it reads the number that line clears.
        prepareCallLog();
        setCurrentNumber("", null);
        setEndCause(0);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "Call end, cause=" + iEndCause);
        currentCharge = "";
        // Cause 2 gets the busy tone; every other cause, including normal hang-up, gets the end
        // tone.
        if (iEndCause == 2) { // Busy
            routeController.playBusyTone();
        } else {
            routeController.playEndTone();
        }
        // Check the end cause
        strEndCause = "Unknown" + " (" + iEndCause + ")";
        sEventLabel = "";

        // Cause 1 and causes not listed leave sEndCauseMessage null, so the user sees no popup for
        // them. Causes 8 and 9 share the invalid number text.
        switch (iEndCause) {
            case 1: // normal
                strEndCause = "Normal" + " (" + iEndCause + ")";
                break;
            case 5: // external protocol
                strEndCause = "ExternalProtocolCause" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 4: // system failure
                strEndCause = "SystemFailure" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 2: // busy
                strEndCause = "Busy" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                break;
            case 3: // no answer
                strEndCause = "NoAnswer" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                break;
            case 7: // balance too low
                strEndCause = "BalanceTooLow" + " (" + iEndCause + ")";
                // show buy credit dialog
                if (userController.showBuyCreditDialog() == false) {
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
                }
                break;
            case 8:
            case 9: // invalid number
                strEndCause = "InvalidNumber" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 10:
                strEndCause = "ServiceNotAllowdForThisLabel" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 11:
                strEndCause = "SIP_Unauthorized" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
                break;
            case 12:
                strEndCause = "SIP_PaymentRequired" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
                break;
            case 13:
                strEndCause = "SIP_Unspecified_Error" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
                break;
            case 16:
                strEndCause = "Timeout" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 17:
                strEndCause = "NetworkFailure" + " (" + iEndCause + ")";
                sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
        }

        // The header and text both go through ErrorServerInfo, so server-provided wording can
        // replace the local strings.
        if (sEndCauseMessage != null) {
            String sHeader = ErrorServerInfo.getInstance().GetHeader(
                    context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
            userController.showPopupToast(sHeader, sEndCauseMessage, 1, 17);
        }

        // check if the analytics interface is available
        if (MobileApplication.instance != null) {
            String Manufacturer = Build.MANUFACTURER;
            String Model = Build.MODEL;

            // System failures are labelled with the device maker and model. All other causes use
            // the click-count label.
            if (iEndCause == 4) {
                sEventLabel = "Device: " + Manufacturer.toUpperCase() + " " + Model;
            } else {
                sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
            }
            // add the event
            MobileApplication.instance.getAnalytics().sendEventWithValue(
                    context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + strEndCause,
                    sEventLabel,
                    1L);

            MobileApplication.instance.getAnalytics().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + strEndCause);

            TraceLog.debug(this, "End -> sEndCause = %s, sEventLabel = %s", strEndCause, sEventLabel);
            DebugLog.DebugLogWriter.write(LogCategory.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", strEndCause.toString(), sEventLabel.toString()));
        }

        // Create crash log
        mFirebaseinfo = "[End] Call ended -> sEndCause: " + strEndCause + ", Reason: " + sEndCauseMessage;
        CrashLogger.log("CallEnded", mFirebaseinfo);

        // Passing the real cause here, rather than -1 as setCallState does, stores it in
        // endCauseCode. Moving from an active state to Ended also closes the call screen.
        updateCallState(CallEventListener.CallState.Ended, iEndCause);

        // stop the audio handler
        audioController.stopAudio();

        // process the call log
        Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] End() > Remote Call is ended -> waitForCharge()");
        // Runs after the state change, so the entry is written even if TotalCharge never arrives.
        // A TotalCharge that arrives later finds no entry.
        processWaitingCallLog();

        // The diagnostic run is labelled with the end cause. For cause 16 the native info string
        // is added in angle brackets.
        switch (iEndCause) {
            case 4:
            case 5: {

                MobileApplication.instance.startDynamicTestRun("EndCause: " + strEndCause, null, false, null);

            }
            break;
            case 16: {
                MobileApplication.instance.startDynamicTestRun("EndCause: " + strEndCause + " <" + sInfo + ">", null, false, null);
            }
            break;
            case 17: {
                MobileApplication.instance.startDynamicTestRun("EndCause: " + strEndCause, null, false, null);
            }
            break;
        }
    }



    /**
     * Dials the given number over GSM so the SIM number can be checked. The flags are set before
     * the dial, so the IDLE phone state afterwards starts the verification end flow. Without the
     * CALL_PHONE permission it only requests it and returns without dialing.
     */
    public void startAutoVerificationCall(String sOutgoingNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sOutgoingNumber)));
        // Checks that some app can handle the call intent before trying to start it.
        if (BaseActivity.canHandleIntent(context, intent)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Runtime permissions exist from Android M. The request goes to
                    // currentActivity, and the user has to start the verification again after
                    // granting it.
                    if (context != null && ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                        // We've not been granted the CALL permission
                        Logger.error("PERMISSION", "[" + getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");
                        ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                        return;
                    }
                }
                Logger.debug("APPCOMCTRL","[StartAutoVerificationCall] Start Call, using "+ sOutgoingNumber + " to verify SIM number");
                // Set before startActivity, because the phone may report OFFHOOK and IDLE as soon
                // as the dialer takes over.
                autoVerifyActive = true; // mark the auto verify is active
                autoVerifyNumber = sOutgoingNumber;
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // show the error message
                userController.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        } else {
            // show the error message
            userController.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }



    /**
     * Stops any running VoIP call or P2P session.
     */
    protected void stopAnyCalls() {
        Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] stopAnyCalls() > state: " + getCurrentCallState());
        // Ended also passes this test, so a call already marked Ended is stopped again.
        // isCallInProgress, by contrast, treats Ended as idle.
        if (getCurrentCallState() != CallEventListener.CallState.Idle)
            stopCall();
        if (getP2PState() != CallEventListener.P2PState.idle)
            endP2PSession("Phone off hook");
    }

    /**
     * Starts a VoIP call
     *
     * @param sPhoneNumber  is the destination number
     * @param sName         is the destination name
     */
    public boolean startCall(String sPhoneNumber, String sName, BaseActivity activity) {

        // Any scheduled diagnostic test run is cancelled before a new call.
        MobileApplication.instance.cancelDynamicTestRun();

        boolean bStartCallResult = false;

        // CLock is held until the finally block, through every check, the native StartCall and the
        // first state broadcast.
        CLock.getInstance().myLock();
        // Writes the static field, so later readers see the activity of the latest call attempt.
        this.activity = activity;
        try {
            // No toast here; the permission check itself handles any message to the user.
            if (userController.hasPermission(DialogBuilder.ContactsOption.CallVoip) == false) {
                return bStartCallResult;
            }

            if (callBlocked) {
                userController.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return bStartCallResult;
            }

            // A P2P session or call back in progress also blocks a VoIP call.
            if (isCallInProgress()) { // a call is already active, no call allowed
                userController.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), Toast.LENGTH_LONG, Gravity.CENTER);
                DebugLog.DebugLogWriter.write(LogCategory.P2P, "Call block - already calling");
                return bStartCallResult;
            }

            // override the phone number
            setCurrentNumber(sPhoneNumber, sName);

            // CallControl writes the new session handle into this one-element array.
            int[] aSession = new int[1];
            // this always returns 0 for success
            int iResult = CallControl.getInstance().StartCall(aSession, sPhoneNumber);
            // Only a zero result counts as started. Any other code leaves the state and session
            // handle unchanged but keeps the number set above.
            if (iResult == 0) {
                // mark the result
                bStartCallResult = true;

                // store the current session id
                p2pSessionRef = aSession[0];
                // The type is set before the state, because the Dialing broadcast sent by
                // setCallState includes the current call type.
                setCallType(CallEventListener.CallType.VoIPOut);
                setCallState(CallEventListener.CallState.Dialing);
                // start the audio call handling
                audioController.startAudio();

                // No start time yet, so the notification shows no chronometer until Connected
                // posts it again.
                createActiveCallNotification(context, currentPhoneNumber, null);
                Logger.info("MobileVOIP", "Notification sent!");

            } else {
                // store the error message
                userController.showToast(
                        context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState)
                        , 1, 17);
                String sError = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", iResult);
                TraceLog.debug(this, sError);
                Logger.error("VPO", sError);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        return bStartCallResult;
    }


    /**
     * Lets the user pick a caller id and then starts a call back through the current activity,
     * using the picked item as the caller id. If no activity is set, the pick is dropped.
     */
    public void startCallBackNoCallerId(final Context CidContext, final String sNumber, final String sName) {
        showCallerIdDialog(userController.getCallerIdNumbers(), new ItemSelectListener() {
            @Override
            public void onItemSelected(String item, boolean expired) {
                BaseActivity activity = BaseActivity.currentActivity;
                if (activity == null)
                    activity = BaseActivity.sharedActivity;
                // start the call back with the selected caller id
                if (activity != null) {
                    activity.startCallWithCallBack(R.id.fab_call_back_type, sNumber, sName, item);
                }
            }
        }, CidContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
                CidContext.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), CidContext,
                CidContext.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
    }

    /**
     * Stores the flag in memory and in settings, so later launches keep it.
     */
    public void setCallerIdWarned(boolean bSet)  {
        callerIdWarned = bSet;
        settings.setGeneralBool("calleridwarned", bSet);
    }

    /**
     * Checks the LocalAccess permission, then shows the setup wizard or goes straight to a local
     * access request.
     */
    public void startLocalAccessCall(Context context, String sPhoneNumber, String sName) {
        if (userController.hasPermission(DialogBuilder.ContactsOption.LocalAccess) == false) {
            return;
        } else {
            openLocalAccessFragment(context, sPhoneNumber, sName);
        }
    }



    /**
     * Turns a local access failure into a toast. Quota and blocking results share one text, and
     * server and protocol failures share another. LowBalance opens the buy credit dialog instead
     * of a toast.
     */
    @Override
    public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult,
                                        String sLocalAccessResultDescription) {
        String errorMessage = null;

        TraceLog.debug(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);
        // Cleared first, so requestLocalAccess no longer tries to cancel this finished request.
        localAccessId = null;
        switch (eLocalAccessResult) {
            case AllGeoNumbersInUseForThisSource:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
                break;
            case MaxFreeCallsReached:
                errorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case MaxTariffReached:
                errorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case NotFree:
                errorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case Blocked:
                errorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case InvalidNumber:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case NoGeoNumberForThisArea:
                errorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
                break;
            case GeoNumberNotRecognized:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case LoginFailed:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case QueryServerTimeout:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case NoQueryServerAvailable:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case DecodeError:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case DecodeErrorFromQs:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case EncodeErrorToQs:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case MissingIE:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case MissingMessageType:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case UnsupportedMessageType:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case DestinationNotSupported:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
                break;
            // errorMessage stays null in this case, so no toast follows the dialog.
            case LowBalance:
                // no error message, offer to buy credit
                userController.showBuyCreditDialog();
                break;
            case GeoCallServerNotAvailable:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case GeoCallServerRespTimeout:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case ConditionRed:
                errorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case ServiceNotAllowdForThisLabel:
                errorMessage = context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
                break;

            case Unknown:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case Unspecified:
                errorMessage = context.getResources().getString(
                        R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
        }

        // Result values not handled by the switch also leave errorMessage null and show nothing.
        if (errorMessage != null) {
            userController.showToast(errorMessage, Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * The local access request completed and the local access number can be used to call the current destination number
     * @param iSystemReference
     * @param sLocalAccessNumberToUse
     */
    @Override
    public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse) {
        // Dials the returned local access number over GSM. The flag set just before the dial lets
        // the IDLE phone state log the call later. Without CALL_PHONE it only requests the
        // permission, and the number is not dialed.
        TraceLog.debug(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
        DebugLog.DebugLogWriter.write(LogCategory.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));
        // The request is finished, so there is nothing left to cancel.
        localAccessId = null;

        // let the call be started
        Intent call = new Intent(Intent.ACTION_CALL);
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        call.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));
        // If no app can handle the call intent, the user gets a short toast instead.
        if (BaseActivity.canHandleIntent(context, call)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context != null && ContextCompat.checkSelfPermission(context,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                        // We've not been granted the CALL permission
                        Logger.error("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
                        ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                        return;
                    }
                }
                // Set before startActivity, so the IDLE event after the GSM call finds it set.
                localAccessCallActive = true;      // enter local access call state
                context.startActivity(call);
            } catch (ActivityNotFoundException anfe) {
                // show the error message
                userController.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        } else {
            // show the error message
            userController.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }


    /**
     * Logs the session result to the system call log through insertCallLog.
     */
    @Override
    public void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eSessionResult) {
        TraceLog.debug(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "IP2PCallStatistics");
        insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);

    }

    /**
     * Ends the P2P session and notifies the state machine.
     *
     * @param iSystemReference  the system reference
     * @param eSessionType      the session type
     * @param sOtherParty       other party phone number
     * @param eSessionResult    the session result
     * @param sInformation      shown to the user when not empty
     */
    @Override
    public void IP2PEndSession(int iSystemReference, SessionType eSessionType, String sOtherParty, SessionResult eSessionResult, String sInformation) {
        // Reports the end of a P2P session. Any non-empty info string is shown to the user, and
        // "busy" in any case picks the busy tone. The system reference is stored before the ended
        // event is passed to the state machine.
        TraceLog.debug(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "IP2PEndSession");
        // This throws if sInformation is null, so the native side must pass a string.
        if (sInformation.compareTo("") != 0) {
            userController.showToast(sInformation, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        // Compared without case, so "Busy" and "busy" both play the busy tone.
        if (sInformation.equalsIgnoreCase("busy")) {
            routeController.playBusyTone();
        } else {
            routeController.playEndTone();
        }

        // store the system reference
        p2pSessionSystemRef = iSystemReference;

        // notify the state machine about the end session state
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.ended));
    }

    @Override
    public void IP2PIncommingSession(int iSystemReference, SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation) {
        // Rejects the incoming session as busy while a GSM call rings or is active. Otherwise it
        // stores the caller and the system reference and moves the state machine to incoming,
        // which starts audio and the ringtone.
        TraceLog.debug(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "IP2PIncommingSession");
        // phoneBusy comes from the GSM listener, so an app session never interrupts a GSM call.
        if (phoneBusy) {
            DebugLog.DebugLogWriter.write(LogCategory.VCCB, "EndSession because Busy");
            TraceLog.debug(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
            CLock.getInstance().myLock();
            // The session is ended with the busy result and "Busy" text. The state machine does
            // not change, because no event is sent.
            P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
            CLock.getInstance().myUnlock();
        } else {
            // The call type is set before the event, so the P2P broadcast reports P2PIncoming.
            setCallType(CallEventListener.CallType.P2PIncoming);
            // store the system reference
            p2pSessionSystemRef = iSystemReference;
            // store the incoming number and name
            incomingNumber = sOtherParty;
            incomingName = sOtherPartyName;

            // notify the state machine that there is an incoming call
            onP2PEvent(new IncomingSessionEvent(eSessionType, sOtherParty, sOtherPartyName, sInformation, P2PEventType.incomming));
        }
    }

    /**
     * The other party accepted the P2P session.
     *
     * @param iSystemReference  the system reference
     * @param eSessionType      the session type
     * @param sOtherParty       other party phone number
     * @param sInformation      the information string
     */
    @Override
    public void IP2PSessionAccepted(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation) {
        // Stores the reference, moves the state machine from ringing to connected, and logs the
        // session as an outgoing call with no name.
        TraceLog.debug(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "IP2PSessionAccepted");
        // store the system reference
        p2pSessionSystemRef = iSystemReference;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.accepted));
        // Written when the other side accepts, so P2P sessions that are never accepted get no
        // outgoing row here.
        callLogStore.insert(new Date(), CallLog.Calls.OUTGOING_TYPE, ownNumber, sOtherParty, null,null, null);

    }

    /**
     * The other party is being alerted.
     *
     * @param iSystemReference  the system reference
     * @param eSessionType      the session type
     * @param sOtherParty       other party phone number
     * @param sInformation      the information string
     */
    @Override
    public void IP2PSessionAlerting(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation) {
        // Moves dialing or wakingupdevice to ringing and starts ringback. In other states the
        // event changes nothing but is still broadcast.
        TraceLog.debug(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "IP2PSessionAlerting");
        // store the system reference
        p2pSessionSystemRef = iSystemReference;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.alterting));
    }


    /**
     * P2P Session Error occurred
     *
     * @param iSystemReference  the system reference of the session
     * @param eSessionType      the session type
     * @param sOtherParty       other party phone number
     * @param iError            (not used so far)
     * @param sErrorString      explains the error message
     */
    @Override
    public void IP2PSessionError(int iSystemReference, SessionType eSessionType, String sOtherParty, int iError,
                                 String sErrorString) {
        // Plays the error tone and sends an error event, which moves any active state back to
        // idle. iError is only logged.
        TraceLog.debug(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, eSessionType.toString(), sOtherParty, iError, sErrorString);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "IP2PSessionError");
        routeController.playErrorTone();

        // store the system reference
        p2pSessionSystemRef = iSystemReference;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sErrorString, P2PEventType.error));
    }




    /**
     * P2P Session Server Information
     *
     * @param iSystemReference  the system reference
     * @param eSessionType      the session type (aka call type)
     * @param sOtherParty       other party phone number
     * @param sInformation      the information string
     */
    @Override
    public void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation) {
        // The info "wakingupdevices" in any case becomes a wakeup event, which moves dialing to
        // wakingupdevice. Any other info is broadcast as an info event without changing state.
        TraceLog.debug(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "IP2PSessionServerInformation");
        p2pSessionSystemRef = iSystemReference;
        if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices")) {
            onP2PEvent(new WakeupEvent(eSessionType, sOtherParty));
        } else {
            onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.info));
        }
    }

    /**
     * Handles the end of a phone-to-phone call back. It logs the call, stops audio, clears the
     * call back id and number, and broadcasts the end cause and location. It shows a message or
     * the buy credit dialog, records analytics, and closes the active call screen.
     */
    @Override
    public void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation) {
        TraceLog.debug(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, eEndCause, eEndLocation);
        String strEndCause = "";

        // The entry is built before setCurrentNumber below clears the number. Passing the field
        // lets the identity check in processCallLog succeed.
        prepareCallLog();
        processCallLog(callLog);
        // stop the audio handler
        audioController.stopAudio();
        String sEndCauseMessage = null;

        // Cleared here, so a new call back can start and isCallInProgress stops counting this one.
        phone2PhoneCallId = null;
        strEndCause = "Unknown" + " (" + eEndCause.getId() + ")";
        setCurrentNumber("", null);
        setEndCause(0);

        // UI screens get the raw ids of the cause and location in this broadcast.
        Intent updateIntent = new Intent("solredor.MobileVoip.Phone2Phone.END");
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", eEndCause.getId());
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", eEndLocation.getId());

        context.sendBroadcast(updateIntent);

        // BalanceTooLow shows the buy credit dialog instead of a popup.
        if(eEndCause == EndCause.BalanceTooLow) {  // balance too low
            userController.showBuyCreditDialog();
        } else {
            String sPrefix = "";
            switch(eEndCause) {
                case NotFound:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(
                            context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                case Normal:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.CallActivity_CallEnded));
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(
                            context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));

                    break;
                case Busy:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.CallActivity_CallEnded));
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(
                            context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                    break;
                case NoAnswer:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.CallActivity_CallEnded));
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(
                            context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                    break;
                case InvalidNumber:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(
                            context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                    break;
                case ServiceNotAllowdForThisLabel:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(
                            context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
                    break;
                case ExternalProtocolCause:
                case SystemFailure:
                case Unknown:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sEndCauseMessage = ErrorServerInfo.getInstance().GetMediumText(
                            context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                // Causes not listed get only a header, so the popup check below skips them.
                default:
                    sPrefix = ErrorServerInfo.getInstance().GetHeader(
                            context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    break;
            }

            if (sEndCauseMessage != null) {
                userController.showPopupToast(sPrefix, sEndCauseMessage, 1, 17);
            }

        }

        // Analytics label the cause with its name followed by its id in brackets.
        String sReason = eEndCause.toString()+"("+eEndCause.getId()+")";

        MobileApplication analytics = MobileApplication.instance;
        if (analytics != null) {
            analytics.getAnalytics().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sReason,
                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                    1L);
            MobileApplication.instance.getAnalytics().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sReason);
        }
        // Back to regular call screen
        stopActiveCall(ActiveCallFragment2.class.getName());
    }


    /**
     * Broadcasts the state of both sides of the current Phone2Phone call.
     * @param iSystemReference  not used so far
     * @param callInformation   is the object representing the callinformation for current Phone2Phone call
     */
    @Override
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation) {
        // Copies number, state id and connected seconds for both sides into one broadcast. Charge
        // fields are added only when that side has charge data, and a CHARGEVALID flag tells
        // receivers whether to read them.
        Intent updateIntent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);

        if (callInformation.ASideInfo.Charge != null) {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
        } else {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
        }

        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);

        if (callInformation.BSideInfo.Charge != null) {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
        } else {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
        }
        context.sendBroadcast(updateIntent);
    }


    @Override
    public void ISmsResult(int iSystemReference, ISms.SmsResult smsResult, String sOptionsResultString) {
        TraceLog.debug(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, smsResult.toString(), sOptionsResultString);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, String.format(Locale.US, "Sms result: %s", smsResult.toString()));
        // Removes the pending entry by reference, so each result is used only once. A success
        // marks the stored message as delivered to the server; any other result marks it failed.
        SmsDetails.LastMessage message = pendingSmsRequests.remove(iSystemReference);
        if (smsResult == ISms.SmsResult.Success) {
            message.status = SmsDetails.LastMessage.Status.sendResponseSuccess;
            phoneController.updateSms(message);
        } else {
            message.status = SmsDetails.LastMessage.Status.sendResponseFailed;
            phoneController.updateSms(message);

            // Low balance opens the buy credit dialog. Every other failure gets a generic error
            // dialog.
            if (smsResult == ISms.SmsResult.BalanceTooLow) {
                userController.showBuyCreditDialog();
            } else {
                // show an error message
                String sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title));
                String sMessage = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default));
                userController.showAlertDialog(sHeader,sMessage,new DialogBuilder.DialogBuilderButtons.DialogButton(
                        context.getResources().getString(R.string.close), null), null);
            }

        }
    }



    /**
     * Requests a local access number for the destination
     * @param sDestinationNumber    the destination number
     */
    public void requestLocalAccess(String sDestinationNumber) {

        // Cancels any earlier request, then asks LocalAccess for a number that reaches the
        // destination using the SIM's MCC and MNC. A zero result stores the request id so the
        // result callbacks can be matched. The 9000 and 9001 codes and any other code each give
        // the user feedback right away.
        MobileApplication.instance.cancelDynamicTestRun();

        CLock.getInstance().myLock();

        try {
            // Only one request is kept open. Calling again cancels the earlier one before anything
            // else.
            if (localAccessId != null) {
                // cancel any active request
                LocalAccess.getInstance().CancelRequest(localAccessId);
                localAccessId = null;
            }

            if (userController.hasPermission(DialogBuilder.ContactsOption.LocalAccess) == false) {
                return;
            } else {
                int[] aiLocalAccessId = new int[1];
                int iSimOperator = phoneController.getSimMnc();
                // -1 means no MNC was read. The IMSI-based code is pushed into LocalAccess and the
                // MNC read again; if it is still -1, it is sent as is.
                if(iSimOperator == -1) {
                    // try to update the code by updating the IMSI
                    updateSimOperatorCode();
                    // reget the sim operator
                    iSimOperator = phoneController.getSimMnc();
                }
                // The SIM MCC is passed in the argument slot that is named as a contact id.
                int iContactId = phoneController.getSimMcc();
                DebugLog.DebugLogWriter.write(LogCategory.User, String.format(Locale.US, "LocalAccess to %s (%d)", sDestinationNumber, iContactId));

                int iErrorCode = LocalAccess.getInstance().RequestLocalAccessNumber(aiLocalAccessId,sDestinationNumber,iContactId, iSimOperator);
                // Code 9001 shows a dialog with the destination number filled in. Code 9000 and
                // all other non-zero codes show the same failure toast.
                switch (iErrorCode) {
                    case 0:
                        localAccessId = aiLocalAccessId[0];
                        break;
                    case 9000:
                        userController.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                    case 9001:
                        userController.showAlertDialog(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
                                String.format(Locale.US,
                                        context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage),
                                        sDestinationNumber),
                                new DialogBuilder.DialogBuilderButtons.DialogButton(
                                        context.getResources().getString(R.string.Global_ButtonTextOk), null),
                                null);
                        break;
                    default:
                        userController.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Checks whether the user has to be asked for a caller id before a call
     *
     * @param CType
     * @param sPhoneNumber
     * @param sContactName
     * @return  true when a caller id dialog was shown, false when the call can go on
     */
    public boolean checkCallerIdRequired(final int CType, final String sPhoneNumber, final String sContactName) {
        // check if the callerId was selected before, if not, show the launch dialog, and stop the call
        String callerId;
        // Returns true when it showed a dialog and the caller must not place the call now. A user
        // with a caller id always gets false. With the default preferences, "Allowed" is false, so
        // a user without a caller id gets the anonymous-call dialog. The one-time hint further
        // down is reached only when "Allowed" is true.
        CLock.getInstance().myLock();
        callerId = userController.getCallerIdNumber();
        CLock.getInstance().myUnlock();

        // Callmi never asks for a caller id. It also sets the warned flag, so the hint stays off
        // if the app type changes later.
        if (userController.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            // mark callerid warned that the user was warned
            setCallerIdWarned(true);
            // continue with the normal call procedure
            return false;
        }
        if (callerId != null && !callerId.equals("")) {
            return false;
        }
        // anonymous calls are not allowed, the user has to select a caller id
        if (anonymousCallerPrefs != null ? !anonymousCallerPrefs.getBoolean("Allowed", false) : false) {
            if (callerId != null && !callerId.isEmpty()) {
                return false;
            }
            userController.showAlertDialog(context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                    context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // request the caller id selection
                                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(intent);
                                }
                            }),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }));
            return true;
        }

        // Needs the caller_id permission and a hint not shown before. The warned flag is saved
        // before the dialog, so closing it in any way still suppresses the hint next time.
        if (MobileApplication.instance.permissions.isAllowed(PermissionDefs.Permission.caller_id)
                && (callerId == null || callerId.contentEquals("")) && !callerIdWarned) {
            // the user has no caller id selected yet, ask him to pick one or to call without
            setCallerIdWarned(true);
            CLock.getInstance().myLock();
            try {
                userController.showAlertDialog(context.getResources().getString(
                        R.string.AppCommunicationControl_MissingCallerIdDialogTitle), context.getResources().getString(
                        R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                        new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // request the caller id selection
                                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                context.sendBroadcast(intent);
                            }
                        }), new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater),
                                // if the user decides to be anonymous, we start the call via broadcasting
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // "Later" broadcasts the original call request. The
                                        // START_CALL_NO_CALLERID subscriber then places it through
                                        // CallController.
                                        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                        intent.putExtra("CallType", CType);
                                        intent.putExtra("PhoneNumber", sPhoneNumber);
                                        intent.putExtra("ContactName", sContactName);
                                        context.sendBroadcast(intent);
                                    }
                                }));
            } finally {
                CLock.getInstance().myUnlock();
            }
            return true;
        }
        return false;
    }

    /**
     * Starts a Phone2Phone call back
     * @param sPhoneNumber  destination
     * @param sName         destination name
     */
    public void startCallBack(String sPhoneNumber, String sName) {

        // Cancels any diagnostic test run, then under CLock checks permission, the blocked flag
        // and whether a call back is already running before starting one through
        // Phone2PhoneControl. Success stores the id, starts audio and posts the call back
        // notification. Failure shows the returned code in a toast.
        MobileApplication.instance.cancelDynamicTestRun();

        CLock.getInstance().myLock();
        try {
            if (userController.hasPermission(DialogBuilder.ContactsOption.CallBack) == false) {
                return;
            }


            if (callBlocked) {
                userController.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            // Only one call back at a time; a second attempt gets the same toast as the blocked
            // state.
            if (phone2PhoneCallId != null) {
                userController.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            // try to start the call
            int[] aCallId = new int[1];
            // The native side writes the call back id into aCallId.
            int iResult = Phone2PhoneControl.getInstance().StartCall(aCallId, sPhoneNumber, sName);
            if (iResult == 0) {
                phone2PhoneCallId = aCallId[0];

                // start the audio call handling
                audioController.startAudio();
                // create the notification
                showActiveCallNotificationWithCallback(context, sPhoneNumber, sName, null);

            } else {
                userController.showToast(String.format(Locale.US,
                        context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), Integer.valueOf(iResult)), 1,
                        17);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Starts a callback call if the user is allowed to
     *
     * @param context
     * @param sPhoneNumber
     * @param sName
     */
    public boolean tryStartCallBack(Context context, final String sPhoneNumber, String sName, String sOwnName) {
        // Returns true whenever the CallBack permission is granted, even if startCallBackIfValid
        // returns early because an argument is missing. The number stored here is what later log
        // entries use.
        boolean bStartCall = false;

        // only start the call back if the user is able to do so
        if (userController.hasPermission(DialogBuilder.ContactsOption.CallBack)){
            // store the phone number
            setCurrentNumber(sPhoneNumber, sName);

            startCallBackIfValid(context, sPhoneNumber, sOwnName);
            bStartCall = true;
        }
        return bStartCall;
    }

    /**
     * Stops the current call
     *
     */
    public void stopCall() {
        // Ends the VoIP call the user hung up. The state goes to Ended before the native EndCall,
        // and the log entry is prepared before the number is cleared. On success the state moves
        // to Idle and the end tone plays. On failure the state stays Ended and the number is kept.
        // Either way the pending log is written afterwards.
        int iResult;
        Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName()+"] > StopCall()");

        CLock.getInstance().myLock();
        try {
            DebugLog.DebugLogWriter.write(LogCategory.VoipOut, "User ends call");
            // Moving to Ended here closes the call screen and undoes the dialing-time blocking
            // before the native call is ended.
            setCallState(CallEventListener.CallState.Ended);
            iResult = CallControl.getInstance().EndCall(p2pSessionRef);
            currentCharge = "";
            prepareCallLog();
            // Only a zero result counts as ended. The second state change, Ended to Idle, does not
            // repeat the unblock steps.
            if (iResult == 0) {
                setCurrentNumber("", null);
                setEndCause(0);
                setCallState(CallEventListener.CallState.Idle);
                audioController.stopAudio();
                routeController.playEndTone();
                MobileApplication.instance.getAnalytics().sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                        context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
            } else {
                Logger.error("VPO", "StopCall failed, result=" + iResult);
            }
            Logger.debug("APPCOM", "["+ getClass().getName()+"] > StopCall() -> waitForCharge()");
            // Runs whether or not EndCall succeeded, so the outgoing row is written without charge
            // data.
            processWaitingCallLog();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the native call back first, then closes the call back screen.
     */
    public void endCallBack() {
        endPhone2PhoneCall();
        stopActiveCall(ActiveCallFragment2.class.getName());
    }

    /**
     * The remote side has started to ring
     *
     * @param iSystemReference
     */
    @Override
    public void Ringing(int iSystemReference) {
        // Moves the VoIP state to Ringing and broadcasts it. Ringing is one of the states that
        // mark a call active.
        TraceLog.debug(this, "Ringing - iSystemReference=%d", iSystemReference);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, "Call ringing");
        setCallState(CallEventListener.CallState.Ringing);
    }

    /**
     * The total amount charged
     */
    @Override
    public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long
            lChargeMicroCents, int iDurationMs) {

        // Only a valid total completes the pending log. An invalid total leaves it for
        // processWaitingCallLog.
        TraceLog.debug(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
        DebugLog.DebugLogWriter.write(LogCategory.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
        if (bValidTotalCharge) {
            // processes the postponed callog with the correct charge information
            processPostponedCallLog(lChargeMicroCents, iDurationMs);
        }
    }

    /**
     * Tells CallControl that audio failed and then tears the call down like a successful stopCall.
     * The state goes straight to Idle, so the call screen is closed and the pending log is written
     * without charge data.
     */
    public void onAudioDeviceStopped(String sErrorReason) {
        Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName()+"] > AudioDeviceStopped() -> error: " + sErrorReason);
        CLock.getInstance().myLock();
        try {
            DebugLog.DebugLogWriter.write(LogCategory.VoipOut, "Audio Device stoppped, error: " + sErrorReason);
            CallControl.getInstance().AudioDeviceStopped(p2pSessionRef, sErrorReason);
            currentCharge = "";
            setCurrentNumber("", null);
            setEndCause(0);
            setCallState(CallEventListener.CallState.Idle);
            audioController.stopAudio();
            routeController.playEndTone();
            Logger.debug("APPCOM", "[" + getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
            processWaitingCallLog();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Does nothing unless a call back is running. Otherwise it ends it natively, stops audio and
     * clears the id, all under CLock.
     */
    public void endPhone2PhoneCall() {
        CLock.getInstance().myLock();
        try {
            if (phone2PhoneCallId == null)
                return;

            setEndCause(0);
            Phone2PhoneControl.getInstance().EndCall(phone2PhoneCallId);
            audioController.stopAudio();
            phone2PhoneCallId = null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Ends the session held in p2pSessionSystemRef, passing the info text along. Only a zero
     * result plays the end tone and sends the end event that returns the state machine to idle.
     * Any other result is logged, and the state stays as it was.
     */
    public int endP2PSession(String sInfo)  {
        int result;
        DebugLog.DebugLogWriter.write(LogCategory.P2P, "EndSession");
        // end the call
        CLock.getInstance().myLock();
        result = P2P.getInstance().EndSession(p2pSessionSystemRef, sInfo);
        CLock.getInstance().myUnlock();
        TraceLog.debug(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionSystemRef, sInfo, result);
        if (result == 0) {
            routeController.playEndTone();
            // send end event for p2p
            onP2PEvent(new EndEvent(sInfo));
        } else {
            // problem ending session
            Logger.error("P2P", "EndSession failed, result=" + result);
        }
        return result;
    }


    /**
     * Divides the tariff by one million and formats it with at least three and at most seven
     * decimals, then passes it with the currency symbol into the localized format string. For
     * 1234567 the amount is 1.234567, and for 0 it is 0.000.
     */
    public String formatCharge(long lTariff, int iTariffInterval) {
        String sCharge, sCurrency;

        sCurrency = getCurrencySymbol();
        sCharge = String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), sCurrency, new DecimalFormat("0.000####").format(lTariff / 1000000d));
        return sCharge;
    }

    @Override
    public void setCurrentNumber(String sPhoneNumber, String sName) {
        currentPhoneNumber = sPhoneNumber;
        currentOtherName = sName;
    }

    /**
     * The dialer keeps its caret position here across pauses.
     */
    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int iPosition) {
        cursorPosition = iPosition;
    }

    /**
     * Uses the same scaling and pattern as formatCharge, but a plain space joins the symbol and
     * amount: an unknown currency and 50000 give " 0.050".
     */
    public String formatSetupCharge(long lSetupCharge) {
        return getCurrencySymbol() + " " + new DecimalFormat("0.000####").format(lSetupCharge / 1000000d);
    }

    /**
     * Reads the call country ISO code under CLock and looks its name up in settings. "Unknown" is
     * returned when no country matches.
     */
    public String getCallCountryCode() {
        String sCallCountryCode = "Unknown";
        int isoCode;

        CLock.getInstance().myLock();
        isoCode = LocalAccess.getInstance().GetCallIsoCountryCode();
        CLock.getInstance().myUnlock();

        ConfigStore.CountryCode foundCode = settings.getCountryByCode(isoCode);
        if (foundCode != null)
            sCallCountryCode = foundCode.name;
        return sCallCountryCode;
    }

    /**
     * Non-null only between Connected and the next processCallLog.
     */
    public Date getCallStartTime() {
        return callStartTime;

    }

    @Override
    public void setCallBlocked(boolean bBlock) {
        callBlocked = bBlock;
    }

    /**
     * Same value as getCurrentCallState.
     */
    public CallEventListener.CallState getCallState() {
        return getCurrentCallState();
    }

    public CallEventListener.CallState getCurrentCallState() {
        return callState;
    }

    public CallEventListener.CallType getCallType() {
        return callType;
    }

    /**
     * Empty before the first Charge callback and after every end path.
     */
    public String getCurrentCharge() {
        return currentCharge;
    }

    /**
     * Reads from LocalAccess under CLock, not from the ownNumber field.
     */
    public String getOwnNumber() {
        CLock.getInstance().myLock();
        String sOwnNumber = LocalAccess.getInstance().GetOwnNumber();
        CLock.getInstance().myUnlock();
        return sOwnNumber;
    }

    public String getSetupCharge() {
        return setupCharge;
    }

    /**
     * Returns null when no call back is running. Otherwise it queries the native side under CLock
     * each time.
     */
    public IPhone2PhoneControl.CallInformation getPhone2PhoneInformation() {
        IPhone2PhoneControl.CallInformation information = null;
        CLock.getInstance().myLock();
        try {
            if (phone2PhoneCallId != null) {
                information = Phone2PhoneControl.getInstance().GetInformation(phone2PhoneCallId);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return information;
    }

    /**
     * Reads under stateLock, so it never sees a value half-way through a transition in onP2PEvent.
     */
    public CallEventListener.P2PState getP2PState() {
        synchronized(stateLock) {
            return p2pState;
        }
    }


    /**
     * Resets the P2P state machine when the current user state has changed
     */
    @Override
    public void onUserStateChanged() {

        // A reset event moves any active P2P state back to idle, stopping audio and the foreground
        // notification.
        if (p2pState != CallEventListener.P2PState.idle) {
            onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
        }
    }

    /**
     * Uses the payload of the silent push to pass
     * - proxies
     * - dns entries
     * - client settings
     * to the VTP proxy configuration
     *
     * @param intent contains the push intent data
     */
    public void handleSilentPush(Intent intent) {
        // Only the VtpProxies view type is handled. Each non-empty list of proxies, DNS entries or
        // settings is passed to VtpProxies as an array. A missing or non-numeric view type makes
        // parseInt throw; the catch then logs the type and each received proxy's address, name and
        // port instead of applying anything.
        String sViewType = intent.getStringExtra("ViewType");

        try {
            if (Integer.parseInt(sViewType) == PushNotificationViewType.VtpProxies.getNumericType()) {
                ArrayList proxies = intent.getParcelableArrayListExtra("proxies");
                ArrayList dns = intent.getParcelableArrayListExtra("dns");
                ArrayList settings = intent.getParcelableArrayListExtra("settings");

                // Empty or missing lists are skipped, so a push can update proxies, hosts and
                // settings independently.
                if (proxies != null && proxies.size() > 0)
                    VtpProxies.getInstance().AddProxies((Proxy[])proxies.toArray(new Proxy[proxies.size()]));
                if (dns != null && dns.size() > 0)
                    VtpProxies.getInstance().AddWellKnownHosts((Dns[])dns.toArray(new Dns[dns.size()]));
                if (settings != null && settings.size() > 0)
                    VtpProxies.getInstance().SetClientSettings((Setting[])settings.toArray(new Setting[settings.size()]));
            }
        } catch (Exception e) {
            Logger.error("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + sViewType);
            ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
            if (proxies != null) {
                for (Proxy proxy : proxies) {
                    Logger.error("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
                }
            }
        }
    }


    /**
     * Holds the last value given to setEndCause; every end path resets it to 0.
     */
    public int getEndCause() {
        return endCause;
    }


    /**
     * Reads the SIM ISO country code under CLock and maps it to a name, with "Unknown" when
     * settings has no match.
     */
    public String getSimCountryCode() {
        String sSimCountryCode = "Unknown";
        int iso = 0;

        CLock.getInstance().myLock();
        iso = LocalAccess.getInstance().GetSIMIsoCountryCode();
        CLock.getInstance().myUnlock();
        ConfigStore.CountryCode foundCode = settings.getCountryByCode(iso);
        if (foundCode != null)
            sSimCountryCode = foundCode.name;
        return sSimCountryCode;
    }

    public String getCurrentOtherName() {
        return currentOtherName;
    }




    /**
     * Event kinds for the P2P state machine. The ids go into the P2P_EVENT_TYPE extra of each P2P
     * broadcast, so receivers depend on these numbers.
     */
    enum P2PEventType {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        // Internal id of this event type
        private final int value;

        private P2PEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Base of the P2P events. addToIntent writes the type id and then calls fillIntent, which each
     * subclass extends with super first. This way one broadcast carries every field from the whole
     * class chain.
     */
    private class P2PEvent {
        private P2PEventType eventType;

        public P2PEvent(P2PEventType eventType) {
            this.eventType = eventType;
        }

        public P2PEventType getEventType() {
            return eventType;
        }


        public void addToIntent(Intent intent) {
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", eventType.getValue());
            fillIntent(intent);
        }


        /**
         * Adds nothing at this level. A plain P2PEvent carries only its type id.
         */
        protected void fillIntent(Intent intent)  {}
    }



    /**
     * Carries the other party's number and session type id, but no info text.
     */
    private class WakeupEvent extends P2PEvent {
        public String partyNumber;
        public SessionType sessionType;

        public WakeupEvent(SessionType sessionType, String number) {
            super(P2PEventType.wakeup);
            this.partyNumber = number;
            this.sessionType = sessionType;
        }


        @Override
        protected void fillIntent(Intent intent) {
            super.fillIntent(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", partyNumber);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Adds the P2P_EVENT_INFO extra on top of the type id.
     */
    private class P2PInfoEvent extends P2PEvent {
        public String info;

        public P2PInfoEvent(String info, P2PEventType eventType) {
            super(eventType);
            this.info = info;
        }


        @Override
        protected void fillIntent(Intent intent) {
            super.fillIntent(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", info);
        }
    }


    /**
     * Adds the other party's number and session type id. Ended, alerting, accepted, error and info
     * callbacks all send this event.
     */
    private class SessionEvent extends P2PInfoEvent {
        public String otherPartyNr;
        public SessionType sessionType;

        public SessionEvent(SessionType sessionType, String number, String info, P2PEventType eventType) {
            super(info, eventType);
            this.otherPartyNr = number;
            this.sessionType = sessionType;
        }


        @Override
        protected void fillIntent(Intent intent) {
            super.fillIntent(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNr);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }


    /**
     * Adds the caller's name. An incoming broadcast therefore carries type, info, number, session
     * type and name.
     */
    private class IncomingSessionEvent extends SessionEvent {
        public String otherPartyName;


        public IncomingSessionEvent(SessionType sessionType, String number, String name, String info, P2PEventType eventType) {
            super(sessionType, number, info, eventType);
            this.otherPartyName = name;
        }


        @Override
        protected void fillIntent(Intent intent) {
            super.fillIntent(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
        }
    }


    /**
     * Carries only info text. Every state other than idle moves back to idle on it.
     */
    private class ResetEvent extends P2PInfoEvent {
        public ResetEvent(String info){
            super(info, P2PEventType.reset);
        }
    }

    /**
     * Sent by endP2PSession after the native session ended successfully.
     */
    private class EndEvent extends P2PInfoEvent {
        public EndEvent(String info){
            super(info, P2PEventType.end);
        }
    }




    /**
     * Runs the P2P state machine: looks up the current state, applies the event and broadcasts the
     * old and new state with the call type and all event extras. An event a state does not handle
     * leaves the state unchanged but is still broadcast. For example, ringing plus accepted stops
     * ringback and gives connected.
     */
    public synchronized void onP2PEvent(P2PEvent p2pEvent) {
        P2PState toState, fromState;

        // Held through the broadcast, so getP2PState cannot read a state before the broadcast
        // describing it has been sent.
        synchronized(stateLock) {
            TraceLog.debug(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, p2pState);
            fromState = p2pState;
            // From any non-idle state, end, ended, error and reset return to idle and stop audio
            // and the foreground notification. Ringing also stops ringback, and incoming also
            // stops the ringtone.
            switch (p2pState) {
                case idle:
                    switch (p2pEvent.getEventType()) {
                        // Nothing in the shown code sends a start event. The incoming branch below
                        // is how this class leaves idle.
                        case start:
                            // user starts a P2P session
                            audioController.startAudio();
                            p2pState = P2PState.dialing;
                            break;
                        // Audio starts before the ringtone, so the ringtone plays through the
                        // started audio path.
                        case incomming:
                            // we got an incoming call
                            audioController.startAudio();
                            routeController.startRingtone();
                            p2pState = P2PState.incomming;
                            break;
                        // End, reject and reset are accepted in idle without effect, so a late end
                        // does no harm.
                        case end:
                            // the call was ended by us, we are back to idle
                            break;
                        case reject:
                            // the call was ended before it was ever made
                            break;
                        case reset:
                            // we are back to idle
                            break;
                    }
                    break;

                // A wakeup event moves dialing to wakingupdevice. Alerting moves it to ringing and
                // starts ringback.
                case dialing:
                    switch (p2pEvent.getEventType()) {
                        case alterting:
                            routeController.startRingback();
                            // put ourself into ringing state
                            p2pState = P2PState.ringing;
                            break;
                        case end:
                            // the call was ended by us, we are back to idle
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case wakeup:
                            // we are waking up the device of the other party
                            p2pState = P2PState.wakingupdevice;
                            break;
                        case ended:
                            // the call was ended by them, we are back to idle
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case error:
                            // an error occurred with the session,
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case reset:
                            // we reset for an external reason,
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;

                // Further wakeup events keep the state. Alerting moves it on to ringing.
                case wakingupdevice:
                    switch (p2pEvent.getEventType()) {
                        case end:
                            // the call was ended by us, we are back to idle
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case ended:
                            // the call was ended by them, we are back to idle
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case error:
                            // an error occurred with the session,
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case alterting:
                            routeController.startRingback();
                            // put ourself into ringing state
                            p2pState = P2PState.ringing;
                            break;
                        // Repeated wakeups keep the state, and each one is still broadcast.
                        case wakeup:
                            p2pState = P2PState.wakingupdevice;
                            break;
                        case reset:
                            // we reset for an external reason,
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;

                // Every exit from ringing stops the ringback started on alerting. Acceptance moves
                // the call to connected.
                case ringing:
                    switch (p2pEvent.getEventType()) {
                        case end:
                            // the call was ended by us, we are back to idle
                            audioController.stopAudio();
                            routeController.stopRingback();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case ended:
                            // the call was ended by them
                            audioController.stopAudio();
                            routeController.stopRingback();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case error:
                            // an error occurred with the session,
                            audioController.stopAudio();
                            routeController.stopRingback();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case reset:
                            // we reset for an external reason,
                            audioController.stopAudio();
                            routeController.stopRingback();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case accepted:
                            // they accepted, so we are now connected
                            routeController.stopRingback();
                            p2pState = P2PState.connected;
                            break;
                    }
                    break;

                // Only the user's accept or reject, or the remote end, error or reset, leaves
                // incoming. The ringtone stops in each case.
                case incomming:
                    switch (p2pEvent.getEventType()) {
                        // Accepting keeps audio running, because it already started in the
                        // idle-to-incoming step.
                        case accept:
                            // the user accepted
                            routeController.stopRingtone();
                            p2pState = P2PState.connected;
                            break;

                        case reject:
                            // the call was rejected by us, we are back to idle
                            audioController.stopAudio();
                            stopForegroundService();
                            routeController.stopRingtone();
                            p2pState = P2PState.idle;
                            break;

                        case ended:
                            // the call was ended by them
                            audioController.stopAudio();
                            stopForegroundService();
                            routeController.stopRingtone();
                            p2pState = P2PState.idle;
                            break;
                        case error:
                            // an error occurred with the session,
                            audioController.stopAudio();
                            stopForegroundService();
                            routeController.stopRingtone();
                            p2pState = P2PState.idle;
                            break;
                        case reset:
                            // we reset for an external reason,
                            audioController.stopAudio();
                            stopForegroundService();
                            routeController.stopRingtone();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;

                // Connected leaves only for idle. Alerting, accepted, info and wakeup are ignored.
                case connected:
                    switch (p2pEvent.getEventType()) {
                        case end:
                            // the call was ended by us, we are back to idle
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;

                        case ended:
                            // the call was ended by them, we are back to idle
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;

                        case error:
                            // an error occurred with the session,
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                        case reset:
                            // we reset for an external reason,
                            audioController.stopAudio();
                            stopForegroundService();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;
            }
            // The new state is read after the switch, so from and to are equal whenever the event
            // was ignored.
            toState = p2pState;
            TraceLog.debug(this, "onP2PEvent - transition from %s to %s", fromState, toState);
            DebugLog.DebugLogWriter.write(LogCategory.P2P, "P2P is " + p2pState.toString());
            Logger.info("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));
            // State values and the call type are sent as ids, and the event adds its own extras
            // through addToIntent.
            Intent p2pBroadcast = new Intent("solredor.MobileVoip.BroadCastId.P2P");
            p2pBroadcast.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", toState.getValue());
            p2pBroadcast.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", fromState.getValue());
            p2pBroadcast.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());
            p2pEvent.addToIntent(p2pBroadcast);
            context.sendBroadcast(p2pBroadcast);
        }
    }

    public String getCurrentPhoneNumber() {
        return currentPhoneNumber;
    }

    /**
     * Returns the UDP monitor as MonitorInfo, read under CLock. It is null when monitoring is
     * switched off.
     */
    public CallEventListener.MonitorInfo getActiveCallTimer() {
        CallEventListener.MonitorInfo result;

        CLock.getInstance().myLock();
        try {
            result = udpMonitor;
        } finally {
            CLock.getInstance().myUnlock();
        }

        return result;
    }

    /**
     * True for any non-idle P2P state, a VoIP state other than Idle or Ended, or a running call
     * back. startCall uses it to refuse a second call.
     */
    public boolean isCallInProgress() {
        if (p2pState != CallEventListener.P2PState.idle ||
                (getCurrentCallState() != CallEventListener.CallState.Idle && getCurrentCallState() != CallEventListener.CallState.Ended)
                || phone2PhoneCallId != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the digits on the current VoIP session under CLock. The native result is not checked.
     */
    public void sendDtmf(String sDtmf) {
        TraceLog.debug(this, "SendDTMF - sDtmf=%s", sDtmf);
        CLock.getInstance().myLock();
        CallControl.getInstance().SendDtmf(p2pSessionRef, sDtmf);
        CLock.getInstance().myUnlock();
    }

    /**
     * The action strings here must match the literals used when the notifications and dialogs
     * build their intents. The end-call and end-callback actions are repeated in
     * createActiveCallNotification() and showActiveCallNotificationWithCallback(). Changing one
     * copy silently disconnects the notification button.
     */
    public void registerBroadcastReceivers(BroadcastSubscription broadcastManager) {


        broadcastManager.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // Without a CallType extra the VoIP call type is used. The call is placed against
                // currentActivity.
                int iCallType = intent.getIntExtra("CallType", R.id.fab_voip_type);
                String sPhoneNumber = intent.getStringExtra("PhoneNumber");
                String sContactName = intent.getStringExtra("ContactName");

                // start the call!
                CallController.getInstance().placeCall("Dialer", iCallType, sPhoneNumber, sContactName, BaseActivity.currentActivity);
            }
        });



        // Subscribes to the end button of the VoIP call notification and routes it to stopCall.
        final String ACT_END = "MobibleVoipApplication_Broadcast_End_Call";
        broadcastManager.subscribe(ACT_END, new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("APPCOM", "["+ getClass().getName()+"] BROADCAST_END_CALL -> StopCall ");
                stopCall();
            }
        });



        // Subscribes to the end button of the call back notification, which ends the call back and
        // closes its screen.
        final String ACT_END_CALLBACK = "MobibleVoipApplication_Broadcast_End_CallBack";
        broadcastManager.subscribe(ACT_END_CALLBACK, new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                endCallBack();
            }
        });



        // Push notifications that need user action go to showPushNotificationDialog.
        final String ACT_PUSH_DIALOG = "MobibleVoipApplication_Broadcast_Push_Notification";
        broadcastManager.subscribe(ACT_PUSH_DIALOG, new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(final Intent intent) {
                Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
                showPushNotificationDialog(intent);
            }
        });



        // Silent pushes record an analytics event when the application object exists, then go to
        // handleSilentPush.
        final String ACT_PUSH_SILENT = "MobibleVoipApplication_Broadcast_Push_Notification_Proxies";
        broadcastManager.subscribe(ACT_PUSH_SILENT, new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(final Intent intent) {
                Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");

                if (MobileApplication.instance != null)
                    MobileApplication.instance.getAnalytics().sendEventWithValue(
                        context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                        context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                        context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                        1L);

                handleSilentPush(intent);
            }
        });





        // Starts a diagnostic test run only when the push names this installation's unique number.
        // Any other push is logged and skipped.
        final String ACT_PUSH_START_DYNAMIC_TEST = "MobibleVoipApplication_Broadcast_Push_Notification_StartTest";
        broadcastManager.subscribe(ACT_PUSH_START_DYNAMIC_TEST, new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(final Intent intent) {
                Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");

                String sUniqueNr = intent.getStringExtra("UniqueNr");
                String sUrl = intent.getStringExtra("Url");
                CUniqueNr uniqueNr = new CUniqueNr();
                settings.IConfigurationStorageGetUniqueNr(uniqueNr);

                // Compared exactly. The Url extra from the push becomes the target of the test
                // run.
                if(uniqueNr.sNumber.equals(sUniqueNr)) {
                    if (MobileApplication.instance != null)
                        MobileApplication.instance.getAnalytics().sendEventWithValue(
                                context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                                context.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest),
                                context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                                1L);

                    Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> StartDynamicTestRun, using uniqueNr: " + uniqueNr.sNumber + ", url: " + sUrl);
                    MobileApplication.instance.startDynamicTestRun("Push Request", null, true, sUrl);
                } else {
                    Logger.error("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> SKIPP Broadcast, uniqueNr: " + sUniqueNr);
                }
            }
        });



        // redirect the user to the view from the push notification body
        final String ACT_SWITCH_TO_VIEW = "MobibleVoipApplication_Broadcast_Switch_to_View";
        // Opens the screen named by the push ViewType. Buy credit and top-up need a logged-on user
        // and go to login otherwise. Url opens the link in a viewer, and unknown types fall back
        // to Notibox. Every branch uses currentActivity.
        broadcastManager.subscribe(ACT_SWITCH_TO_VIEW, new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {

                String sUrl = intent.getStringExtra("Url");
                String sViewType = intent.getStringExtra("ViewType");
                PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

                Logger.debug("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + sViewType);

                if (sViewType != null) {
                    // A missing ViewType leaves Unknown, which falls to the default branch and
                    // opens Notibox.
                    eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
                }

                switch (eViewType) {
                    case Register:
                        BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register", null);
                        break;
                    case Login:
                        BaseActivity.currentActivity.showFragment(LoginDetailsFragment.class, null, null, "Log In", null);
                        break;
                    case Diagnose:
                        BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                        break;
                    case CallerId:
                        BaseActivity.currentActivity.showFragment(CallerIdFragment.class, null, null, "CallerID", null);
                        break;
                    case Feedback:
                        BaseActivity.currentActivity.showFragment(FeedbackFragment.class, null, null, "Feedback", null);
                        break;
                    case History:
                        BaseActivity.currentActivity.navigateToTab(R.id.nav_history, null);
                        break;
                    case Contacts:
                        BaseActivity.currentActivity.navigateToTab(R.id.nav_contacts, null);
                        break;
                    case Dialpad:
                        BaseActivity.currentActivity.showFragment(DialerFragment.class, null, null, "Dialer", null);
                        break;
                    case Notibox:
                        BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
                        break;
                    case BuyCredit:
                        // Logged-on users without the buy_credit permission get nothing here. The
                        // purchase flow runs under CLock inside a trace section.
                        if (userController.getUserState() == IUserAccount.UserState.LoggedOn) {
                            if (MobileApplication.instance.permissions.isAllowed(PermissionDefs.Permission.buy_credit)) {
                                // start the payment flow
                                CLock.getInstance().myLock();
                                TraceLog.beginSection();
                                try {
                                    userController.startInAppPurchase();
                                } finally {
                                    TraceLog.endSection();
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        } else {
                            BaseActivity.currentActivity.showFragment(LoginDetailsFragment.class, null, null, "Log In", null);
                        }
                        break;
                    case TopUp:
                        if (userController.getUserState() == IUserAccount.UserState.LoggedOn) {
                            BaseActivity.currentActivity.navigateToTab(R.id.nav_topup, null);
                        } else {
                            BaseActivity.currentActivity.showFragment(LoginDetailsFragment.class, null, null, "Log In", null);
                        }
                        break;
                    // The Url extra is parsed as is. A failed start and a missing handler both
                    // show the same toast.
                    case Url:
                        // start the intent
                        Uri url = Uri.parse(sUrl);
                        if (url == null) {
                            return;
                        }


                        Intent brwsr = new Intent(Intent.ACTION_VIEW, url);
                        if (BaseActivity.canHandleIntent(BaseActivity.currentActivity, brwsr)) {
                            try {
                                BaseActivity.currentActivity.startActivity(brwsr);
                            } catch (ActivityNotFoundException anfe) {
                                userController.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                            }
                        } else {
                            userController.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        }
                        break;
                    default:
                        Logger.debug("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
                        BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
                        break;
                }
            }
        });

        // Lets other components ask for the pending call log to be written without charge data.
        final String ACT_RUN_CALLLOG = "MobibleVoipApplication_Broadcast_Wait_For_Charge";
        broadcastManager.subscribe(ACT_RUN_CALLLOG, new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // insert the call log if there is one waiting
                Logger.debug("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
                processWaitingCallLog();
            }
        });


    }

    /**
     * Ends the P2P session with the info "Exit", then any VoIP call still active, then any call
     * back. CLock is held around all three.
     */
    @Override
    public void abortAllCalls() {
        Logger.debug("APPCOM", "["+ AppCommunicationControl.class.getName()+"] AbortAllCalls() > state: " + callState);
        CLock.getInstance().myLock();
        try {
            if (p2pState != CallEventListener.P2PState.idle) {
                endP2PSession("Exit");
            }
            if (this.getCurrentCallState() != CallEventListener.CallState.Idle
                    && this.getCurrentCallState() != CallEventListener.CallState.Ended) {
                stopCall();
            }
            if (phone2PhoneCallId != null) {
                endPhone2PhoneCall();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * -1 marks a state change with no end cause attached. Only End passes a real cause through
     * updateCallState.
     */
    public void setCallState(CallEventListener.CallState callState) {
        updateCallState(callState, -1);
    }

    /**
     * Sends the text to each recipient after checking the SendMessage permission. Without a caller
     * id, the first attempt only shows the one-time hint and sends nothing. The result returned is
     * that of the last recipient: with three recipients where the second fails and the third
     * succeeds, it is eNoError. Each request, sent or failed, is stored through phoneController.
     */
    public ErrorCode sendSms(ArrayList<Recipient> contacts, String sText, BaseActivity activity) {
        int[] aiRequestSystemReference = new int[1];
        ErrorCode ecSendSmsResult = ErrorCode.eUnknownError;

        TraceLog.debug(this, "SendSms - Number of recipients[%d] text[%s] ", contacts.size(), sText);
        Logger.info("APPCOM", "["+ AppCommunicationControl.class.getName()+"] > SendSms() ->  - Number of recipients: " + contacts.size() + " text: " + sText);
        if (this.userController.hasPermission(DialogBuilder.ContactsOption.SendMessage) == false) {
            DebugLog.DebugLogWriter.write(LogCategory.VCCB, "Sms not permitted");
            return ecSendSmsResult;
        }

        CLock.getInstance().myLock();
        try {
            // check if the callerId was selected before, if not, show the launch dialog
            String callerId = userController.getCallerIdNumber();
            // The hint is marked as shown before the dialog. The second attempt without a caller
            // id sends directly.
            if ((callerId == null || callerId.contentEquals("")) && !smsWarned) {
                markSmsWarned();
                userController.showAlertDialog(context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
                        new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                // request the caller id selection
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(intent);
                                    }
                                }),
                        new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater),
                                // the user continues without a caller id
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CLock.getInstance().myLock();
                                        try {
                                            userController.showAlertDialog(context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
                                                    String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), userController.getCurrentAccountInfo().sUserName),
                                                    new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                                                    context.sendBroadcast(intent);
                                                                }
                                                            }), null);
                                        } finally {
                                            CLock.getInstance().myUnlock();
                                        }
                                    }
                                }));
            } else {
                // Recipients are sent one by one under CLock. A failure does not stop the loop.
                for (Recipient contact : contacts) {
                    TraceLog.debug(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.number, contact.name, sText);
                    DebugLog.DebugLogWriter.write(LogCategory.User, String.format(Locale.US, "SendSms to %s (%s): %s", contact.number, contact.name, sText));

                    // Reset before each send, so a failed call leaves 0 rather than the previous
                    // recipient's reference.
                    aiRequestSystemReference[0] = 0;
                    Logger.info("APPCOM", "["+ getClass().getName()+"] > SendSms() -> nummer: " + contact.number + " text: " + sText);
                    ecSendSmsResult = ErrorCode.fromCode(Sms.getInstance().SendSms(aiRequestSystemReference, contact.number, sText));
                    SmsDetails.LastMessage message = new SmsDetails.LastMessage(new PhoneNumber(contact.number), new Date(),
                            sText, ecSendSmsResult == ErrorCode.eNoError ? SmsDetails.LastMessage.Status.sendRequestSuccess : SmsDetails.LastMessage.Status.sendRequestFailed,
                            SmsDetails.LastMessage.Direction.outgoing);
                    phoneController.insertSms(message);
                    // Only accepted requests wait for ISmsResult. Failed ones are stored as
                    // sendRequestFailed and get no later update.
                    if (ecSendSmsResult == ErrorCode.eNoError) {
                        pendingSmsRequests.put(aiRequestSystemReference[0], message);
                    } else {
                        DebugLog.DebugLogWriter.write(LogCategory.VCCB, String.format(Locale.US, "Sms send error %s", ecSendSmsResult.toString()));
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Returns eUnknownError when the hint dialog was shown instead of sending.
        return ecSendSmsResult;
    }

    /**
     * Single point where callState changes. It sets the app-wide call flag, runs the side effects
     * for entering or leaving an active call, stores the state and end cause and broadcasts them
     * with the current number and call type. For example, Connected to Ended closes the call
     * screen and stops the monitor, while a following Ended to Idle repeats none of that.
     */
    public void updateCallState(CallEventListener.CallState eCurrentCallState, int iEndCauseCode) {
        TraceLog.debug(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", callState, eCurrentCallState, iEndCauseCode);
        Logger.info("MobileVoip", String.format(Locale.US, "Call is %s (%d)", eCurrentCallState, iEndCauseCode));
        DebugLog.DebugLogWriter.write(LogCategory.VoipOut, "Call is " + eCurrentCallState.toString());

        // Only Dialing, Ringing and Connected count as an active call; every other state clears
        // the flag.
        if (eCurrentCallState == CallEventListener.CallState.Dialing || eCurrentCallState == CallEventListener.CallState.Ringing
                || eCurrentCallState == CallEventListener.CallState.Connected) {
            BaseActivity.setCallActive(true);
        } else {
            BaseActivity.setCallActive(false);
        }

        if (eCurrentCallState == CallEventListener.CallState.Ended || eCurrentCallState == CallEventListener.CallState.Idle) {
            // Runs only when leaving an active state. Moving between Ended and Idle skips the
            // unblock and the monitor stop.
            if (callState != CallEventListener.CallState.Ended && callState != CallEventListener.CallState.Idle) {

                BackgroundBlocker.getInstance().unblock();

                DebugLog.DebugLogWriter.write(LogCategory.Connectivity, "Unblock Contact Enrichment ");
                contactEnrichment.unblock();

                if (udpMonitor != null) {
                    udpMonitor.stop();
                }
                Logger.info("CONTROLER", "["+ AppCommunicationControl.class.getName()+"] > setCurrentCallState() > state: " + eCurrentCallState + " -> Stop active call");
                stopActiveCall(ActiveCallFragment.class.getName());

            }
        }
        // Entering Dialing from another state blocks background work and contact enrichment and
        // starts the UDP monitor. A repeated Dialing does not start it twice.
        if (callState != CallEventListener.CallState.Dialing && eCurrentCallState == CallEventListener.CallState.Dialing) {

            BackgroundBlocker.getInstance().block(5);
            DebugLog.DebugLogWriter.write(LogCategory.Connectivity, "Block Contact Enrichment ");
            contactEnrichment.block();

            if (udpMonitor != null) {
                udpMonitor.start();
            }
        }
        // Stored after the checks above, because they compare the new state with the old one.
        callState = eCurrentCallState;
        endCauseCode = iEndCauseCode;

        // The broadcast carries the number as it is at this moment, which is "" when called after
        // an end path has cleared it.
        Intent updateIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        updateIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getValue());
        updateIntent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", currentPhoneNumber);
        updateIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallType().getValue());
        TraceLog.debug(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        context.sendBroadcast(updateIntent);
    }


    /**
     * Wires the collaborators, loads the two persisted warned flags and stores a new verification
     * identity. It must run once after construction, before any call, SMS or dialog path.
     * audioRouteController becomes the tone player and audioCallHandler the audio starter.
     */
    public void initialize(AudioRouteController audioRouteController,
            DialogBuilder dialogBuilder,
            AudioRouteController audioCallHandler,
            CallLogStore callLogStore,
            ConfigStore settingsPlugin,
            ContactsApi phonePlugin,
            ContactsApi androidPlugin,
            ContactsApi linkedPlugin,
            ContactEnrichment contactEnrichmentPlugin,
            PermissionDefs extFeatures) {
        this.routeController = audioRouteController;
        this.audioController = audioCallHandler;
        this.callLogStore = callLogStore;
        this.userController = dialogBuilder;
        this.settings = settingsPlugin;
        this.phoneController = phonePlugin;
        this.contactEnrichment = contactEnrichmentPlugin;


        // Defaults to false, so a fresh install shows each caller id hint once.
        smsWarned = this.settings.getGeneralBool("smswarned", false);
        callerIdWarned = this.settings.getGeneralBool("calleridwarned", false);

        // generate the verification app id
        generateVerificationAppId();
    }


    /**
     * Read by every state and P2P broadcast. Setting it before the matching state change keeps
     * those broadcasts consistent.
     */
    public void setCallType(CallType eCallType) {
        callType = eCallType;
    }





    /**
     * Marks the local access wizard done in LocalAccess under CLock. After this,
     * openLocalAccessFragment requests numbers directly.
     */
    public void completeWizard() {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetWizardCompleted();
        CLock.getInstance().myUnlock();
    }



 /**
  * Timer-driven monitor for a VoIP call. After timeoutMs without a reset it plays the busy tone,
  * and retryMs later it stops the tone and gives up. States are immutable objects swapped under
  * the timer lock. For (3000, 5000), dialing at t=0 gives Pending, the tone starts at t=3000 and
  * stops at t=8000 in Stopped.
  */
 private class UdpMonitor implements MonitorInfo {
        /**
         * Starts Idle. Only Idle accepts start(), and stop() is valid only after start.
         */
        CallMonitorState udpState = new IdleState();
        /**
         * One Timer per monitor, also used as the lock for udpState and timerTask.
         */
        private final Timer timer = new Timer();
        private TimerTask timerTask = null;
        private int timeoutMs;
        private int retryMs;

        UdpMonitor(int timeoutMs, int retryMs) {
            this.timeoutMs = timeoutMs;
            this.retryMs = retryMs;
        }

        /**
         * Called from the timer task while it holds the timer lock.
         */
        private void advanceState() {
            udpState = udpState.timeout();
        }

        private void onDisruptionStarted() {
            Logger.info("MV", "** UDP DISRUPTION STARTED **");
            // Turns on the busy tone through the call audio handler while the disruption lasts.
            audioController.setPlayBusyTone(true);
        }

        private void onDisruptionStopped() {
            Logger.info("MV", "## UDP DISRUPTION STOPPED ##");
            audioController.setPlayBusyTone(false);
        }

        /**
         * Replaces timerTask with a new task. An older task that still fires sees it is no longer
         * current and does nothing, so only the latest schedule can advance the state.
         */
        private void scheduleTimeout(int ms) {
            synchronized(timer) {
                timerTask = new TimerTask(){

                    @Override
                    public void run() {
                        synchronized (timer) {
                            // The identity test drops tasks that were cancelled or replaced after
                            // they had already started to run.
                            if (timerTask == this)
                                advanceState();
                        }
                    }
                };
                timer.schedule(timerTask, ms);
            }
        }

        /**
         * Cancels the current task and clears it, so a task that still fires fails the identity
         * test.
         */
        private void cancelTimeout() {
            synchronized(timer) {
                if (timerTask != null)
                    timerTask.cancel();
                timerTask = null;
            }
        }
        @Override
        public int getTimeoutMs() {
            return timeoutMs;
        }

        @Override
        public int getRetryMs() {
            return retryMs;
        }

        /**
         * Returns Pending or Disrupted to Idle, stopping the timer and any busy tone. Idle and
         * Stopped stay as they are.
         */
        public void reset() {
            synchronized(timer) {
                udpState = udpState.reset();
            }
        }

        /**
         * Releases audio focus and then leaves the current state. Idle throws
         * IllegalStateException here, so stop must follow a start.
         */
        public void stop() {
            AudioFocusManager.getInstance().abandonAudioFocus();
            synchronized(timer) {
                udpState = udpState.stop();
            }
        }

        /**
         * Called when a call starts dialing
         */
        public void start() {
            // Valid only in Idle; any other state throws IllegalStateException.
            synchronized(timer) {
                udpState = udpState.start();
            }
        }

        /**
         * Each method returns the next state. Transitions that do not fit the current state throw
         * IllegalStateException.
         */
        private interface CallMonitorState {
            CallMonitorState reset();

            /**
             * Starts the timeout
             * @return new state
             * @throws IllegalStateException
             */
            CallMonitorState start();


            /**
             * Stops the monitoring
             * @return new state
             */
            CallMonitorState stop();

            /**
             * Called when the scheduled timeout has elapsed
             * @return new state
             * @throws IllegalStateException
             */
            CallMonitorState timeout();
        }

        /**
         * Nothing is scheduled. start schedules the first timeout and moves to Pending.
         */
        private class IdleState implements CallMonitorState {
            @Override
            public CallMonitorState reset() {
                return this;
            }

            @Override
            public CallMonitorState start() {
                scheduleTimeout(timeoutMs);
                return new PendingState();
            }

            @Override
            public CallMonitorState stop() {
                throw new IllegalStateException();
            }

            @Override
            public CallMonitorState timeout() {
                throw new IllegalStateException();
            }
        }

        /**
         * Waiting for the first timeout. Reset or stop cancels it, and a timeout starts the
         * disruption.
         */
        private class PendingState implements CallMonitorState {
            @Override
            public CallMonitorState reset() {
                cancelTimeout();
                return new IdleState();
            }

            @Override
            public CallMonitorState start() {
                throw new IllegalStateException();
            }

            @Override
            public CallMonitorState stop() {
                cancelTimeout();
                return new IdleState();
            }

            /**
             * Starts the busy tone and schedules the retry timeout before moving on, so the next
             * timeout reaches Disrupted.
             */
            @Override
            public CallMonitorState timeout() {
                onDisruptionStarted();
                scheduleTimeout(retryMs);
                return new DisruptedState();
            }
        }

        /**
         * Busy tone on. Reset, stop and the retry timeout all turn it off; only the timeout ends
         * in Stopped.
         */
        private class DisruptedState implements CallMonitorState {
            @Override
            public CallMonitorState reset() {
                onDisruptionStopped();
                cancelTimeout();
                return new IdleState();
            }

            @Override
            public CallMonitorState start() {
                throw new IllegalStateException();
            }

            @Override
            public CallMonitorState stop() {
                onDisruptionStopped();
                cancelTimeout();
                return new IdleState();
            }

            /**
             * The retry window ran out, so the tone stops without scheduling a new timeout.
             */
            @Override
            public CallMonitorState timeout() {
                onDisruptionStopped();
                return new StoppedState();
            }
        }

        /**
         * Monitoring gave up for this call. Only stop leads back to Idle, ready for the next
         * dialing.
         */
        private class StoppedState implements CallMonitorState {
            @Override
            public CallMonitorState reset() {
                return this;
            }

            @Override
            public CallMonitorState start() {
                throw new IllegalStateException();
            }

            @Override
            public CallMonitorState stop() {
                return new IdleState();
            }

            @Override
            public CallMonitorState timeout() {
                throw new IllegalStateException();
            }
        }
    }


    /**
     * Outgoing call waiting for the call log. Fields are public, and processCallLog and
     * processPostponedCallLog read them directly.
     */
    private static class CallLogEntry {
        public Date timestamp;
        public String number;
        public String name;
        public CallLogEntry(Date timestamp, String number, String name) {
            this.timestamp = timestamp;
            this.number = number;
            this.name = name;
        }

    }


}
