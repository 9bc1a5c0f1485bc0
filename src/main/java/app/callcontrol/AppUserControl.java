/*
 * Bridges a native account layer, reached through the UserAccount singleton, to the Android UI. It
 * starts account, verification, provider, URL, feedback and purchase requests, receives their
 * results through the IUserAccount-prefixed callbacks, and turns state changes into broadcast
 * Intents that screens listen for. Most account-layer calls return a request id through a
 * one-element int array. That id is kept in a field, a map or a request object and compared with
 * the system reference of the later callback, so results for replaced requests are dropped. Shared
 * state is guarded partly by the global CLock and partly by this object's monitor, and
 * initServices must run before anything touches the configuration, connection, call or contact
 * services, since those fields stay null until then.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.CallControl.CallControl;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import app.core.log.Logger;
import app.core.log.TraceLog;
import com.app.tasks.FingerprintTask;
import com.app.tasks.PushMessagesTask;
import app.callerid.entry.AutoVerifyCallerIdFragment;
import app.calltab.DialerFragment;
import app.callerid.RegistrationFragment;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import solredor.MobileVoip.NonWidgets.web.WebRequestManager;
import solredor.MobileVoip.NonWidgets.web.WebResponseCallback;
import solredor.MobileVoip.services.CrashLogger;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phonebook.sync.ContactBook;
import phonebook.sync.ContactBookListener;
import phonebook.sync.ContactBookProvider;
import shared.MobileVoip.ConnectionType;
import shared.MobileVoip.DebugLog;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.calllog.CallLogContact;
import shared.MobileVoip.CallLogOps.CallLogEntry;
import shared.MobileVoip.calllog.CallLogListener;
import shared.MobileVoip.calllog.CallLogType;

/**
 * The IUserAccount-prefixed overrides below are callbacks from the account layer. Each one either
 * updates a field and broadcasts, or forwards to the request object whose id matches the reference
 * it carries. Nested classes hold the sub-flows: verification requests, the SIP login state
 * machine, feedback, in-app purchase and permission checks.
 */
public class AppUserControl implements DialogBuilder, ContactBookListener, WebResponseCallback, CallLogListener {
    /**
     * Current purchase flow, or null before any purchase starts. startInAppPurchase and the
     * buy-credit dialog cancel the old flow before replacing it, so at most one flow receives
     * product results.
     */
    private InAppPurchase inAppPurchase;
    /**
     * Set by initServices. setCurrentUserState blocks calls through it when the user logs off or
     * disconnects and unblocks them on LoggedOn; exitApplication aborts active calls through it.
     */
    private CallEventListener sipStateMachine;
    /**
     * Null until initServices. It is read for the device identifier, the application type and the
     * postponed test-run marker.
     */
    private ConfigStore configStorage;
    /**
     * Null until initServices. It supplies the connection type, the cellular network type and
     * fastReconnect, and setCurrentUserState uses it to decide whether a dynamic test run starts.
     */
    private AsyncConnectionCallbacks connectionInfo;
    /**
     * May be null, in which case IUserAccountGetPushToken does nothing.
     */
    private IWakeUp wakeUpProvider;
    /**
     * Receives VoIP client contacts, and is cleared when the user logs off or disconnects.
     */
    private ContactSource contactSync;
    /**
     * Source of the SIM country and the roaming status for the local access permission check.
     */
    private ContactsApi cellularInfo;
    /**
     * Read from configuration storage in initServices. It picks the website URL, decides whether
     * logon results drive the SIP login state machine, and decides how signOut logs off.
     */
    private IConfigurationStorage.ApplicationType applicationType;
    /**
     * Last validation type reported by the account layer. setCreationState puts it on the
     * broadcast when the creation flow enters Asking_Validate_Code.
     */
    private int verificationType;
    /**
     * Both this field and previousUserState start as Unknown. setCurrentUserState moves the old
     * value into previousUserState before storing the new one, and the pair travels together in
     * the user-state broadcasts.
     */
    private IUserAccount.UserState userState = IUserAccount.UserState.Unknown;
    private IUserAccount.UserState previousUserState = IUserAccount.UserState.Unknown;
    /**
     * Credit from the last balance report. It is null before the first report and after a log off
     * or disconnect, and each new report is compared with it to detect a credit increase.
     */
    private Float lastBalanceCredit = null;
    /**
     * Set once the account layer asks for contacts; only after that does onContactBookLoaded pass
     * a loaded contact book on.
     */
    private boolean contactListRequested = false;
    /**
     * Non-null while openWebsiteWithMessage waits for an auto-login URL. A second call during that
     * time only shows a wait toast, and the result callback clears the field.
     */
    private int[] autoLoginUrlRequestId = null;
    /**
     * Sorted provider list with the current provider first. IUserAccountProviderListResult refills
     * it in place under CLock, and getReceivedProviders hands out this same object.
     */
    private ArrayList<DialogBuilder.ProviderItem> providerList = new ArrayList<>();
    private DialogBuilder.ProviderListState providerListState = DialogBuilder.ProviderListState.Idle;
    /**
     * One-element out array reused for GetProviderList. Its slot holds the id that
     * stopProviderListRequest cancels.
     */
    private int[] providerListIdHolder = new int[1];
    /**
     * Counts the fastReconnect attempts made on NoInternet. At most three are made until a
     * broadcast LoggedOn state sets the count back to zero.
     */
    private long lastCreditCheckCount = 0L;
    /**
     * Whether the last request for a new validation code succeeded, meaning error 0. It is sent
     * with the step from Wait_Request_New_Validate_Code_Result back to Asking_Validate_Code.
     */
    private boolean newValidateCodeResult = false;
    /**
     * Both registration flags are written and read under this object's monitor, so
     * getRegistrationResult sees a matching pair.
     */
    private boolean registrationState = false;
    private boolean registrationSuccess = false;
    /**
     * Validation runs in its own slot beside currentRequest, but clearRequests empties both.
     * Starting any verification request therefore cancels whatever was still running in either
     * slot.
     */
    private ValidateVerificationRequest validateRequest = null;
    private VerificationRequest currentRequest = null;
    private final InAppBillingFlag inAppFlag = new InAppBillingFlag();
    /**
     * Last SIP provider list received, or null until the first result. The request id is non-null
     * only while a request is outstanding, which stops getSIPProviders from asking twice.
     */
    private String[] sipProviderList = null;
    private Integer sipProviderListRequestId = null;
    /**
     * Banner content set by the banner callbacks. Each change replaces the previous banner and
     * broadcasts an update.
     */
    private BannerState bannerState = new BannerState();
    private BannerState thirdPartyBannerState = new BannerState();
    /**
     * Set when an in-app purchase starts. The next balance report uses it to label a credit
     * increase as an in-app purchase rather than a web purchase, and every report clears it.
     */
    private boolean inAppBillingPending = false;
    /**
     * Transport reported with the last logon result. It is stored even when the user state did not
     * change.
     */
    private IUserAccount.ConnectionType connectionType = IUserAccount.ConnectionType.TCP;
    /**
     * Top-up URL callbacks keyed by request id. An entry leaves the map when its result arrives or
     * when cancelUrlRequest removes it.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, DialogBuilder.IGetUrl> pendingUrlRequests = new HashMap<>();
    /**
     * Same as pendingUrlRequests, but for auto-login URLs requested through requestAutoLoginUrl.
     * It is kept apart from autoLoginUrlRequestId, which serves openWebsiteWithMessage.
     */
    private final HashMap<Integer, DialogBuilder.IGetUrl> pendingAutoLoginRequests = new HashMap<>();
    /**
     * State of the account-creation flow. Only onCreationEvent changes it, through
     * setCreationState, which broadcasts every change.
     */
    private DialogBuilder.CreationState creationState = DialogBuilder.CreationState.Idle;
    /**
     * Public and shared with listeners. broadcastUserBalance overwrites its text and low-balance
     * flag before sending the balance broadcasts.
     */
    public DialogBuilder.BalanceInfo balanceInfo = new DialogBuilder.BalanceInfo(new DialogBuilder.BalanceInfo.UpdateListener() {});
    /**
     * Only the most recent alert is kept. alertId starts at -1 so the first alert gets id 0, and
     * getAlertForId returns the buttons only for the latest id.
     */
    private int alertId = -1;
    private DialogBuilder.DialogBuilderButtons pendingAlert = null;
    /**
     * Shared listener for every request started through the public *Flow methods. A request that
     * finishes with notification is routed to sendVerificationResult.
     */
    DialogBuilder.VerificationListener verificationListener = new DialogBuilder.VerificationListener() {
        @Override
        public void onRequestFinished(DialogBuilder.VerificationEnums request) {
            AppUserControl.this.sendVerificationResult(request);
        }
    };
    private Context context;
    private MobileApplication mobileApplication;
    private int appIndex;
    private final PermissionChecker permissionChecker;
    private FeedbackSender feedbackSender;
    private SipLoginStateMachine sipLoginStateMachine;

    /**
     * Only context-bound helpers are built here, and the PermissionChecker loads all its strings
     * now. The account services arrive later through initServices.
     */
    public AppUserControl(MobileApplication mobileApplication, int appIndex) {
        context = mobileApplication;
        this.mobileApplication = mobileApplication;
        this.appIndex = appIndex;
        permissionChecker = new PermissionChecker(mobileApplication);
        feedbackSender = new FeedbackSender();
        sipLoginStateMachine = new SipLoginStateMachine(context, this);
    }

    /**
     * Cancels and forgets both request slots. Every start method calls this first, so a result can
     * only reach the newest request.
     */
    private void clearRequests() {
        clearCallEndRequest();
        clearValidateRequest();
    }

    /**
     * A request still in flight is cancelled before its reference is dropped. No cancel
     * implementation here calls the listener, so clearing produces no verification broadcast.
     */
    private void clearValidateRequest() {
        VerificationRequest request = validateRequest;
        if (request != null) {
            if (!request.isCompleted()) {
                validateRequest.cancel();
            }
            validateRequest = null;
        }
    }

    /**
     * Same as clearValidateRequest, for the currentRequest slot, which holds every kind of request
     * except validation.
     */
    private void clearCallEndRequest() {
        VerificationRequest request = currentRequest;
        if (request != null) {
            if (!request.isCompleted()) {
                currentRequest.cancel();
            }
            currentRequest = null;
        }
    }

    /**
     * For the two account-page types, the product number is requested into wxxProduct and, when it
     * is available, inserted into the account URL; for example, product 12 gives the query
     * product=12. When no product number is available, or for any other type, a fixed site address
     * is returned, and unknown types get the default address.
     */
    private String getWebsiteUrl() {
        IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
        String websiteUrl;
        switch (applicationType) {
            case MobileVoip:
                websiteUrl = UserAccount.getInstance().GetWxxProductNr(wxxProduct).booleanValue()
                        ? String.format(Locale.US, "https://www.brand-a.example/account/myaccount.php?product=%d",
                        wxxProduct.wxxProductNr) : "http://www.brand-a.example/account/";
                break;
            case Scydo:
            case ScydoTest:
                websiteUrl = "http://www.brand-b.example/";
                break;
            case SipGo:
                websiteUrl = "http://www.brand-c.example/";
                break;
            case YourDialer:
                websiteUrl = "http://www.brand-d.example/";
                break;
            case SoftDialer:
                websiteUrl = "http://www.brand-e.example/";
                break;
            case MobiCalls:
                websiteUrl = UserAccount.getInstance().GetWxxProductNr(wxxProduct).booleanValue()
                        ? String.format(Locale.US, "https://www.brand-f.example/account/myaccount.php?product=%d",
                        wxxProduct.wxxProductNr) : "http://www.brand-f.example/";
                break;
            default:
                websiteUrl = "http://www.company.example/";
                break;
        }
        return websiteUrl;
    }

