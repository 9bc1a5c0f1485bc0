/*
 * Drives a login screen: it reads and cleans the typed credentials, hands them to the app
 * controller to start sign-in, and then reacts to user-state broadcasts by switching between the
 * login form and a "logging in" overlay with a frame-by-frame loader. In SipGo mode it also offers
 * a provider spinner, and a custom entry there exposes server, proxy and port fields. State
 * arrives through the two broadcast subscriptions while the fragment is visible, and through
 * onResume, which replays the controller's current state into onUserStateChanged. The
 * loginInProgress, animationTask, frameIndex and stored username/password fields are shared among
 * these paths. Controller calls and state handling are wrapped in CLock myLock/myUnlock pairs.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;

import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackFragment;
import app.callerid.RegistrationFragment;

import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.NoDefaultSpinner;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

public class LoginDetailsFragment extends BaseDetailFragment {

    /**
     * Only made visible in SipGo mode; its last entry is always the custom-server item appended by
     * fillSipProviderSpinner.
     */
    private NoDefaultSpinner providerSpinner;
    private RelativeLayout customServerLayout;
    private LinearLayout customServerMoreLayout;
    private ToggleButton pushToggle;

    private EditText sipServerField;
    private EditText proxyField;
    private EditText portField;

    private LinearLayout loginHolder;
    private LinearLayout loginLayout;
    private LinearLayout loggingInOverlay;
    private EditText usernameField;
    private EditText passwordField;

    private TextView loggingInText;

    private Button newUserButton;
    private Button forgotPasswordButton;
    private Button forgotUsernameButton;
    private Button diagnoseButton;
    private Button feedbackButton;
    private Button closeButton;
    private Button loginButton;

    private ImageView logoImage;
    private ImageView loginLogoImage;
    private ImageView loggingInLoader;

    private String brandName;

    /**
     * Set when the user presses Close on the overlay; while true, onResume skips its state
     * refresh. A LoggedOn or LoggedOnFailed state resets it.
     */
    private Boolean closedByUser = false;

    /**
     * True from a successful startSignIn until showLoginError sees LoggedOn, LoggedOnFailed or
     * NoInternet; it guards showLoggingIn and showLoginError and keeps the login form visible in
     * onUserStateChanged.
     */
    private boolean loginInProgress = false;
    /**
     * Recomputed on every onUserStateChanged call; true only when the state falls into that
     * switch's default branch, which then forces the login form to show.
     */
    private boolean unhandledState;

    /**
     * Index into loaderFrames of the frame on screen; advanceFrame wraps it to 0 once it passes
     * frameCount.
     */
    private int frameIndex = 0;
    /**
     * Highest frame index used, so 16 cycles through all 17 frames (0..16); set to 9 for the
     * mobicalls brand, which cycles 10 frames.
     */
    private int frameCount = 16;
    /**
     * Holds 17 drawable ids, filled in onCreateView; frameCount must stay at most 16 or
     * showLoaderFrame indexes past the end.
     */
    private int[] loaderFrames = new int[17];

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment, so
     * loader ticks run there.
     */
    private Handler handler = new Handler();

    /**
     * The pending loader tick, or null when none is scheduled; isAnimating and scheduleAnimation
     * both rely on this null check.
     */
    private Runnable animationTask = null;

    /**
     * Last credentials sent to the controller or filled in by setCredentials; attemptLogin
     * compares new input with them to decide whether the account must be set again.
     */
    private String username = "";
    private String password = "";

    public LoginDetailsFragment() {
        mTitle = "Login";
    }

    /**
     * Acts only while a login started by this fragment is in progress, so state broadcasts that
     * arrive otherwise show no popup. The error text and header come from intent extras, with
     * string resources used when they are missing or empty. LoggedOn, LoggedOnFailed and
     * NoInternet all end the in-progress phase and stop the loader. Any other state falls to the
     * default branch and changes nothing.
     */
    private void showLoginError(IUserAccount.UserState state, Intent intent) {

        if (loginInProgress) {

            String errorMessage = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
            String headerMessage = intent
                    .getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");

            if (headerMessage == null || headerMessage.isEmpty()) {

                headerMessage =
                        getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
            }

            switch (state) {

                case LoggedOn:
                    loginInProgress = false;
                    stopAnimation();
                    break;

                case LoggedOnFailed:

                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = getBaseResources()
                                        .getString(R.string.SettingsActivity_UpdatereportLoginResultFailed);
                    }

                    getApp().controller
                            .showPopupToast(headerMessage, errorMessage, 1, 17);
                    loginInProgress = false;
                    stopAnimation();
                    break;

                case NoInternet:

                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = getBaseResources()
                                .getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet);
                    }

                    getApp().controller
                            .showPopupToast(headerMessage, errorMessage, 1, 17);
                    loginInProgress = false;
                    stopAnimation();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Validates the typed credentials and starts sign-in, reusing the stored account when nothing
     * changed.
     */
    private void attemptLogin() {

        // When the controller disallows logging in, hasPermission explains why in a dialog and
        // nothing is stored.
        if (!getApp().controller.hasPermission(DialogBuilder.ContactsOption.LogIn)) {

            return;
        }

        // Newlines and tabs are stripped anywhere in the text, then the ends are trimmed; for
        // example "  al\tice\n" becomes "alice".
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        username = username.replaceAll("\n", "");
        username = username.replaceAll("\t", "");
        username = username.trim();
        password = password.replaceAll("\n", "");
        password = password.replaceAll("\t", "");
        password = password.trim();

        // The three checks pick one toast: both empty, username empty, or password empty; in each
        // case nothing is sent to the controller.
        if ((username == null || username.equalsIgnoreCase(""))
                && (password == null || password.equalsIgnoreCase(""))) {

            getApp().controller.showToast(
                    getBaseResources()
                            .getString(R.string.LogOn_CheckParametersAskForCredentials),
                    0, 17);
            return;
        }

        if (username == null || username.equalsIgnoreCase("")) {

            getApp().controller.showToast(
                    getBaseResources()
                            .getString(R.string.LogOn_CheckParametersAskForUsername),
                    0, 17);
            return;
        }

        if (password == null || password.equalsIgnoreCase("")) {

            getApp().controller.showToast(getBaseResources()
                            .getString(R.string.LogOn_CheckParametersAskForPassword),
                    0, 17);
            return;
        }

        // Same username (ignoring case) and exactly the same password as last time: skip
        // setUserAccount and only start sign-in again. For example, stored "Alice" and typed
        // "alice" with an unchanged password counts as a match.
        if (this.username == null || this.username.equalsIgnoreCase(username)) {

            if (this.password == null || this.password.compareTo(password) == 0) {

                // SipGo accounts are configured through loginWithSipGo, which uses the stored
                // fields; those equal the typed values on this path.
                if (getApp().controller.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
                    loginWithSipGo();
                    return;
                }

                CLock.getInstance().myLock();

                // A result of 0 from startSignIn is the only case treated as "started", so only
                // then does the overlay appear and loginInProgress become true.
                if (getApp().controller.startSignIn(username) == 0) {

                    // Indicate login in progress
                    showLoggingIn();
                }

                CLock.getInstance().myUnlock();

                return;
            }
        }

        // New credentials are stored before the controller call, so a repeat attempt with the same
        // input takes the shortcut above even if setUserAccount returned false.
        this.username = username;
        this.password = password;

        if (getApp().controller.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
            loginWithSipGo();
        } else {
            // Sign-in is started only when setUserAccount reports success; the empty strings and
            // -1 values are passed unchanged for the unused account fields.
            if (getApp().controller.setUserAccount(username, password, "", "", -1, "", -1)) {

                CLock.getInstance().myLock();

                if (getApp().controller.startSignIn(username) == 0) {

                    // Indicate login in progress
                    showLoggingIn();
                }

                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * Subscribes to two broadcast ids, and both forward to onUserStateChanged only while the
     * fragment is visible. State changes missed while hidden are picked up again by onResume.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

        // This listener does not take CLock itself; onUserStateChanged takes it.
        subscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER",
                new BroadcastHub.BroadcastListener() {

                    @Override
                    public void receive(Intent intent) {

                        if (isVisible()) {

                            onUserStateChanged(intent);
                        }
                    }
                });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
                new BroadcastHub.BroadcastListener() {

                    @Override
                    public void receive(Intent intent) {

                        // The lock is released in finally, so an exception while parsing or
                        // logging does not leave it held.
                        CLock.getInstance().myLock();
                        try {
                            final int userStateIndex = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
                            TraceLog.debug(this,
                                    "[SettingsActivity::onSetupReceivers] receive - BROADCASTID_CURRENT_USER_STATE triggered, state: %s(%d)",
                                    IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE",-1)).toUserFriendlyString(),
                                    userStateIndex);

                            if (isVisible()) {

                                onUserStateChanged(intent);
                            } else {

                                TraceLog.error(
                                        "SKIPPING BROADCASTID_CURRENT_USER_STATE UPDATE!!!!");
                            }

                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }
                });
    }

    /**
     * Layout resource inflated by onCreateView.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_login;
    }

    /**
     * Cancels any pending tick and parks frameIndex at frameCount, so the next advanceFrame wraps
     * to 0 and the loader restarts from its first frame.
     */
    private void stopAnimation() {

        handler.removeCallbacks(animationTask);
        frameIndex = frameCount;
        animationTask = null;
    }

    private void showLoaderFrame() {

        loggingInLoader.setImageResource(loaderFrames[frameIndex]);
    }

    /**
     * With frameCount 16, index 16 becomes 17, which is greater than 16, so it wraps to 0.
     */
    private void advanceFrame() {

        ++frameIndex;

        if (frameIndex > frameCount) {

            frameIndex = 0;
        }

        showLoaderFrame();
    }

    /**
     * Shows the next frame and queues another tick; scheduleAnimation ignores the call if a tick
     * is already pending, so repeated calls do not stack timers.
     */
    private void tickLoader() {

        advanceFrame();

        scheduleAnimation();
    }

    /**
     * Runs once per login attempt: the loginInProgress guard keeps a second successful startSignIn
     * from restarting the overlay. loginHolder may be absent from the layout, hence the null
     * check, while the overlay is expected to exist.
     */
    private void showLoggingIn() {

        if (!loginInProgress) {

            if (loginHolder != null) {

                loginHolder.setVisibility(View.GONE);
            }
            loggingInOverlay.setVisibility(View.VISIBLE);

            tickLoader();

            loginInProgress = true;
        }
    }

    /**
     * Hands the stored username and password to setSipUserAccount, either with the selected
     * provider name or with the custom server details. It does not itself start sign-in or show
     * the overlay.
     */
    private void loginWithSipGo() {
        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current visibility rather than always hiding it.
        in.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        String selectedProvider = (String) providerSpinner.getSelectedItem();
        int port = 0;
        // With no spinner selection, no account is configured.
        if (selectedProvider == null) {
            return;
        }
        // The custom entry is recognised by its display text, matched ignoring case against the
        // same resource string that fillSipProviderSpinner appends.
        if (selectedProvider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
            String sipServer = sipServerField.getText().toString();
            String proxy = proxyField.getText().toString();
            try {
                // For example "5060" gives 5060, while an empty or non-numeric field such as "abc"
                // leaves port at 0.
                port = Integer.parseInt(portField.getText().toString());
            } catch (NumberFormatException ex) {
                // port remains 0
            }

            CLock.getInstance().myLock();
            getApp().controller.setSipUserAccount(username, password, null,
                    sipServer, proxy, port);
            CLock.getInstance().myUnlock();
        } else {
            CLock.getInstance().myLock();
            // A listed provider is passed by name, with null server and proxy and port -1.
            getApp().controller.setSipUserAccount(username, password,
                    selectedProvider, null,
                    null, -1);
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Applies a user-state value from the intent's CURRENT_USER_STATE extra to the whole screen.
     * It chooses form or overlay, sets the overlay buttons and text, and decides whether to keep
     * the login form or close the fragment. It is called from both broadcast listeners and from
     * onResume, always under CLock.
     */
    private void onUserStateChanged(Intent intent) {

        Logger.debug("LOGINFRAGMENT", "[" + getClass().getName()
                + "] > update()");
        CLock.getInstance().myLock();

        try {
            IUserAccount.UserAccountInfo userAccountInfo =
                    getApp().controller.getCurrentAccountInfo();

            // Reset on every call so that the default branch below alone decides whether the state
            // counts as unhandled.
            unhandledState = false;

            // When the extra is missing, -1 is what gets passed to parse.
            final int userStateOrdinal = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);

            TraceLog.debug(this,
                    "[LoginFragment] update - userState: %s(%d)",
                    IUserAccount.UserState.parse(userStateOrdinal).toUserFriendlyString(),
                    userStateOrdinal);

            if (IUserAccount.UserState.parse(userStateOrdinal) != IUserAccount.UserState.Unknown) {

                switch (IUserAccount.UserState.parse(userStateOrdinal)) {
                    case LoggedOn:
                    case LoggedOnFailed:
                        closedByUser = false;
                        // For these two states showLoginError runs here and again after the
                        // fall-through. The second call does nothing, because the first has
                        // already cleared loginInProgress.
                        showLoginError(IUserAccount.UserState.parse(userStateOrdinal), intent);
                        // falls through
                    case NoInternet:
                        // NoInternet and the two results above end the progress view: the form
                        // returns, the overlay hides and the loader stops.
                        if (loginHolder != null) {

                            loginHolder.setVisibility(View.VISIBLE);
                        }
                        loggingInOverlay.setVisibility(View.GONE);
                        showLoginError(IUserAccount.UserState.parse(userStateOrdinal), intent);
                        stopAnimation();
                        break;

                    case Connecting:
                    case Disconnected:
                    case Disconnecting:

                    case LogOff:
                    case Logging:

                    case Registered:
                    case AfterRegistrationCalls:

                        // Progress states show the overlay and advance the loader. showLoginError
                        // takes its default branch for these states and changes nothing.
                        if (loginHolder != null) {

                            loginHolder.setVisibility(View.GONE);
                        }
                        loggingInOverlay.setVisibility(View.VISIBLE);
                        tickLoader();
                        showLoginError(IUserAccount.UserState.parse(userStateOrdinal), intent);
                        break;

                    case Unknown:
                    default:
                        // Any state not listed above lands here and keeps the login form visible
                        // below.
                        unhandledState = true;
                        break;
                }

            /* ===== Show the diagnose, feedback and close buttons only without internet. ===== */
                if (IUserAccount.UserState.parse(userStateOrdinal) == IUserAccount.UserState.NoInternet) {

                    // Diagnose, Feedback and Close appear only for NoInternet and are hidden for
                    // every other state.
                    diagnoseButton.setVisibility(View.VISIBLE);
                    feedbackButton.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    diagnoseButton.setVisibility(View.GONE);
                    feedbackButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                }

            /* ===== Update the text which is displayed with the loader. ===== */
                switch (IUserAccount.UserState.parse(userStateOrdinal)) {
                    // Only these four states change the overlay text; any other state leaves the
                    // previous text in place.
                    case Connecting:

                        loggingInText.setText(getBaseResources()
                                .getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
                        break;

                    case Disconnected:

                        loggingInText.setText(getBaseResources()
                                .getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
                        break;

                    case Logging:

                        loggingInText.setText(getBaseResources()
                                .getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
                        break;

                    case NoInternet:

                        loggingInText.setText(getBaseResources()
                                .getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
                        // The loader is stopped again here so the no-internet message shows over a
                        // still frame.
                        stopAnimation();
                        break;

                }

                // The new-user button is updated only when the form will be shown; otherwise it
                // keeps its current visibility.
                if (getApp().controller.isAccountMissing() || loginInProgress || unhandledState) {
                    if (getApp().features.isAllowed(PermissionDefs.Permission.sign_up)) {
                        newUserButton.setVisibility(View.VISIBLE);
                    } else {
                        newUserButton.setVisibility(View.GONE);
                    }
                }

                if (getApp().features.isAllowed(PermissionDefs.Permission.forgot_username)) {
                    forgotUsernameButton.setVisibility(View.VISIBLE);
                } else {
                    forgotUsernameButton.setVisibility(View.GONE);
                }

                if (getApp().features.isAllowed(PermissionDefs.Permission.forgot_password)) {
                    forgotPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    forgotPasswordButton.setVisibility(View.GONE);
                }

                // The form stays while no account is set, a login is still in progress, or the
                // state was unhandled. In every other case the user counts as logged in and the
                // fragment removes itself.
                if (getApp().controller.isAccountMissing() || loginInProgress || unhandledState) {
                /* ===== Login required: show the login form. ===== */
                    loginLayout.setVisibility(View.VISIBLE);

                    if (logoImage != null) {
                        logoImage.setVisibility(View.VISIBLE);
                    }

                    // Refills both fields from the current account, which also resets the stored
                    // credentials that attemptLogin compares against.
                    if (userAccountInfo != null) {
                        setCredentials(userAccountInfo.sUserName, userAccountInfo.sPassword);
                    }

                } else {
                /* ===== Logged in: hide the keyboard and the login form, then close this fragment. ===== */
                    InputMethodManager imm = (InputMethodManager) getApp()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden for both fields' window tokens before the form
                    // disappears, so it does not linger after the fragment is popped.
                    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

                    loginLayout.setVisibility(View.GONE);
                    if (logoImage != null) {
                        logoImage.setVisibility(View.GONE);
                    }

                    SharedPreferences pref = getBaseActivity().getPreferences(Context.MODE_PRIVATE);

                    // Defaults to true, so the flag reads as first run until it has been written
                    // once.
                    boolean firstTimeRun = pref.getBoolean("FirstTimeRun", true);

                    // The first branch also writes FirstTimeRun=false; commit writes
                    // synchronously. Both branches pop this fragment from the back stack by its
                    // tag.
                    if ((getBaseActivity().getClass().getName() == MainActivity.class.getName()
                            && IUserAccount.UserState.parse(userStateOrdinal) == IUserAccount.UserState.LoggedOn) &&
                            firstTimeRun) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("FirstTimeRun", false);
                        editor.commit();

                        getBaseActivity().popBackStackByTags(getFragmentTag());

                    } else {

                        Logger.debug("FRAGMENT",
                                String.format(Locale.US,
                                        "Removing LoginDetailsFragment with tag %s",
                                        getFragmentTag()));

                        getBaseActivity().popBackStackByTags(getFragmentTag());
                    }

                }
            } else {

                TraceLog.error(
                        "[LoginFragment] update - Unknown UserState. Do nothing");

            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Inflates the layout and binds every view. It wires the spinner, toggle, button and editor
     * listeners, fills the loader frames and shows the first frame. In SipGo mode it also fills
     * and shows the provider spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        // Consume clicks so they do not reach views below this fragment
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Logger.debug("LOGINFRAGMENT", "[" + getClass().getName()
                + "] > onCreateView()");

        // The brand string read here decides the loader length further down.
        brandName = getResources().getString(R.string.hello);

        loginHolder = view.findViewById(R.id.LinearLayoutLoginHolder);
        loginLayout = view.findViewById(R.id.LinearLayoutLogin);
        diagnoseButton = view.findViewById(R.id.LayoutSettings_Diagnose);
        feedbackButton = view.findViewById(R.id.LayoutSettings_Feedback);
        closeButton = view.findViewById(R.id.LayoutSettings_Close);
        passwordField = view.findViewById(R.id.EditTextSettingsPassword);
        loginButton = view.findViewById(R.id.ButtonSettingsLogin);
        providerSpinner = view.findViewById(R.id.SipProviderSpinner);
        customServerLayout = view.findViewById(R.id.sip_login_custom_server);
        customServerMoreLayout = view.findViewById(R.id.sip_login_custom_server_more);
        sipServerField = view.findViewById(R.id.sip_login_sip_server);
        proxyField = view.findViewById(R.id.sip_login_proxy);
        portField = view.findViewById(R.id.sip_login_port);
        pushToggle = view.findViewById(R.id.sip_login_more_push);
        // The push toggle only shows or hides the extra custom-server options.
        pushToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customServerMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    customServerMoreLayout.setVisibility(View.GONE);
                }
            }
        });

        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // On picking the custom entry, an empty port field gets the default port and the
                // custom fields appear. Any other provider hides them, unchecks push, clears
                // server and proxy and restores the default port, so stale custom values are not
                // carried over.
                String provider = (String) providerSpinner.getSelectedItem();
                if (provider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
                    String port = portField.getText().toString();
                    if (port.isEmpty()) {
                        portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                    }
                    customServerLayout.setVisibility(View.VISIBLE);
                } else {
                    customServerLayout.setVisibility(View.GONE);
                    customServerMoreLayout.setVisibility(View.GONE);
                    pushToggle.setChecked(false);
                    sipServerField.setText("");
                    proxyField.setText("");
                    portField.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        newUserButton = view.findViewById(R.id.ButtonNewUser);

        Drawable initiateDrawableNewUserButton = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_person_add_white_36dp);
        initiateDrawableNewUserButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);


        forgotUsernameButton = view.findViewById(R.id.ButtonForgotUserName);
        Drawable initiateDrawableForgotUserButton = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_username_white_36dp);
        initiateDrawableForgotUserButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);


        forgotPasswordButton = view.findViewById(R.id.ButtonForgotPassword);
        Drawable initiateDrawableForgotPasswordButton = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_password_white_36dp);
        initiateDrawableForgotPasswordButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        usernameField = view.findViewById(R.id.EditTextSettingsName);

        loggingInOverlay = view.findViewById(R.id.LoggingInOverlay);
        loggingInText = view.findViewById(R.id.LoggingInText);

        // The extra logo is bound and shown only for the Callmi application type.
        if (getApp().controller.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi){

            loginLogoImage = view.findViewById(R.id.imageLoginLogo);
            loginLogoImage.setVisibility(View.VISIBLE);
        }

        diagnoseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts the diagnostics test and opens DiagnoseFragment under CLock, with
                // TraceLog enter/exit paired in finally.
                CLock.getInstance().myLock();
                TraceLog.enter();
                try {
                    BaseActivity baseActivity;
                    Object activity = getBaseActivity();

                    if (activity instanceof BaseActivity) {

                        baseActivity = (BaseActivity) activity;

                        getApp().diagnostics.startTest(
                                "\nStart testing, this can take serveral minutes ...\n",
                                getBaseActivity().getProximitySensorInfo());
                        baseActivity.replaceFragment(DiagnoseFragment.class);

                    }
                } finally {
                    TraceLog.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BaseActivity baseActivity;
                Object activity = getBaseActivity();

                if (activity instanceof BaseActivity) {

                    baseActivity = (BaseActivity) activity;
                    baseActivity.replaceFragment(FeedbackFragment.class);
                }
            }
        });

        newUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BaseActivity baseActivity;

                // Registration opens only when the network is available; otherwise an alert with a
                // single OK button explains there is no connection.
                if (NetworkInfoUtils.isNetworkAvailable(getContext())) {

                    Object activity = getBaseActivity();

                    if (activity instanceof BaseActivity) {

                        baseActivity = (BaseActivity) activity;
                        baseActivity.replaceFragment(RegistrationFragment.class);
                        mTracker.sendEventWithValue(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewUser),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                (long) 1);
                    }

                } else {

                    getApp().controller
                            .showAlertDialog(getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
                                    getString(R.string.SettingsActivity_CreateUserNoConnection),
                                    new DialogBuilder.DialogBuilderButtons.DialogButton(
                                            getString(R.string.Global_ButtonTextOk),
                                            null
                                    ),
                                    null
                            );
                }
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BaseActivity baseActivity;
                Object activity = getBaseActivity();

                // Forgot-password and forgot-username need the host to be a MainActivity; in other
                // hosts the click does nothing and no analytics event is sent.
                if (activity instanceof MainActivity) {

                    baseActivity = (BaseActivity) activity;

                    MainActivity mainActivity = (MainActivity) baseActivity;

                    mainActivity.openForgotPassword();

                    mTracker.sendEventWithValue(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            (long) 1);
                }
            }
        });

        forgotUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BaseActivity baseActivity;
                Object activity = getBaseActivity();

                if (activity instanceof MainActivity) {

                    baseActivity = (BaseActivity) activity;

                    MainActivity mainActivity = (MainActivity) baseActivity;

                    mainActivity.openForgotUsername();

                    mTracker.sendEventWithValue(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            (long) 1);
                }
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close stops the loader and returns to the form without cancelling anything in
                // the controller. It sets closedByUser so that onResume will not bring the overlay
                // back.
                stopAnimation();

                closedByUser = true;

                loggingInOverlay.setVisibility(View.GONE);
                loginHolder.setVisibility(View.VISIBLE);

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The analytics event is sent on every click, whether or not attemptLogin went on
                // to start a sign-in.
                attemptLogin();
                mTracker.sendEventWithValue(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Login),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        (long) 1);

            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {

                // Either a hardware Enter key or the IME Done action triggers the login button.
                // Returning false leaves the event unconsumed, so default editor handling still
                // runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (keyCode == EditorInfo.IME_ACTION_DONE)) {
                    loginButton.performClick();
                }
                return false;
            }
        });

        // Fill loader array
        {
            // This local frameIndex shadows the field, so filling the array does not move the
            // displayed frame. The 17 assignments exactly fill the 17-slot array.
            int frameIndex = 0;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_1;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_2;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_3;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_4;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_5;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_6;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_7;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_8;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_9;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_10;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_11;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_12;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_13;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_14;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_15;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_16;
            loaderFrames[frameIndex++] = R.drawable.loader_frame_17;
        }
        loggingInLoader = view.findViewById(R.id.LoggingInLoader);

        // With frameCount 9, only frames 0..9 (the first ten drawables) are cycled.
        if(brandName.equalsIgnoreCase("mobicalls")) {
            // Mobicalls uses a shorter loader animation
            frameCount = 9;
        }

        // Starts the loader on its first frame so the overlay never shows an empty image.
        frameIndex = 0;
        showLoaderFrame();

        if (getApp().controller.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
            fillSipProviderSpinner();
            providerSpinner.setVisibility(View.VISIBLE);
        }

        final CLock lock = CLock.getInstance();

        lock.myLock();
        try {
            TraceLog.debug(this, "onCreate - End");
        } finally {
            lock.myUnlock();
        }

        return view;
    }

    /**
     * Drops field focus and cancels any pending tick, so no loader frames are posted while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        usernameField.clearFocus();
        passwordField.clearFocus();
        if (isAnimating()) {

            stopAnimation();
        }
    }

    /**
     * Unless the user closed the overlay, restarts the loader for an ongoing login. It then
     * replays the controller's current state through onUserStateChanged, covering broadcasts
     * skipped while the fragment was not visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!closedByUser) {

            if (loginInProgress && !isAnimating()) {

                scheduleAnimation();
            }

            int userStateOrdinal = getApp().controller.getUserState().getId();
            // A fresh Intent carries only the state extra. For states handled by showLoginError it
            // therefore falls back to the resource strings, because the error extras are absent.
            Intent intent = new Intent();
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", userStateOrdinal);
            onUserStateChanged(intent);
        }
    }

    /**
     * Posts one tick 100 ms ahead, giving about ten frames per second while ticks keep
     * rescheduling. The runnable clears animationTask before calling tickLoader, so the reschedule
     * inside tickLoader is accepted.
     */
    private void scheduleAnimation() {
        if (animationTask == null) {
            animationTask = new Runnable() {

                @Override
                public void run() {
                    animationTask = null;
                    tickLoader();
                }
            };

            handler.postDelayed(animationTask, (long) 100);
        }
    }

    private boolean isAnimating() {
        return animationTask != null;
    }

    /**
     * Becomes true only after the controller returned at least one provider; until then every call
     * rebuilds the adapter.
     */
    boolean providersLoaded = false;

    /**
     * Builds the spinner adapter from the controller's SIP provider list and always appends the
     * custom-server entry last. It skips rebuilding once real providers were loaded and an adapter
     * is set.
     */
    public void fillSipProviderSpinner() {
        Logger.info("FRAGMENT", "[" + getClass().getName()
                + "] > fillSipProviderSpinner()");

        if(providersLoaded && providerSpinner.getAdapter() != null)
            return;

        String[] providers = getApp().controller.getSIPProviders();

        // With no providers, a single empty entry is used and providersLoaded stays false, so a
        // later call tries the controller again. For example, an empty result gives the list "",
        // Custom.
        if (providers == null || providers.length == 0) {
            providers = new String[]{""};
        } else {
            providersLoaded = true;
        }
        // Capacity is one larger than the provider count to leave room for the custom entry added
        // through the adapter; providers {"A","B"} end up as A, B, Custom.
        ArrayList<String> providerList = new ArrayList<String>(
                providers.length + 1);
        for (String value : providers) {
            providerList.add(value);
        }

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getContext(), R.layout.dropdown_item, providerList);
        spinnerArrayAdapter.add(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom));

        providerSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Sets the stored username and password and both text boxes. The stored password is reset to
     * "" when either argument is null or empty.
     */
    public void setCredentials(String username1, String password1) {
        // Because attemptLogin compares typed input with these fields, credentials filled in here
        // let an unchanged login skip setUserAccount and go straight to startSignIn.
        username = username1;
        if (username1 == null || username1.compareTo("") == 0 || password1 == null || password1.compareTo("") == 0) {
            password = "";
        } else {
            password = password1;
        }

        usernameField.setText(username);
        passwordField.setText(password);
    }
}
