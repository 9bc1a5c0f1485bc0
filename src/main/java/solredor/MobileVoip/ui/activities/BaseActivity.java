/*
 * Base activity for the app's screens. It drives a bottom tab bar that swaps tab fragments into
 * fragment_container or a bottom sheet pane, places detail fragments into detail_pane and other
 * screens into main_pane, and starts the call and main activities with intent extras. Lifecycle
 * hooks tie the pieces together: onResume starts a BroadcastHub whose listeners show toasts and
 * alert dialogs on currentActivity, and onPause stops it. Permission results are cached in
 * onRequestPermissionsResult and acted on in the next onResume through currentFragment. Static
 * fields hold state shared by every subclass instance, such as the created, resumed and
 * call-active flags and the fragments waiting to become targets of detail views.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callcontrol.CallController;
import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;
import app.core.log.Logger;
import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.SettingsSheetFragment;
import app.calltab.CallHistoryFragment;
import app.calltab.ContactsFragment;
import app.calltab.DialerFragment;
import app.calltab.MessagesFragment;
import app.calltab.MobileTopUpFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.CrashLogger;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.MobileApplication;

/**
 * Subclasses inherit the tab bar, back handling and permission routing. initBottomNavigationView
 * must run after a layout containing bottom_navigation has been set, because navigateToTab,
 * selectTab, updateMobileTopUpItem and the navigation listener use bottomNavigationView without
 * checking it.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static BaseActivity	sharedActivity = null;
    /**
     * Goes up by one for each switch that carries a target fragment. Its value is the key under
     * which broadcastSwitchView stores that fragment in pendingTargets and writes the "target"
     * extra, so the first targeted switch uses key 1.
     */
    private static int	iTargetCounter = 0;
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, BaseFragment>    pendingTargets = new HashMap<>();

    /**
     * The listeners in registerBroadcastReceivers and the dialog code in showAlertDialog act on
     * this static reference rather than on the activity whose method was called.
     */
    public static BaseActivity currentActivity = null;
    /**
     * Static, so a pause or destroy of any subclass instance clears it for all of them.
     */
    private static boolean resumed = false;
    private static boolean created = false;

    private SettingsSheetFragment navHelper;

    protected static boolean startCallVisible = true;       // whether or not call Activity is visible when started
    /**
     * Filled by onRequestPermissionsResult with permission name to grant result and emptied in
     * onResume after dispatch. Because it is static, every subclass shares it.
     */
    private static HashMap<String, Integer> permissionResults = new HashMap<>();
    /**
     * Changed only through setCallActive and read through isCallActive; no lifecycle method here
     * resets it.
     */
    private static boolean callActive = false;

    /**
     * Null until initBottomNavigationView runs. Of the methods that use it, only updateTabs checks
     * for null.
     */
    private BottomNavigationView bottomNavigationView = null;
    private int navigationBarHeight = 0;
    /**
     * Last non-settings tab chosen through the bar, starting at 0. A second tap on the settings
     * tab returns to it.
     */
    private int lastTabId = 0;
    /**
     * Created on the first onResume and reused on every later resume.
     */
    private BroadcastHub receiverSubscription = null;
    private boolean permissionPending = false;
    private static boolean menuEnabled = false;
    private boolean rotationAllowed = false;

    protected boolean mainVisible = false;
    protected AlertDialog alertDialog = null;
    protected AlertDialog.Builder alertBuilder = null;
    protected Toast       popupToast = null;
    private   boolean     exiting = false;
    /**
     * Expected to hold the fragment that asked for a permission. When the matching grant arrives,
     * onResume calls back into it and then sets this field to null.
     */
    public    BaseFragment currentFragment = null;
    /**
     * Request code of the last cached permission result, which onResume reads to choose the
     * permission and callback to check. It is 0 when the result was passed to the superclass.
     */
    private   int         pendingRequestCode = 0;
    
    // reads the system navigation bar height for the given orientation
    private int getNavBarHeight(Context myContext, int orientation) {
        Resources myResources = myContext.getResources();
        String orientation_str = "navigation_bar_height";
        // Any orientation other than portrait, including an undefined one, reads the landscape
        // dimension.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            orientation_str = "navigation_bar_height_landscape";
        }
        // getIdentifier returns 0 when the platform defines no such dimen, and that makes the
        // height 0 below.
        int resourceId = myResources.getIdentifier(orientation_str, "dimen", "android");
        int navi_bar_height;

        if (resourceId > 0) {
            navi_bar_height = myResources.getDimensionPixelSize(resourceId);
        } else {
            navi_bar_height = 0;
        }
        return navi_bar_height;
    }

    public static boolean isCallActive() {
        return callActive;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which
        // are the ones an implicit startActivity can reach. True therefore means such a start has
        // at least one handler.
        List activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static boolean isCreated() {
        return created;
    }

    public static boolean isMenuEnabled() {
        return menuEnabled;
    }

    public void setMainVisible(boolean visible) {
        // Only MainActivity and CallActivity instances record visibility; other subclasses keep
        // false. As a result, isMainVisible is true only while one of those two is resumed.
        if (this instanceof MainActivity || this instanceof CallActivity) mainVisible = visible;
    }

    public static void setMenuEnabled(boolean enabled){
        menuEnabled = enabled;
    }

    private void startBroadcastReceivers(BroadcastSubscription subscription) {
        // Listeners are subscribed before start is called on the hub, and onResume repeats this on
        // the same hub every time.
        registerBroadcastReceivers(subscription);
        ((BroadcastHub) subscription).start();
    }

    private void unregisterBroadcastReceivers(BroadcastSubscription subscription)
    {
        Logger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
        ((BroadcastHub) subscription).stop();
    }

    public static void markPaused() {
        resumed = false;
    }

    public static void markResumed() {
        resumed = true;
    }

    public static void setCallActive(boolean active) {
		Logger.info("BASEACTIVITY", "[callSetActive] active: " + active);
        callActive = active;
	}
	
	public void switchToView(Class<?> fragmentClass, Bundle b) {
        switchToViewFor(fragmentClass, b, null);
    }

    public void switchToViewFor(Class<?> fragmentClass, Bundle b, BaseFragment targetFragment) {
        broadcastSwitchView(fragmentClass, b, targetFragment, false);
    }

    /**
     * Finds the layout id through a public static getLayoutIds() on fragmentClass. It then builds
     * a SWITCH_DETAILS_VIEW intent whose extras are the caller's bundle plus a
     * DetailsActivityBundle holding that id and, when there is a target fragment, its
     * pendingTargets key. With direct the intent goes straight to showDetailsView; otherwise it is
     * sent with sendBroadcast.
     */
    protected void broadcastSwitchView(Class<?> fragmentClass, Bundle b, BaseFragment targetFragment, boolean direct) {
        int iLayoutId;
        try {
            java.lang.reflect.Method methodlayout = fragmentClass.getMethod("getLayoutIds");
            // invoke with a null receiver works only for a static method. An instance method, a
            // missing method or a non-Integer result throws into the catch, which logs and returns
            // without switching.
            iLayoutId = (Integer)methodlayout.invoke(null);
        }
        catch (Throwable ex) {
            Logger.error("MobileVOIP", String.format(Locale.US, "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", fragmentClass.getName()));
            return;
        }

        Intent iSwitchView = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
        // Runs before DetailsActivityBundle is added, because replaceExtras would otherwise
        // discard it.
        iSwitchView.replaceExtras(b);

        Bundle switchViewBundle = new Bundle();
        switchViewBundle.putInt("layout_id", iLayoutId);
        if (targetFragment != null) {
            // Example: the first two targeted switches get keys 1 and 2, and showDetailsView later
            // removes exactly the key written into the bundle.
            iTargetCounter = iTargetCounter + 1;

            // The map insertion and the bundle write sit between CLock's myLock and myUnlock
            // calls. The counter increment above happens before that.
            CLock.getInstance().myLock();
            pendingTargets.put(iTargetCounter, targetFragment);
            switchViewBundle.putInt("target", iTargetCounter);
            CLock.getInstance().myUnlock();
        }

        iSwitchView.putExtra("DetailsActivityBundle", switchViewBundle);

        // The direct path places the fragment at once in this activity; the broadcast path hands
        // the same intent to whatever receives that action.
        if (direct) {
            showDetailsView(this, iSwitchView);
        } else {
            sendBroadcast(iSwitchView);
        }
    }

    public void replaceFragment(Class<?> fragmentClass) {
        // Reuses a fragment already registered under its class name, or else creates a new one.
        // The fragment replaces main_pane and is pushed on the back stack under its class name.
        // Any failure is logged and the call returns with the screen unchanged.
        if (fragmentClass != null) {
            FragmentManager fm = getSupportFragmentManager();
            BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(fragmentClass.getName());

            if (fragment == null) {
                try {
                    // newInstance needs an accessible no-argument constructor, and the cast needs
                    // a BaseFragment subclass. If either fails, fragment stays null and nothing is
                    // shown.
                    fragment = (BaseFragment)fragmentClass.newInstance();
                }
                catch (Throwable exception) {
                    Logger.error("MobileVOIP", "Could not create fragment", exception);
                }
            }
            if (fragment != null) {
                try {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
                    transaction.addToBackStack(fragment.getClass().getName()).commit();
                }
                catch (Throwable exception) {
                    Logger.error("MobileVOIP", "Could not replace fragment", exception);
                }
            }
        }
    }

    public MobileVoipApplication getMobileVoipApplication() {
        return ((MobileVoipApplication) getApplication());
    }

    public Drawable getDrawableById(int resId) {
        return ContextCompat.getDrawable(this, resId);
    }

    public String getCurrentFragmentTag() {
        // Returns the tag of the last non-null fragment in the manager's list, which is treated as
        // the top one. With no fragments it returns an empty string.
        List<Fragment> fragList = getSupportFragmentManager().getFragments();

        Fragment result = null;
        if (fragList != null) {
            for (Fragment fragment : fragList) {
                if (fragment != null) {
                    result = fragment;
                }
            }
        }
        if (result != null) {
            return result.getTag();
        } else {
            String tag = "";
            Logger.info("BASEACTIVITY", "[getCurrentFragmentTag] tag: " + tag);
            return tag;
        }
    }

    protected String getMemoryInfo()
    {
        String msg;
        Runtime runtime = Runtime.getRuntime();
        // Dividing by 1048576 (1024 × 1024) turns bytes into megabytes; for example, a maxMemory
        // of 268435456 bytes shows as 256.00. The string lists used, total and max in that order.
        double max = runtime.maxMemory()   / 1048576.0;
        double ttl = runtime.totalMemory() / 1048576.0;
        double use = (runtime.totalMemory() - runtime.freeMemory()) / 1048576.0;
        msg = String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", use, ttl, max);
        return msg;
    }

    public String getProximitySensorInfo() {
        // The message passes through three stages: no sensor found, a sensor present but its
        // values could not be formatted, and a full description of the first listed sensor.
        String msg = "No proximity sensor detected";
        SensorManager mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> proximityList = mySensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

        int count = proximityList.size();
        if (count > 0) {
            Sensor proximitySensor = proximityList.get(0);
            if (proximitySensor != null) {
                msg = "getSensorList() returned a sensor, but no valid values could be read";
                try {
                    String format = "ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}";
                    msg = String.format(Locale.US, format,
                            proximitySensor.getMaximumRange(),
                            proximitySensor.getMinDelay(),
                            proximitySensor.getName(),
                            proximitySensor.getPower(),
                            proximitySensor.getResolution(),
                            proximitySensor.getType(),
                            proximitySensor.getVendor(),
                            proximitySensor.getVersion());
                } catch (Exception ex) { /* ignore */ }
            }
        }
        return msg;
    }

    /*
     * expects a valid tabID to switch to
     * for messages and top-up, an optional bundle could be passed in
     */
    public void navigateToTab(final int tabId, Bundle bundle) {
        // Non-positive ids are ignored, and so are ids that match none of the five cases below.
        if (tabId > 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            int fragmentCount = fragmentManager.getBackStackEntryCount();

            // Pops one back stack entry through AppCompatActivity's default handling. This
            // bypasses this class's onBackPressed override, so no exit prompt can appear, and only
            // one entry is popped even when several are stacked.
            if (fragmentCount > 0) {
                super.onBackPressed();
            }

            String phoneNumber = null;

            switch(tabId){
                case R.id.nav_contacts:
                case R.id.nav_history:
                case R.id.nav_settings:
                    // setSelectedItemId runs navigationListener, which loads the tab's fragment.
                    // The explicit title update repeats what the listener does.
                    bottomNavigationView.setSelectedItemId(tabId);
                    updateActionBarTitle(tabId);
                    break;

                case R.id.nav_messages:
                    bottomNavigationView.setSelectedItemId(tabId);
                    updateActionBarTitle(tabId);
                    if (bundle != null) {
                        // When a bundle is given, the compose screen opens straight away in
                        // detail_pane instead of going through a broadcast.
                        broadcastSwitchView(solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment.class, bundle, null, true);
                    }
                    break;

                case R.id.nav_topup:
                    if (bundle != null) {
                        // an optional phone number to top up
                        phoneNumber = bundle.getString("phonenumber", null);
                    }
                    // The number is stored even when null, so a top-up call without a number
                    // clears one left by an earlier call.
                    MobileApplication.instance.configStorage.setGeneralString("TopUp_PhoneNumber", phoneNumber);
                    bottomNavigationView.setSelectedItemId(tabId);
                    updateActionBarTitle(tabId);

                    // Only a non-empty number is broadcast. The listener registered in
                    // registerBroadcastReceivers only logs it.
                    if (phoneNumber != null && !phoneNumber.isEmpty())
                    {
                        Intent broadcast = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
                        broadcast.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", phoneNumber);
                        sendBroadcast(broadcast);
                    }

                    break;
            }
        }
    }

    public void cancelAlertDialog() {
        // Cancels only the dialog last built by showAlertDialog. That method sets this field to
        // null first, so after an alert id with no alert there is nothing to cancel.
        if (alertDialog != null) {
            alertDialog.cancel();
        }
    }

    /**
     * Shows notifications that arrived while the activity was not shown. Nothing to do here;
     * MainActivity shows a postponed push dialog.
     */
    public void checkForDelayedNotifications() {
    }

    protected void initBottomNavigationView(){
        // filter is passed to checkPermission and is not read again here.
        DialogBuilder.FilterResult filter = new DialogBuilder.FilterResult();
        boolean smsAllowed = this.getMobileVoipApplication().permissions.isAllowed(PermissionDefs.Permission.sms);
        boolean showTopUpAll = this.getMobileVoipApplication().permissions.isAllowed(PermissionDefs.Permission.show_mobile_top_up);
        boolean mobileTopUpEnabled = this.getMobileVoipApplication().accountHandler.checkPermission(DialogBuilder.ContactsOption.MobileTopUp, filter);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The listener is attached before history is selected, so that the selection runs it and
        // loads the call history fragment.
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);
        bottomNavigationView.setSelectedItemId(R.id.nav_history);
        updateActionBarTitle(R.id.nav_history);

        MenuItem	 smsItem = bottomNavigationView.getMenu().findItem(R.id.nav_messages);
        MenuItem topUpItem = bottomNavigationView.getMenu().findItem(R.id.nav_topup);
        smsItem.setVisible(smsAllowed);
        // The top-up tab shows only when both the general permission and the account check allow
        // it. updateMobileTopUpItem later also requires a logged-on user.
        topUpItem.setVisible(showTopUpAll && mobileTopUpEnabled);

        // determine navigationBarHeight
        navigationBarHeight = getNavBarHeight(this, getResources().getConfiguration().orientation);
        navHelper = new SettingsSheetFragment(navigationBarHeight);

        Logger.info("BASEACTIVITY", "[initBottomNavigationView] initialized");
    }

    public boolean isMainVisible()
    {
        return mainVisible;
    }

    protected boolean isFirstTimeRun()
    {
        // getPreferences uses a file private to the activity class, so each subclass keeps its own
        // flag. A missing key counts as a first run.
        return this.getPreferences(Context.MODE_PRIVATE).getBoolean("FirstTimeRun", true);
    }

    public boolean isFirstTimePermission()
    {
        // Starts as true and stays true when the key is missing or reading the shared
        // startup_prefs file throws.
        boolean firstTime = true;
        try {
            SharedPreferences preferences = this.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
            firstTime = preferences.getBoolean("FirstTimePermission", true);
        }
        catch (Throwable cexcept) {}
        return firstTime;
    }

    public boolean isFirstTimePolicy()
    {
        // Same pattern as isFirstTimePermission, with the FirstTimePolicy key.
        boolean firstTime = true;
        try {
            SharedPreferences preferences = this.getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
            firstTime = preferences.getBoolean("FirstTimePolicy", true);
        }
        catch (Throwable cexcept) {}
        return firstTime;
    }

    public void notifyKeyboardVisibility(boolean visible)
    {
        Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + visible + ") <<<<<<<<<<");

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragList = fragmentManager.getFragments();
        for (Fragment fragment : fragList)
        {
            if (fragment != null && fragment.isVisible())
            {
                Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + visible + ") <<<<<<<<<< (" + fragment.getClass().getName() + ")");
                // Every visible fragment is cast to BaseFragment, so only BaseFragment subclasses
                // may be visible when this is called.
                BaseFragment baseFragment = (BaseFragment)fragment;
                baseFragment.onKeyboardVisibilityChanged(visible);
            }
        }
    }

    protected void registerBroadcastReceivers(final BroadcastSubscription subscription) {
        Logger.verbose("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");

        // Each listener forwards to currentActivity. Inside the listeners, getClass() refers to
        // the anonymous listener class, so that class name is what gets logged.
        subscription.subscribe("solredor.MobileApplication.Value.POPUP_TOAST", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
               Logger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<" );
               // A currentActivity that is finishing gets no toast. The alert listener below makes
               // no such check.
               if (!currentActivity.isFinishing()) {
                   currentActivity.showPopupToast(intent);
               }
            }
        });

        subscription.subscribe("solredor.MobileApplication.Value.ALERTDIALOG", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.info("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<" );
                currentActivity.showAlertDialog(intent);
            }
        });
        // The number sent by navigateToTab is read under the same extra key it was written with.
        subscription.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                String phoneNumber = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
                Logger.debug("ACTIVITY", "[" + getClass().getName() + "] > receive(): " + phoneNumber);
            }
        });
    }

    public void removeActiveCallView() {
        final Intent iRemoveCallView = new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW");
        sendBroadcast(iRemoveCallView);
    }

    public boolean popBackStackByTags(String... tags) {
            FragmentManager mFmmanager = getSupportFragmentManager();
            // Index of the top entry, or -1 for an empty stack. In that case the loop does not run
            // and false is returned.
            int mFmCounter = mFmmanager.getBackStackEntryCount() - 1;

            String backStackTag = null;

            // Scans from top to bottom without stopping, so backStackTag ends as the name of the
            // lowest matching entry. Example: for the stack [X, A, Y, B] with tags (A, B), it
            // picks B at index 3, then A at index 1. Popping A inclusively leaves only X.
            for (int i = mFmCounter; i >= 0; --i) {
                FragmentManager.BackStackEntry nextFragmentInList = mFmmanager.getBackStackEntryAt(i);
                String nextFragmentTag = nextFragmentInList.getName();

                for (String tag : tags) {
                    if (nextFragmentTag.equals(tag)) {
                        backStackTag = nextFragmentTag;
                        break;
                    }
                }
            }

            if (backStackTag != null) {
                try {
                    // 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the named entry is popped
                    // along with everything above it.
                    mFmmanager.popBackStack(backStackTag, 1);
                    return true;
                }
                catch (Exception ex) {
                    Logger.error("BASE", "Error: " + ex.getMessage());
                }
            }
            return false;
    }

    public void selectTab(int tab) {
        // Runs navigationListener the same way a tap on the tab would.
        bottomNavigationView.setSelectedItemId(tab);
        updateActionBarTitle(tab);
    }

    public void showAlertDialog(Intent intent) {
        DialogBuilder.DialogBuilderButtons alert = null;
        // 0 is used when the intent carries no id.
        int alertId = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);

        Logger.info("BASEACTIVITY", "showAlertDialog() -> (1) this: " + getLocalClassName() + ", alertId: " + alertId);

        // Both are cleared first, so a failed lookup leaves them null rather than pointing at an
        // earlier dialog.
        alertDialog = null;
        alertBuilder = null;

        // The account handler lookup and the first builder both run between myLock and myUnlock.
        // The finally block releases the lock even if the lookup throws.
        CLock.getInstance().myLock();
        try {
            alert = ((MobileVoipApplication) this.getApplication()).accountHandler.getAlertForId(alertId);

            if (alert != null) {
                alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.AlertDialogCustom));
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        // Non-null only when an alert was found, so an unknown id shows nothing.
        if (alertBuilder != null) {
            Logger.info("BASEACTIVITY", "showAlertDialog() -> (2) this: " + getLocalClassName() + ", alertId: " + alertId);

            // With show_customdialog the dialog uses the dialog_alert layout with its own title
            // and message views. Otherwise the builder's standard title and message are set.
            if (this.getMobileVoipApplication().permissions.isAllowed(PermissionDefs.Permission.show_customdialog)) {
                // Inflate the custom dialog layout
                final LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The alert's title and message are written into the custom layout's own text
                // views instead of the builder's title area.
                View customDialogLayout = inflater.inflate(R.layout.dialog_alert, (ViewGroup)findViewById(R.id.alertdialog_layout_root));
                TextView textTitle = (TextView) customDialogLayout.findViewById(R.id.CustomDialog_Title);
                if (alert != null) {
                    textTitle.setText(alert.title);
                    TextView textMessage = (TextView) customDialogLayout.findViewById(R.id.CustomDialog_Message);
                    textMessage.setText(alert.message);
                }

                // fall back to the plain constructor when the themed one is missing
                try {
                    // Replaces the builder made under the lock with one themed by
                    // AppTheme_AlertDialog. If that constructor is missing, NoSuchMethodError
                    // falls back to the plain one.
                    alertBuilder = new AlertDialog.Builder(currentActivity, R.style.AppTheme_AlertDialog);
                } catch (NoSuchMethodError E) {
                    alertBuilder = new AlertDialog.Builder(currentActivity);
                }

                if (alert != null) {
                    // Each button is added only when the alert defines it. Its text and click
                    // listener both come from the object returned by the account handler.
                    DialogBuilder.DialogBuilderButtons.DialogButton button = alert.positiveButton;
                    if (button != null) {
                        alertBuilder.setPositiveButton(button.text, button.listener);
                    }
                }

                if (alert != null) {
                    DialogBuilder.DialogBuilderButtons.DialogButton button = alert.negativeButton;
                    if (button != null) {
                        alertBuilder.setNegativeButton(button.text, button.listener);
                    }
                }

                alertBuilder.setView(customDialogLayout);
                alertDialog = alertBuilder.create();
                Logger.info("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show custom alert dialog: " + alertId + " (alert: " + alert + " )");
                alertDialog.show();
            } else {
                if (alert != null) {
                    alertBuilder.setTitle(alert.title);
                    alertBuilder.setMessage(alert.message);
                    DialogBuilder.DialogBuilderButtons.DialogButton button = alert.positiveButton;
                    if (button != null) {
                        alertBuilder.setPositiveButton(button.text, button.listener);
                    }
                    button = alert.negativeButton;
                    if (button != null) {
                        alertBuilder.setNegativeButton(button.text, button.listener);
                    }
                }

                alertDialog = alertBuilder.create();
                Logger.info("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show normal alert dialog: " + alertId + " (alert: " + alert + " )");
                alertDialog.show();
            }
        }
    }

    public void startCallScreen() {
        openCallActivity(true);
    }

    public void openCallActivity(boolean visibility) {
        // Stored in the static startCallVisible before startActivity, so the requested visibility
        // is already set when the call screen starts.
        startCallVisible = visibility;

        Intent intent = new Intent(this, CallActivity.class);
        // SINGLE_TOP reuses a call screen already on top, and NEW_TASK allows the start from any
        // context. EXCLUDE_FROM_RECENTS keeps it out of the recents list, and REORDER_TO_FRONT
        // brings an existing instance forward instead of creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);
    }

    public boolean showFragment(Class<?> fragmentClass, androidx.drawerlayout.widget.DrawerLayout drawerLayout, ListView drawerList, String title, Bundle bundle) {
        if (fragmentClass != null) {
            // A diagnose screen is refused while any call is active. A long centered toast
            // explains why, and false is returned.
            if ((fragmentClass.getName() == DiagnoseFragment.class.getName()) &&
                    (CallController.getInstance().getActiveCallCount() != 0)) {
                this.getMobileVoipApplication().accountHandler.showToast(getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            Fragment fragmentFound = null;
            Fragment lastFragment = null;

            List<Fragment> fragList = manager.getFragments();
            // After the loop, fragmentFound is the last fragment of the requested class and
            // lastFragment is the last non-null fragment.
            for (Fragment fragment : fragList) {
                if (fragment != null) {
                    if (fragment.getClass() == fragmentClass) {
                        fragmentFound = (BaseFragment) fragment;
                    }
                    lastFragment = fragment;
                }
            }

            BaseFragment fragment = (BaseFragment) fragmentFound;

            // Equal references mean the screen is already on top, so only the drawer is closed.
            // This also happens when the manager has no fragments and both are null, in which case
            // true is returned without showing anything.
            if (fragment == lastFragment) {
                if (drawerLayout != null && drawerList != null) {
                    drawerLayout.closeDrawer(drawerList);
                }
                return true;
            } else {
                if (fragment == null) {
                    try {
                        fragment = (BaseFragment) fragmentClass.newInstance();
                    } catch (Throwable exception) {
                        Logger.error("MobileVOIP", "Could not create fragment", exception);
                        return false;
                    }
                }
            }

            int fragcounter = manager.getBackStackEntryCount();
            boolean fragmentExists = false;
            String backStackTag = "";
            // Walks the back stack from the top until it reaches an entry named after the
            // requested class. Every other entry on the way is popped, except a
            // SettingsSheetFragment entry, which is dismissed instead. Example: showing A over the
            // stack [A, Settings, B] pops B, dismisses the sheet and stops at A.
            for (int i = fragcounter ; i > 0; i--) {
                FragmentManager.BackStackEntry nextFragmentInList = manager.getBackStackEntryAt(i - 1);
                backStackTag = nextFragmentInList.getName();
                if (fragment.getClass().getName().equals(backStackTag)) {
                    fragmentExists = true;
                    break;
                }
                try {
                    if (SettingsSheetFragment.class.getName().equals(backStackTag)) {
                        SettingsSheetFragment moreFragment = (SettingsSheetFragment)manager.findFragmentByTag(backStackTag);
                        moreFragment.dismiss();
                    } else {
                        // popBackStack only queues the pop, so these pops are queued ahead of the
                        // commit below and run before it.
                        manager.popBackStack();
                    }
                }
                catch (Exception ex) {
                    Logger.error("BASE", "Error: " + ex.getMessage());
                }
            }

            // applyPhoneNumber receives the caller's bundle, which may be null.
            if (fragment.getClass() == MobileTopUpFragment.class) {
                ((MobileTopUpFragment)fragment).applyPhoneNumber(bundle);
            }

            transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
            // If the class was already on the back stack, no new entry is added, so repeated calls
            // do not grow the stack.
            if (!fragmentExists) {
                transaction.addToBackStack(fragment.getClass().getName());
            }

            CrashLogger.log(this.getClass().getName() + ".showFragment() > title: " + title);
            transaction.commit();
        }
        return true;
    }

    public void openMainActivity() {
        // Unlike openCallActivity, this does not add EXCLUDE_FROM_RECENTS.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(intent);
    }


    /**
     * Shows a lingering toast with a given text and optional caption
     * @param iToast intent carrying title, text, duration and gravity of the toast
     */
    public void showPopupToast(Intent iToast)
    {
        popupToast = null;

        final String sTitle = iToast.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
        final String sText  = iToast.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
        // Missing extras default to LENGTH_LONG and NO_GRAVITY.
        final int iDuration = iToast.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_LONG);
        final int iPosition = iToast.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", Gravity.NO_GRAVITY);

        final LayoutInflater layoutInflater = getLayoutInflater();
        final View toastLayout = layoutInflater.inflate(R.layout.toast, (ViewGroup)findViewById(R.id.toast_layout_root));

        TextView txtTitle   = (TextView)toastLayout.findViewById(R.id.title);
        TextView txtMessage = (TextView)toastLayout.findViewById(R.id.message);

        // A missing or empty title leaves the title view with the visibility it has in the toast
        // layout.
        if (txtTitle != null && sTitle != null && !sTitle.isEmpty())
        {
            txtTitle.setText(sTitle);
            txtTitle.setVisibility(View.VISIBLE);
        }

        // No toast is built when the layout lacks the message view.
        if (txtMessage != null) {
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(sText);

            popupToast = new Toast(this);
            // Any duration other than LENGTH_SHORT, such as 5000, becomes LENGTH_LONG, because
            // Toast accepts only these two values.
            if (iDuration != Toast.LENGTH_SHORT) {
                 popupToast.setDuration(Toast.LENGTH_LONG);
            } else {
                 popupToast.setDuration(Toast.LENGTH_SHORT);
            }
            popupToast.setView(toastLayout);
            // NO_GRAVITY keeps the toast's default position. Any other gravity is applied with
            // zero offsets.
            if (iPosition != Gravity.NO_GRAVITY){
                popupToast.setGravity(iPosition, 0, 0);
            }
            popupToast.show();
        }
    }

    public void startCall(final int iType, final String sPhoneNumber, final String sContactID) {
        startCallWithVisibility(iType, sPhoneNumber, sContactID, true);
    }

    public void startCallWithCallBack(final int iType, final String sPhoneNumber, final String sContactID, final  String sCallBackPhoneNumber){
        startCallActivity(iType, sPhoneNumber, sContactID, sCallBackPhoneNumber, true);
    }

    public void startCallActivity(final int iType, final String sPhoneNumber, final String sContactID, String sCallBackPhoneNumber, final boolean bVisibility) {
        startCallVisible = bVisibility;

        final Intent iIntentCall = new Intent(this, CallActivity.class);
        // The extra keys are used as spelled here, so a reader of these extras must use the same
        // strings.
        iIntentCall.putExtra("MobibleVoipCallActivity_Call_Type", iType);
        iIntentCall.putExtra("MobibleVoipCallActivity_Phone_Number", sPhoneNumber);
        // The callback number is always put, and is null for calls coming from
        // startCallWithVisibility. The contact id is put only when present.
        iIntentCall.putExtra("MobibleVoipCallActivity_CallBack_Number", sCallBackPhoneNumber);
        if (sContactID != null) {
            iIntentCall.putExtra("MobibleVoipCallActivity_Name", sContactID);
        }
        iIntentCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        iIntentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        iIntentCall.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.startActivity(iIntentCall);
    }

    public void startCallWithVisibility(final int iType, final String sPhoneNumber, final String sContactID, final boolean bVisibility) {
        Logger.info("BASEACTIVITY", "[startCallActivity] iType: " + iType + ", sPhoneNumber: " + sPhoneNumber + ", bVisibility: " + bVisibility);
        startCallActivity(iType, sPhoneNumber, sContactID, null, bVisibility);
    }

    protected void showDetailsView(BaseActivity baseActivity, Intent msg) {
        Bundle detailsBundle = (Bundle)msg.getBundleExtra("DetailsActivityBundle");
        // Counterpart of broadcastSwitchView. Each failed check logs and returns without changing
        // the screen.
        if (detailsBundle == null) {
            Logger.error("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
        }
        else {
            // -1 marks a missing layout id, because getInt returns the default when the key is
            // absent.
            int iLayoutId = detailsBundle.getInt("layout_id", -1);
            if (iLayoutId == -1) {
                Logger.error("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
            }
            else {
                BaseFragment targetFragment = null;

                if (detailsBundle.containsKey("target")) {
                    int iTargetId = detailsBundle.getInt("target");
                    // remove takes the fragment out of pendingTargets, so each key works once. A
                    // key that is already consumed yields null, and no target is set.
                    targetFragment = pendingTargets.remove(iTargetId);
                }

                Fragment detailFragment = BaseFragment.getFragmentById(iLayoutId);
                if (detailFragment == null) {
                    Logger.error("MobileVOIP", String.format(Locale.US, "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", iLayoutId));
                }
                else {
                    if (targetFragment != null) {
                        detailFragment.setTargetFragment(targetFragment, 0);
                    }
                    // The arguments are all of the intent's extras: the caller's bundle keys plus
                    // DetailsActivityBundle.
                    detailFragment.setArguments(msg.getExtras());
                    FragmentManager fm = getSupportFragmentManager();

                    if(fm != null){
                        try{
                            FragmentTransaction transaction = fm.beginTransaction();
                            // Detail screens go into detail_pane and are pushed on the back stack,
                            // so pressing back removes them again.
                            transaction.replace(R.id.detail_pane, detailFragment, detailFragment.getClass().getName());
                            transaction.addToBackStack(detailFragment.getTag());
                            transaction.commit();
                        }catch (Exception ex){
                            Logger.error("MAIN","Error: " + ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    public void updateActionBarTitle(int selectedTab){
        Logger.info("BASEACTIVITY", "[updateActionBarTitle] id: " + selectedTab);

        // Titles are fixed English strings. Ids outside the five tabs leave the current title
        // unchanged.
        switch(selectedTab) {
            case R.id.nav_contacts:
                getSupportActionBar().setTitle("Contacts");
                break;
            case R.id.nav_history:
                getSupportActionBar().setTitle("Recent");
                break;
            case R.id.nav_messages:
                getSupportActionBar().setTitle("Message");
                break;
            case R.id.nav_topup:
                getSupportActionBar().setTitle("Mobile Top Up");
                break;
            case R.id.nav_settings:
                getSupportActionBar().setTitle("More");
                break;
        }

        Logger.info("BASEACTIVITY", "[updateActionBarTitle] title: " + getSupportActionBar().getTitle());
    }

    public void updateMobileTopUpItem(){
        DialogBuilder.FilterResult filter = new DialogBuilder.FilterResult();
        boolean showTopUpAll = this.getMobileVoipApplication().permissions.isAllowed(PermissionDefs.Permission.show_mobile_top_up);
        boolean mobileTopUpEnabled = this.getMobileVoipApplication().accountHandler.checkPermission(
                DialogBuilder.ContactsOption.MobileTopUp,
                filter);

        MenuItem topUpItem = bottomNavigationView.getMenu().findItem(R.id.nav_topup);
        // The user state is rebuilt from the id reported by the account handler.
        IUserAccount.UserState userState = IUserAccount.UserState.parse(this.getMobileVoipApplication().accountHandler.getUserState().getId());

        if (userState == IUserAccount.UserState.LoggedOn){
            // Only a logged-on user with both permissions sees the top-up tab. If the tab is
            // hidden while selected, selection first moves to history, so a hidden tab is never
            // left selected.
            if (showTopUpAll && mobileTopUpEnabled) {
                // button is visible and enabled
                topUpItem.setVisible(true);
            } else {
                // button is invisible
                if(bottomNavigationView.getSelectedItemId() == R.id.nav_topup){
                    // move away from the tab that gets hidden
                    bottomNavigationView.setSelectedItemId(R.id.nav_history);
                    updateActionBarTitle(R.id.nav_history);
                }
                topUpItem.setVisible(false);
            }
        } else {
            // Any state other than LoggedOn hides the tab, without checking whether it is
            // currently selected.
            topUpItem.setVisible(false);
        }
    }

    public void refreshHistory(){
        // Looks the sheet up by its class-name tag and refreshes it only while it is attached.
        SettingsSheetFragment moreFragment = (SettingsSheetFragment)getSupportFragmentManager().findFragmentByTag(SettingsSheetFragment.class.getName());
        if(moreFragment != null) moreFragment.refreshPage(true);
    }

    public void updateTabs(){
        Logger.info("BASEACTIVITY", "[updateTabs]" + ((bottomNavigationView != null) ? "" : "IGNORE -> mBottomNavigationView is not yet created"));
        // Reapplies the title of the selected tab and the top-up visibility. Before
        // initBottomNavigationView it only logs.
        if(bottomNavigationView != null){
            int bottomNavigationViewSelectedId = bottomNavigationView.getSelectedItemId();
            updateActionBarTitle(bottomNavigationViewSelectedId);
            updateMobileTopUpItem();
        }
    }

    public void doNothing() {
    }

    /**
     * Runs before the bar changes its selection, so getSelectedItemId() still returns the tab
     * selected before this tap. Returning true lets the tapped item become selected; returning
     * false does not.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            int id = item.getItemId();
            BaseFragment fragment = null;
            FragmentManager fm = null;

            updateActionBarTitle(id);
            switch (id) {
                case R.id.nav_contacts:
                    fragment = BaseFragment.getFragmentById(ContactsFragment.getLayoutIds());
                    break;
                case R.id.nav_history:
                    fragment = BaseFragment.getFragmentById(CallHistoryFragment.getLayoutIds());
                    break;
                case R.id.nav_messages:
                    fragment = BaseFragment.getFragmentById(MessagesFragment.getLayoutIds());
                    break;
                case R.id.nav_topup:
                    fragment = BaseFragment.getFragmentById(MobileTopUpFragment.getLayoutIds());
                    break;
                case R.id.nav_settings:
                    // Tapping settings while it is already selected re-selects lastTabId.
                    // Returning false keeps the settings tap itself from becoming the selection.
                    if (bottomNavigationView.getSelectedItemId() == id) {
                        selectTab(lastTabId);
                        return false;
                    }
                    fragment = BaseFragment.getFragmentById(SettingsSheetFragment.getLayoutIds());
                    break;
            }

            // An id outside the five cases leaves fragment null, so fm stays null and only the
            // title was touched.
            if(fragment != null){
                fm = getSupportFragmentManager();
            }

            if(fm != null){

                int fragcounter = fm.getBackStackEntryCount();

                if (fragcounter > 0) {
                    // Pops one entry at once, such as an open settings sheet or a detail screen.
                    // When the tapped tab is lastTabId, that pop is the whole effect of the tap.
                    fm.popBackStackImmediate();
                    // in case of a back stack other fragment can be on top and this should be closed first, if menu item is tapped twice
                    if (id == lastTabId) {
                        return true;
                    }
                }
                // Settings never becomes lastTabId, so the sheet can always return to a real tab.
                if(id != R.id.nav_settings) lastTabId = id;

                List<Fragment> fragList = fm.getFragments();
                // A transaction is made only when no fragments exist yet or the tapped tab differs
                // from the one selected before this tap.
                if(fragList.size() == 0 || bottomNavigationView.getSelectedItemId() != id) {
                    FragmentTransaction transaction = fm.beginTransaction();

                    try{
                        // settings open in the bottom sheet pane
                        if (id == R.id.nav_settings) {
                            // The sheet is told which tab to return to, placed in
                            // bottom_sheet_pane and pushed on the back stack, so back or the next
                            // tab tap closes it. Plain tabs replace fragment_container without
                            // adding a back stack entry.
                            fragment.setLastTabItem(lastTabId);

                            transaction.replace(R.id.bottom_sheet_pane, fragment, fragment.getClass().getName());
                            transaction.addToBackStack(fragment.getTag());
                        }
                        // the other tabs go into the fragment container
                        else {
                            transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
                        }
                        transaction.commit();
                    }
                    catch (Exception ex){
                        Logger.error("BASEACTIVITY","Error: " + ex.getMessage());
                    }
                }
            }
            return true;
        }
    };

    protected void askForExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        // The ask_for_exit string is a format pattern that receives the hello string.
        builder.setTitle(String.format(Locale.US, getResources().getString(R.string.ask_for_exit), getResources().getString(R.string.hello)));
        builder.setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                Logger.info("BASEACTIVITY", "[askForExit()] >>> Application will Exit <<<");
                // Logs a logout-invoked event through the service manager when the application
                // instance exists, then signs out through the account handler.
                exiting = true;
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getServiceManager().sendEvent(BaseActivity.this.getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut),
                            BaseActivity.this.getResources().getString(R.string.AnalyticsEventAction_LogoutInvoked));
                }
                ((MobileVoipApplication) BaseActivity.this.getApplication()).accountHandler.signOut();
            }
        });

        builder.setNegativeButton("No", new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Cancelling only logs the logout-canceled event.
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getServiceManager().sendEvent(BaseActivity.this.getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut),
                            BaseActivity.this.getResources().getString(R.string.AnalyticsEventAction_LogoutCanceled));
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        // Static, so isCreated reports whether any subclass instance has been created and not yet
        // destroyed.
        created = true;

        /* keep the orientation the activity was started in */
        if (rotationAllowed) {
            // With rotationAllowed, the orientation the activity started in is kept. Landscape
            // uses the sensor variant, so both landscape directions are allowed.
            switch (this.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } else {
            /* Lock screen orientation to Portrait on phones */
            if(!this.getResources().getBoolean(R.bool.isTablet)){
                // Phones are locked to portrait; tablets keep the system default.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        final Configuration configuration = this.getResources().getConfiguration();
        // Forcing fontScale to 1.0 and scaledDensity to density makes sp units size like dp, so
        // the system font size setting is ignored. Example: with a density of 2.0, scaledDensity
        // is 2.0 and 14sp draws as 28 px.
        configuration.fontScale = (float) 1.0 ;
        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        this.getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

   @Override
    protected void onDestroy() {
        // Both static flags are cleared for every subclass, not only for this instance.
        created = false;
        resumed = false;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // The memory figures are in the used, total, max order produced by getMemoryInfo.
        CrashLogger.log(this.getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + getMemoryInfo());
        super.onLowMemory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    /** Caches the permission results, they are handled in onResume() */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty arrays mean the request was interrupted. In that case nothing is cached and the
        // earlier pendingRequestCode stays.
        if (permissions.length > 0 && grantResults.length > 0) {
            Logger.error("PERMISSION", "[ACTIVITY] Request Permission Result for requestCode: " + requestCode + ", permission: " + permissions[0] + ", granted: " + grantResults[0]);
            // Only the latest result set is kept.
            permissionResults.clear();

            switch (requestCode) {
                case 2:
                case 4:
                case 6:
                case 7: {
                    // For these codes, results are cached only when exactly one permission was
                    // requested.
                    if (permissions.length == 1) {
                        permissionResults.put(permissions[0], grantResults[0]);
                        this.pendingRequestCode = requestCode;
                    }
                }   break;

                case 9: {
                    // cache all results, they are handled in onResume()
                    for (int i=0;i<permissions.length;i++) {
                        // Every permission and result pair of the request is cached.
                        permissionResults.put(permissions[i], grantResults[i]);
                    }
                    this.pendingRequestCode = requestCode;
                } break;

                case 1: {
                    // cache all results, they are handled in onResume()
                    for (int i=0;i<permissions.length;i++) {
                        permissionResults.put(permissions[i], grantResults[i]);
                    }
                    this.pendingRequestCode = requestCode;
                } break;

                // Unknown codes go to the superclass and clear pendingRequestCode, so onResume
                // dispatches nothing for them.
                default: {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    this.pendingRequestCode = 0;
                } break;
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

        // Created lazily and kept for the activity's lifetime.
        if (receiverSubscription == null)
            receiverSubscription = new BroadcastHub(this);

        startBroadcastReceivers(receiverSubscription);

        setMainVisible(true);

        // Below API 23 permissions are granted at install. This block is then skipped, and
        // currentFragment is not reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dispatch needs both a cached result and a requesting fragment. Example:
            // DialerFragment asks for RECORD_AUDIO with code 2, the user grants it, and
            // callTypedNumber runs here.
            if (permissionResults != null && permissionResults.size() > 0 && this.currentFragment != null) {
                switch (this.pendingRequestCode) {
                    case 2: {
                        if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            Logger.error("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");
                            if (this.currentFragment instanceof DialerFragment) {
                                ((DialerFragment)this.currentFragment).callTypedNumber();
                            }
                            else if (this.currentFragment instanceof ContactDetailsFragment) {
                                ((ContactDetailsFragment)this.currentFragment).logAction();
                            }
                        }
                    } break;

                    case 9: {
                        // A granted READ_CALL_LOG refreshes the dialer's contacts, or reloads the
                        // call log through the contacts plugin when history is the requester.
                        if (permissionResults.get(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                            Logger.info("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> READ_CALL_LOG");
                            if (this.currentFragment instanceof DialerFragment) {
                                ((DialerFragment)this.currentFragment).refreshContacts();
                            } else if (this.currentFragment instanceof CallHistoryFragment) {
                                MobileApplication.instance.contactsPlugin.refreshCallLog();
                            }
                        }
                    } break;

                    case 4: {
                        // Code 4 acts only on READ_CONTACTS and only for the contacts list.
                        if (permissionResults.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            if (this.currentFragment instanceof ContactsFragment) {
                                ((ContactsFragment)this.currentFragment).refreshContacts();
                            }
                        }
                    } break;

                    case 6: {
                        // Code 6 pairs RECORD_AUDIO with the diagnose screen.
                        if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            if (this.currentFragment instanceof DiagnoseFragment) {
                                ((DiagnoseFragment)this.currentFragment).onRecordAudioGranted();
                            }
                        }
                    } break;

                    case 7: {
                        // Code 7 pairs CALL_PHONE with the dialer, the local access screen or
                        // contact details.
                        if (permissionResults.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            if (this.currentFragment instanceof DialerFragment) {
                                ((DialerFragment)this.currentFragment).callTypedNumber();
                            } else if (this.currentFragment instanceof LocalAccessFragment) {
                                ((LocalAccessFragment)this.currentFragment).startCall();
                            } else if (this.currentFragment instanceof ContactDetailsFragment) {
                                ((ContactDetailsFragment)this.currentFragment).logAction();
                            }
                        }
                    } break;
                }
            }

            // Cleared on every resume, so a fragment must set currentFragment after the previous
            // resume and before making its request.
            this.currentFragment = null;
            if (permissionResults != null) {
                permissionResults.clear();
            }
        }

        // super.onResume runs after dispatch, and markResumed runs last.
        super.onResume();

        markResumed();
    }

    @Override
    protected void onPause() {
        Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        setMainVisible(false);

        super.onPause();

        // The hub is stopped after super.onPause, and onResume restarts the same hub.
        unregisterBroadcastReceivers(receiverSubscription);

        markPaused();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = null;

        // As in getCurrentFragmentTag, the last non-null fragment is treated as the top one.
        List<Fragment> fragList = fm.getFragments();
        if (fragList != null) {
            for (Fragment frag : fragList) {
                if (frag != null){
                    fragment = frag;
                }
            }
        }

        if (fragment != null) {
            FragmentManager childFragManager = fragment.getChildFragmentManager();
            // A fragment with its own child back stack gets the first chance to handle back.
            // Default back handling runs only if its onBackPressed returns false.
            if (childFragManager.getBackStackEntryCount() > 0) {
                if (!((BaseFragment) fragment).onBackPressed()) {
                    super.onBackPressed();
                }
            } else if (fragList.size() > 1 && fragment instanceof BaseFragment){
                if(!((BaseFragment) fragment).onBackPressed()){
                    try {
                        super.onBackPressed();
                    } catch (Exception ex) {
                        Logger.error("VERIFY", "onBackPressed() Failed -> error: " + ex.getMessage());
                    }
                }
            } else {
                // A lone fragment with an empty activity back stack means back would leave the
                // app, so the exit dialog asks first. With entries left, default back pops one of
                // them.
                if (fm.getBackStackEntryCount() == 0) {
                    askForExit();
                } else {
                    try {
                        super.onBackPressed();
                    } catch (Exception ex) {
                        Logger.error("ACTIVITY", "onBackPressed() Failed -> error: " + ex.getMessage());
                    }
                }
            }
        }
        else {
            // Having no fragment at all also leads to the exit dialog.
            askForExit();
        }
    }
}
