/*
 * Runs the app's main screen: a navigation drawer whose header shows user name, label, balance and
 * app version, action-bar items for the active-call count and the balance, and a main pane whose
 * fragments are swapped by drawer items, broadcasts and callbacks from fragments. Launch intents
 * with tel:, sms: or smsto: data are parsed here. A call is placed at once when the user is logged
 * on; otherwise it waits in postponedNumber behind a progress dialog until a user-state broadcast
 * reports LoggedOn. Listeners registered in registerBroadcastReceivers refresh the menu, header
 * and badge as user state, balance and call count change. Many of these updates run inside the
 * global CLock lock, always released in a finally block.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callcontrol.AppUserControl;
import app.callcontrol.CallController;
import app.callcontrol.CallEventListener;
import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;
import app.core.log.Logger;
import app.core.log.TraceLog;
import com.app.tasks.PushMessagesTask;
import app.calltab.ContainerFragment;
import app.callerid.CallerIdFragment;
import app.callerid.NotiboxFragment;

import com.google.android.material.navigation.NavigationView;

import solredor.MobileVoip.NonWidgets.CallTypeMenu;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.VerificationDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.DrawerToggle;
import solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout;
import solredor.SmartVoip.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Main activity of application.
 */
public class MainActivity extends BaseActivity
        implements BaseFragment.OnDisplayDetailFragmentListener,
        BaseFragment.OnDetailChangeListener, BaseFragment.OnContainerItemChangedListener, BaseFragment.OnFooterVisibilityListener, BaseFragment.OnUpdateVerifiedNumberListener,
        NavigationView.OnNavigationItemSelectedListener
{
    /** DrawerLayout */
    private KeyboardDrawerLayout drawerLayout;

    /**
     * Static, so it is shared by every instance of this activity. The ACTIVE_CALL_COUNT listener
     * sets it to true for any count above zero and to false otherwise.
     */
    private static boolean hasActiveCalls = false;

    /** Cache of fragments by class */
    private static final HashMap<Class<?>, BaseFragment> fragmentCache = new HashMap<Class<?>, BaseFragment>();
    /**
     * Static flag written only by the CURRENT_USER_STATE_CHANGED listener. It is true when the
     * account handler reports LoggedOn at the moment that broadcast arrives.
     */
    private static boolean loggedOn = false;

    /**
     * Assigned in initSlideMenu. updateUserState and updateBadgeCount dereference it, so they must
     * not run before initSlideMenu.
     */
    private NavigationView navigationView;

    /**
     * Filled from the R.string.hello resource in onCreate, before any intent is handled. It is
     * inserted into the postponed-call dialog message and selects which forgot-password or
     * forgot-username page opens.
     */
    protected String appName;

    /**
     * When non-null, a progress dialog is waiting for the user to log on. startPostponedCall
     * clears it after placing the call, and cancelling the dialog clears it as well.
     */
    private String postponedNumber = null;//this is in case user tries to make a call, but needs to log in first
    /**
     * Set by handleStartIntent for an sms: or smsto: intent. It is consumed and reset by
     * openPendingSms, and the progress dialog's cancel listener also resets it.
     */
    private CallEventListener.PendingSms pendingSms = null;

    /**
     * Only copied into and out of the instance-state bundle under the key "PermissionsChecked". A
     * fresh start or a missing bundle resets it to false.
     */
    private boolean mPermissionsChecked = false;

    /**
     * At most one dialog exists at a time. showProgressDialog reuses it, and both
     * dismissProgressDialog and the cancel listener set the field back to null so the next request
     * builds a new dialog.
     */
    private ProgressDialog progressDialog;

    /** Opens the active call screen */
    private View.OnClickListener activeCallListener;

    /** Starts buying credit, or shows the login screen when not logged on */
    private View.OnClickListener balanceClickListener;

    /** Save instance of current user state */
    private IUserAccount.UserState mUserState = IUserAccount.UserState.Unknown;

    /**
     * First header view of the navigation drawer. It stays null unless initSlideMenu found both an
     * action bar and the drawer layout. onResume and the drawer-balance listener skip their header
     * refresh while it is null.
     */
    private View headerView;

    /**
     * May stay null for the same reason as headerView, so every use below checks it first.
     */
    private DrawerToggle drawerToggle;

    /**
     * Static reference set in onCreate to the most recently created MainActivity.
     */
    public static MainActivity instance;
    /**
     * Last counter passed to updateBadgeCount. updateUserState passes it back in so the badge
     * survives a login-state change.
     */
    private int badgeCount;

    /** Constructor method of the MainActivity class. */
    public MainActivity()
    {
        // Both click listeners are built here, before onCreate. They only call getResources when
        // clicked, and by then the activity has its context.
        Logger.debug("ACTIVITY", "Constructing MainActivity");
        this.activeCallListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The lock is taken before TraceLog.enter and released after TraceLog.exit, so the
                // lock is freed even if startCallScreen throws.
                CLock.getInstance().myLock();
                TraceLog.enter();
                try
                {
                    // click on active calls icon,
                    // -> switch to active call screen
                    startCallScreen();
                    // The analytics event is sent only when the shared application instance
                    // exists. The call screen opens regardless.
                    if (MobileApplication.instance!= null)
                        MobileApplication.instance.getServiceManager().
                                sendEventWithValue(getResources().getString(R.string.AnalyticsCategories_TitleBar),
                                        getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
                                        getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                        1L
                                );
                }
                finally
                {
                    TraceLog.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        };
        this.balanceClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CLock.getInstance().myLock();
                TraceLog.enter();
                try
                {
                    // A logged-on user starts a purchase only when the buy_credit permission is
                    // allowed; without it the click does nothing. Any other user state, including
                    // a missing application instance, opens the login screen.
                    if (MobileApplication.instance!= null
                            && MobileApplication.instance.userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn)
                    {
                        if (getMobileVoipApplication().notificationHandler.isAllowed(PermissionDefs.Permission.buy_credit)) {
                            MobileApplication.instance.getServiceManager().sendEventWithValue(
                                    getResources().getString(R.string.AnalyticsCategories_TitleBar),
                                    getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                                    getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L
                            );
                            // The advertising id is sent as the label of the second analytics
                            // event.
                            String advertisingId = MobileApplication.instance.getAdvertisingId();

                            MobileApplication.instance.getServiceManager().sendEventWithLabel(
                                    getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                                    getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar),
                                    advertisingId
                            );

                            // The outcome is read later by requestBuyCredit through
                            // getInAppPurchase, which runs when the BUY_CREDIT_UPDATE broadcast
                            // arrives.
                            MobileApplication.instance.userAccountHandler.startInAppPurchase();
                        }
                    }
                    else
                    {
                        displaySlideView(LoginDetailsFragment.class);
                    }
                }
                finally
                {
                    TraceLog.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        };
    }

    /**
     * Reads a launch intent and either starts a call or stores an SMS request. The intent is
     * looked at only when both action and scheme are non-null and non-empty. A stored SMS is not
     * opened here; onCreate and onNewIntent call openPendingSms right after this method.
     */
    private void handleStartIntent(Intent intent)
    {
        if (intent!=null)
        {
            Uri data = intent.getData();
            final String action = intent.getAction();
            final String scheme = intent.getScheme();
            if(action!=null && scheme!=null && (!action.isEmpty() && !scheme.isEmpty()))
            {
                // decodeUrl turns a plus sign into %2B before decoding, so an international prefix
                // survives. For example, "tel:+123%20456" becomes "tel:+123 456". It returns null
                // on a malformed escape, which is why the branches below check decodedData for
                // null.
                final String decodedData = decodeUrl(data.toString());
                // Start call from inbuilt dialer
                if ((action.contentEquals("android.intent.action.CALL_PRIVILEGED") ||
                            action.contentEquals(Intent.ACTION_DIAL) ||
                            action.contentEquals(Intent.ACTION_VIEW)
                    ) && scheme.contentEquals("tel"))
                {
                    if(decodedData!= null && !decodedData.isEmpty() && decodedData.startsWith("tel:"))
                    {
                        // Drops the four characters "tel:". Example: "tel:+123 456" gives "+123
                        // 456", which is handed to startCallWhenReady.
                        String phoneNumber = decodedData.substring(4);
                        Logger.notice("ACTIVITY", "Start background call to " + phoneNumber);
                        startCallWhenReady(phoneNumber);
                    }
                }
                else if (action.contentEquals(Intent.ACTION_CALL_BUTTON))
                {
                    // call button: nothing to handle here
                }
                else if (action.contentEquals(Intent.ACTION_SENDTO)
                        && (decodedData!=null) && decodedData.startsWith("sms"))
                {
                    // The startsWith("sms") test above also accepts "smsto:". "sms:123" loses four
                    // characters and "smsto:123" loses six, both giving "123". Any other text
                    // starting with "sms" is kept unchanged.
                    String numberToSms = decodedData;
                    if (numberToSms.startsWith("sms:")) numberToSms = numberToSms.substring(4);
                    else if (numberToSms.startsWith("smsto:")) numberToSms = numberToSms.substring(6);

                    CallEventListener.PendingSms pending = new CallEventListener.PendingSms();
                    pending.number = numberToSms;
                    pending.displayNumber = numberToSms;
                    // The body comes from the "sms_body" extra and is null when that extra is
                    // absent.
                    pending.body =intent.getStringExtra("sms_body");
                    // Replaces any earlier pending request, so only the latest SMS intent is
                    // opened.
                    pendingSms = pending;
                }
            }
        }
    }

    /**
     * Opens the compose screen for the number of a sms: intent.
     */
    private void openPendingSms() {
        // The field is cleared before navigating. A second call, such as onNewIntent following
        // onCreate, therefore does not open the same draft twice. The compose screen reads the
        // keys "new", "number" and "msg" from the bundle.
        if (this.pendingSms != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("new", true);
            bundle.putString("number", this.pendingSms.number);
            bundle.putString("msg", this.pendingSms.body);
            this.pendingSms = null;
            navigateToTab(R.id.nav_messages, bundle);
        }
    }

    /**
     * Nulling the field matters: showProgressDialog builds and configures a dialog only when the
     * field is null.
     */
    private void dismissProgressDialog() {
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Called only after hasPostponedNumber returned true. The dialog is dismissed first, then the
     * call is placed, and only then is the number cleared, because placeCall reads it.
     */
    private void startPostponedCall() {
        this.dismissProgressDialog();
        this.placeCall(this.postponedNumber);
        this.postponedNumber = null;
    }

    /**
     * On the first run only, this executes "logcat -P \"\"" and waits for it to finish; any
     * failure is logged and ignored. The bottom navigation is initialised afterwards in every
     * case.
     */
    private void dumpLogs() {
        if (this.isFirstTimeRun()) {
            try {
                android.os.Process.myPid();
                Runtime.getRuntime().exec("logcat -P \"\"").waitFor();
            }
            catch (Exception e) {
                e.printStackTrace();
                Logger.error("MOBILEAPPLICATION", "["+this.getClass().getName()+"] Exception: "+e.getMessage());
            }
        }
        initBottomNavigationView();
    }

    /**
     * Walks up from the fragment's parent until it finds a fragment whose runtime class equals
     * clazz exactly; subclasses do not match. Example: for a detail fragment inside a tab inside a
     * container, passing the container's class returns that container. If no ancestor matches, the
     * result is null.
     */
    private BaseFragment findParentFragmentOfClass(BaseFragment baseFragment, Class<?> clazz) {
        Fragment currentFragment = baseFragment.getParentFragment();
        if (currentFragment != null) {
            do {
                if (currentFragment.getClass() == clazz) break;
                currentFragment = currentFragment.getParentFragment();
            } while (currentFragment != null);
        }

        if (currentFragment != null && currentFragment.getClass() != clazz) {
            currentFragment = null;
        }

        // The cast throws ClassCastException if the matching ancestor is not a BaseFragment.
        return (BaseFragment) currentFragment;
    }

    /**
     * Applies a user state to the drawer. LoggedOn fills the header and shows logout; every other
     * state clears the header and shows login. Both branches reapply the stored badge count and
     * call updateTabs. Any exception is logged and swallowed, and by that point mUserState already
     * holds the new value.
     */
    private void updateUserState(IUserAccount.UserState mUserState) {
        TraceLog.enter();
        try {
            String debugText = String.format(Locale.US,
                    "[handleUserState] state (%s)", mUserState.toString());
            Logger.debug("MAINACTIVITY", debugText);

            MenuItem logoutMenuItem = this.navigationView.getMenu().findItem(R.id.nav_logout);
            MenuItem loginMenuItem = this.navigationView.getMenu().findItem(R.id.nav_login);

            // set user state
            this.mUserState = mUserState;
            switch (mUserState) {
                case LoggedOn:
                    debugText = String.format(Locale.US,
                            "[handleUserState] Setting drawer for logged on state (%s)", mUserState.toString());
                    Logger.debug("MAINACTIVITY", debugText);
                    this.updateHeaderView(this.headerView, false);
                    this.updateBadgeCount(badgeCount);
                    if (logoutMenuItem != null) {
                        logoutMenuItem.setVisible(true);
                    }
                    if (loginMenuItem != null) {
                        loginMenuItem.setVisible(false);
                    }
                    break;
                // Unknown, LoggedOff, LoggedOnFailed, NoInternet and any other non-LoggedOn state
                // all take the logged-out path.
                default:
                    this.updateHeaderView(this.headerView, true);
                    this.updateBadgeCount(badgeCount);
                    if (logoutMenuItem != null) {
                        logoutMenuItem.setVisible(false);
                    }
                    if (loginMenuItem != null) {
                        loginMenuItem.setVisible(true);
                    }
                    break;
            }
            // Runs after the drawer update for every state.
            this.updateTabs();
        } catch (Exception e) {
            String logText = String.format(Locale.US,
                    "Error: %s", e.getMessage());
            Logger.error("MAINACTIVITY", logText);
        } finally {
            TraceLog.exit();
        }
    }

    /**
     * onCreate uses this so the launch intent is handled only when no fragment sits in the main
     * pane, for example not when fragments were restored into it.
     */
    private boolean isMainPaneEmpty() {
        return getSupportFragmentManager().findFragmentById(R.id.main_pane) == null;
    }

    private boolean hasPostponedNumber() {
        return this.postponedNumber != null;
    }

    /**
     * Opens the Notibox.
     */
    private void openNotibox()
    {
        // Starts a PushMessagesTask to fetch messages, but not while a call is active. Exceptions
        // from creating or starting the task are logged only. The caller shows the notibox
        // fragment separately.
        Logger.debug("MAINACTIVITY", "[openNotiboxAction] ");

        try {

            if(!isCallActive()) {
                new PushMessagesTask((MobileVoipApplication) this.getApplication()).execute();
            } else {
                Logger.debug("MAINACTIVITY", "[openNotiboxAction] CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
            }

        } catch (Exception e) {
            String logText = String.format(Locale.US,
                    "[openNotiboxAction] PushMessages Task error: %s", e.getMessage());
            Logger.error("MAINACTIVITY", logText);
        }
    }

    /**
     * Opens the PrivacyPolicy using an web browser.
     *
     * @param appName Name of the app
     */
    private void openPrivacyPolicy (String appName) {

        // The app name is compared, ignoring case, with four fixed names; a match selects the
        // second policy link and anything else selects the first. A null name, a URI with no
        // handler, or a failed start each show the same warning dialog.
        if(appName!=null) {

            // document link the get from resource file
            Uri uri = null;

            if((appName.compareToIgnoreCase("sipgo") != 0) &&
                    (appName.compareToIgnoreCase("softdialer") != 0) &&
                    (appName.compareToIgnoreCase("yourdialer") != 0) &&
                    (appName.compareToIgnoreCase("mobicalls") != 0)) {
                uri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
            }
            else  {
                uri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
            }


            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // canHandleIntent is checked first. startActivity can still throw
            // ActivityNotFoundException, so that is caught and shown with the same warning.
            if(canHandleIntent(this, intent)) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    getMobileVoipApplication().userAccountHandler.showAlertDialog(
                            getString(R.string.Global_DialogTitleWarning),
                            getString(R.string.AppUserControl_OpenWebsiteFailed),
                            new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                            null
                    );
                }
            }
            else {
                getMobileVoipApplication().userAccountHandler.showAlertDialog(
                        getString(R.string.Global_DialogTitleWarning),
                        getString(R.string.AppUserControl_OpenWebsiteFailed),
                        new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                        null
                );
            }
        }
        else {
            getMobileVoipApplication().userAccountHandler.showAlertDialog(
                    getString(R.string.Global_DialogTitleWarning),
                    getString(R.string.AppUserControl_OpenWebsiteFailed),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
        }
    }

    /**
     * The dialog is built only once: title, indeterminate style, and back-key cancel are set but
     * touching outside does not cancel. Later calls only re-show it and replace the message, so
     * the title passed on those calls is not applied.
     */
    private void showProgressDialog(String title, String message) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
            this.progressDialog.setTitle(title);
            this.progressDialog.setMessage(message);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // The toast names what was dropped. Both an SMS and a call pending gives the
                    // SMS-and-call text. Only an SMS gives the SMS text. Every other case,
                    // including neither pending, gives the call text.
                    if (pendingSms != null && postponedNumber != null) {
                        ((MobileVoipApplication) getApplication()).userAccountHandler
                                .showToast(getResources()
                                        .getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall),
                                        Toast.LENGTH_LONG, Gravity.CENTER);
                    } else if (pendingSms != null && postponedNumber == null) {
                        ((MobileVoipApplication) getApplication()).userAccountHandler
                                .showToast(getResources()
                                        .getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS),
                                        Toast.LENGTH_LONG, Gravity.CENTER);
                    } else {
                        ((MobileVoipApplication) getApplication()).userAccountHandler
                                .showToast(getResources()
                                        .getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall),
                                        Toast.LENGTH_LONG, Gravity.CENTER);
                    }

                    // Clearing postponedNumber stops the CURRENT_USER_STATE_CHANGED listener from
                    // placing the call after a later login.
                    pendingSms = null;
                    postponedNumber = null;
                    progressDialog = null;
                }
            });

            this.progressDialog.show();
        }

        // Covers an existing dialog that is no longer showing. The message is then replaced in
        // either case.
        if (!this.progressDialog.isShowing()) this.progressDialog.show();
        this.progressDialog.setMessage(message);
    }

    /**
     * Place the phone call
     */
    private void placeCall(String phoneNumber) {
        // The number is written to this activity's private preferences under "nr" before dialling,
        // whatever call type is saved. commit writes synchronously.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        int callType = CallTypeMenu.savedCallType(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("nr", phoneNumber);
        editor.commit();

        // VoIP goes through startCall; call-back and local-access both go through
        // CallController.placeCall. Any other saved type places no call, but the number is still
        // stored.
        switch (callType) {
            case R.id.fab_voip_type:
                this.startCall(callType, phoneNumber, null);
                break;
            case R.id.fab_call_back_type:
                CallController.getInstance().placeCall("Posponed", callType, phoneNumber, "", this);
                break;
            case R.id.fab_local_access_type:
                CallController.getInstance().placeCall(
                        "Posponed",
                        callType,
                        phoneNumber,
                        "",
                        this
                );
                break;
        }
    }

    /**
     * Start the call if user is logged on. If not, then postpone the call.
     */
    private void startCallWhenReady(String phoneNumber) {
        // LoggedOn dials at once. LoggedOff and LoggedOnFailed postpone only when the CallVoip
        // permission is granted; otherwise a short cancel toast is shown. NoInternet and every
        // other state postpone. If the application or its account handler is missing, the error is
        // logged and the call is postponed as well.
        if(this.getApplication() != null &&  ((MobileVoipApplication) this.getApplication()).userAccountHandler != null) {
            switch (((MobileVoipApplication) this.getApplication()).userAccountHandler.getUserState()) {
                case LoggedOn:
                    // instant start call, user is already logged in
                    this.placeCall(phoneNumber);
                    break;
                case LoggedOff:
                case LoggedOnFailed:
                    if (((MobileVoipApplication) this.getApplication()).userAccountHandler.hasPermission(DialogBuilder.ContactsOption.CallVoip)) {
                        this.postponeCall(phoneNumber);
                    } else {

                        ((MobileVoipApplication) this.getApplication()).userAccountHandler
                                .showToast(getResources()
                                                .getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall),
                                        Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    break;
                case NoInternet:
                    ((MobileVoipApplication) this.getApplication()).userAccountHandler.hasPermission(DialogBuilder.ContactsOption.CallVoip);
                    this.postponeCall(phoneNumber);
                    break;
                default:
                    // postpone call, wait for user logged on
                    this.postponeCall(phoneNumber);
                    break;
            }
        }else {
            String errorSms = String.format(Locale.US,
                    "[%s] >>>>>>>>  Could not retreive user status <<<<<<<<<<", this.getClass().getName());
            Logger.error("ACTIVITY", errorSms);
            this.postponeCall(phoneNumber);
        }
    }

    /**
     * Runs under CLock. The dialog message is built from a string resource with appName and the
     * number as its two format arguments. The number is stored after the dialog is shown, and the
     * user-state listener later reads it through hasPostponedNumber.
     */
    private void postponeCall(String phoneNumber) {
        CLock.getInstance().myLock();
        try {
            TraceLog.debug(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);
            this.showProgressDialog(
                    this.getResources()
                            .getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle),
                    String.format(Locale.US, this.getResources()
                                    .getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage),
                            this.appName,
                            phoneNumber
                    ));

            this.postponedNumber = phoneNumber;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Update the menu item 'active calls'
     */
    private void updateActiveCallsMenu(Menu menu) {
        // Shows the action-bar counter only when the call count is not zero. Example: count 2
        // makes the layout, text and icon visible with text "2", and a tap opens the call screen.
        // Count 0 hides all three and disables the menu item. If the item has no action layout,
        // nothing changes. A null menu only logs a warning.
        Logger.debug("ACTIVITY", "Setting menu active calls");
        String tokencountValue = Integer.toString(CallController.getInstance().getActiveCallCount());
        Logger.debug("ACTIVITY", " - Value: "+tokencountValue);

        boolean chiffreVisible = true;
        // Integer.toString never yields null or empty text, so in practice only a count of 0 hides
        // the item.
        if ((tokencountValue==null) || (tokencountValue.isEmpty()) || (tokencountValue.equalsIgnoreCase("0"))) {
            chiffreVisible = false;
        }

        if (menu!=null) {

            MenuItem activecallsMenuItem = menu.findItem(R.id.item_active_call);
            RelativeLayout acLayout = (RelativeLayout) activecallsMenuItem.getActionView();
            if (acLayout!=null) {
                ImageView img = (ImageView) acLayout.findViewById(R.id.actionbar_notifcation_imageview);
                TextView textview = (TextView) acLayout.findViewById(R.id.actionbar_notifcation_textview);
                textview.setText(tokencountValue);

                if (chiffreVisible) {
                    acLayout.setVisibility(View.VISIBLE);
                    // The click listener is attached only in the visible case.
                    acLayout.setOnClickListener(this.activeCallListener);
                    textview.setVisibility(View.VISIBLE);
                    img.setVisibility(View.VISIBLE);
                }
                else {
                    acLayout.setVisibility(View.GONE);
                    textview.setVisibility(View.GONE);
                    img.setVisibility(View.GONE);
                }

                activecallsMenuItem.setVisible(chiffreVisible);
                activecallsMenuItem.setEnabled(chiffreVisible);
            }

        } else TraceLog.warning("updateActiveCalls skipped, MENU is not yet created?");
    }

    /**
     * The balance item is first made visible and enabled. When logged on, it shows the balance
     * text in the low or normal colour, hides the login icon, and shows the text only with the
     * show_balance permission. Otherwise the text is cleared and hidden. If the login fragment is
     * present, the whole item is hidden; if not, the login icon appears. A tap runs
     * balanceClickListener.
     */
    private void updateBalanceMenu(Menu menu) {
        Logger.debug("ACTIVITY", "Setting menu balance");

        if (menu!=null) {
            MenuItem balanceMenuItem = menu.findItem(R.id.item_action_balance);
            balanceMenuItem.setVisible(true);
            balanceMenuItem.setEnabled(true);

            RelativeLayout bdLayout = (RelativeLayout) balanceMenuItem.getActionView();
            if (bdLayout!=null) {
                TextView textview = (TextView) bdLayout.findViewById(R.id.actionbar_balance);
                ImageView loginImg = (ImageView) bdLayout.findViewById(R.id.actionbar_login);

                bdLayout.setOnClickListener(this.balanceClickListener);

                if(((MobileVoipApplication) getApplication()).userAccountHandler.getUserState() ==  IUserAccount.UserState.LoggedOn)
                {
                    AppUserControl appUserControl = ((MobileVoipApplication) getApplication()).userAccountHandler;
                    // for refreshing the balance information
                    if (appUserControl.getBalanceInfo().balance != null) {
                        textview.setText(appUserControl.getBalanceInfo().balance);
                    } else {
                        textview.setText("");
                    }

                    if (appUserControl.getBalanceInfo().lowBalance) {
                        textview.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.BalanceLow));
                    }
                    else
                        {textview.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.Balance));}

                    loginImg.setVisibility(View.GONE);
                    if (getMobileVoipApplication().notificationHandler.isAllowed(PermissionDefs.Permission.show_balance))
                        textview.setVisibility(View.VISIBLE);
                    else
                        textview.setVisibility(View.GONE);
                }
                else
                {
                    // The lookup works because displaySlideView and the nav_login drawer item both
                    // add the fragment with its class name as the tag.
                    Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LoginDetailsFragment.class.getName());
                    textview.setText("");
                    textview.setVisibility(View.GONE);

                    if(loginFragment != null)
                    {
                        loginImg.setVisibility(View.GONE);
                        balanceMenuItem.setVisible(false);
                    }
                    else
                    {
                        loginImg.setVisibility(View.VISIBLE);
                    }
                }

            }

        } else TraceLog.warning("updateBalanceInfo skipped, MENU is not yet created?");
    }

    /**
     * Fills the drawer header under CLock. The version is always set from the package info,
     * prefixed with "v". With clear set, it writes the not-logged-on text and blanks the label and
     * balance. Otherwise it copies user name, label and balance from the account handler. A null
     * view skips everything.
     */
    @SuppressLint("SetTextI18n")
    private void updateHeaderView(View view, boolean clear)
    {
        String logText = String.format(Locale.US,
                "[updateHeaderView] clear: %s", Boolean.toString(clear));
        Logger.debug("MAINACTIVITY", logText);

        CLock.getInstance().myLock();

        try
        {
            if (view != null)
            {
                TextView name = (TextView) this.headerView.findViewById(R.id.name);
                TextView label = (TextView) this.headerView.findViewById(R.id.label);
                TextView balance = (TextView) this.headerView.findViewById(R.id.balance);
                TextView version = (TextView) this.headerView.findViewById(R.id.version);

                AppUserControl appUserControl = ((MobileVoipApplication) this.getApplication()).userAccountHandler;
                try
                {
                    // retrieve current version
                    PackageManager manager = this.getPackageManager();
                    // Flags 0 requests the basic package info. NameNotFoundException is only
                    // printed, leaving the version text as it was.
                    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                    String versionName = info.versionName;

                    // An empty version name leaves the previous text in place.
                    if (!versionName.isEmpty())
                    {
                        version.setText("v" + versionName);
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                // Hide label for yourdialer and callmi
                if ((this.getMobileVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer) ||
                        (this.getMobileVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi ))
                    label.setVisibility(View.INVISIBLE);

                if (clear)
                {
                    // not logged on, clear view
                    name.setText(this.getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
                    label.setText("");
                    balance.setText("");
                }
                else
                {
                    // for refreshing the user information
                    String userName = appUserControl.getUserName();
                    // A null user name or label leaves the previously shown text unchanged.
                    if (userName != null)
                        name.setText(userName);

                    String labelName = appUserControl.getLabelName();
                    if(labelName!=null) {
                        label.setText(appUserControl.getLabelName());
                    }
                    // for refreshing the balance information
                    if (appUserControl.getBalanceInfo().balance != null)
                    {
                        balance.setText(appUserControl.getBalanceInfo().balance);
                    }
                    else
                    {
                        balance.setText("");
                    }

                    // The colour follows the lowBalance flag, using the same two colours as the
                    // action-bar balance.
                    if (appUserControl.getBalanceInfo().lowBalance)
                    {
                        balance.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.BalanceLow));
                    }
                    else
                    {
                        balance.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.Balance));
                    }
                }
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Handles the current state of the buy credit request.
     */
    public void requestBuyCredit(){
        // Handles each purchase state once. Nothing happens if the state is already acknowledged,
        // busy or cancelled. Otherwise it is handled and then acknowledged, so a repeated
        // BUY_CREDIT_UPDATE broadcast does not show it again. A missing purchase state does
        // nothing.
        CLock.getInstance().myLock();
        try {
            MobileApplication mobileApplication = (MobileVoipApplication)this.getApplication();

            DialogBuilder.PurchaseState requestResult = mobileApplication.userAccountHandler.getInAppPurchase();

            if (requestResult!=null) {
                TraceLog.debug(this, "[MainActivity] buyCreditRequest state = %s", requestResult.getState().name());

                if (!requestResult.isStateAcknowledged() && !requestResult.isBusy() && !requestResult.isCancelled()) {
                    // When in-app billing is not possible, the buy-credit website opens instead.
                    // If the label name is non-empty, it is inserted into the message shown with
                    // it.
                    if (requestResult.isInAppBillingNotPossible()) {
                        // open the buy credit website
                        AppUserControl appUserControl = ((MobileVoipApplication) this.getApplication()).userAccountHandler;

                        if(appUserControl.getLabelName() != null && !appUserControl.getLabelName().isEmpty()) {
                            String debugText = String.format(Locale.US,
                                    getBaseContext().getResources().getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), appUserControl.getLabelName());
                            mobileApplication.userAccountHandler.openWebsiteWithMessage(
                                    debugText);
                        }
                        else mobileApplication.userAccountHandler.openWebsite();

                    } else {
                        // Only Error and PurchaseFailed set a title and message. PurchaseOk shows
                        // its own notification dialog and then falls through to default.
                        String alertMsg;
                        String alertTitle;
                        String alertPositiveButton = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
                        String alertNegativeButton = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);

                        switch (requestResult.getState()) {
                            case Error:
                                alertTitle = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
                                alertMsg = requestResult.getErrorText();
                                break;
                            case PurchaseFailed:
                                alertTitle = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
                                alertMsg = requestResult.getErrorText();
                                break;
                            case PurchaseOk:
                                mobileApplication.userAccountHandler.showAlertDialog(
                                        this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
                                        this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
                                        new DialogBuilder.DialogBuilderButtons.DialogButton(alertPositiveButton, null),
                                        null
                                );
                                // no follow-up dialog
                            default:
                                // Reached for PurchaseOk by fall-through and for every other
                                // state. A null title suppresses the second dialog below.
                                alertTitle = null;
                                alertMsg = null;
                                break;
                        }

                        if (alertTitle != null) {
                            // error or failure -> offer to buy credit on the website
                            String buyCreditMsg = alertMsg + " " + this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);
                            mobileApplication.userAccountHandler.showAlertDialog(
                                    alertTitle,
                                    buyCreditMsg,
                                    new DialogBuilder.DialogBuilderButtons.DialogButton(alertPositiveButton,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((MobileVoipApplication) getApplication()).userAccountHandler.openWebsite();
                                                }
                                            }),
                                    new DialogBuilder.DialogBuilderButtons.DialogButton(alertNegativeButton, null)
                            );
                        }
                    }

                    // Acknowledged even when no dialog was shown, for example for a PurchaseOk or
                    // default state.
                    requestResult.acknowledgeState();
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Method for decoding the string, removes %XY chars before processing and analysing the intent.
     *
     * @param startUrl URL encoded string
     * @return Decoded string, or null when decoding failed.
     */
    protected String decodeUrl(String startUrl)
    {
        // URLDecoder turns a plus sign into a space, so plus signs are escaped as %2B first and
        // survive decoding. Example: "tel:+12%2034" gives "tel:+12 34". A malformed escape such as
        // "%zz" raises IllegalArgumentException, which is logged and yields null. startUrl must
        // not be null, because replace is called on it.
        String returnString = null;

        try
        {
            // decode the string, to remove %, e.g. convert %20 into a ' '; a plain '+' stays a '+'
            returnString = URLDecoder.decode(startUrl.replace("+", "%2B"), "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException ex)
        {
            Logger.warn("ACTIVITY", "checkStartCallIntent - Caught: %s", ex);
        }

        return returnString;
    }

    /**
     * Adds the fragment for itemClass with its class name as the tag. A false result from
     * showFragment is only logged.
     */
    public void displaySlideView(Class<?> itemClass)
    {
        Logger.debug("MAINACTIVITY", "[displaySlideView] item: " + itemClass.getName());
        if (!showFragment(itemClass, this.drawerLayout, null, itemClass.getName(), null))
        {
            Logger.debug("MAINACTIVITY", "[displaySlideView] item: " + itemClass.getName() + " not found!");
        }
    }

    /**
     * Only hides the last alert dialog when it was opened for a login or register push notification.
     */
    @Override
    public void cancelAlertDialog()
    {
        String viewTypeExtra = this.getIntent().getStringExtra("ViewType");
        PushNotificationViewType unknownType = PushNotificationViewType.Unknown;
        Logger.info("PUSH", "[" + this.getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog -> viewType: " + viewTypeExtra);
        // The "ViewType" extra is a decimal string. If it is absent, the type is Unknown and the
        // dialog stays open. Non-numeric text makes Integer.parseInt throw NumberFormatException,
        // which is not caught here.
        PushNotificationViewType viewType = viewTypeExtra != null
                ? PushNotificationViewType.fromInt(Integer.parseInt(viewTypeExtra)) : unknownType;
        switch (viewType)
        {
            case Login:
            case Register:
                super.cancelAlertDialog();
                break;
            default:
                break;
        }
    }

    protected void initSlideMenu()
    {
        Logger.debug("MAINACTIVITY", "[initSlideMenu]");
        // This activity is registered as the drawer item listener whether or not an action bar
        // exists. The header, toggle and badge are set up only when both the action bar and the
        // drawer layout are found.
        this.drawerLayout = (KeyboardDrawerLayout) findViewById(R.id.drawer_layout);
        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            DrawerLayout layout = this.drawerLayout;
            if (layout != null)
            {
                layout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                this.headerView = this.navigationView.getHeaderView(0);
                // The first fill uses the current account data. updateUserState switches the
                // header to the cleared form when the user is not LoggedOn.
                this.updateHeaderView(this.headerView, false);
                Logger.debug("MAINACTIVITY", "Setting initial drawer");
                this.drawerToggle = new DrawerToggle(this, this.drawerLayout, R.string.hello, R.string.app_name);
                if (this.drawerToggle != null)
                {
                    Logger.debug("MAINACTIVITY", "mDrawerToggle created, setup badge");
                    this.drawerToggle.setBadgeColor(ContextCompat.getColor(this.getBaseContext(), R.color.PushInboxBadgeColor));
                    // The badge starts disabled. updateBadgeCount enables it for a positive
                    // counter.
                    this.drawerToggle.setBadgeEnabled(false);
                    this.drawerLayout.addDrawerListener(this.drawerToggle);
                    this.drawerToggle.syncState();
                }
                this.drawerLayout.requestLayout();
            }
        }
    }

    /**
     * Does nothing without the ForgotPassword permission. One fixed app name, compared ignoring
     * case, selects its own page; every other name, including null, gets the default page. A
     * missing handler or a failed start shows a long toast.
     */
    public void openForgotPassword()
    {
        if (getMobileVoipApplication().userAccountHandler.hasPermission(DialogBuilder.ContactsOption.ForgotPassword))
        {
            String name = this.appName;
            Intent intent;
            if (name != null && name.equalsIgnoreCase("mobicalls"))
            {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.alpha-dialer.example/mobile/retrieve_password"));
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.beta-phone.example/mobile/forgotpassword/index.php"));
            }
            if (canHandleIntent(this, intent))
            {
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    getMobileVoipApplication().userAccountHandler.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
            }
            else
            {
                getMobileVoipApplication().userAccountHandler.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
    }

    /**
     * Follows the same steps as openForgotPassword, gated on the ForgotUsername permission and
     * using the username page for the one matched app name.
     */
    public void openForgotUsername()
    {
        if (getMobileVoipApplication().userAccountHandler.hasPermission(DialogBuilder.ContactsOption.ForgotUsername))
        {
            String name = this.appName;
            Intent intent;
            if (name != null && name.equalsIgnoreCase("mobicalls"))
            {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.alpha-dialer.example/mobile/retrieve_username"));
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.beta-phone.example/mobile/forgotpassword/index.php"));
            }
            if (canHandleIntent(this, intent))
            {
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    getMobileVoipApplication().userAccountHandler.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
            }
            else
            {
                getMobileVoipApplication().userAccountHandler.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
    }

    /**
     * Registers the broadcast receivers of this activity.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // The base class's receivers are registered first. Each listener below is keyed by a
        // broadcast id string and must match the id used by whoever sends that broadcast.
        super.registerBroadcastReceivers(subscription);
        // Captured so the details-view listener can pass this activity to showDetailsView.
        final MainActivity activity = this;

        subscription.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        showDetailsView((BaseActivity) activity, intent);
                    }
                });

        subscription.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        // Acts only when the balance flag extra is true. invalidateOptionsMenu
                        // makes the framework rebuild the menu through onCreateOptionsMenu, which
                        // refreshes both action-bar items.
                        if (intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false)) {
                            CLock.getInstance().myLock();
                            try {
                                invalidateOptionsMenu();
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        // A missing extra counts as 0 active calls.
                        int activeCalls = intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);
                        if (activeCalls > 0) {
                            hasActiveCalls = true;
                        } else {
                            hasActiveCalls = false;
                        }
                        CLock.getInstance().myLock();
                        try {
                            invalidateOptionsMenu();
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }
                });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        requestBuyCredit();
                    }
                });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        // The menu is refreshed first. Then, if the user is now LoggedOn and a
                        // postponed number exists, the call is placed. This is the only place in
                        // this class where startPostponedCall runs.
                        CLock.getInstance().myLock();
                        try {
                            invalidateOptionsMenu();
                        } finally {
                            CLock.getInstance().myUnlock();
                        }

                        if (((MobileVoipApplication) getApplication()).userAccountHandler.getUserState() ==  IUserAccount.UserState.LoggedOn) {
                            loggedOn = true;
                            if (hasPostponedNumber()) {
                                // Inside this anonymous listener, this.getClass() names the
                                // listener class rather than MainActivity.
                                Logger.notice("ACTIVITY", "["+this.getClass().getName()+"] receive - Starting postponed call after user logged on");
                                startPostponedCall();
                            }
                        }
                        else {
                            loggedOn = false;
                        }
                    }
                });


        /** Broadcast when LoggedOn state define */
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        CLock.getInstance().myLock();
                        TraceLog.enter();
                        try {
                            // A missing extra is read as -1 before parsing. The parsed state is
                            // applied to the drawer while CLock is held.
                            IUserAccount.UserState currentUserState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
                            updateUserState(currentUserState);
                        } finally {
                            TraceLog.exit();
                            CLock.getInstance().myUnlock();
                        }
                    }
                });


        /**
         * Update balance view on drawer header.
         */
        subscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {
                        // Acts only when the flag extra is true and the header exists. Balance
                        // text longer than one character is shown in the low or normal colour, so
                        // "5" is cleared while "5.00" is shown. Visibility then follows the
                        // show_balance permission.
                        if (intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false)) {
                            CLock.getInstance().myLock();
                            try{
                                if (headerView != null) {
                                    TextView balance = (TextView) headerView.findViewById(R.id.balance);

                                    String balanceInfo = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");
                                    if (balance != null) {
                                        if (balanceInfo.length() > 1) {
                                            balance.setText(balanceInfo);
                                            if (getMobileVoipApplication().userAccountHandler.getBalanceInfo().lowBalance)
                                            {
                                                balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                                            }
                                            else {
                                                balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                                            }

                                        } else {
                                            balance.setText("");
                                        }

                                        if (getMobileVoipApplication().notificationHandler.isAllowed(PermissionDefs.Permission.show_balance))
                                            balance.setVisibility(View.VISIBLE);
                                        else
                                            balance.setVisibility(View.GONE);
                                    }
                                }
                            }finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                });
        subscription.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent intent) {

                        // The caller-id fragment replaces whatever is in the main pane. It is
                        // added to the back stack under its class name, so Back returns to the
                        // previous fragment.
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        BaseFragment fragment = BaseFragment.getFragmentById(CallerIdFragment.getLayoutIds());

                        transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
                        transaction.addToBackStack(fragment.getClass().getName());
                        transaction.commit();

                    }
                });
    }

    /**
     * Updates the notification badge on the drawer toggle and in the navigation menu.
     */
    public void updateBadgeCount(int counter)
    {
        // The counter is stored before the permission check, so a later updateUserState can
        // reapply it even if it is not shown now. Without the notifications permission nothing is
        // drawn. A positive counter enables the toggle badge and shows a bold count on the
        // notifications item; zero or a negative counter hides both.
        String logText = String.format(Locale.US,
                "[updateBadgeCount] counter: %d", counter);
        badgeCount = counter;

        Logger.debug("MAINACTIVITY", logText);

        // Check whether notification is enabled or not
        if(!getMobileVoipApplication().notificationHandler.isAllowed(PermissionDefs.Permission.notifications))
            return;

        if (this.drawerToggle!=null)
        {
            if (counter > 0)
            {
                this.drawerToggle.setBadgeEnabled(true);
                this.drawerToggle.setBadgeText(Integer.toString(counter));
            }
            else
            {
                this.drawerToggle.setBadgeEnabled(false);
            }
        }
        else
            Logger.debug("MAINACTIVITY", "mDrawerToggle not created yet -> Skip update, count: "+counter);

        // Requires initSlideMenu to have run and the notifications item to have a TextView as its
        // action view.
        TextView view = (TextView) this.navigationView.getMenu().findItem(R.id.nav_notifications).getActionView();

        if (counter > 0)
        {
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTypeface(null, Typeface.BOLD);
            view.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.PushInboxBadgeColor));
            view.setText(Integer.toString(counter));
            view.setVisibility(View.VISIBLE);
        }
        else
        {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every branch, including unknown ids, ends by closing the drawer and returning true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        Logger.debug("MAINACTIVITY", "[onNavigationItemSelected]");

        switch (item.getItemId())
        {
            case R.id.nav_home:
            {
                // click on the home entry, pop the backstack (go to fragment)
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0)
                {
                    // POP_BACK_STACK_INCLUSIVE with a null name pops every entry synchronously,
                    // returning to the root fragment.
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                // and also pop all backstacks of possible tabs...
                for (Fragment fragment : fm.getFragments())
                {
                    FragmentManager fmTab = fragment.getChildFragmentManager();
                    if (fmTab.getBackStackEntryCount() > 0)
                    {
                        fmTab.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            }
            break;
            case R.id.nav_login:
            {
                // show login screen
                showFragment(LoginDetailsFragment.class, this.drawerLayout, null, LoginDetailsFragment.class.getName(), null);
            }
            break;
            case R.id.nav_logout:
            {
                // log out at telephone app backend
                getMobileVoipApplication().userAccountHandler.signOut();

                // and clear call history
                this.refreshHistory();
            }
            break;
            case R.id.nav_credit:
            {
                // start in-app purchase
                getMobileVoipApplication().userAccountHandler.startInAppPurchase();
            }
            break;
            case R.id.nav_notifications:
            {
                // fetch push messages and show the notibox
                openNotibox();
                showFragment(NotiboxFragment.class, this.drawerLayout, null, NotiboxFragment.class.getName(), null);
            }
            break;
            case R.id.nav_privacy_policy:
            {
                // Passes the app_name resource, not the appName field, which holds the
                // R.string.hello value.
                openPrivacyPolicy(getString(R.string.app_name));
            }
            break;
            default:
            break;
        }

        // close drawer
        this.drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * If the drawer is open, Back only closes it. Otherwise normal back handling runs; if exactly
     * one fragment remains afterwards, its title is restored to the action bar and the page is
     * refreshed. That fragment must be a BaseFragment for the cast.
     */
    @Override
    public void onBackPressed() {
        Logger.debug("MAINACTIVITY", "[onBackPressed]");

        // close an open drawer first
        if ((this.drawerLayout != null) && (this.drawerLayout.isDrawerOpen(Gravity.START)))
        {
            this.drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        super.onBackPressed();

        // Update back title when the user press back button from other fragment to base fragment
        if (getSupportFragmentManager().getFragments().size() == 1) {
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().getFragments().get(0);
            getSupportActionBar().setTitle(fragment.mTitle);
            fragment.refreshPage(true);
            Logger.debug("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : "+fragment.mTitle);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // instance and appName are set before anything else, because handleStartIntent may
        // postpone a call and showProgressDialog formats its message with appName.
        instance = this;
        this.badgeCount = 0;
        this.appName = this.getResources().getString(R.string.hello);

        Logger.debug("MAINACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onCreate()  <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        ((MobileApplication) (this.getApplication())).startServices();

        // set layout by inflating main activity;
        this.setContentView(R.layout.activity_main);

        if (isMainPaneEmpty()) {
            // The launch intent is handled only when the main pane is empty. A started call or a
            // stored SMS request comes from here.
            handleStartIntent(this.getIntent()); //initialisation, handle startup intent
        }
        // The drawer must exist before dumpLogs sets up the bottom navigation and openPendingSms
        // navigates to the messages tab.
        this.initSlideMenu();
        this.dumpLogs();
        this.openPendingSms();
        // Check for 'activecall'
        if (this.getIntent().getBooleanExtra("activecall", false))
        {
            Logger.info("CALL", "Restoring active call");
            // The "activecall" extra switches to the active call screen through a broadcast.
            this.broadcastSwitchView(ActiveCallFragment.class, null, null, true);
        }
        Logger.info("ACTIVITY", "["+this.getClass().getName()+"] > onCreate: used heap memory: "+ getMemoryInfo());
    }

    /**
     * Create the option menu. Inflate the menu; this adds items to the action bar if it is present.
     *
     * @return always true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Both menu resources are inflated on every call, including each rebuild after
        // invalidateOptionsMenu. The two items are then updated under CLock and the method returns
        // true.
        Logger.debug("ACTIVITY", "Setting menu");
        this.getMenuInflater().inflate(R.menu.active_calls, menu);
        this.getMenuInflater().inflate(R.menu.balance, menu);
        // change in active call, always update active calls
        CLock.getInstance().myLock();
        try {
            updateActiveCallsMenu(menu);
            updateBalanceMenu(menu);
        } finally {
            CLock.getInstance().myUnlock();
        }
        return true;
    }


    @Override
    protected void onDestroy()
    {
        Logger.info("ACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onDestroy() <<<<<<<<<<");
        super.onDestroy();
    }

    /**
     * Shows or hides the main pane of the fragment under a detail. A nested child uses its parent.
     * A top-level child uses the second-to-last fragment in the activity's manager; with fragments
     * [Home, Detail], that is Home. With an empty back stack or at most one fragment, nothing
     * happens. The chosen parent must be a BaseFragment.
     */
    @Override
    public void onDetailChanged(Boolean hide, BaseFragment child) {
        if (child != null) {
            Fragment parent = child.getParentFragment();
            if (parent == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() <= 0 || fm.getFragments().size() <= 1) {
                    return;
                }
                List<Fragment> fragments = fm.getFragments();
                parent = fragments.get(fragments.size() - 2);
            }
            if (hide) {
                ((BaseFragment) parent).hideMainPane();
            } else {
                ((BaseFragment) parent).showMainPane();
            }
        }
    }

    /**
     * Picks the manager for the detail pane. With no tabClass, the current fragment's own children
     * are used; otherwise the children of its nearest ancestor of exactly that class. If no such
     * ancestor exists, or the activity is finishing, nothing is shown. Errors from popping or
     * committing are logged, not thrown.
     */
    @Override
    public void onDisplayDetailFragment(Bundle args, BaseFragment currentFrag, BaseFragment detailFrag, Class<?> tabClass, Boolean replaceFlag) {
        FragmentManager fm = null;
        if (!this.isFinishing()) {
            if (tabClass == null) {
                // while in nested fragment
                fm = currentFrag.getChildFragmentManager();
            } else {
                Fragment parentFragment = findParentFragmentOfClass(currentFrag, tabClass);
                if (parentFragment != null) {
                    fm = parentFragment.getChildFragmentManager();
                }
            }

            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (args != null) {
                    detailFrag.setArguments(args);
                }

                // Always replace detail pane if same fragment
                if (replaceFlag && fm.findFragmentByTag(detailFrag.getClass().getName()) != null) {
                    try {
                        // popBackStack is queued rather than immediate, and it is queued before
                        // the commit below, so the existing same-class detail is popped before the
                        // new replace runs.
                        fm.popBackStack();
                    } catch (Exception ex) {
                        String debugText = String.format(Locale.US,
                                "Error: %s", ex.getMessage());
                        Logger.error("MAIN", debugText);
                    }
                }

                try {
                    ft.replace(R.id.detail_pane, detailFrag, detailFrag.getClass().getName());
                    ft.addToBackStack(detailFrag.getTag());
                    ft.commit();
                } catch (Exception ex2) {
                    String debugText = String.format(Locale.US,
                            "Error: %s", ex2.getMessage());
                    Logger.error("MAIN", debugText);
                }
            }
        }
    }

    /**
     * setIntent runs first so later getIntent calls see the new extras, for example in
     * checkForDelayedNotifications and cancelAlertDialog. Unlike onCreate, the intent is handled
     * without checking whether the main pane is empty.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Logger.notice("ACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
        this.setIntent(intent);
        handleStartIntent(intent);
        this.openPendingSms();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.debug("MAINACTIVITY", "[onOptionsItemSelected]");

        // The drawer toggle gets first chance at the item, which covers the home icon opening the
        // drawer.
        if (this.drawerToggle!=null)
        {
            // Pass the event to ActionBarDrawerToggle, if it returns
            // true, then it has handled the app icon touch event
            if (this.drawerToggle.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        // Handle your other action bar items...
        return super.onOptionsItemSelected(item);
    }

    /** Called when user leaves this activity */
    @Override
    protected void onPause()
    {
        // onResume sets currentActivity back to this activity.
        Logger.info("ACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onPause() <<<<<<<<<<");
        currentActivity = null;
        sharedActivity = this;
        super.onPause();
    }

    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // The toggle is synced again here, after any saved state has been restored, so its icon
        // matches the restored drawer.
        Logger.debug("DRAWERACTIVITY", "[onPostCreate]");
        super.onPostCreate(savedInstanceState);

        if (this.drawerToggle!=null)
            this.drawerToggle.syncState();
    }

    @Override
    protected void onRestart()
    {
        Logger.info("ACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onRestart() <<<<<<<<<<");
        super.onRestart();
    }

    /**
     * Override to restore our activity from an intermediate save state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Reads the keys written by onSaveInstanceState. The restored mUserState is the state at
        // save time, so onResume calls updateUserState only if the state changed since then. A
        // null bundle resets both values.
        if (savedInstanceState != null)
        {
            this.mPermissionsChecked = savedInstanceState.getBoolean("PermissionsChecked", false);
            this.mUserState = IUserAccount.UserState.parse(savedInstanceState.getInt("CurrentUserState", -1));
        }
        else
        {
            this.mPermissionsChecked = false;
            this.mUserState = IUserAccount.UserState.Unknown;
        }

        String actionText = String.format(Locale.US,
                "[%s] >>>>>>>>  onRestoreInstanceState() <<<<<<<<<< mPermissionsChecked: %s, mUserState: %s",
                this.getClass().getName(),
                Boolean.toString(this.mPermissionsChecked),
                this.mUserState);
        Logger.debug("MAINACTIVITY", actionText);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        Logger.debug("MAINACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onResume() <<<<<<<<<<");

        // Finishes the splash and permissions activities if they are still recorded. All later
        // work depends on headerView: the balance refresh, the push-message request, the
        // user-state check, and either a delayed notification check or a reconnect. super.onResume
        // runs last.
        currentActivity = this;
        SplashScreenActivity splange = SplashScreenActivity.current;
        if (splange != null)
        {
            splange.finish();
        }
        PermissionsActivity permissionsActivity = PermissionsActivity.current;
        if (permissionsActivity != null)
        {
            permissionsActivity.finish();
        }


        // refresh the drawer header
        if (headerView!=null)
        {
            Logger.debug("MAINACTIVITY", "[onResume] Setup balance");

            // Set balance
            TextView balance = (TextView) headerView.findViewById(R.id.balance);
            AppUserControl appUserControl = ((MobileVoipApplication) this.getApplication()).userAccountHandler;
            if (appUserControl.getBalanceInfo().balance!=null) {
                balance.setText(appUserControl.getBalanceInfo().balance);
            }
            else {
                balance.setText("");
            }

            // set the color for the balance based on credit amount
            if (appUserControl.getBalanceInfo().lowBalance) {
                balance.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.BalanceLow));
            }
            else {
                balance.setTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.Balance));
            }

            if (getMobileVoipApplication().notificationHandler.isAllowed(PermissionDefs.Permission.show_balance))
                balance.setVisibility(View.VISIBLE);
            else
                balance.setVisibility(View.GONE);

            Logger.debug("MAINACTIVITY", "[onResume] Get push messages");
            getMobileVoipApplication().contactsPlugin.requestPushMessages();
            //----------------------------------------------------
            // Check for new user state, if changed then update screen
            //----------------------------------------------------
            Logger.debug("MAINACTIVITY", "[onResume] Get user state: previous state: "+this.mUserState);
            CLock.getInstance().myLock();
            // updateUserState runs only when the handler's state differs from the one last
            // applied. Example: mUserState LoggedOff and handler LoggedOn switches the drawer to
            // the logged-on form.
            IUserAccount.UserState currentUserState = getMobileVoipApplication().userAccountHandler.getUserState();
            if (currentUserState != this.mUserState) {
                this.updateUserState(currentUserState);
            } else {
                Logger.debug("MAINACTIVITY", "[onResume] No need to update state: "+currentUserState);
            }
            CLock.getInstance().myUnlock();
            if(currentUserState != IUserAccount.UserState.NoInternet)
            {
                // After 1000 ms on the main looper, any push notification carried by the intent is
                // shown. This is skipped while there is no connection, where a fast reconnect is
                // started instead.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // delayed check for postponed push notifications
                        checkForDelayedNotifications();
                    }
                }, 1000L);
            }
            else
            {
                getMobileVoipApplication().userAccountHandler.showToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                getMobileVoipApplication().connectionHandler.fastReconnect();
            }
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The handler's current state is saved, not mUserState. onRestoreInstanceState reads it
        // back under the same key.
        IUserAccount.UserState currentUserState = ((MobileVoipApplication) this.getApplication()).userAccountHandler.getUserState();
        savedInstanceState.putInt("CurrentUserState", currentUserState.getId());
        savedInstanceState.putBoolean("PermissionsChecked", this.mPermissionsChecked);

        super.onSaveInstanceState(savedInstanceState);

        String debugText = String.format(Locale.US,
                "[%s] >>>>>>>>  onSaveInstanceState() <<<<<<<<<< currentUserState: %s",
                this.getClass().getName(),
                currentUserState);
        Logger.debug("MAINACTIVITY", debugText);
    }

    @Override
    protected void onStart()
    {
        Logger.info("ACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onStart() <<<<<<<<<< " +
                "( Title: " + this.getIntent().getStringExtra("Title") + " )");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Logger.info("ACTIVITY", "["+this.getClass().getName()+"] >>>>>>>>  onStop() <<<<<<<<<<");
        super.onStop();
    }

    /**
     * Passes the number to the first VerificationDetailFragment among the current fragment's
     * children and stops there. If there is none, nothing happens.
     */
    @Override
    public void onUpdateVerifiedNumber(BaseFragment currentFrag, UserAccount.PhoneNumberInfo phoneNumberInfo) {
        // sync the account 'my account' update with verify detail fragment
        List<Fragment> fragments = currentFrag.getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof VerificationDetailFragment) {
                    ((VerificationDetailFragment) fragment).updateEnteredPhoneNumber(phoneNumberInfo);
                    break;
                }
            }
        }
    }

    /**
     * Only a ContainerFragment can change the footer. Any other fragment type is logged as an
     * error, and null is ignored.
     */
    @Override
    public void onViewFooterVisibilityListener(BaseFragment baseFragment, int visibility) {
        if (baseFragment != null) {
            if (baseFragment instanceof ContainerFragment) {
                ((ContainerFragment) baseFragment).setFooterVisibility(visibility);
            } else {
                Logger.error("ACTIVITY", "onViewFooterVisibilityListener"
                        + " received '" + baseFragment.getClass().getName() + "' instead of '" + ContainerFragment.class.getName() + "'");
            }
        }
    }

    /**
     * Shows the push notification dialog at most once per intent. The "PushNotification" extra is
     * set to false afterwards, so a later onResume finds nothing to show.
     */
    @Override
    public void checkForDelayedNotifications() {
        // Handle Push Notification
        if (this.getIntent().getBooleanExtra("PushNotification", false)) {
            Logger.info("PUSH", "["+this.getClass().getName()+"] > checkForDelayedNotifications: Show Push Notification Dialog");
            getMobileVoipApplication().pushNotificationHandler.showPushNotificationDialog(this.getIntent());
            this.getIntent().putExtra("PushNotification", false);
        }
        else
        {
            Logger.info("PUSH", "["+this.getClass().getName()+"] > checkForDelayedNotifications: No postponed Notifications found");
        }
    }

    /**
     * Intentionally empty; container item changes need no action here.
     */
    @Override
    public void onContainerItemChanged(int position, BaseFragment fragment) {}
}