    /**
     * Collects phone numbers from the account's phone info. With bUseFav, the VoIP inbound number
     * comes first when it is non-empty; bOnlyVerified skips unverified entries; a non-null aeTypes
     * keeps only entries whose type it lists. Example: entry A (Mobile, verified) and entry B
     * (another type, unverified), with bOnlyVerified true and aeTypes {Mobile}, give [A]. Missing
     * phone info yields an empty list.
     */
    private ArrayList<String> getVerifiedPhoneNumbers(boolean bUseFav, boolean bOnlyVerified, UserAccount.PhoneNumberType[] aeTypes) {
        ArrayList<String> result = new ArrayList<>();
        // Only fetching the phone info is locked; the walk over the list afterwards runs without
        // CLock.
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNumberInfo = getPhoneNumberInfo();
        CLock.getInstance().myUnlock();
        if (phoneNumberInfo != null) {
            if (bUseFav) {
                String voipInNr = phoneNumberInfo.VoipInNr;
                if (voipInNr != null && !voipInNr.contentEquals("")) {
                    result.add(phoneNumberInfo.VoipInNr);
                }
            }
            for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNumberInfo.phoneVerifyInfoList) {
                if (bOnlyVerified && !phoneVerifyInfo.verified) {
                    continue;
                }
                if (aeTypes != null) {
                    // The inner break stops at the first matching type, so a number is added once
                    // even if aeTypes lists its type twice.
                    for (UserAccount.PhoneNumberType aeType : aeTypes) {
                        UserAccount.PhoneInfo phoneInfo = phoneVerifyInfo.phoneInfo;
                        if (aeType == phoneInfo.phoneNrType) {
                            result.add(phoneInfo.phoneNr);
                            break;
                        }
                    }
                    continue;
                }
                result.add(phoneVerifyInfo.phoneInfo.phoneNr);
            }
        }
        return result;
    }

    /**
     * Synchronized so that callbacks from different threads move the creation flow one step at a
     * time. Each state accepts only the events listed under it and ignores any other. A full pass:
     * createMobileUser sends create_requested (Idle to Creating), IValidateVerificationCode sends
     * ask_validation (to Asking_Validate_Code), and once validation_requested has moved the flow
     * to Validating, a valid code sends validation_ok and the flow ends in Created.
     */
    private synchronized void onCreationEvent(CreationEvent creationEvent) {
        TraceLog.debug(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, creationState);
        switch (creationState) {
            case Idle:
                switch (creationEvent) {
                    case create_requested:
                        setCreationState(DialogBuilder.CreationState.Creating);
                        break;
                    default:
                        break;
                }
                break;
            // A failed creation or a lost connection while creating returns to Idle, so a new
            // create request is accepted.
            case Creating:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                        setCreationState(DialogBuilder.CreationState.Idle);
                        break;
                    case ask_validation:
                        setCreationState(DialogBuilder.CreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            case Asking_Validate_Code:
                switch (creationEvent) {
                    case disconnected:
                    case create_failed:
                    case validation_cancelled:
                        setCreationState(DialogBuilder.CreationState.Idle);
                        break;
                    case validation_requested:
                        setCreationState(DialogBuilder.CreationState.Validating);
                        break;
                    case request_new_validate_code:
                        setCreationState(DialogBuilder.CreationState.Wait_Request_New_Validate_Code_Result);
                        break;
                    default:
                        break;
                }
                break;
            case Validating:
                switch (creationEvent) {
                    case disconnected:
                        setCreationState(DialogBuilder.CreationState.Idle);
                        break;
                    case validation_ok:
                        setCreationState(DialogBuilder.CreationState.Created);
                        break;
                    case validation_wrong:
                        setCreationState(DialogBuilder.CreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            // In this state only the result of the new-code request is accepted; a disconnect does
            // not leave it.
            case Wait_Request_New_Validate_Code_Result:
                switch (creationEvent) {
                    case request_new_validate_code_result:
                        setCreationState(DialogBuilder.CreationState.Asking_Validate_Code);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends one analytics event with a count of 1 for each state it is given, and LoggedOn and
     * LoggedOnFailed also send a separate login event. Unlisted states get the default action text
     * with the state name appended. Nothing is sent when MobileApplication.instance is null.
     */
    private void reportUserStateAnalytics(IUserAccount.UserState eUserState) {
        if (MobileApplication.instance != null) {
            String eventAction;
            switch (eUserState) {
                case LoggedOnFailed:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
                    MobileApplication.instance.getServiceManager()
                            .sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), eventAction);
                    break;
                case Disconnected:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
                    break;
                case NoInternet:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInternet);
                    break;
                case LoggedOff:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
                    break;
                case LoggedOn:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
                    MobileApplication.instance.getServiceManager()
                            .sendEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn), eventAction);
                    break;
                default:
                    eventAction = context.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + eUserState;
                    break;
            }
            MobileApplication.instance.getServiceManager()
                    .sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_UserControl), eventAction,
                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
        }
    }

    /**
     * Turns a finished verification request into a broadcast, a dialog, or both. Allowed-type and
     * anonymous caller ID requests are skipped, because their results go to shared preferences
     * instead. Validation requests use the validation broadcast id and all others the verification
     * one. The alert text comes from a string resource named after the result code, so each result
     * code name needs a matching resource, for example
     * PhoneNumbersActivity_Errorcode_rcSystemError for rcSystemError.
     */
    private void sendVerificationResult(DialogBuilder.VerificationEnums request) {
        if (!(request instanceof AllowedVerificationTypesRequest) && !(request instanceof AllowedAnonymousCallerIdRequest)) {
            String broadcastId;
            if (request instanceof ValidateVerificationRequest) {
                broadcastId = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
            } else {
                broadcastId = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
            }
            int resId = context.getResources()
                    .getIdentifier("PhoneNumbersActivity_Errorcode_" + request.getResultCode().toString(), "string", context.getPackageName());
            String sAlert = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(resId));
            String sTitle = ErrorServerInfo.getInstance()
                    .GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage));
            Logger.debug("CLI",
                    "[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode().toString()
                    + ", message: " + sAlert);
            Intent intent;
            // Success sends the number and its type, and the type id is placed under both the
            // number-type key and the verification-type key.
            if (request.getResultCode() == VerificationEnums.ResultCode.rcSuccess) {
                intent = new Intent(broadcastId);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", request.getNumber());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", request.getType().getId());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", request.getType().getId());
            } else {
                // Failures other than rcAlreadyVerified take one of three paths below, each of
                // which returns early; rcAlreadyVerified falls through to the done broadcast.
                if (request.getResultCode() != VerificationEnums.ResultCode.rcAlreadyVerified) {
                    final Intent resultIntent = new Intent(broadcastId);
                    resultIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", request.getNumber());
                    resultIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", request.getType().getId());
                    resultIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", request.getResultCode().getId());
                    resultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                    resultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
                    resultIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", request.getType().getId());
                    Logger.debug("CLI",
                            "[AppUserControl] ShowAlertDialog + sTitle: " + sTitle + ", VALUE_VERIFICATION_RESULT_CODE: "
                            + request.getResultCode());
                    VerificationEnums.ResultCode resultCode = request.getResultCode();
                    // The three auto-verify limit codes skip this block and take the OK-dialog
                    // path below; every other failure code is handled here.
                    if (resultCode != VerificationEnums.ResultCode.rcAutoverifyMaxAttemptsExceeded
                            && resultCode != VerificationEnums.ResultCode.rcAutoverifyNoFreeLinenumber
                            && resultCode != VerificationEnums.ResultCode.rcAutoverifyNoFreeCode) {
                        // A velocity-limit failure is broadcast without a dialog, leaving the
                        // reaction to the receiver.
                        if (resultCode == VerificationEnums.ResultCode.rcAccountUsernameVelocityExceeded) {
                            context.sendBroadcast(resultIntent);
                            return;
                        }
                        // For the remaining failures the broadcast is sent only if the user taps
                        // Retry, with the retry flag added; Cancel sends nothing.
                        showAlertDialog(sTitle, sAlert,
                                new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources()
                                .getString(R.string.Global_ButtonTextRetry),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resultIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY", true);
                                AppUserControl.this.context.sendBroadcast(resultIntent);
                            }
                        }), new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources()
                                .getString(R.string.Global_ButtonTextCancel), null));
                        return;
                    }
                    // For the limit codes, the number type is overwritten with Mobile before the
                    // dialog and the broadcast.
                    resultIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE", UserAccount.PhoneNumberType.Mobile.getId());
                    showAlertDialog(sTitle, sAlert,
                            new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources()
                            .getString(R.string.Global_ButtonTextOk),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The current activity is read at tap time, so the check applies to
                            // whatever screen is in front when the button is pressed.
                            String fragmentName = BaseActivity.currentActivity.getCurrentFragmentTag();
                            // Only ask for a later retry while the auto verify screen is shown
                            if (fragmentName != null && fragmentName.contentEquals(AutoVerifyCallerIdFragment.class.getName())) {
                                resultIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY_LATER", true);
                                AppUserControl.this.context.sendBroadcast(resultIntent);
                            }
                        }
                    }), null);
                    // This broadcast goes out immediately. Tapping OK on the auto-verify screen
                    // then sends the same intent a second time with the retry-later flag.
                    context.sendBroadcast(resultIntent);
                    return;
                }
                // rcAlreadyVerified is reported as a completed verification with the success flag
                // set. It uses the done broadcast id and a verifying-code title in place of the
                // error title.
                broadcastId = "MobibleVoipApplication_Broadcast_Verification_Done";
                intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", request.getNumber());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", request.getType().getId());
                intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", request.getResultCode().getId());
                String sDoneTitle = ErrorServerInfo.getInstance()
                        .GetHeader(context.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sDoneTitle);
            }
            // Reached only for success and rcAlreadyVerified, since every other failure path has
            // already returned.
            Logger.debug("CLI", "[AppUserControl] SendBroadcast <" + broadcastId + ">, VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Stores the new state and broadcasts both ends of the transition. The validation type is
     * attached only on entering Asking_Validate_Code, and the new-code result only on the step
     * from Wait_Request_New_Validate_Code_Result to Asking_Validate_Code. Callers must therefore
     * store verificationType and newValidateCodeResult before raising the event.
     */
    private void setCreationState(DialogBuilder.CreationState newState) {
        DebugLog.instance.log(DebugLog.LogCategory.Creation, "Creation is " + newState.toString());
        DialogBuilder.CreationState fromState = creationState;
        creationState = newState;
        Intent creationUpdate = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
        creationUpdate.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", newState.getId());
        creationUpdate.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", fromState.getId());
        if (newState == DialogBuilder.CreationState.Asking_Validate_Code) {
            creationUpdate.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", verificationType);
        }
        if (fromState == DialogBuilder.CreationState.Wait_Request_New_Validate_Code_Result
                && newState == DialogBuilder.CreationState.Asking_Validate_Code) {
            creationUpdate.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeResult);
        }
        TraceLog.debug(this, "setCreationState - from: %s to: %s", fromState, newState);
        context.sendBroadcast(creationUpdate);
    }

    /**
     * Updates the shared balanceInfo and sends the same text to three receivers, one each for the
     * main screen, the drawer and the login screen. broadcustUserBalanceLow decides the low flag,
     * and a log off calls this with an empty text and false.
     */
    private void broadcastUserBalance(String balanceText, boolean lowBalance) {
        DialogBuilder.BalanceInfo info = balanceInfo;
        info.balance = balanceText;
        info.lowBalance = lowBalance;
        Intent mainUpdate = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        mainUpdate.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", balanceText);
        mainUpdate.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(mainUpdate);
        Intent drawerUpdate = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        drawerUpdate.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", balanceText);
        drawerUpdate.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(drawerUpdate);
        Intent loginUpdate = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        loginUpdate.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", balanceText);
        loginUpdate.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        context.sendBroadcast(loginUpdate);
    }

    /**
     * The field changes at once on the calling thread, while the registration fragment is told
     * later on the UI thread. MainActivity.instance must exist when this is called.
     */
    private void setProviderListState(DialogBuilder.ProviderListState eProviderListState) {
        this.providerListState = eProviderListState;
        final Intent providerListStated = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        providerListStated.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", eProviderListState.getId());
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, which may already hold a later state
                // than the one this call set.
                TraceLog.debug(this, "setProviderListState - to: %s", AppUserControl.this.providerListState.toString());
                RegistrationFragment registrationFragment = (RegistrationFragment) MainActivity.instance.getSupportFragmentManager()
                        .findFragmentByTag(RegistrationFragment.class.getName());
                if (registrationFragment != null) {
                    registrationFragment.onProviderListState(providerListStated);
                }
            }
        });
    }

    private void notifyRegistrationFailed(int iError) {
        broadcastRegistrationState(false, false, iError);
    }

    /**
     * Writes both flags under the monitor, then looks up the error header and text for the code
     * and sends them with the flags on the registration broadcast. Success passes error 0.
     */
    private void broadcastRegistrationState(boolean state, boolean success, int iError) {
        synchronized (this) {
            registrationState = state;
            this.registrationSuccess = success;
        }
        String errorHeader = ErrorCode.getErrorHeader(ErrorCode.fromCode(iError), context);
        String errorText = ErrorCode.getErrorMessage(ErrorCode.fromCode(iError), context);
        Intent resultUpdate = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        resultUpdate.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", this.registrationSuccess);
        resultUpdate.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", registrationState);
        resultUpdate.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", iError);
        resultUpdate.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", errorText);
        resultUpdate.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", errorHeader);
        context.sendBroadcast(resultUpdate);
    }

    private void notifyRegistrationSuccess() {
        broadcastRegistrationState(false, true, 0);
    }

    /**
     * Tells the login details screen, if it is present, to refill its provider spinner; this runs
     * on the UI thread through MainActivity.instance.
     */
    private void notifySipProviderListChanged() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TraceLog.debug(this, "setSIPProviderListState - to: %s", AppUserControl.this.sipProviderList.toString());
                LoginDetailsFragment loginDetailsFragment = (LoginDetailsFragment) MainActivity.instance.getSupportFragmentManager()
                        .findFragmentByTag(LoginDetailsFragment.class.getName());
                if (loginDetailsFragment != null) {
                    loginDetailsFragment.fillSipProviderSpinner();
                }
            }
        });
    }

    /**
     * Every start method follows one pattern: cancel both slots, create the request, start it,
     * store it. If the account layer refuses the start, the request is already completed with
     * rcSystemError and no listener call, yet it is still stored and returned, so callers should
     * check isCompleted.
     */
    private DialogBuilder.VerificationEnums startAutoVerification(DialogBuilder.VerificationListener cb) {
        clearRequests();
        AutoVerificationRequest req = new AutoVerificationRequest(cb);
        req.start();
        currentRequest = req;
        return req;
    }

    /**
     * Same pattern as startAutoVerification. The call-end request is started with the given
     * number, and its result number comes from the callback.
     */
    private DialogBuilder.VerificationEnums startCallEndVerification(String numberToEndVerification, DialogBuilder.VerificationListener cb) {
        clearRequests();
        CallEndAutoVerificationRequest req = new CallEndAutoVerificationRequest(cb);
        req.start(numberToEndVerification);
        currentRequest = req;
        return req;
    }

    /**
     * Same pattern. The cancel request remembers the number only until its result arrives.
     */
    private DialogBuilder.VerificationEnums startCancelVerification(String numberToCancel, DialogBuilder.VerificationListener cb) {
        clearRequests();
        CancelAutoVerificationRequest req = new CancelAutoVerificationRequest(cb);
        req.start(numberToCancel);
        currentRequest = req;
        return req;
    }

    /**
     * Started after each logon result that moves to LoggedOn, so it cancels any verification
     * request running at that moment.
     */
    private DialogBuilder.VerificationEnums startAllowedAnonymousCallerIdRequest(DialogBuilder.VerificationListener cb) {
        clearRequests();
        AllowedAnonymousCallerIdRequest req = new AllowedAnonymousCallerIdRequest(cb);
        req.start();
        currentRequest = req;
        return req;
    }

    /**
     * The result of this request is stored in shared preferences rather than broadcast.
     */
    private DialogBuilder.VerificationEnums startAllowedVerificationTypesRequest(String number, DialogBuilder.VerificationListener cb) {
        clearRequests();
        AllowedVerificationTypesRequest req = new AllowedVerificationTypesRequest(cb);
        req.start(number);
        currentRequest = req;
        return req;
    }

    /**
     * Phone-call verification of the given number, using the same pattern.
     */
    private DialogBuilder.VerificationEnums startNarratorVerification(String number, DialogBuilder.VerificationListener cb) {
        clearRequests();
        NarratorVerificationRequest req = new NarratorVerificationRequest(cb);
        req.start(number);
        currentRequest = req;
        return req;
    }

    /**
     * The SMS request stays in currentRequest, so onSmsReceived can hand it incoming texts.
     */
    private DialogBuilder.VerificationEnums startSmsVerification(String number, DialogBuilder.VerificationListener cb) {
        clearRequests();
        SmsVerificationRequest req = new SmsVerificationRequest(cb);
        req.start(number);
        currentRequest = req;
        return req;
    }

    /**
     * Validation is stored in validateRequest, and clearRequests has left currentRequest null.
     * After this call onSmsReceived has no SMS request to feed, and results for the earlier
     * request are dropped.
     */
    private DialogBuilder.VerificationEnums startValidateVerification(String number, String verificationCode, DialogBuilder.VerificationListener cb) {
        clearRequests();
        ValidateVerificationRequest req = new ValidateVerificationRequest(cb);
        req.start(number, verificationCode);
        validateRequest = req;
        return req;
    }

    /**
     * NEW_TASK is needed because the context is the application rather than an activity.
     */
    private void openUrl(String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Carries only the current user state id; the purchase details stay in inAppPurchase.
     */
    private void broadcastBuyCreditUpdate() {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
        context.sendBroadcast(intent);
    }

    /**
     * The broadcast carries no data.
     */
    private void broadcastPhoneVerificationUpdate() {
        TraceLog.enter();
        try {
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            context.sendBroadcast(intent);
        } finally {
            TraceLog.exit();
        }
    }

    /**
     * The public *Flow entry points all use the shared verificationListener, so their results go
     * through sendVerificationResult.
     */
    public DialogBuilder.VerificationEnums startAllowedVerificationTypesFlow(String number) {
        return startAllowedVerificationTypesRequest(number, verificationListener);
    }

    /**
     * Null until a purchase has been started.
     */
    public DialogBuilder.PurchaseState getInAppPurchase() {
        return inAppPurchase;
    }

    public String getUserName() {
        Logger.info("UserControl", "[AppUserControl::GetUserName]");
        return UserAccount.getInstance().GetCurrentUserName();
    }

    /**
     * Prefers the activity in front and falls back to the shared activity; with neither, nothing
     * is shown. isFinishing is checked on the UI thread at run time, because the activity can
     * finish between posting and running.
     */
    @Override
    public void showPopupToast(String sTitle, String sText, int iDuration, int iGravity) {
        Logger.trace("CONTROL",
                "PopupToast - sTitle=\"" + sTitle + "\", sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration)
                + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");
        final Intent popupIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        popupIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", sTitle);
        popupIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        popupIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        popupIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);
        BaseActivity activity = BaseActivity.currentActivity;
        if (activity == null) {
            activity = BaseActivity.sharedActivity;
        }
        if (activity != null) {
            final BaseActivity baseActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!baseActivity.isFinishing()) {
                        baseActivity.showPopupToast(popupIntent);
                    }
                }
            });
        }
    }

    public int getCurrentProviderId() {
        IConfigurationStorage.CApplicationInfo applicationInfo = new IConfigurationStorage.CApplicationInfo();
        configStorage.IConfigurationStorageGetApplicationInfo(applicationInfo);
        applicationInfo.sApplicationName.contains("MobileVOIP");
        return 0;
    }

    /**
     * reset drops any earlier state back to Idle. In Idle a new provider-list request is started
     * and null is returned. In Received the shared list itself is returned, so callers see later
     * refills, and Receiving also returns null.
     */
    public ArrayList<DialogBuilder.ProviderItem> getReceivedProviders(boolean reset) {
        if (reset) {
            providerListState = DialogBuilder.ProviderListState.Idle;
        }
        switch (providerListState) {
            case Idle:
                if (getProviderListState() != 0) {
                    stopProviderListRequest();
                }
                return null;
            case Received:
                return providerList;
            default:
                return null;
        }
    }

    public DialogBuilder.Feedback getFeedbackSender() {
        return feedbackSender;
    }

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }

    /**
     * Fills a fresh info object from the account layer and returns it only when the call reports
     * 0; any other code gives null.
     */
    @Override
    public IUserAccount.UserAccountInfo getCurrentAccountInfo() {
        Logger.info("UserControl", "[AppUserControl::GetCurrentAccountInfo]");
        IUserAccount.UserAccountInfo cUserAccountInfo = new IUserAccount.UserAccountInfo();
        if (UserAccount.getInstance().GetSIPUserAccount(cUserAccountInfo) == 0) {
            return cUserAccountInfo;
        }
        return null;
    }

    public DialogBuilder.VerificationEnums getValidateRequest() {
        return validateRequest;
    }

    public DialogBuilder.VerificationEnums getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Runs under CLock because the result callbacks replace currentRequest. Texts that arrive
     * while no SMS request is current are dropped.
     */
    public void onSmsReceived(String message) {
        CLock.getInstance().myLock();
        try {
            VerificationRequest request = currentRequest;
            if (request != null && request instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) request).onSmsText(message);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The request id is not checked here. Only the current purchase, if any, gets the result, and
     * it ignores results unless it is waiting for one.
     */
    @Override
    public void IUserAccountAllowedInAppProductsResult(int requestId, boolean bSuccess, String[] sAllowedProductIDs, int[] eAllowedProductTypes) {
        InAppPurchase purchase = inAppPurchase;
        if (purchase != null) {
            purchase.onAllowedProductsResult(bSuccess, sAllowedProductIDs, eAllowedProductTypes);
        }
    }

    /**
     * A failure carries no number, so an empty string is passed on.
     */
    @Override
    public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountAutoVerificationRequestFailed] resultCode: " + iResultCode);
        onAutoVerificationResult(iSystemReference, false, iResultCode, "");
    }

    /**
     * Success maps to rcSuccess.
     */
    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyNumber) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + sAutoVerifyNumber);
        onAutoVerificationResult(iSystemReference, true, VerificationEnums.ResultCode.rcSuccess.getId(), sAutoVerifyNumber);
    }

    /**
     * All banner callbacks go to bannerState, which replaces the previous banner and broadcasts.
     */
    @Override
    public void IUserAccountBannerHide() {
        bannerState.clearBanner();
    }

    @Override
    public void IUserAccountBannerShowContent(String sTitle, String sNextStep) {
        bannerState.showWebClientBanner(sTitle, sNextStep);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] sNames, String[] sValues) {
        bannerState.showThirdPartyBanner(sNames, sValues);
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int iResultCode) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCallEndAutoVerificationRequestFailed] sVerifiedPhonenumber: "
                + sVerifiedPhonenumber + " resultCode: " + iResultCode);
        onCallEndVerificationResult(iSystemReference, false, iResultCode, sVerifiedPhonenumber);
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCallEndAutoVerificationRequestSuccess] sVerifiedPhonenumber: "
                + sVerifiedPhonenumber);
        onCallEndVerificationResult(iSystemReference, true, VerificationEnums.ResultCode.rcSuccess.getId(), sVerifiedPhonenumber);
    }

    /**
     * Fetches the registration URL with reference 0. The response arrives in onWebResponse, which
     * hands the body back to the account layer without checking the reference.
     */
    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl) {
        TraceLog.debug(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "IUserAccountCallRegistrationUrl");
        WebRequestManager.getInstance().request(0, sUrl, this);
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference
                + " resultCode: " + iResultCode);
        onCancelVerificationResult(iSystemReference, false, iResultCode);
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:" + iSystemReference);
        onCancelVerificationResult(iSystemReference, true, VerificationEnums.ResultCode.rcSuccess.getId());
    }

    /**
     * Success only broadcasts the registration result. Failure also sends create_failed, which
     * returns Creating or Asking_Validate_Code to Idle.
     */
    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType connectionType, boolean bSuccess, int iError, int iErrorCode) {
        TraceLog.debug(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                connectionType.toString(), bSuccess ? "true" : "false", iError, iErrorCode);
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "IUserAccountCreateAccountResult");
        if (bSuccess) {
            notifyRegistrationSuccess();
        } else {
            notifyRegistrationFailed(iError);
            onCreationEvent(CreationEvent.create_failed);
        }
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName()
                + ":IUserAccountGetAllowedAnonymousCallerIdRequestFailed] -- TODO -- iSystemReference:" + iSystemReference
                + " resultCode: " + iResultCode);
    }

    /**
     * Success stores the flag through the matching request.
     */
    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAnonymousCallerIdAllowed) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess] iSystemReference:"
                + iSystemReference + " bAllowed: " + bAnonymousCallerIdAllowed);
        onAllowedAnonymousCallerIdResult(iSystemReference, bAnonymousCallerIdAllowed);
    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName()
                + ":IUserAccountGetAllowedVerificationTypesRequestFailed] -- TODO -- iSystemReference:" + iSystemReference
                + " resultCode: " + iResultCode);
    }

    /**
     * Passed on as a count plus an array; the request stores only the first count entries.
     */
    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] sAllowedVerificationTypes) {
        Logger.debug("USRCTRL",
                "[" + AppUserControl.class.getName() + ":IUserAccountGetAllowedVerificationTypesRequestSuccess] iSystemReference:"
                + iSystemReference + " iAllowedTypesCount: " + iAllowedTypesCount);
        onAllowedVerificationTypesResult(iSystemReference, iAllowedTypesCount, sAllowedVerificationTypes);
    }

    /**
     * The reference is looked up in order: the website-open request first, then the top-up
     * callbacks, then the auto-login callbacks, and a reference that matches none is ignored. For
     * the website request, a failure opens the general site instead. Callbacks run while CLock is
     * held.
     */
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int systemReference, int iResultCode, String sUrl) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int[] requestId = autoLoginUrlRequestId;
            if (requestId != null && requestId[0] == systemReference) {
                autoLoginUrlRequestId = null;
                openUrl(iResultCode != 0 ? getWebsiteUrl() : sUrl);
            } else if (pendingUrlRequests.containsKey(systemReference)) {
                DialogBuilder.IGetUrl cb = pendingUrlRequests.remove(systemReference);
                if (iResultCode == 0) {
                    cb.IGetUrlSuccess(sUrl);
                } else {
                    cb.IGetUrlFailed();
                }
            } else if (pendingAutoLoginRequests.containsKey(systemReference)) {
                DialogBuilder.IGetUrl cb = pendingAutoLoginRequests.remove(systemReference);
                if (iResultCode == 0) {
                    cb.IGetUrlSuccess(sUrl);
                } else {
                    cb.IGetUrlFailed();
                }
            }
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Requires initServices, because connectionInfo is null before it.
     */
    @Override
    public int IUserAccountGetConnectionType() {
        TraceLog.debug(this, "IUserAccountGetConnectionType");
        return connectionInfo.getInternetConnectionType().getValue();
    }

    /**
     * The flag is set before the book is fetched, so a book that is not yet available is forwarded
     * later by onContactBookLoaded. A book available now goes to the account layer at once, as
     * parallel uri and name arrays with the count from fillContacts.
     */
    @Override
    public void IUserAccountGetContactList() {
        TraceLog.debug(this, "IUserAccountGetContactList");
        contactListRequested = true;
        DebugLog debugLog = DebugLog.instance;
        DebugLog.LogCategory category = DebugLog.LogCategory.VCCB;
        debugLog.log(category, "IUserAccountGetContactList");
        ContactBook contactBook = ContactBookProvider.getInstance().getContactBook(this, context);
        if (contactBook != null) {
            ArrayList<String> uriList = new ArrayList<>();
            ArrayList<String> nameList = new ArrayList<>();
            int contactCount = contactBook.fillContacts(uriList, nameList);
            String[] uri = uriList.toArray(new String[contactCount]);
            String[] name = nameList.toArray(new String[contactCount]);
            UserAccount.getInstance().SetContactList(uri, name, contactCount);
            debugLog.log(category, "SetContactList (Sync)");
        }
    }

    /**
     * Returns an empty string when storage has no unique number.
     */
    @Override
    public String IUserAccountGetDeviceIdentifier() {
        IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
        if (configStorage.IConfigurationStorageGetUniqueNr(uniqueNr)) {
            return uniqueNr.sNumber;
        }
        return "";
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType() {
        TraceLog.debug(this, "IUserAccountGetNativeCellularNetworkType");
        return connectionInfo.getNativeCellularNetworkType();
    }

    /**
     * The identifier is handed to a WakeUpTask on a new thread. Nothing happens without a provider
     * or when no id is available.
     */
    @Override
    public void IUserAccountGetPushToken() {
        TraceLog.debug(this, "IUserAccountGetPushToken");
        if (wakeUpProvider == null) {
            return;
        }
        IWakeUp.WakeUpIdentifier wakeUpIdentifier = new IWakeUp.WakeUpIdentifier();
        if (wakeUpProvider.IWakeUpGetWakeUpId(wakeUpIdentifier)) {
            new Thread(new WakeUpTask(wakeUpIdentifier)).start();
        }
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        return UserAccount.getInstance().GetWxxProductNumber();
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, int iResultCode) {
        onNarratorVerificationResult(iSystemReference, false, iResultCode);
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {
        onNarratorVerificationResult(iSystemReference, true, VerificationEnums.ResultCode.rcSuccess.getId());
    }

    /**
     * Both fields are stored before the event, because setCreationState reads them when it builds
     * the broadcast. The event is accepted only in Wait_Request_New_Validate_Code_Result.
     */
    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int eVerificationType) {
        TraceLog.debug(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError,
                iErrorCode, eVerificationType);
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "IUserAccountNewVerificationCodeResult");
        verificationType = eVerificationType;
        newValidateCodeResult = iError == 0;
        onCreationEvent(CreationEvent.request_new_validate_code_result);
    }

    /**
     * The update carries no data.
     */
    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        TraceLog.enter();
        try {
            broadcastPhoneVerificationUpdate();
        } finally {
            TraceLog.exit();
        }
    }

    /**
     * Rebuilds providerList under CLock and marks it Received, also when it is empty, in which
     * case an alert is shown instead. Each of the four arrays must hold at least
     * iProviderListCount entries. The list is sorted by ProviderItem's own ordering, and then the
     * entry whose id equals getCurrentProviderId is moved to the front. Example: ids 7, 3, 5 with
     * current id 5 end with 5 first and the rest in sorted order.
     */
    @Override
    public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] aiProviderId, int[] aiWxxProvider, int[] aiCliRequired, String[] asProviderName) {
        TraceLog.debug(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d", iSystemReference, iProviderListCount);
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "IUserAccountProviderListResult");
        CLock.getInstance().myLock();
        providerList.clear();
        if (iProviderListCount > 0) {
            int eCurrentProviderId = getCurrentProviderId();
            // Starts as a fresh item that is not in the list, so when no id matches, the remove
            // below fails and the sorted order stays.
            DialogBuilder.ProviderItem defaultProvider = new DialogBuilder.ProviderItem();
            for (int iX = 0; iX < iProviderListCount; iX++) {
                DialogBuilder.ProviderItem provider = new DialogBuilder.ProviderItem();
                provider.wxxProduct = aiProviderId[iX];
                provider.brand = aiWxxProvider[iX];
                provider.product = aiCliRequired[iX];
                provider.label = asProviderName[iX];
                providerList.add(provider);
                if (aiProviderId[iX] == eCurrentProviderId) {
                    defaultProvider = provider;
                }
            }
            Collections.sort(providerList);
            // The current provider is shown first
            if (providerList.remove(defaultProvider)) {
                providerList.add(0, defaultProvider);
            }
        } else {
            showAlertDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
                    context.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk),
                    null), null);
        }
        setProviderListState(DialogBuilder.ProviderListState.Received);
        CLock.getInstance().myUnlock();
    }

    /**
     * Unlike the create-account result, the creation event is raised here before the failure
     * broadcast.
     */
    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode) {
        TraceLog.debug(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "IUserAccountRegistrationFailed");
        onCreationEvent(CreationEvent.create_failed);
        notifyRegistrationFailed(iError);
    }

    /**
     * Accepted only for the outstanding request. Clearing the id lets the next getSIPProviders
     * call ask again.
     */
    @Override
    public void IUserAccountSIPProviderListResult(int iSystemReference, String[] asSIPProvider) {
        if (sipProviderListRequestId.intValue() == iSystemReference) {
            sipProviderListRequestId = null;
            sipProviderList = asSIPProvider;
            Logger.info("SIP",
                    "[" + AppUserControl.class.getName() + "] IUserAccountSIPProviderListResult > provider list: " + sipProviderList + ")");
            notifySipProviderListChanged();
        }
    }

    /**
     * FeedbackSender ignores this unless it is waiting for this reference.
     */
    @Override
    public void IUserAccountSendFeedbackError(int iSystemReference, int iError) {
        feedbackSender.onFeedbackError(iSystemReference, iError);
    }

    @Override
    public void IUserAccountSendFeedbackOk(int iSystemReference) {
        feedbackSender.onFeedbackSubmitted(iSystemReference);
    }

    /**
     * A failure has no filter pattern, so null is passed on.
     */
    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, int iResultCode) {
        onSmsVerificationResult(iSystemReference, false, iResultCode, null);
    }

    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String message) {
        onSmsVerificationResult(iSystemReference, true, VerificationEnums.ResultCode.rcSuccess.getId(), message);
    }

    /**
     * Broadcasts the balance first, then compares it with the previous report. An increase of at
     * least 0.01 shows a toast and sends purchase analytics, labelled in-app when
     * inAppBillingPending is set and web otherwise. The first report after start or after a log
     * off never counts as an increase, because lastBalanceCredit is null. Example: 5.00 followed
     * by 15.00 gives a toast; 15.00 followed by 15.00 does not.
     */
    @Override
    public void IUserAccountUserBalanceInformationString(float fCredit, String sCurrency, String sUserBalanceInformationString) {
        TraceLog.debug(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s", sUserBalanceInformationString);
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, sUserBalanceInformationString);
        broadcustUserBalanceLow(sUserBalanceInformationString, fCredit);
        Float lastCredit = lastBalanceCredit;
        if (lastCredit != null && fCredit - lastCredit >= 0.01) {
            showToast(context.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG, Gravity.CENTER);
            if (inAppBillingPending) {
                MobileApplication application = MobileApplication.instance;
                if (application != null) {
                    application.getServiceManager().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    String purchaseLabel = mobileApplication.getPurchaseLabel();
                    MobileApplication.instance.getServiceManager()
                            .sendEventWithLabel(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
                            purchaseLabel);
                }
            } else {
                MobileApplication application = MobileApplication.instance;
                if (application != null) {
                    application.getServiceManager().sendEventWithValue(context.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    String purchaseLabel = mobileApplication.getPurchaseLabel();
                    MobileApplication.instance.getServiceManager()
                            .sendEventWithLabel(context.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                            context.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
                            purchaseLabel);
                }
            }
        }
        // Both fields are updated on every report, so a pending-purchase flag lasts only until the
        // next balance report.
        lastBalanceCredit = fCredit;
        inAppBillingPending = false;
    }

    /**
     * The low flag is set below 2.01; for example, 2.00 is low and 2.50 is not.
     */
    private void broadcustUserBalanceLow(String balanceText, float fCredit) {
        broadcastUserBalance(balanceText, fCredit < 2.01);
    }

    /**
     * Stores the transport, then drops the report when the state is unchanged. Otherwise it
     * updates the state and starts follow-up work: push messages on Connected unless a call is
     * active, and on LoggedOn the anonymous caller ID request, the fingerprint task and any
     * postponed dynamic test run.
     */
    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState eUserState, int iError,
            String sErrorString) {
        TraceLog.debug(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s iError=%d sError=%s",
                connectionType.toString(), eUserState.toString(), iError, sErrorString);
        DebugLog debugLog = DebugLog.instance;
        DebugLog.LogCategory category = DebugLog.LogCategory.VCCB;
        Locale locale = Locale.US;
        debugLog.log(category, String.format(locale, "IUserAccountUserLogonResult for %s", connectionType.toString()));
        this.connectionType = connectionType;
        // This early return keeps repeated reports of one state from producing duplicate
        // broadcasts and follow-up tasks.
        if (userState == eUserState) {
            Logger.info("UserControl",
                    "[AppUserControl::IUserAccountUserLogonResult] - State is allready set, state: " + eUserState
                    + ", connectionType: " + connectionType + ", nothing to do -> return!!");
            return;
        }
        // Error 3007 gets an extra toast on top of the normal state update.
        if (iError == 3007) {
            showToast("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);
        }
        String sErrorHeader = ErrorCode.getErrorHeader(ErrorCode.fromCode(iError), context);
        setCurrentUserState(eUserState, iError, ErrorCode.getErrorMessage(ErrorCode.fromCode(iError), context), sErrorHeader);
        // Runs after setCurrentUserState, because the state machine reads getUserState, which must
        // already hold the new state.
        if (applicationType == IConfigurationStorage.ApplicationType.SipGo) {
            sipLoginStateMachine.vccbUserStateChanged();
        }
        Logger.debug("DF", String.format(locale, "LogonResult = %s", eUserState.toString()));
        if (eUserState == IUserAccount.UserState.Connected) {
            // A task failure is logged and does not stop the logon handling.
            try {
                // Push messages are skipped while a call is active.
                if (!BaseActivity.isCallActive()) {
                    new PushMessagesTask(mobileApplication).execute();
                } else {
                    Logger.debug("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
                }
            } catch (Exception e) {
                Logger.error("MobileVoip",
                        "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + e.getMessage());
            }
        }
        if (eUserState == IUserAccount.UserState.LoggedOn) {
            // This cancels any verification request still running, since every start clears both
            // request slots.
            startAllowedAnonymousCallerIdFlow();
            Logger.debug("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
            try {
                new FingerprintTask(mobileApplication).execute();
            } catch (Exception e) {
                Logger.error("MobileVoip",
                        "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + e.getMessage());
            }
            Logger.debug("MobileVoip",
                    "[AppUserControl::IUserAccountUserLogonResult] (LoggedOn) Check for postponed DynamicTest Run.");
            // A stored request is run once and then cleared, so later logons do not repeat it.
            String postponedDyTestRequest = configStorage.getGeneralString("PostponedDycoloTest", "");
            if (!postponedDyTestRequest.isEmpty()) {
                Logger.debug("MobileVoip",
                        "[AppUserControl::IUserAccountUserLogonResult] Starting DynamicTest Run -> Reason: Postponed, app was not active. Original request: "
                        + postponedDyTestRequest);
                MobileApplication.instance.startDynamicTestRun("Postponed " + postponedDyTestRequest, null, false, null);
                configStorage.setGeneralString("PostponedDycoloTest", "");
            }
        }
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int iSystemReference, int iPhoneNrType, String sPhoneNr) {
        DebugLog.instance.log(DebugLog.LogCategory.User,
                String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sPhoneNr));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iSystemReference, String sPhoneNr, boolean bSuccess, int iError, String sError) {
        DebugLog.instance.log(DebugLog.LogCategory.User,
                String.format(Locale.US,
                "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", bSuccess,
                iError, sError));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iSystemReference, String sPhoneNr, int iError, String sError) {
        DebugLog.instance.log(DebugLog.LogCategory.User,
                String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s",
                iError, sError));
    }

    /**
     * Raises validation_ok or validation_wrong. Only Validating reacts, moving to Created or back
     * to Asking_Validate_Code.
     */
    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType connectionType, boolean bVerificationCodeValid, int iError, int iErrorCode) {
        TraceLog.debug(this,
                "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d",
                connectionType.toString(), bVerificationCodeValid ? "true" : "false", iError, iErrorCode);
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "IUserAccountValidateVerificationCodeResult");
        if (bVerificationCodeValid) {
            onCreationEvent(CreationEvent.validation_ok);
        } else {
            onCreationEvent(CreationEvent.validation_wrong);
        }
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode) {
        onValidateVerificationResult(iSystemReference, false, iResultCode);
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
        onValidateVerificationResult(iSystemReference, true, VerificationEnums.ResultCode.rcSuccess.getId());
    }

    /**
     * Passes every value to contactSync unchanged, which requires initServices.
     */
    @Override
    public void IUserAccountVoipClientContact(String s1, String s2, String s3, String s4, int i1, String[] ss, int[] is) {
        contactSync.onVoipClientContact(s1, s2, s3, s4, i1, ss, is);
    }

    @Override
    public void IUserAlertAlert(String sText) {
        TraceLog.debug(this, "IUserAlertAlert - %s", sText);
    }

    @Override
    public void IUserAlertStatus(String sText) {
        TraceLog.debug(this, "IUserAlertAlert - %s", sText);
    }

    /**
     * The type is stored before the event, because setCreationState attaches it on entering
     * Asking_Validate_Code; the event is accepted only while Creating.
     */
    @Override
    public void IValidateVerificationCode(int type) {
        TraceLog.debug(this, "IValidateVerificationCode");
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "IValidateVerificationCode");
        verificationType = type;
        onCreationEvent(CreationEvent.ask_validation);
    }

    /**
     * Same delivery as showPopupToast, but without a title extra.
     */
    @Override
    public void showToast(String sMessage, int iDuration, int iGravity) {
        Logger.trace("CONTROL",
                "PopupToast - sText=\"" + sMessage + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\""
                + Integer.toString(iGravity) + "\"");
        final Intent popupIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        popupIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sMessage);
        popupIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        popupIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);
        BaseActivity activity = BaseActivity.currentActivity;
        if (activity == null) {
            activity = BaseActivity.sharedActivity;
        }
        if (activity != null) {
            final BaseActivity baseActivity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!baseActivity.isFinishing()) {
                        baseActivity.showPopupToast(popupIntent);
                    }
                }
            });
        }
    }

    /**
     * Each call takes the next id and replaces the stored alert, so only the latest alert can be
     * fetched; the broadcast carries just the id. Example: two alerts in a row get ids 0 and 1,
     * and getAlertForId(0) then returns null. Title and message must not be null.
     */
    @Override
    public void showAlertDialog(String sTitle, String sMessage, DialogBuilder.DialogBuilderButtons.DialogButton button,
            DialogBuilder.DialogBuilderButtons.DialogButton secondaryButton) {
        int iAlertId = ++alertId;
        pendingAlert = new DialogBuilder.DialogBuilderButtons(sTitle, sMessage, button, secondaryButton);
        Logger.debug("APPUSERCTRL",
                "[ShowAlertDialog] title: " + sTitle.replace("%", "%%") + ", message: " + sMessage.replace("%", "%%"));
        Intent alertDialog = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        alertDialog.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", iAlertId);
        context.sendBroadcast(alertDialog);
    }

    /**
     * Returns the request id under which cb waits in pendingUrlRequests, or -1 when the account
     * layer refuses the request.
     */
    public int requestTopUpUrl(DialogBuilder.IGetUrl cb, String sUserName) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        int requestId;
        try {
            int[] res = new int[1];
            if (sUserName != null && UserAccount.getInstance().GetMobileTopUpUrl(sUserName, res) != 0) {
                requestId = -1;
            } else {
                pendingUrlRequests.put(res[0], cb);
                requestId = res[0];
            }
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
        return requestId;
    }

    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    /**
     * Returns the request id under which cb waits in pendingAutoLoginRequests, or -1 when the
     * account layer refuses. The result arrives in IUserAccountGetAutoLoginUrlResult.
     */
    public int requestAutoLoginUrl(DialogBuilder.IGetUrl cb) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        int requestId;
        try {
            int[] res = new int[1];
            if (UserAccount.getInstance().GetAutoLoginUrl(res) != 0) {
                requestId = -1;
            } else {
                pendingAutoLoginRequests.put(res[0], cb);
                requestId = res[0];
            }
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
        return requestId;
    }

    /**
     * Starts a provider-list request when the state is Idle or Received, and returns the account
     * layer's code; 0 means the request started and moves the state to Receiving. While Receiving
     * it returns 0 without starting another request.
     */
    public int getProviderListState() {
        CLock.getInstance().myLock();
        int result;
        switch (providerListState) {
            case Idle:
                result = UserAccount.getInstance().GetProviderList(providerListIdHolder);
                if (result == 0) {
                    setProviderListState(DialogBuilder.ProviderListState.Receiving);
                }
                break;
            case Received:
                result = UserAccount.getInstance().GetProviderList(providerListIdHolder);
                if (result == 0) {
                    setProviderListState(DialogBuilder.ProviderListState.Receiving);
                }
                break;
            default:
                result = 0;
                break;
        }
        CLock.getInstance().myUnlock();
        return result;
    }

    /**
     * Copies both flags under the monitor, so they come from the same update.
     */
    public IUserAccount.RegistrationResult getRegistrationResult() {
        IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
        synchronized (this) {
            result.mCreating = registrationState;
            result.mSuccess = registrationSuccess;
            return result;
        }
    }

    /**
     * Sets the registration-in-progress flag that getRegistrationResult reports as mCreating,
     * under the same monitor.
     */
    public void setRegistrationPending(boolean pending) {
        synchronized (this) {
            registrationState = pending;
        }
    }

    /**
     * Returns the last list received, which is null before the first result, and asks for a fresh
     * one when none is outstanding. The call does not wait; when the new list arrives,
     * notifySipProviderListChanged tells the login screen to refill its spinner.
     */
    public String[] getSIPProviders() {
        TraceLog.debug(this, "AppUserControl::GetSIPProviders() entry");
        try {
            CLock.getInstance().myLock();
            if (sipProviderListRequestId == null) {
                int[] requestIdHolder = new int[1];
                if (UserAccount.getInstance().GetSIPProviderList(requestIdHolder) == 0) {
                    sipProviderListRequestId = requestIdHolder[0];
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        Object[] args = new Object[1];
        String[] providers = sipProviderList;
        args[0] = providers == null ? "null" : Integer.toString(providers.length);
        TraceLog.debug(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", args);
        return sipProviderList;
    }

    public DialogBuilder.BalanceInfo getBalanceInfo() {
        return balanceInfo;
    }

    /**
     * With info set, a denial fills info instead of showing a dialog.
     */
    public boolean checkPermission(DialogBuilder.ContactsOption permission, DialogBuilder.FilterResult info) {
        return permissionChecker.checkAndNotify(permission, info);
    }

    public void openWebsite() {
        openWebsiteWithMessage(context.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
    }

    /**
     * Starts an auto-login URL request, and the URL is opened when
     * IUserAccountGetAutoLoginUrlResult matches the id. When the account layer refuses, the id is
     * dropped and the general site opens at once. The message toast appears in both cases, while a
     * call made during a pending request shows only a wait toast.
     */
    public void openWebsiteWithMessage(String message) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            if (autoLoginUrlRequestId == null) {
                autoLoginUrlRequestId = new int[1];
                if (UserAccount.getInstance().GetAutoLoginUrl(autoLoginUrlRequestId) != 0) {
                    autoLoginUrlRequestId = null;
                    openUrl(getWebsiteUrl());
                }
                showToast(message, Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Goes through the SIP login state machine, which applies the values from a logged-off state,
     * holds them while logged off but busy, and ignores them in the other states.
     */
    public void setSipUserAccount(String username, String password, String sipProviderName, String sipServer, String sipProxy, int sipPort) {
        sipLoginStateMachine.userLogon(username, password, sipProviderName, sipServer, sipProxy, sipPort);
    }

    public int setCli(String phoneNumber, boolean withPin) {
        return UserAccount.getInstance().SetCli(phoneNumber, withPin);
    }

    /**
     * Null provider, server and proxy values become empty strings. A 0 result lifts any block set
     * by signOut and returns true; any other result returns false.
     */
    public boolean setUserAccount(String sUserName, String sPassword, String sipProvider, String sipServer, int sipPort, String sipProxy, int sipProxyPort) {
        DebugLog.instance.log(DebugLog.LogCategory.User, "New account: " + sUserName);
        TraceLog.debug(this, "SetChangedUserAccount - sUsername=%s, sPassword=%s, SIPProvider=%s", sUserName, "****", sipProvider);
        CLock.getInstance().myLock();
        int errCode = UserAccount.getInstance()
                .SetSIPUserAccount(sUserName, sPassword, sipProvider == null ? "" : sipProvider, sipServer == null ? "" : sipServer, sipPort,
                sipProxy == null ? "" : sipProxy, sipProxyPort);
        CLock.getInstance().myUnlock();
        if (errCode == 0) {
            permissionChecker.allowActions();
            return true;
        }
        return false;
    }

    /**
     * Applies a new user state. An unchanged state only copies userState into previousUserState
     * and returns without broadcasting. Otherwise the method decides on a dynamic test run,
     * reports analytics, updates permissions, feeds the creation flow and retries fast reconnects.
     * It then stores the state and broadcasts it, unless the application is shutting down.
     */
    public void setCurrentUserState(IUserAccount.UserState eCurrentUserState, int iError, String sErrorString, String sErrorHeader) {
        Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + eCurrentUserState);
        DebugLog debugLog = DebugLog.instance;
        DebugLog.LogCategory category = DebugLog.LogCategory.User;
        debugLog.log(category, "User state: " + eCurrentUserState.toString());
        if (userState == eCurrentUserState) {
            Logger.debug("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is allready set to: " + eCurrentUserState);
            previousUserState = userState;
            return;
        }
        boolean bStartDynamicTest;
        switch (eCurrentUserState) {
            case LoggedOnFailed:
                // A header containing (133) or (113) skips the test run, and so does a null
                // header.
                bStartDynamicTest = sErrorHeader != null && !sErrorHeader.contains("(133)") && !sErrorHeader.contains("(113)");
                break;
            case Disconnected:
                // A lost connection while there is no internet needs no test run
                bStartDynamicTest = !(connectionInfo.getInternetConnectionType() == shared.MobileVoip.ConnectionType.connectionTypeNoInternet
                        && iError == ErrorCode.connectionLostError.getCode());
                break;
            case NoInternet:
                // A test runs only when NoInternet is reported while the connection type still
                // shows a network.
                bStartDynamicTest = connectionInfo.getInternetConnectionType() != shared.MobileVoip.ConnectionType.connectionTypeNoInternet;
                break;
            default:
                Logger.debug("MobileVoip", "Should we start dynamic test? -> eCurrentUserState: " + eCurrentUserState);
                bStartDynamicTest = false;
                break;
        }
        if (bStartDynamicTest) {
            MobileApplication.instance.startDynamicTestRun("Connection Lost (" + eCurrentUserState + ")", null, false, null);
        }
        // Error texts are logged only for the three failure states.
        if (eCurrentUserState == IUserAccount.UserState.LoggedOnFailed || eCurrentUserState == IUserAccount.UserState.Disconnected
                || eCurrentUserState == IUserAccount.UserState.NoInternet) {
            debugLog.log(category, "Error: " + sErrorHeader + " - " + sErrorString);
        }
        reportUserStateAnalytics(eCurrentUserState);
        permissionChecker.updateState(eCurrentUserState);
        // A disconnect returns the Creating, Asking_Validate_Code and Validating creation states
        // to Idle.
        if (eCurrentUserState == IUserAccount.UserState.Disconnected) {
            onCreationEvent(CreationEvent.disconnected);
        }
        // The first three NoInternet states before a LoggedOn each call fastReconnect, and a
        // fourth does not. Repeated NoInternet reports count once, because an unchanged state has
        // already returned.
        if (eCurrentUserState == IUserAccount.UserState.NoInternet && lastCreditCheckCount < 3L) {
            connectionInfo.fastReconnect();
            lastCreditCheckCount += 1L;
        }
        String userName = getUserName();
        // Only on LoggedOn with a known user name: crash reports get the name, and any alert
        // dialog open on the current activity is closed.
        if (userName != null && eCurrentUserState == IUserAccount.UserState.LoggedOn) {
            CrashLogger.setUserName(userName);
            BaseActivity activity = BaseActivity.currentActivity;
            if (activity != null) {
                activity.cancelAlertDialog();
            }
        }
        previousUserState = userState;
        userState = eCurrentUserState;
        Logger.debug("MobileVoip",
                "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + userState + " , previous: "
                + previousUserState + " <<<<<<<<<<<<");
        // While shutting down, the state is stored but no broadcasts go out, and the call
        // blocking, counter, balance, contact and dialer updates below are skipped.
        if (!MobileApplication.instance.isShuttingDown()) {
            Intent currentUserState = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
            currentUserState.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
            currentUserState.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
            currentUserState.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorString);
            currentUserState.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
            context.sendBroadcast(currentUserState);
            if (userState != previousUserState) {
                Intent userStateChanged = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
                userStateChanged.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
                userStateChanged.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId());
                context.sendBroadcast(userStateChanged);
            } else {
                Logger.debug("MobileVoip",
                        "[AppUserControl::SetCurrentUserState] >>> BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed ("
                        + eCurrentUserState + ") !!<<<");
            }
            if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
                lastCreditCheckCount = 0L;
                Logger.info("mv", "User was logged on");
                sipStateMachine.setCallBlocked(false);
            } else if (eCurrentUserState == IUserAccount.UserState.LoggedOff || eCurrentUserState == IUserAccount.UserState.Disconnected) {
                lastBalanceCredit = null;
                sipStateMachine.setCallBlocked(true);
                sipStateMachine.onUserStateChanged();
                broadcastUserBalance("", false);
                contactSync.clear();
            }
            IUserAccount.UserState previous = previousUserState;
            // The dialer is told when LoggedOn is entered or left, and when the state leaves the
            // initial Unknown.
            if (previous == IUserAccount.UserState.LoggedOn || userState == IUserAccount.UserState.LoggedOn
                    || previous == IUserAccount.UserState.Unknown) {
                DialerFragment.onUserStateChanged(MainActivity.instance, userState, previous);
            }
        }
    }

    /**
     * Must run before any method that uses these services. It also reads the application type from
     * configuration storage.
     */
    public void initServices(CallEventListener sipStateMachine, ConfigStore configStorage, AsyncConnectionCallbacks connectionInfo,
            IWakeUp wakeUpProvider, ContactSource contactSync, ContactsApi cellularInfo) {
        this.sipStateMachine = sipStateMachine;
        this.configStorage = configStorage;
        this.connectionInfo = connectionInfo;
        this.wakeUpProvider = wakeUpProvider;
        this.contactSync = contactSync;
        this.cellularInfo = cellularInfo;
        IConfigurationStorage.CApplicationInfo applicationInfo = new IConfigurationStorage.CApplicationInfo();
        this.configStorage.IConfigurationStorageGetApplicationInfo(applicationInfo);
        applicationType = applicationInfo.eApplicationType;
    }

    @Override
    public ArrayList<String> getCallerIdNumbers() {
        return getVerifiedPhoneNumbers(true, true, null);
    }

    /**
     * Flattens the list into parallel type-id and number arrays for the account layer. With
     * bUseSoap true nothing is sent and eNoError is returned.
     */
    public int setPhoneNumbers(UserAccount.PhoneInfo[] phoneVerifyInfoList, boolean bUseSoap) {
        int ret = ErrorCode.eNoError.getCode();
        int[] aeNumberType = new int[phoneVerifyInfoList.length];
        String[] asPhoneNumber = new String[phoneVerifyInfoList.length];
        int iX = 0;
        for (UserAccount.PhoneInfo phoneInfo : phoneVerifyInfoList) {
            aeNumberType[iX] = phoneInfo.phoneNrType.getId();
            asPhoneNumber[iX] = phoneInfo.phoneNr;
            iX++;
        }
        return !bUseSoap ? UserAccount.getInstance().SetPhoneNrInfo(phoneVerifyInfoList.length, aeNumberType, asPhoneNumber) : ret;
    }

    /**
     * Runs only when LogOut is permitted; a denial shows a dialog instead. Actions are blocked
     * first, so permission checks report shouldLogin until a new sign-in or a LoggedOn state lifts
     * the block. SipGo logs off through the SIP state machine, and other types log off directly.
     */
    public void signOut() {
        TraceLog.debug(this, "SignOut");
        DebugLog.instance.log(DebugLog.LogCategory.VCCB, "SignOut requested");
        if (hasPermission(DialogBuilder.ContactsOption.LogOut)) {
            permissionChecker.blockActions();
            switch (applicationType) {
                case SipGo:
                    resetBanner();
                    break;
                default:
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }
    }

    /**
     * A result is dropped when no request is current, when the reference belongs to an earlier
     * request, or when the current request is of another kind. The same checks guard the other
     * on*Result methods below, except validation, which checks only validateRequest.
     */
    public void onAutoVerificationResult(int systemReference, boolean success, int resultCodeId, String sAutoVerifyNumber) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            VerificationRequest current = currentRequest;
            if (current instanceof AutoVerificationRequest) {
                ((AutoVerificationRequest) current).onAutoVerifyResult(success, VerificationEnums.ResultCode.fromId(resultCodeId), sAutoVerifyNumber);
            }
        }
    }

    /**
     * The reference is not checked; the only request made with this callback uses reference 0.
     */
    @Override
    public void onWebResponse(int iSystemReference, int iError, byte[] httpResultData, int iHttpResultFileSize, String sHTTPAdditionalInfo) {
        UserAccount.getInstance().RegistrationResult(iError, httpResultData, iHttpResultFileSize);
    }

    /**
     * Sends userLogoff to the SIP login state machine.
     */
    public void resetBanner() {
        sipLoginStateMachine.userLogoff();
    }

    /**
     * Same matching as onAutoVerificationResult, for the call-end request; the number is the one
     * the account layer reports.
     */
    public void onCallEndVerificationResult(int systemReference, boolean success, int resultCodeId, String numberToCheck) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            VerificationRequest current = currentRequest;
            if (current instanceof CallEndAutoVerificationRequest) {
                ((CallEndAutoVerificationRequest) current).onCallEndResult(success, VerificationEnums.ResultCode.fromId(resultCodeId), numberToCheck);
            }
        }
    }

    public DialogBuilder.VerificationEnums startAutoVerificationFlow() {
        return startAutoVerification(verificationListener);
    }

    public void onCancelVerificationResult(int systemReference, boolean success, int resultCodeId) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            VerificationRequest current = currentRequest;
            if (current instanceof CancelAutoVerificationRequest) {
                ((CancelAutoVerificationRequest) current).onResult(success, VerificationEnums.ResultCode.fromId(resultCodeId));
            }
        }
    }

    public DialogBuilder.VerificationEnums startNarratorVerificationFlow(String text) {
        return startNarratorVerification(text, verificationListener);
    }

    /**
     * Same matching, for the anonymous caller ID request.
     */
    public void onAllowedAnonymousCallerIdResult(int systemReference, boolean bAnonymousCallerIdAllowed) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            VerificationRequest current = currentRequest;
            if (current instanceof AllowedAnonymousCallerIdRequest) {
                ((AllowedAnonymousCallerIdRequest) current).onAllowedResult(bAnonymousCallerIdAllowed);
            }
        }
    }

    /**
     * Starts the SMS Retriever client first, and starts the SMS verification flow for the number
     * only after the client reports success. On failure only an error is logged, and no
     * verification request starts.
     */
    public void startSmsRetriever(final String number) {
        Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.debug("CLI", "Successfully started retriever");
                AppUserControl.this.startSmsVerificationFlow(number);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.error("CLI", "Failed to start retriever");
            }
        });
    }

    public void onAllowedVerificationTypesResult(int systemReference, int allowedTypesCount, VerificationType[] verificationTypes) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            VerificationRequest current = currentRequest;
            if (current instanceof AllowedVerificationTypesRequest) {
                ((AllowedVerificationTypesRequest) current).onTypesResult(allowedTypesCount, verificationTypes);
            }
        }
    }

    @Override
    public DialogBuilder.VerificationEnums startCallEndAutoVerificationFlow(String text) {
        return startCallEndVerification(text, verificationListener);
    }

    /**
     * A 0 result lifts any block set by signOut; the result is returned either way.
     */
    public int startSignIn(String sUserName) {
        TraceLog.debug(this, "StartSignIn - %s", sUserName);
        int result = UserAccount.getInstance().StartLogin(sUserName);
        if (result == 0) {
            permissionChecker.allowActions();
        }
        DebugLog.instance.log(DebugLog.LogCategory.VCCB,
                String.format(Locale.US, "StartSignIn for '%s' result=%d", sUserName, result));
        return result;
    }

    public void onNarratorVerificationResult(int systemReference, boolean success, int resultCodeId) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            VerificationRequest current = currentRequest;
            if (current instanceof NarratorVerificationRequest) {
                current.onResult(success, VerificationEnums.ResultCode.fromId(resultCodeId));
            }
        }
    }

    /**
     * Cancels the previous purchase and starts a new one. The pending flag is set first, so the
     * next credit increase is counted as in-app.
     */
    @Override
    public void startInAppPurchase() {
        InAppPurchase purchase = inAppPurchase;
        if (purchase != null) {
            purchase.cancel();
        }
        inAppBillingPending = true;
        (inAppPurchase = new InAppPurchase()).start();
    }

    public DialogBuilder.VerificationEnums startSmsVerificationFlow(String text) {
        return startSmsVerification(text, verificationListener);
    }

    public void onSmsVerificationResult(int systemReference, boolean success, int resultCodeId, String message) {
        VerificationRequest request = currentRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            VerificationRequest current = currentRequest;
            if (current instanceof SmsVerificationRequest) {
                ((SmsVerificationRequest) current).onSmsRequestResult(success, VerificationEnums.ResultCode.fromId(resultCodeId), message);
            }
        }
    }

    @Override
    public IUserAccount.UserState getUserState() {
        return userState;
    }

    public DialogBuilder.VerificationEnums startValidateVerificationFlow(String number, String verificationCode) {
        return startValidateVerification(number, verificationCode, verificationListener);
    }

    /**
     * Matched against validateRequest only, with no kind check, since that slot holds nothing but
     * validation requests.
     */
    public void onValidateVerificationResult(int systemReference, boolean success, int resultCodeId) {
        VerificationRequest request = validateRequest;
        if (request != null && request.getRequestId().intValue() == systemReference) {
            validateRequest.onResult(success, VerificationEnums.ResultCode.fromId(resultCodeId));
        }
    }

    public void sendFeedback(String feedbackAlias, String feedbackEmail, UserAccount.EIssueType subject, String msg) {
        feedbackSender.submitFeedback(feedbackAlias, feedbackEmail, subject, msg);
    }

    /**
     * Returns false only when the stored user name and password are both non-empty and the state
     * is none of LoggedOff, LoggedOnFailed and NoInternet. Example: stored credentials with state
     * Disconnected give false, and the same credentials with LoggedOff give true.
     */
    public boolean isAccountMissing() {
        IUserAccount.UserAccountInfo userAccountInfo = getCurrentAccountInfo();
        if (userAccountInfo != null) {
            String sUserName = userAccountInfo.sUserName;
            if (sUserName != null && sUserName.compareToIgnoreCase("") != 0) {
                String sPassword = userAccountInfo.sPassword;
                if (sPassword != null && sPassword.compareToIgnoreCase("") != 0) {
                    IUserAccount.UserState state = userState;
                    if (state != IUserAccount.UserState.LoggedOff && state != IUserAccount.UserState.LoggedOnFailed
                            && state != IUserAccount.UserState.NoInternet) {
                        return false;
                    }
                }
            }
        }
        TraceLog.debug(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", userAccountInfo, userState);
        return true;
    }

    /**
     * Logs the count and the first entry; entries[0] is read only when the array is non-empty.
     */
    @Override
    public void onCallLogResolved(CallLogType callLogType, CallLogEntry[] entries) {
        if (entries.length > 0) {
            Logger.info("AppUserControl",
                    "[CallLogResolved] Total calls found: " + entries.length + ", last call: " + entries[0].name + ", number: "
                    + entries[0].number + ", time: " + entries[0].date.getTime());
        }
    }

    /**
     * Forwards the loaded book only after the account layer has asked for contacts, in the same
     * form as the synchronous path in IUserAccountGetContactList.
     */
    @Override
    public void onContactBookLoaded(ContactBook contactBook) {
        if (contactListRequested) {
            ArrayList<String> uriList = new ArrayList<>();
            ArrayList<String> nameList = new ArrayList<>();
            int contactCount = contactBook.fillContacts(uriList, nameList);
            String[] uri = uriList.toArray(new String[contactCount]);
            String[] name = nameList.toArray(new String[contactCount]);
            UserAccount.getInstance().SetContactList(uri, name, contactCount);
            DebugLog.instance.log(DebugLog.LogCategory.VCCB, "SetContactList (Async)");
        }
    }

    public DialogBuilder.VerificationEnums startCancelVerificationFlow(String number) {
        return startCancelVerification(number, verificationListener);
    }

    /**
     * Cancels only while Receiving, then returns to Idle; in any other state it does nothing.
     */
    public void stopProviderListRequest() {
        CLock.getInstance().myLock();
        switch (providerListState) {
            case Receiving:
                UserAccount.getInstance().CancelGetProviderList(providerListIdHolder[0]);
                setProviderListState(DialogBuilder.ProviderListState.Idle);
                break;
            default:
                break;
        }
        CLock.getInstance().myUnlock();
    }

    @Override
    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }

    /**
     * The id is removed from both maps, because the caller does not say which kind of request it
     * was, and the account layer is told to cancel.
     */
    public void cancelUrlRequest(int requestId) {
        TraceLog.enter();
        try {
            if (pendingUrlRequests.containsKey(requestId)) {
                pendingUrlRequests.remove(requestId);
            }
            if (pendingAutoLoginRequests.containsKey(requestId)) {
                pendingAutoLoginRequests.remove(requestId);
            }
            CrashLogger.log(getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + requestId);
            UserAccount.getInstance().CancelGetUrl(requestId);
        } finally {
            TraceLog.exit();
        }
    }

    /**
     * The event comes first so the flow is in Creating before the result callback can arrive; the
     * account call itself runs under CLock.
     */
    public void createMobileUser(int iOrganizationId, int iCountry, int iLanguage, String sFirstname, String sSurname, int iGender, String sUserName, String sPassword) {
        onCreationEvent(CreationEvent.create_requested);
        CLock.getInstance().myLock();
        UserAccount.getInstance().CreateMVUser(iOrganizationId, iCountry, iLanguage, sFirstname, sSurname, iGender, sUserName, sPassword);
        CLock.getInstance().myUnlock();
    }

    /**
     * Returns an empty string when no caller ID is set or the lookup throws.
     */
    @Override
    public String getCallerIdNumber() {
        String result = "";
        try {
            UserAccount.Cli cli = UserAccount.getInstance().GetCallerId();
            return cli != null ? cli.phoneNr : result;
        } catch (VCCBException e) {
            TraceLog.debug(this, "GetCallerId() -> Exception caught: %s", e);
            return "";
        }
    }

    /**
     * The stack trace is logged to record the caller, and any failure to build it is ignored so
     * the exit goes ahead. Under CLock, the main screen is shown, active calls are aborted with
     * the current number cleared, and the application is stopped. BaseActivity.currentActivity
     * must be set.
     */
    public void exitApplication() {
        try {
            Logger.debug("APPUSERCTRL",
                    "Exit() -> Stack trace: "
                    + Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n"));
        } catch (Exception ex) {
        }
        CLock.getInstance().myLock();
        try {
            BaseActivity.currentActivity.setMainVisible(true);
            if (BaseActivity.isCallActive()) {
                sipStateMachine.abortAllCalls();
                sipStateMachine.setCurrentNumber("", null);
            }
            mobileApplication.stopApplication();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns the stored buttons only for the newest alert id.
     */
    public DialogBuilder.DialogBuilderButtons getAlertForId(int alertId) {
        if (alertId == this.alertId) {
            return pendingAlert;
        }
        return null;
    }

    /**
     * Returns false without a dialog when buy_credit is not allowed. Tapping the buy button does
     * nothing unless the user is logged on. Otherwise it cancels any purchase under CLock and
     * creates a new one, then requests products and opens the buy-credit screen only when in-app
     * billing is allowed. Close only dismisses.
     */
    @Override
    public boolean showBuyCreditDialog() {
        if (mobileApplication.notificationHandler.isAllowed(PermissionDefs.Permission.buy_credit)) {
            showAlertDialog(ErrorServerInfo.getInstance()
                    .GetHeader(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle)),
                    ErrorServerInfo.getInstance()
                    .GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources()
                    .getString(R.string.LayoutSettings_ButtonTextBuyCredit),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (AppUserControl.this.getUserState() == IUserAccount.UserState.LoggedOn) {
                        if (inAppPurchase != null) {
                            CLock.getInstance().myLock();
                            inAppPurchase.cancel();
                            CLock.getInstance().myUnlock();
                        }
                        inAppPurchase = new InAppPurchase();
                        if (inAppPurchase.state == DialogBuilder.PurchaseState.Status.Idle
                                && ((MobileApplication) context).notificationHandler.isAllowed(PermissionDefs.Permission.inapp_billing)) {
                            inAppBillingPending = true;
                            inAppPurchase.requestProducts();
                            MainActivity.instance.requestBuyCredit();
                        }
                    }
                }
            }), new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources().getString(R.string.close), null));
            return true;
        }
        return false;
    }

    /**
     * Builds the full list to send: the existing numbers in order, then the new one. Example: two
     * stored numbers give an array of three, with the new number at index 2. The phone info must
     * exist.
     */
    public void addPhoneNumber(UserAccount.PhoneNumberType type, String phoneNumber) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            UserAccount.PhoneNumberInfo phoneNumberInfo = getPhoneNumberInfo();
            int count = phoneNumberInfo.phoneVerifyInfoList.size() + 1;
            UserAccount.PhoneInfo[] phoneInfos = new UserAccount.PhoneInfo[count];
            for (int i = 0; i < count; i++) {
                if (i == count - 1) {
                    phoneInfos[i] = new UserAccount.PhoneInfo(type, phoneNumber);
                } else {
                    phoneInfos[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }
            Logger.info("USERCTRL",
                    "[UserAccountControl::addPhoneNumber] call -> SetPhoneNumbers()[" + count-- + "], number[0]: "
                    + phoneInfos[count].phoneNr);
            setPhoneNumbers(phoneInfos, false);
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Without an info object, a denial shows a dialog.
     */
    @Override
    public boolean hasPermission(DialogBuilder.ContactsOption permission) {
        return permissionChecker.checkAndNotify(permission, null);
    }

    public DialogBuilder.VerificationEnums startAllowedAnonymousCallerIdFlow() {
        return startAllowedAnonymousCallerIdRequest(verificationListener);
    }

    @Override
    public void IUserAccountCancelGetLocation(int iSystemReference) {}

    /**
     * Location is not provided here; the method returns false.
     */
    @Override
    public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult cLocationResult) {
        return false;
    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] messages) {}

    @Override
    public void onEvent(CallLogContact newContact, int contactId) {}

    /**
     * Holds at most one banner: none, web-client content, or third-party name/value pairs. Every
     * change clears the other kinds and sends a broadcast that carries no data.
     */
    private class BannerState {
        private BannerType bannerType = BannerType.None;
        private BannerContent bannerContent = null;
        private HashMap<String, String> thirdPartyValues = new HashMap<>();

        private void sendBannerUpdate() {
            AppUserControl.this.context.sendBroadcast(new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE"));
        }

        public void clearBanner() {
            bannerType = BannerType.None;
            bannerContent = null;
            thirdPartyValues.clear();
            sendBannerUpdate();
        }

        public void showWebClientBanner(String sTitle, String sNextStep) {
            bannerType = BannerType.WebClient;
            bannerContent = new BannerContent(sTitle, sNextStep);
            thirdPartyValues.clear();
            sendBannerUpdate();
        }

        /**
         * sValues must be at least as long as sNames, and a repeated name keeps its last value.
         */
        public void showThirdPartyBanner(String[] sNames, String[] sValues) {
            bannerType = BannerType.ThirdParty;
            bannerContent = null;
            thirdPartyValues.clear();
            int i = 0;
            for (String sName : sNames) {
                thirdPartyValues.put(sName, sValues[i]);
                i++;
            }
            sendBannerUpdate();
        }

        private class BannerContent {
            private String title;
            private String nextStep;

            public BannerContent(String sTitle, String sNextStep) {
                title = sTitle;
                nextStep = sNextStep;
            }
        }
    }

    /**
     * Asks whether anonymous caller ID is allowed and stores the answer in the anonymous_callerid
     * preferences under Allowed. sendVerificationResult skips this type, so its completion
     * produces no broadcast.
     */
    private class AllowedAnonymousCallerIdRequest extends VerificationRequest {
        public AllowedAnonymousCallerIdRequest(DialogBuilder.VerificationListener cb) {
            super(cb);
        }

        private void storeResult(boolean bAnonymousCallerIdAllowed) {
            Logger.debug("APPUSERCTRL",
                    new StringBuilder()
                    .append("[AppUserControl::AllowedAnonymousCallerIdRequest::storeResult] bAnonymousCallAllowed: ")
                    .append(bAnonymousCallerIdAllowed ? "YES" : "NO").toString());
            SharedPreferences.Editor actionEditor = AppUserControl.this.context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit();
            actionEditor.putBoolean("Allowed", bAnonymousCallerIdAllowed);
            // commit writes synchronously, so the value is stored before the listener runs.
            actionEditor.commit();
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.Unspecified;
        }

        /**
         * Before start, the request is only marked finished as unknown. Once started, the account
         * layer is asked to cancel, and the request itself stays incomplete.
         */
        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelGetAllowedAnonymousCallerIdRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        public void start() {
            int[] requestIdHolder = new int[1];
            if (UserAccount.getInstance().startGetAllowedAnonymousCallerIdRequest(requestIdHolder) == 0) {
                requestId = requestIdHolder[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }

        public void onAllowedResult(boolean bAnonymousCallerIdAllowed) {
            storeResult(bAnonymousCallerIdAllowed);
            super.onResult(true, VerificationEnums.ResultCode.rcSuccess);
        }
    }

    /**
     * Asks which verification types are allowed for a number and stores each one as a boolean in
     * the allowed_types preferences.
     */
    private class AllowedVerificationTypesRequest extends VerificationRequest {
        public AllowedVerificationTypesRequest(DialogBuilder.VerificationListener cb) {
            super(cb);
        }

        /**
         * Only the first allowedTypesCount entries are read, and unknown types are skipped. Keys
         * missing from this result keep their earlier values, because the preferences are not
         * cleared first.
         */
        private void storeResult(int allowedTypesCount, VerificationType[] allowedTypeArray) {
            Logger.debug("APPUSERCTRL",
                    "[AppUserControl::AllowedVerificationTypesRequest::storeResult] iAllowedTypesCount: " + allowedTypesCount);
            SharedPreferences.Editor actionEditor = AppUserControl.this.context.getSharedPreferences("allowed_types", Context.MODE_PRIVATE).edit();
            for (int iX = 0; iX < allowedTypesCount; iX++) {
                VerificationType.VerifyType verificationType = VerificationType.VerifyType.parse(allowedTypeArray[iX].eVerificationType);
                if (verificationType != VerificationType.VerifyType.tpUnknown) {
                    actionEditor.putBoolean(verificationType.toString(), allowedTypeArray[iX].bAllowed);
                }
            }
            actionEditor.commit();
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.Unspecified;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelGetAllowedVerificationTypesRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        public void start(String nrToLink) {
            int[] requestIdHolder = new int[1];
            number = nrToLink;
            if (UserAccount.getInstance().startGetAllowedVerificationTypesRequest(requestIdHolder, nrToLink) == 0) {
                requestId = requestIdHolder[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }

        public void onTypesResult(int allowedTypesCount, VerificationType[] allowedTypes) {
            storeResult(allowedTypesCount, allowedTypes);
            super.onResult(true, VerificationEnums.ResultCode.rcSuccess);
        }
    }

    /**
     * Cancels an auto verification for a number. resultNumber holds that number until the result
     * arrives, and is then emptied.
     */
    private class CancelAutoVerificationRequest extends VerificationRequest {
        public CancelAutoVerificationRequest(DialogBuilder.VerificationListener cb) {
            super(cb);
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.Unspecified;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelCancelAutoVerificationRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        @Override
        public void onResult(boolean success, VerificationEnums.ResultCode resultCode) {
            resultNumber = "";
            super.onResult(success, resultCode);
        }

        public void start(String numberToCancelVerification) {
            int[] res = new int[1];
            resultNumber = numberToCancelVerification;
            if (UserAccount.getInstance().startCancelAutoVerificationRequest(res, numberToCancelVerification) == 0) {
                requestId = res[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }
    }

    /**
     * Handles the result of an auto verification that ends with a call. The result number comes
     * from the callback, and the outcome is written to the autoverify_prefs preferences with
     * Available set to true.
     */
    private class CallEndAutoVerificationRequest extends VerificationRequest {
        public CallEndAutoVerificationRequest(DialogBuilder.VerificationListener cb) {
            super(cb);
        }

        /**
         * Writes success, result code, number, phone type Mobile and the alert texts. The alert
         * uses the same result-code resource naming as sendVerificationResult. On success or
         * rcAlreadyVerified, the number is also added to the account as Mobile.
         */
        private void storeResult(boolean success, VerificationEnums.ResultCode resultCode, String sAutoVerifyNumber) {
            Logger.debug("APPUSERCTRL", "[AppUserControl::storeResult] autoVerifyNumber: " + sAutoVerifyNumber);
            SharedPreferences.Editor autoVerifyEditor = AppUserControl.this.context.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
            autoVerifyEditor.putBoolean("Available", true);
            autoVerifyEditor.putBoolean("Success", success);
            autoVerifyEditor.putInt("ResultCode", resultCode.getId());
            autoVerifyEditor.putString("AutoVerifyNumber", sAutoVerifyNumber);
            UserAccount.PhoneNumberType phoneType = UserAccount.PhoneNumberType.Mobile;
            autoVerifyEditor.putInt("PhoneType", phoneType.getId());
            int resId = AppUserControl.this.context.getResources()
                    .getIdentifier("PhoneNumbersActivity_Errorcode_" + resultCode.toString(), "string",
                    AppUserControl.this.context.getPackageName());
            String sAlert = ErrorServerInfo.getInstance().GetMediumText(AppUserControl.this.context.getResources().getString(resId));
            String sTitle = ErrorServerInfo.getInstance()
                    .GetHeader(AppUserControl.this.context.getResources()
                    .getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
            autoVerifyEditor.putString("Alert", sAlert);
            autoVerifyEditor.putString("Title", sTitle);
            autoVerifyEditor.commit();
            // addPhoneNumber takes CLock itself.
            if (resultCode == VerificationEnums.ResultCode.rcSuccess || resultCode == VerificationEnums.ResultCode.rcAlreadyVerified) {
                AppUserControl.this.addPhoneNumber(phoneType, sAutoVerifyNumber);
            }
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.Unspecified;
        }

        /**
         * Reports the number from the result, not the one passed to start.
         */
        @Override
        public String getNumber() {
            return resultNumber;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelCallEndAutoVerificationRequest(requestId);
            } else {
                finishWithUnknown(false, false);
            }
        }

        public void start(String numberToEndVerification) {
            int[] res = new int[1];
            if (UserAccount.getInstance().startCallEndAutoVerificationRequest(res, numberToEndVerification) == 0) {
                requestId = res[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }

        public void onCallEndResult(boolean success, VerificationEnums.ResultCode resultCode, String sAutoVerifyNumber) {
            resultNumber = sAutoVerifyNumber;
            storeResult(success, resultCode, sAutoVerifyNumber);
            super.onResult(success, resultCode);
        }
    }

    /**
     * Starts an auto verification with no number; the number reported later is the one the account
     * layer returns.
     */
    private class AutoVerificationRequest extends VerificationRequest {
        public AutoVerificationRequest(DialogBuilder.VerificationListener cb) {
            super(cb);
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.AutoVerify;
        }

        @Override
        public String getNumber() {
            return resultNumber;
        }

        /**
         * Once started, the account layer is asked to cancel, and in either case the request is
         * marked finished as unknown, so isCompleted is true right after cancel.
         */
        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelAutoVerificationRequest(requestId);
            }
            finishWithUnknown(false, false);
        }

        public void start() {
            int[] res = new int[1];
            if (UserAccount.getInstance().startAutoVerificationRequest(res) == 0) {
                requestId = res[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }

        public void onAutoVerifyResult(boolean success, VerificationEnums.ResultCode resultCode, String autoVerifyNumber) {
            resultNumber = autoVerifyNumber;
            super.onResult(success, resultCode);
        }
    }

    /**
     * Submits a number and code. The request is stored in validateRequest and matched by
     * onValidateVerificationResult.
     */
    private class ValidateVerificationRequest extends VerificationRequest {
        public ValidateVerificationRequest(DialogBuilder.VerificationListener listener) {
            super(listener);
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.Validate;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelValidateVerificationRequest(requestId);
            }
            finishWithUnknown(false, false);
        }

        public void start(String number, String verificationCode) {
            this.number = number;
            int[] res = new int[1];
            if (UserAccount.getInstance().startValidateVerificationRequest(res, number, verificationCode) == 0) {
                requestId = res[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }
    }

    /**
     * SMS verification. The request result carries a regular expression whose first group captures
     * the code from the SMS text. Example: the pattern code (\d+) and the text Your code 4821 give
     * 4821, and a validation request then starts for the number with that code.
     */
    private class SmsVerificationRequest extends VerificationRequest {
        private String filterPattern = null;
        private String pendingSmsText = null;

        public SmsVerificationRequest(DialogBuilder.VerificationListener cb) {
            super(cb);
        }

        /**
         * Without a pattern nothing happens. Any error, such as an invalid pattern or a pattern
         * without a group (where group(1) throws), is logged and ends parsing without a
         * validation.
         */
        private void parseSmsText(String message) {
            String pattern = filterPattern;
            if (pattern != null) {
                String validateCode = null;
                try {
                    Matcher matcher = Pattern.compile(pattern).matcher(message);
                    try {
                        if (matcher.find()) {
                            validateCode = matcher.group(1);
                        }
                    } catch (IllegalStateException e) {
                        Logger.error("Pattern matcher", e.toString());
                    }
                } catch (Throwable e) {
                    Logger.error("parseSmsText", e.toString());
                }
                if (validateCode != null) {
                    AppUserControl.this.startValidateVerification(number, validateCode, AppUserControl.this.verificationListener);
                }
            }
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.Text;
        }

        @Override
        public String getMessage() {
            return filterPattern;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelSmsVerificationRequest(requestId);
            }
            finishWithUnknown(false, false);
        }

        public void start(String numberToVerify) {
            number = numberToVerify;
            int[] res = new int[1];
            if (UserAccount.getInstance().startSmsVerificationRequest(res, numberToVerify) == 0) {
                requestId = res[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }

        /**
         * The pattern is stored before a held text is parsed, because parsing needs it; the
         * listener is notified after that.
         */
        public void onSmsRequestResult(boolean success, VerificationEnums.ResultCode resultCode, String message) {
            filterPattern = message;
            String smsText = pendingSmsText;
            if (smsText != null) {
                parseSmsText(smsText);
            }
            super.onResult(success, resultCode);
        }

        /**
         * After a successful result a text is parsed at once, and after a failed one it is
         * dropped. While the request runs, only the latest text is held.
         */
        public void onSmsText(String message) {
            if (message != null) {
                if (isCompleted()) {
                    if (isSuccess()) {
                        parseSmsText(message);
                    }
                } else {
                    // Kept until the request result provides the filter pattern
                    pendingSmsText = message;
                }
            }
        }
    }

    /**
     * Verification by a phone call to the given number.
     */
    private class NarratorVerificationRequest extends VerificationRequest {
        public NarratorVerificationRequest(DialogBuilder.VerificationListener cb) {
            super(cb);
        }

        @Override
        public VerificationEnums.VerificationType2 getType() {
            return VerificationEnums.VerificationType2.PhoneCall;
        }

        @Override
        public void cancel() {
            if (requestId != null) {
                UserAccount.getInstance().cancelNarratorVerificationRequest(requestId);
            }
            finishWithUnknown(false, false);
        }

        public void start(String number2) {
            number = number2;
            int[] res = new int[1];
            if (UserAccount.getInstance().startNarratorVerificationRequest(res, number2) == 0) {
                requestId = res[0];
            } else {
                finish(false, false, VerificationEnums.ResultCode.rcSystemError);
            }
        }
    }

    /**
     * Base lifecycle shared by every verification request. start stores the account layer's id
     * when the request is accepted, or finishes silently with rcSystemError. A result arrives
     * through onResult, which finishes and notifies the listener, while cancel finishes without
     * notifying. resultCode reads rcSuccess until the request finishes, so check isCompleted
     * first. A null requestId means the account layer never accepted the request.
     */
    public abstract class VerificationRequest implements DialogBuilder.VerificationEnums {
        protected String number;
        protected String resultNumber;
        protected Integer requestId = null;
        protected VerificationEnums.ResultCode resultCode = VerificationEnums.ResultCode.rcSuccess;
        protected boolean success = false;
        protected boolean completed = false;
        protected DialogBuilder.VerificationListener callback;

        public VerificationRequest(DialogBuilder.VerificationListener cb) {
            callback = cb;
        }

        @Override
        public boolean isCompleted() {
            return completed;
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public VerificationEnums.ResultCode getResultCode() {
            return resultCode;
        }

        /**
         * The text the engine sent with the result; only the SMS request has one.
         */
        @Override
        public String getMessage() {
            return null;
        }

        protected void finishWithUnknown(boolean notify, boolean success) {
            finish(notify, success, VerificationEnums.ResultCode.rcUnknown);
        }

        /**
         * The fields are set before the listener runs, so it reads the final outcome.
         */
        protected void finish(boolean notify, boolean success, VerificationEnums.ResultCode resultCode) {
            this.success = success;
            this.resultCode = resultCode;
            completed = true;
            if (notify) {
                DialogBuilder.VerificationListener listener = callback;
                if (listener != null) {
                    listener.onRequestFinished(this);
                }
            }
        }

        public Integer getRequestId() {
            return requestId;
        }

        /**
         * Subclasses call this after storing their own result data, so the listener sees that
         * data.
         */
        public void onResult(boolean success, VerificationEnums.ResultCode resultCode) {
            finish(true, success, resultCode);
        }

        public abstract void cancel();
    }

    /**
     * Login flow for SIP accounts. Events come from the user (userLogon, userLogoff) and from
     * account-state changes mapped in vccbUserStateChanged. Each state has its own handler, and
     * after every event calculateNewUIState refreshes uiState and broadcasts. The busy states hold
     * one user event until a final state arrives.
     */
    public static class SipLoginStateMachine {
        SipLoginUiState uiState = new SipLoginUiState();
        private SipLoginState state = SipLoginState.loggedOff;
        private SipLoginParams loginParams = null;
        private PendingLoginEvent pendingEvent = null;
        private Context context;
        private AppUserControl appUserControl;

        /**
         * AppUserControl's constructor creates the instance it uses.
         */
        SipLoginStateMachine(Context context, AppUserControl appUserControl) {
            this.context = context;
            this.appUserControl = appUserControl;
        }

        /**
         * The parameters are stored before the event because handleLoggedOff reads them; in other
         * states they wait in loginParams.
         */
        private void userLogon(String username, String password, String sipProviderName, String sipServer, String sipProxy, int sipPort) {
            DebugLog.instance.log(DebugLog.LogCategory.User, "New account: " + username);
            TraceLog.debug("SIPUserLogin - username=%s, password=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d",
                    username, "****", sipProviderName, sipServer, sipProxy, sipPort);
            loginParams = new SipLoginParams(username, password, sipProviderName, sipServer, sipProxy, sipPort);
            stateMachine(SipLoginEvent.userLogon);
        }

        private void userLogoff() {
            stateMachine(SipLoginEvent.userLogoff);
        }

        /**
         * Rebuilds uiState from the stored SIP account. Nulls become empty strings, a stored
         * password becomes a five-space placeholder, a proxy equal to the registrar (ignoring
         * case) is blanked, and port -1 becomes 5060. Example: registrar host.example with proxy
         * HOST.EXAMPLE shows an empty proxy. The logged-on states keep the earlier field values
         * and change only the screen and the busy text.
         */
        private void calculateNewUIState() {
            Logger.info("UserControl",
                    "[AppUserControl::calculateNewUIState] mState: " + state + ", mUIDrawState: " + this.uiState);
            IUserAccount.UserAccountInfo accountInfo = new IUserAccount.UserAccountInfo();
            UserAccount.getInstance().GetSIPUserAccount(accountInfo);
            // Cleared first, so states without busy text show none.
            this.uiState.busyText = "";
            String userName = accountInfo.sUserName;
            if (userName == null) {
                userName = "";
            }
            // Only a placeholder is shown for a stored password
            String password = accountInfo.sPassword;
            if (password == null || password.compareTo("") == 0) {
                password = "";
            } else {
                password = "     ";
            }
            String providerName = accountInfo.SIPProviderName;
            if (providerName == null) {
                providerName = "";
            }
            String registrarHost = accountInfo.RegistrarHost;
            if (registrarHost == null) {
                registrarHost = "";
            }
            String proxyHost = accountInfo.ProxyHost;
            if (proxyHost == null) {
                proxyHost = "";
            }
            if (registrarHost.compareToIgnoreCase(proxyHost) == 0) {
                proxyHost = "";
            }
            int proxyPort = accountInfo.ProxyPort;
            if (proxyPort == -1) {
                proxyPort = 5060;
            }
            switch (state) {
                case loggedOff:
                    this.uiState.userName = userName;
                    this.uiState.password = password;
                    this.uiState.providerName = providerName;
                    this.uiState.registrarHost = registrarHost;
                    this.uiState.proxyHost = proxyHost;
                    this.uiState.port = proxyPort;
                    this.uiState.screen = UiScreen.LoginScreen;
                    break;
                case loggedOffBusy:
                    this.uiState.userName = userName;
                    this.uiState.password = password;
                    this.uiState.providerName = providerName;
                    this.uiState.registrarHost = registrarHost;
                    this.uiState.proxyHost = proxyHost;
                    this.uiState.port = proxyPort;
                    this.uiState.screen = UiScreen.LoginScreen;
                    this.uiState.busyText = appUserControl.getUserState().toUserFriendlyString();
                    break;
                case loggingOn:
                    this.uiState.userName = userName;
                    this.uiState.password = password;
                    this.uiState.providerName = providerName;
                    this.uiState.registrarHost = registrarHost;
                    this.uiState.proxyHost = proxyHost;
                    this.uiState.port = proxyPort;
                    this.uiState.screen = UiScreen.LoginScreen;
                    this.uiState.busyText = appUserControl.getUserState().toUserFriendlyString();
                    break;
                case loggedOn:
                    this.uiState.screen = UiScreen.FullApp;
                    break;
                case loggedOnBusy:
                    this.uiState.screen = UiScreen.NotifyingInFullApp;
                    this.uiState.busyText = appUserControl.getUserState().toUserFriendlyString();
                    break;
                case loggingOff:
                    this.uiState.userName = userName;
                    this.uiState.password = password;
                    this.uiState.providerName = providerName;
                    this.uiState.registrarHost = registrarHost;
                    this.uiState.proxyHost = proxyHost;
                    this.uiState.port = proxyPort;
                    this.uiState.screen = UiScreen.LoginScreen;
                    this.uiState.busyText = appUserControl.getUserState().toUserFriendlyString();
                    break;
                default:
                    break;
            }
            Intent uiStateUpdate = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
            context.sendBroadcast(uiStateUpdate);
        }

        /**
         * In the logged-off state, account events only set the UI flags, the error text and the
         * state, while userLogon applies loginParams. With the placeholder password, the stored
         * account is reused through StartLogin. Otherwise the account is set with the proxy
         * defaulting to the registrar and one port used for both. A refused call returns to
         * loggedOff with an error text.
         */
        void handleLoggedOff(SipLoginEvent evt) {
            this.uiState.changed = false;
            switch (evt) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    this.uiState.changed = true;
                    this.uiState.errorText = "The given username or password was incorrect";
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOffBusy);
                    break;
                case userLogon: {
                    // The password placeholder means the stored account is used unchanged
                    if (loginParams.password.compareTo("     ") == 0) {
                        setState(SipLoginState.loggingOn);
                        if (UserAccount.getInstance().StartLogin(loginParams.userName) != 0) {
                            this.uiState.changed = true;
                            setState(SipLoginState.loggedOff);
                            this.uiState.errorText = "Invalid account settings";
                        }
                        break;
                    }
                    setState(SipLoginState.loggingOn);
                    String registrar = loginParams.registrarHost;
                    if (registrar == null) {
                        registrar = "";
                    }
                    // Example: an empty proxy with registrar r.example sends r.example as both
                    // registrar and proxy.
                    String proxy = loginParams.proxyHost != null && !loginParams.proxyHost.contentEquals("")
                            ? loginParams.proxyHost : registrar;
                    UserAccount accMgr = UserAccount.getInstance();
                    String userName = loginParams.userName == null ? "" : loginParams.userName;
                    String password = loginParams.password == null ? "" : loginParams.password;
                    String sipProviderName = loginParams.providerName == null ? "" : loginParams.providerName;
                    if (accMgr.SetSIPUserAccount(userName, password, sipProviderName, registrar, loginParams.port, proxy, loginParams.port) != 0) {
                        this.uiState.changed = true;
                        setState(SipLoginState.loggedOff);
                        this.uiState.errorText = "Invalid account settings";
                    }
                    break;
                }
                // Calls LogOff even though the state is already logged off, and marks the UI as
                // changed.
                case userLogoff:
                    this.uiState.changed = true;
                    UserAccount.getInstance().LogOff();
                    setState(SipLoginState.loggedOff);
                    break;
                default:
                    break;
            }
        }

        /**
         * Busy while logged off. A userLogon is held in pendingEvent, which has one slot, so a
         * newer logon replaces the older one, and it is replayed after the next final state. The
         * replay runs after setState, so the new state's handler processes it; a logon replayed
         * into loggedOn is ignored there. pendingEvent is cleared only after that nested call
         * returns.
         */
        void handleLoggedOffBusy(SipLoginEvent evt) {
            this.uiState.changed = false;
            switch (evt) {
                case vccbFinalStateTransitionLoggedOn: {
                    setState(SipLoginState.loggedOn);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbFinalStateTransitionLoggedOff: {
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbFinalStateTransitionLogonFailed: {
                    this.uiState.errorText = "The given username or password was incorrect";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbFinalStateTransitionNoInternet: {
                    this.uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbNonFinalStateTransition:
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOffBusy);
                    break;
                case userLogon:
                    pendingEvent = new PendingLoginEvent(evt);
                    this.uiState.changed = false;
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOffBusy);
                    break;
                default:
                    break;
            }
        }

        /**
         * In the logged-on state, userLogoff moves to loggingOff before asking the account layer
         * to log off, and userLogon is ignored. Final states other than logged on set the reset
         * flag and any error text.
         */
        void handleLoggedOn(SipLoginEvent evt) {
            this.uiState.changed = false;
            switch (evt) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    this.uiState.reset = true;
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    this.uiState.reset = true;
                    this.uiState.errorText = "The given username or password was incorrect";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    this.uiState.reset = true;
                    this.uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    // Non-final transitions move to loggedOnBusy, where a logoff is deferred.
                    setState(SipLoginState.loggedOnBusy);
                    break;
                case userLogoff:
                    setState(SipLoginState.loggingOff);
                    UserAccount.getInstance().LogOff();
                    break;
                default:
                    break;
            }
        }

        /**
         * Busy while logged on: userLogoff is held in the single pendingEvent slot and replayed
         * after the next final state. Example: a logoff while connecting is held; a LoggedOn
         * report then moves to loggedOn, and the replayed logoff is handled there, moving to
         * loggingOff and logging off.
         */
        void handleLoggedOnBusy(SipLoginEvent evt) {
            this.uiState.changed = false;
            switch (evt) {
                case vccbFinalStateTransitionLoggedOn: {
                    setState(SipLoginState.loggedOn);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbFinalStateTransitionLoggedOff: {
                    this.uiState.reset = true;
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbFinalStateTransitionLogonFailed: {
                    this.uiState.reset = true;
                    this.uiState.errorText = "The given username or password was incorrect";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbFinalStateTransitionNoInternet: {
                    this.uiState.reset = true;
                    this.uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    PendingLoginEvent pending = pendingEvent;
                    if (pending != null) {
                        stateMachine(pending.getEvent());
                        pendingEvent = null;
                    }
                    break;
                }
                case vccbNonFinalStateTransition:
                    setState(SipLoginState.loggedOnBusy);
                    break;
                case userLogoff:
                    // A held logoff replaces any event already held.
                    pendingEvent = new PendingLoginEvent(evt);
                    setState(SipLoginState.loggedOnBusy);
                    break;
                default:
                    break;
            }
        }

        /**
         * In the logging-off state, user events are ignored and non-final transitions stay in this
         * state.
         */
        void handleLoggingOff(SipLoginEvent evt) {
            this.uiState.changed = false;
            switch (evt) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    this.uiState.reset = true;
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    this.uiState.reset = true;
                    this.uiState.errorText = "The given username or password was incorrect";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    this.uiState.reset = true;
                    this.uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    this.uiState.reset = true;
                    setState(SipLoginState.loggingOff);
                    break;
                default:
                    break;
            }
        }

        /**
         * In the logging-on state, user events are ignored until a final state arrives.
         */
        void handleLoggingOn(SipLoginEvent evt) {
            this.uiState.changed = false;
            switch (evt) {
                case vccbFinalStateTransitionLoggedOn:
                    setState(SipLoginState.loggedOn);
                    break;
                case vccbFinalStateTransitionLoggedOff:
                    this.uiState.reset = true;
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionLogonFailed:
                    this.uiState.reset = true;
                    this.uiState.errorText = "The given username or password was incorrect";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbFinalStateTransitionNoInternet:
                    this.uiState.reset = true;
                    this.uiState.errorText = "There is no connection possible, ensure unrestricted internet access";
                    this.uiState.changed = true;
                    setState(SipLoginState.loggedOff);
                    break;
                case vccbNonFinalStateTransition:
                    setState(SipLoginState.loggingOn);
                    break;
                default:
                    break;
            }
        }

        /**
         * Broadcasts only on an actual change. stateMachine broadcasts again after every event
         * through calculateNewUIState.
         */
        void setState(SipLoginState newState) {
            TraceLog.debug(this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}",
                    state.toString(), newState.toString());
            if (state != newState) {
                state = newState;
                Intent uiStateUpdate = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
                context.sendBroadcast(uiStateUpdate);
            }
        }

        /**
         * Each event goes to the handler of the current state, and the UI state is recalculated
         * afterwards. A replayed pending event re-enters this method, so calculateNewUIState runs
         * once for it and again for the outer event.
         */
        void stateMachine(SipLoginEvent evt) {
            TraceLog.debug(this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", evt.toString(),
                    state.toString());
            switch (state) {
                case loggedOff:
                    handleLoggedOff(evt);
                    break;
                case loggedOffBusy:
                    handleLoggedOffBusy(evt);
                    break;
                case loggingOn:
                    handleLoggingOn(evt);
                    break;
                case loggedOn:
                    handleLoggedOn(evt);
                    break;
                case loggedOnBusy:
                    handleLoggedOnBusy(evt);
                    break;
                case loggingOff:
                    handleLoggingOff(evt);
                    break;
                default:
                    break;
            }
            calculateNewUIState();
        }

        /**
         * Maps the current account state to an event, with Disconnected counted as non-final.
         * States not listed produce no event and no UI refresh.
         */
        void vccbUserStateChanged() {
            TraceLog.debug(this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", appUserControl.getUserState().toString());
            switch (appUserControl.getUserState()) {
                case LoggedOnFailed:
                    stateMachine(SipLoginEvent.vccbFinalStateTransitionLogonFailed);
                    break;
                case Disconnected:
                case LoggingOn:
                case StartCalibrating:
                case ReadyCalibrating:
                case LogonRequest:
                case Connecting:
                    stateMachine(SipLoginEvent.vccbNonFinalStateTransition);
                    break;
                case NoInternet:
                    stateMachine(SipLoginEvent.vccbFinalStateTransitionNoInternet);
                    break;
                case LoggedOff:
                    stateMachine(SipLoginEvent.vccbFinalStateTransitionLoggedOff);
                    break;
                case LoggedOn:
                    stateMachine(SipLoginEvent.vccbFinalStateTransitionLoggedOn);
                    break;
                default:
                    break;
            }
        }

        /**
         * Holds one deferred user event.
         */
        class PendingLoginEvent {
            private SipLoginEvent event;

            PendingLoginEvent(SipLoginEvent evt) {
                event = evt;
            }

            SipLoginEvent getEvent() {
                return event;
            }
        }

        /**
         * One port serves both registrar and proxy when the account is set.
         */
        private class SipLoginParams {
            public String userName;
            public String password;
            public String providerName;
            public String registrarHost;
            public String proxyHost;
            public int port;

            SipLoginParams(String username, String password, String providerName, String registrar, String proxy, int port) {
                this.userName = username;
                this.password = password;
                this.providerName = providerName;
                this.registrarHost = registrar;
                this.proxyHost = proxy;
                this.port = port;
            }
        }

        /**
         * The vccb events come from account-state changes; the user events come from
         * setSipUserAccount and resetBanner.
         */
        public enum SipLoginEvent {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,
            userLogon,
            userLogoff
        }

        /**
         * loggedOffBusy and loggedOnBusy wait for a final state, while loggingOn and loggingOff
         * follow a user action.
         */
        private enum SipLoginState {
            loggedOff,
            loggedOffBusy,
            loggingOn,
            loggedOn,
            loggedOnBusy,
            loggingOff
        }

        /**
         * UI snapshot whose defaults show the login screen with empty fields and port 5060.
         */
        private class SipLoginUiState {
            public boolean reset = true;
            public UiScreen screen = UiScreen.LoginScreen;
            public String busyText = "";
            public String errorText = "";
            public boolean changed = true;
            public String userName = "";
            public String password = "";
            public String providerName = "";
            public String registrarHost = "";
            public String proxyHost = "";
            public int port = 5060;
        }
    }

    /**
     * Handles one feedback submission at a time. A new submission cancels one that is still
     * waiting, and results count only while the state is WaitResponse and the reference matches.
     * Each state change clears the acknowledgment and broadcasts, so the change stays visible
     * until acknowledgeState is called.
     */
    private class FeedbackSender implements DialogBuilder.Feedback {
        private String name;
        private String email;
        private String message;
        private UserAccount.EIssueType issueType;
        private int requestId;
        private DialogBuilder.Feedback.Status state = DialogBuilder.Feedback.Status.Idle;
        private DialogBuilder.Feedback.Status acknowledgedState = DialogBuilder.Feedback.Status.Idle;

        /**
         * An accepted request moves to WaitResponse; a refused one goes straight to Error.
         */
        private void submit() {
            int[] res = new int[1];
            if (UserAccount.getInstance().SendFeedBack(res, name, email, issueType, message) == 0) {
                requestId = res[0];
                setState(DialogBuilder.Feedback.Status.WaitResponse);
            } else {
                setState(DialogBuilder.Feedback.Status.Error);
            }
        }

        private void broadcastUpdate() {
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
            AppUserControl.this.context.sendBroadcast(intent);
        }

        private void setState(DialogBuilder.Feedback.Status newState) {
            state = newState;
            // Null differs from every state, so isStateAcknowledged is false until
            // acknowledgeState runs.
            acknowledgedState = null;
            broadcastUpdate();
        }

        /**
         * Only a waiting submission is cancelled, and it returns to Idle.
         */
        @Override
        public void cancel() {
            if (state == DialogBuilder.Feedback.Status.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
                setState(DialogBuilder.Feedback.Status.Idle);
            }
        }

        @Override
        public void acknowledgeState() {
            acknowledgedState = state;
        }

        @Override
        public boolean isStateAcknowledged() {
            return state == acknowledgedState;
        }

        @Override
        public DialogBuilder.Feedback.Status getState() {
            return state;
        }

        public void onFeedbackSubmitted(int systemReference) {
            if (state == DialogBuilder.Feedback.Status.WaitResponse && requestId == systemReference) {
                setState(DialogBuilder.Feedback.Status.Submitted);
            }
        }

        public void onFeedbackError(int systemReference, int iError) {
            if (state == DialogBuilder.Feedback.Status.WaitResponse && requestId == systemReference) {
                setState(DialogBuilder.Feedback.Status.Error);
            }
        }

        public void submitFeedback(String feedbackName, String feedbackEmail, UserAccount.EIssueType subject, String msg) {
            name = feedbackName;
            this.email = feedbackEmail;
            message = msg;
            issueType = subject;
            if (state == DialogBuilder.Feedback.Status.WaitResponse) {
                UserAccount.getInstance().CancelSendFeedback(requestId);
            }
            submit();
        }
    }

    /**
     * Gates product requests: while it is false, requestProducts reports InAppBillingNotPossible.
     */
    private class InAppBillingFlag {
        boolean enabled = false;
    }

    /**
     * Purchase flow: Idle, then RequestingProductsList, then SelectProduct,
     * InAppBillingNotPossible or Error once the product list arrives; Cancelled is final. The
     * acknowledged state starts equal to Idle, so a new flow is not reported as changed.
     */
    private class InAppPurchase implements DialogBuilder.PurchaseState {
        private Integer requestId = null;
        private DialogBuilder.Product[] products = null;
        private String errorText = null;
        private DialogBuilder.PurchaseState.Status state;
        private DialogBuilder.Product selectedProduct;
        private Long pendingPurchase;
        private DialogBuilder.PurchaseState.Status acknowledgedState;

        private InAppPurchase() {
            state = DialogBuilder.PurchaseState.Status.Idle;
            selectedProduct = null;
            pendingPurchase = null;
            acknowledgedState = state;
        }

        private void setError(String errorText) {
            this.errorText = errorText;
            state = DialogBuilder.PurchaseState.Status.Error;
        }

        /**
         * Does not broadcast. start broadcasts after calling it, while the buy-credit dialog path
         * opens the buy screen instead.
         */
        private void requestProducts() {
            if (AppUserControl.this.inAppFlag.enabled) {
                int[] res = new int[1];
                if (UserAccount.getInstance().GetAllowedInAppProducts(res) == 0) {
                    requestId = res[0];
                    state = DialogBuilder.PurchaseState.Status.RequestingProductsList;
                    return;
                }
                setError(AppUserControl.this.context.getResources()
                        .getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
            } else {
                state = DialogBuilder.PurchaseState.Status.InAppBillingNotPossible;
            }
        }

        /**
         * A result is accepted only while a product request is outstanding, so one that arrives
         * after cancel is dropped. productTypes must be at least as long as productIds, and an
         * empty or null list means in-app billing is not possible. Example: ids p1 and p2 give two
         * ProductItems and the state SelectProduct.
         */
        public void onAllowedProductsResult(boolean bSuccess, String[] productIds, int[] productTypes) {
            DialogBuilder.PurchaseState.Status current = state;
            if (current == DialogBuilder.PurchaseState.Status.RequestingProductsList
                    || current == DialogBuilder.PurchaseState.Status.CheckingProductAllowed) {
                requestId = null;
                if (bSuccess) {
                    if (current == DialogBuilder.PurchaseState.Status.RequestingProductsList) {
                        if (productIds != null && productIds.length > 0) {
                            products = new DialogBuilder.Product[productIds.length];
                            for (int i = 0; i < productIds.length; i++) {
                                products[i] = new ProductItem(productIds[i], productTypes[i]);
                            }
                            state = DialogBuilder.PurchaseState.Status.SelectProduct;
                        } else {
                            state = DialogBuilder.PurchaseState.Status.InAppBillingNotPossible;
                        }
                    } else if (current == DialogBuilder.PurchaseState.Status.CheckingProductAllowed) {
                        boolean allowed = false;
                        if (productIds != null) {
                            for (String productId : productIds) {
                                if (!allowed && productId.contentEquals(selectedProduct.getProductId())) {
                                    allowed = true;
                                }
                            }
                        }
                        if (allowed) {
                            setError(AppUserControl.this.context.getResources()
                                    .getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
                        } else {
                            state = DialogBuilder.PurchaseState.Status.PurchaseFailed;
                            errorText = AppUserControl.this.context.getResources()
                                    .getString(R.string.AppUserControl_BuyCreditRequest_ProductNotAllowed);
                        }
                    }
                } else {
                    setError(AppUserControl.this.context.getResources()
                            .getString(R.string.AppUserControl_BuyCreditRequest_GetAllowedProductsFailed));
                }
                AppUserControl.this.broadcastBuyCreditUpdate();
            }
        }

        @Override
        public void acknowledgeState() {
            acknowledgedState = state;
        }

        @Override
        public boolean isStateAcknowledged() {
            return state == acknowledgedState;
        }

        @Override
        public DialogBuilder.PurchaseState.Status getState() {
            return state;
        }

        @Override
        public String getErrorText() {
            return errorText;
        }

        @Override
        public boolean isCancelled() {
            return state == DialogBuilder.PurchaseState.Status.Cancelled;
        }

        @Override
        public boolean isInAppBillingNotPossible() {
            return state == DialogBuilder.PurchaseState.Status.InAppBillingNotPossible;
        }

        /**
         * Busy covers the four request states.
         */
        @Override
        public boolean isBusy() {
            DialogBuilder.PurchaseState.Status current = state;
            return current == DialogBuilder.PurchaseState.Status.ResolvingBillingSupported
                    || current == DialogBuilder.PurchaseState.Status.RequestingProductsList
                    || current == DialogBuilder.PurchaseState.Status.CheckingProductAllowed
                    || current == DialogBuilder.PurchaseState.Status.RequestingPurchase;
        }

        /**
         * Cancels the account-layer request only while one is outstanding. The state becomes
         * Cancelled in every case, so later product results are ignored.
         */
        public void cancel() {
            switch (state) {
                case RequestingProductsList:
                case CheckingProductAllowed:
                    if (requestId != null) {
                        UserAccount.getInstance().CancelGetAllowedInAppProducts(requestId);
                        requestId = null;
                    }
                    break;
                default:
                    break;
            }
            state = DialogBuilder.PurchaseState.Status.Cancelled;
        }

        /**
         * Only an Idle flow starts. Without the inapp_billing permission it goes straight to
         * InAppBillingNotPossible, without a broadcast.
         */
        public void start() {
            if (state == DialogBuilder.PurchaseState.Status.Idle) {
                if (((MobileApplication) AppUserControl.this.context).notificationHandler.isAllowed(PermissionDefs.Permission.inapp_billing)) {
                    requestProducts();
                    AppUserControl.this.broadcastBuyCreditUpdate();
                } else {
                    state = DialogBuilder.PurchaseState.Status.InAppBillingNotPossible;
                }
            }
        }

        private class ProductItem implements DialogBuilder.Product {
            private String productId;
            private int productType;

            public ProductItem(String productId, int productType) {
                this.productId = productId;
                this.productType = productType;
            }

            @Override
            public String getProductId() {
                return productId;
            }
        }
    }

    /**
     * Maps each action to a PermissionResult: either the shared allowed instance, which has no
     * info, or a denial carrying action, reason and suggestion strings loaded from resources.
     * actionsBlocked, set by signOut, makes the login-based checks report shouldLogin whatever the
     * state.
     */
    private class PermissionChecker {
        private boolean actionsBlocked = false;
        private Context context;
        private final PermissionResult allowed;
        private final PermissionResult undefined;
        private final PermissionResult shouldProvideCredentials;
        private final PermissionResult shouldLogin;
        private final PermissionResult shouldLogout;
        private final PermissionResult notYetLoggedOut;
        private final PermissionResult temporarilyNotAuthorised;
        private final PermissionResult noInternet;
        private final PermissionResult noPhoneCountry;
        private final PermissionResult noMobileNetwork;
        private final PermissionResult roaming;
        private final PermissionResult notAllowed;
        private final PermissionResult noCallerId;
        private final PermissionResult noValidOperator;
        private final String descBuyCredit;
        private final String descCallBack;
        private final String descCallVoip;
        private final String descCreateUser;
        private final String descForgotPassword;
        private final String descLocalAccess;
        private final String descLogIn;
        private final String descLogOut;
        private final String descManageCallerId;
        private final String descSendMessage;
        private final String descViewVoipContacts;
        private final String descInvitation;

        /**
         * All strings are read once here.
         */
        public PermissionChecker(Context context) {
            this.context = context;
            allowed = new PermissionResult();
            undefined = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
            shouldProvideCredentials = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
            shouldLogin = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
            shouldLogout = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
            notYetLoggedOut = new PermissionResult(
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
            temporarilyNotAuthorised = new PermissionResult(
                    this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
            noInternet = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
            noPhoneCountry = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason),
                    null);
            noMobileNetwork = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);
            roaming = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionRoamingReason), null);
            notAllowed = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason),
                    null);
            noCallerId = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason),
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
            noValidOperator = new PermissionResult(null,
                    this.context.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason), null);
            descBuyCredit = this.context.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
            descCallBack = this.context.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
            descCallVoip = this.context.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
            descCreateUser = this.context.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
            descForgotPassword = this.context.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
            descLocalAccess = this.context.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
            descLogIn = this.context.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
            descLogOut = this.context.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
            descManageCallerId = this.context.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
            descSendMessage = this.context.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
            descViewVoipContacts = this.context.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
            descInvitation = this.context.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
        }

        /**
         * Needs a logged-on user and the call-back feature.
         */
        private PermissionResult checkCallBack() {
            PermissionResult result = checkLoggedOn();
            if (result.isAllowed()) {
                if (!Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed()) {
                    return notAllowed;
                }
                result = allowed;
            }
            return result;
        }

        /**
         * Needs a logged-on user with a non-empty caller ID.
         */
        private PermissionResult checkSendInvitations() {
            PermissionResult result = checkLoggedOn();
            if (result.isAllowed()) {
                String callerId = AppUserControl.this.getCallerIdNumber();
                if (callerId != null && callerId.length() != 0) {
                    return allowed;
                }
                result = noCallerId;
            }
            return result;
        }

        /**
         * Checked in order: logged on, the local access feature, a known SIM country (-1 gives
         * noPhoneCountry), then the roaming status. Roaming and any unlisted status are allowed,
         * while no mobile network or no valid operator deny.
         */
        private PermissionResult checkLocalAccess() {
            PermissionResult result = checkLoggedOn();
            if (result.isAllowed()) {
                if (!LocalAccess.getInstance().IsLocalAccessAllowed()) {
                    return notAllowed;
                }
                if (AppUserControl.this.cellularInfo.getSimCountryId() == -1) {
                    return noPhoneCountry;
                }
                switch (AppUserControl.this.cellularInfo.getRoamingStatus()) {
                    case roaming:
                        result = allowed;
                        break;
                    case no_mobile_network:
                        return noMobileNetwork;
                    case no_valid_Operator:
                        return noValidOperator;
                    default:
                        return allowed;
                }
            }
            return result;
        }

        /**
         * Example: at start the state is Unknown, so stored credentials give
         * temporarilyNotAuthorised and missing ones give shouldProvideCredentials.
         */
        private PermissionResult checkLoggedOn() {
            if (actionsBlocked) {
                return shouldLogin;
            }
            switch (AppUserControl.this.userState) {
                case LoggedOnFailed:
                    return shouldProvideCredentials;
                case Disconnected:
                case LoggingOn:
                case Connected:
                    return temporarilyNotAuthorised;
                case NoInternet:
                    return noInternet;
                case LoggedOff:
                    return shouldLogin;
                case LoggedOn:
                    return allowed;
                default:
                    if (hasCredentials()) {
                        return temporarilyNotAuthorised;
                    }
                    return shouldProvideCredentials;
            }
        }

        /**
         * Allowed only while logged off, failed or offline. A logged-on user is told to log out
         * first, and other states count as not yet logged out.
         */
        private PermissionResult checkForgotPassword() {
            switch (AppUserControl.this.userState) {
                case LoggedOnFailed:
                case NoInternet:
                case LoggedOff:
                    return allowed;
                case LoggedOn:
                    return shouldLogout;
                default:
                    return notYetLoggedOut;
            }
        }

        /**
         * Also used for CreateUser. Unlike the forgot-password check, NoInternet denies here.
         */
        private PermissionResult checkLogIn() {
            switch (AppUserControl.this.userState) {
                case LoggedOnFailed:
                case LoggedOff:
                    return allowed;
                case NoInternet:
                    return noInternet;
                case LoggedOn:
                    return shouldLogout;
                default:
                    return notYetLoggedOut;
            }
        }

        /**
         * Needs LoggedOn and account feature 6 to be enabled.
         */
        private PermissionResult checkMobileTopUp() {
            if (AppUserControl.this.userState == IUserAccount.UserState.LoggedOn && UserAccount.getInstance().IsFeatureEnabled(6)) {
                return allowed;
            }
            return notAllowed;
        }

        private PermissionResult checkSmsAllowed() {
            TraceLog.enter();
            try {
                if (Sms.getInstance().IsSmsAllowed()) {
                    TraceLog.debug(this, "Allowed");
                    return allowed;
                }
                TraceLog.debug(this, "Not Allowed");
                return notAllowed;
            } finally {
                TraceLog.exit();
            }
        }

        /**
         * The SMS permission is checked before login, all under CLock. The identity test works
         * because allowed is a single shared instance.
         */
        private PermissionResult checkSendMessage() {
            CLock.getInstance().myLock();
            TraceLog.enter();
            PermissionResult result;
            try {
                result = checkSmsAllowed();
                if (result == allowed) {
                    TraceLog.debug(this, "Allowed");
                    result = checkLoggedOn();
                }
            } finally {
                TraceLog.exit();
                CLock.getInstance().myUnlock();
            }
            return result;
        }

        /**
         * The VoIP feature is checked only after the login check passes, so login reasons take
         * precedence.
         */
        private PermissionResult checkCallVoip() {
            PermissionResult result = checkLoggedOn();
            return result.isAllowed() && !CallControl.getInstance().IsVoipCallAllowed() ? notAllowed : result;
        }

        /**
         * Credentials count only when both name and password are non-empty.
         */
        private boolean hasCredentials() {
            IUserAccount.UserAccountInfo userAccountInfo = AppUserControl.this.getCurrentAccountInfo();
            if (userAccountInfo != null) {
                String sUserName = userAccountInfo.sUserName;
                if (sUserName != null && !sUserName.contentEquals("")) {
                    String sPassword = userAccountInfo.sPassword;
                    if (sPassword != null && !sPassword.contentEquals("")) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Actions without a description string, such as ForgotUsername and MobileTopUp, fall back
         * to the enum name.
         */
        public String getDescription(DialogBuilder.ContactsOption action) {
            switch (action) {
                case BuyCredit:
                    return descBuyCredit;
                case CallBack:
                    return descCallBack;
                case CallVoip:
                    return descCallVoip;
                case CreateUser:
                    return descCreateUser;
                case ForgotPassword:
                    return descForgotPassword;
                case LocalAccess:
                    return descLocalAccess;
                case LogIn:
                    return descLogIn;
                case LogOut:
                    return descLogOut;
                case ManageCallerId:
                    return descManageCallerId;
                case SendMessage:
                    return descSendMessage;
                case ViewVOIPContacts:
                    return descViewVoipContacts;
                case SendInvitations:
                    return descInvitation;
                default:
                    return action.toString();
            }
        }

        /**
         * Any action not listed gets undefined.
         */
        public PermissionResult getPermission(DialogBuilder.ContactsOption action) {
            switch (action) {
                case BuyCredit:
                case LogOut:
                case ManageCallerId:
                case ViewVOIPContacts:
                    return checkLoggedOn();
                case CallBack:
                    return checkCallBack();
                case CallVoip:
                    return checkCallVoip();
                case CreateUser:
                case LogIn:
                    return checkLogIn();
                case ForgotPassword:
                case ForgotUsername:
                    return checkForgotPassword();
                case LocalAccess:
                    return checkLocalAccess();
                case SendMessage:
                    return checkSendMessage();
                case SendInvitations:
                    return checkSendInvitations();
                case MobileTopUp:
                    return checkMobileTopUp();
                default:
                    return undefined;
            }
        }

        /**
         * With info, the denial texts are copied into it and no dialog is shown; without it, a
         * dialog is built. Its message names the description and the reason, adds the extra action
         * text when present, and appends the suggestion when there is one. Returns true only when
         * the action is allowed.
         */
        public boolean checkAndNotify(DialogBuilder.ContactsOption action, DialogBuilder.FilterResult info) {
            PermissionResult result = getPermission(action);
            if (!result.isAllowed()) {
                if (info != null) {
                    DialogBuilder.FilterResult denied = result.info;
                    info.reason = denied.reason;
                    info.suggestion = denied.suggestion;
                    info.action = denied.action;
                } else {
                    String message;
                    if (result.info.action != null) {
                        message = String.format(Locale.US,
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction),
                                context.getResources().getString(R.string.hello), result.info.action, getDescription(action), result.info.reason);
                    } else {
                        message = String.format(Locale.US,
                                context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason),
                                getDescription(action), result.info.reason);
                    }
                    String fullMessage = result.info.suggestion != null
                            ? message + String.format(Locale.US,
                            context.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion),
                            result.info.suggestion) : message;
                    AppUserControl.this.showAlertDialog(context.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
                            fullMessage,
                            new DialogBuilder.DialogBuilderButtons.DialogButton(context.getResources()
                            .getString(R.string.Global_ButtonTextOk), null), null);
                }
                return false;
            }
            return true;
        }

        public void allowActions() {
            actionsBlocked = false;
        }

        public void blockActions() {
            actionsBlocked = true;
        }

        /**
         * Only LoggedOn, or Connecting with stored credentials, lifts the block; no state sets it.
         */
        public void updateState(IUserAccount.UserState state) {
            if (state == IUserAccount.UserState.LoggedOn) {
                actionsBlocked = false;
            } else if (state == IUserAccount.UserState.Connecting && hasCredentials()) {
                actionsBlocked = false;
            }
        }

        /**
         * A result means allowed exactly when info is null.
         */
        private class PermissionResult {
            DialogBuilder.FilterResult info;

            public PermissionResult() {
                info = null;
            }

            public boolean isAllowed() {
                return info == null;
            }

            public PermissionResult(String action, String reason, String suggestion) {
                info = new DialogBuilder.FilterResult(action, reason, suggestion);
            }
        }
    }

    /**
     * Events consumed by onCreationEvent.
     */
    enum CreationEvent {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result
    }

    /**
     * Runs on its own thread and only traces the identifier.
     */
    class WakeUpTask implements Runnable {
        IWakeUp.WakeUpIdentifier wakeUpId;

        public WakeUpTask(IWakeUp.WakeUpIdentifier wakeUpId) {
            this.wakeUpId = wakeUpId;
        }

        @Override
        public void run() {
            IWakeUp.WakeUpIdentifier identifier = wakeUpId;
            if (identifier != null) {
                TraceLog.debug(this, "wakeUpId=%s", identifier);
            }
        }
    }
}
