/*
 * Abstract base for the app's fragments. A static factory turns a layout resource id into a new
 * fragment instance, and the lifecycle overrides log each step. onCreate takes the analytics
 * tracker from the application. onResume reports the screen, sets the toolbar title and starts a
 * broadcast hub that subclasses fill through registerBroadcastReceivers; onPause stops the hub. A
 * fragment flagged by remove() instead pops the activity back stack on its next resume. Helpers
 * reach the hosting activity through the parent chain, use the clipboard, measure system bars,
 * pass keyboard changes to children and edit back stacks.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.SettingsSheetFragment;
import app.callerid.CallerIdFragment;
import app.callerid.NotiboxFragment;
import app.callerid.entry.CallerIdEntryFragment;
import app.callerid.entry.AutoVerifyCallerIdFragment;
import app.callerid.entry.VerifyCodeFragment;
import app.callerid.entry.VerificationSelectMethodFragment;
import app.calltab.CallHistoryFragment;
import app.calltab.ContactsFragment;
import app.calltab.ContainerFragment;
import app.calltab.DialerFragment;
import app.calltab.MessagesFragment;
import app.calltab.MobileTopUpFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment2;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewDetailFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.SmartVoip.R;

import app.core.log.Logger;

import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastHub;

/**
 * Subclasses inherit the lifecycle logging, the tracker, the broadcast hub handling and the
 * back-stack helpers, and override the empty hooks they need.
 */
abstract public class BaseFragment extends Fragment {

    /**
     * Copied under the key "ShowDetailFragment" into the arguments bundle on pause and into the
     * saved state bundle; nothing in this class sets it to true.
     */
    protected boolean mShowDetailFragment = false;

    /**
     * The key is a layout resource id, not a view id, and each call builds a new instance. For
     * example, R.layout.fragment_login yields a fresh LoginDetailsFragment, which showLoginPopup
     * relies on for its cast.
     */
    public static BaseFragment getFragmentById(int tabItemId)
    {
        BaseFragment localMobileVoipFragment = null;
        switch (tabItemId) {
            case R.layout.fragment_call_history:
                localMobileVoipFragment = new CallHistoryFragment();
                break;
            case R.layout.fragment_contacts:
                localMobileVoipFragment = new ContactsFragment();
                break;
            case R.layout.fragment_mobiletopup:
                localMobileVoipFragment = new MobileTopUpFragment();
                break;
            case R.layout.fragment_notibox:
                localMobileVoipFragment = new NotiboxFragment();
                break;
            case R.layout.wizard_fragment_add_callerid_enterinformation:
                localMobileVoipFragment = new CallerIdEntryFragment();
                break;
            case R.layout.wizard_fragment_autoverify_callerid:
                localMobileVoipFragment = new AutoVerifyCallerIdFragment();
                break;
            case R.layout.wizard_fragment_verification_entercode:
                localMobileVoipFragment = new VerifyCodeFragment();
                break;
            case R.layout.wizard_fragment_verification_selectmethod:
                localMobileVoipFragment = new VerificationSelectMethodFragment();
                break;
            case R.layout.fragment_messages:
                localMobileVoipFragment = new MessagesFragment();
                break;
            case R.layout.fragment_login:
                localMobileVoipFragment = new LoginDetailsFragment();
                break;
            case R.layout.fragment_volume_control:
                localMobileVoipFragment = new VolumeControlFragment();
                break;
            // All three layout ids fall through to the same settings sheet fragment class.
            case R.layout.fragment_settings:
            case R.layout.bottomsheet_persistent:
            case R.layout.bottom_sheet_layout:
                localMobileVoipFragment = new SettingsSheetFragment();
                break;
            case R.layout.fragment_callerid:
                localMobileVoipFragment = new CallerIdFragment();
                break;
            case R.layout.detail_fragment_compose_message:
                localMobileVoipFragment = new ComposeMessageFragment();
                break;
            case R.layout.detail_fragment_activecall:
                localMobileVoipFragment = new ActiveCallFragment();
                break;
            case R.layout.detail_fragment_callback:
                localMobileVoipFragment = new ActiveCallFragment2();
                break;
            case R.layout.detail_fragment_contactdetails:
                localMobileVoipFragment = new ContactDetailsFragment();
                break;
            case R.layout.detail_fragment_debugsettings:
                localMobileVoipFragment = new DebugSettingsFragment();
                break;
            case R.layout.detail_fragment_overview:
                localMobileVoipFragment = new OverviewDetailFragment();
                break;
            case R.layout.detail_fragment_eventlist:
                localMobileVoipFragment = new EventListDetailFragment();
                break;
            case R.layout.detail_fragment_dialer:
                localMobileVoipFragment = new DialerFragment();
                break;
            case R.layout.fragment_diagnose:
                localMobileVoipFragment = new DiagnoseFragment();
                break;
            case R.layout.fragment_localaccess:
                localMobileVoipFragment = new LocalAccessFragment();
                break;
        }
        // Still null when the id matched no case, so callers that cast or use the result must
        // expect null.
        return localMobileVoipFragment;
    }

    /**
     * A match means any non-null entry whose class name equals the argument's class name, ignoring
     * case, not the same instance. A null list gives false. The fragment must not be null, because
     * the log line dereferences it even when the list is null.
     */
    public boolean IsFragmentAdded(List<Fragment> list, Fragment fragment)
    {
        boolean bResult = false;
        if (list != null)
        {
            for (Fragment f : list)
            {
                if (f != null)
                {
                    if (f.getClass().getName().equalsIgnoreCase(fragment.getClass().getName()))
                    {
                        bResult = true;
                        break;
                    }
                }
            }
        }
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IsFragmentAdded > fragment: " + fragment.getClass().getName() + " bResult: " + bResult);
        return bResult;
    }

    protected void ListAllFragments(String logtag, List<Fragment> list)
    {
        if (list != null)
        {
            int i = 0;
            // The unchecked cast puts a cast on each element as the loop reads it, so every
            // non-null entry must be a BaseFragment or a ClassCastException is thrown.
            for (BaseFragment f : (List<BaseFragment>)(List<?>)list)
            {
                if (f != null)
                {
                    // This is an exact class test, so a subclass of ContainerFragment is logged by
                    // class name instead of by its fragment type.
                    if (f.getClass() == ContainerFragment.class)
                    {
                        ContainerFragment cf = (ContainerFragment)f;
                        Logger.debug(logtag, Integer.toString(i) + ". " + "ContainerFragment" + ": " + cf.getFragmentType().toString());
                    }
                    else
                    {
                        Logger.debug(logtag, Integer.toString(i) + ". " + f.getClass().getName());
                    }
                    // Counts only non-null entries, so a list holding only nulls still logs the
                    // empty message.
                    i++;
                }
            }
            if (i == 0)
                Logger.debug(logtag, "No fragments available");
        }
    }

    public static final String BROADCASTID_SWITCH_DETAILS_VIEW = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";

    public interface OnUpdateVerifiedNumberListener
    {
        void onUpdateVerifiedNumber(BaseFragment view, UserAccount.PhoneNumberInfo phoneNumberInfo);
    }

    public interface OnFooterVisibilityListener
    {
        public abstract void onViewFooterVisibilityListener(BaseFragment fragment, int position);
    }

    public interface OnContactsFilterListener
    {
        public abstract void OnContactsFilterChanged(BaseFragment fragment, Bundle args);
    }

    public interface OnDisplayDetailFragmentListener
    {
        public abstract void onDisplayDetailFragment(Bundle savedInstanceState, BaseFragment source, BaseFragment target, Class<?> cls, Boolean addFragment);
    }

    public interface OnDetailChangeListener
    {
        public abstract void onDetailChanged(Boolean useDefaultLayout, BaseFragment source);
    }

    public interface OnContainerItemChangedListener
    {
        public abstract void onContainerItemChanged(int index, BaseFragment source);
    }

    /**
     * Starts as Unknown; subclasses assign their own value, which callers read through the getter.
     */
    protected TabFragmentType m_eTabFragmentType = TabFragmentType.Unknown;
    public TabFragmentType getTabFragmentType() { return m_eTabFragmentType; }

    protected BodyFragmentType m_eBodyFragmentType = BodyFragmentType.Unknown;
    public BodyFragmentType getBodyFragmentType() { return m_eBodyFragmentType; }

    /**
     * These listener fields start as null and are not assigned anywhere in this class.
     */
    protected OnDisplayDetailFragmentListener m_onItemSelectedListener;
    protected OnFooterVisibilityListener m_onFooterVisibilityListener;
    protected OnContactsFilterListener m_onContactsFilterChangedListener;
    protected OnDetailChangeListener m_onDetailChangeListener;
    protected OnContainerItemChangedListener m_onContainerItemChangedListener;
    protected OnUpdateVerifiedNumberListener m_onUpdatVerifiedNumberListener;
    /**
     * onResume pushes this to the action bar only when it is non-null; setFragmentTitle is the
     * setter.
     */
    public CharSequence mTitle;
    /**
     * Assigned in onCreate and used by every onResume, so it must be set before the first resume.
     */
    protected AnalyticsTracker mTracker;

    // Set when the fragment has been removed; onResume then pops the back stack
    private boolean mRemoved = false;

    /**
     * Only sets the flag; the fragment manager is untouched until the next onResume pops the back
     * stack. Nothing here clears the flag, so each later resume takes the pop path again.
     */
    public void remove()
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  remove() <<<<<<<<<<");
        mRemoved = true;
    }

    /**
     * Empty defaults through setVisibility; calling them on a subclass that does not override them
     * does nothing.
     */
    public void CreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {

    };

    public void OptionsItemSelected(MenuItem item)
    {

    }

    public void setActivceCall(Intent data)
    {

    }

    public void setFilter(Intent data)
    {

    }

    public void setLastTabItem(int itemId)
    {

    }

    public void setVisibility(boolean visible)
    {

    }

    /**
     * Null when getBaseActivity finds no activity. The cast assumes the application object is a
     * MobileVoipApplication.
     */
    protected MobileVoipApplication getApp()
    {
        MobileVoipApplication app = null;
        Activity act = getBaseActivity();
        if (act != null)
        {
            app = ((MobileVoipApplication) act.getApplication());
        }
        return app;
    }

    /**
     * Climbs getParentFragment to the outermost ancestor and returns that ancestor's activity. For
     * a fragment nested two levels deep, the top container's activity is used; with no parent,
     * this fragment's own activity is used. The result is null when that fragment is detached, and
     * the cast throws if the host is not a BaseActivity.
     */
    protected BaseActivity getBaseActivity()
    {
        Fragment f = this;
        Fragment lastf = null;
        do
        {
            f = f.getParentFragment();
            if (f != null)
                lastf = f;
        } while (f != null);
        if (lastf != null)
            return (BaseActivity)lastf.getActivity();
        else
            return (BaseActivity)this.getActivity();
    }

    /**
     * The base version always returns false; subclasses override it to return their own answer.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    public void showMainPane()
    {
        Logger.error("FRAGMENT", "[" + this.getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
    }

    public void hideMainPane()
    {
        Logger.error("FRAGMENT", "[" + this.getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
    }

    /**
     * Created on the first non-removed onResume with the current activity, reused on later
     * resumes, and stopped in onPause.
     */
    private BroadcastHub mBroadcastReceiver = null;

    @Override
    public void onAttach(Context context)
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onAttach() <<<<<<<<<<");
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onActivityCreated() <<<<<<<<<<");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");

        super.onCreate(savedInstanceState);

        // Depends on getBaseActivity reaching an activity during onCreate; a null app here would
        // throw a NullPointerException.
        mTracker = ((MobileVoipApplication) getApp()).getTracker();
    }

    @Override
    public void onDestroy()
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroyView() <<<<<<<<<<");
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDetach() <<<<<<<<<<");
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");
        // Returns whatever the androidx Fragment base gives; subclasses that show a layout
        // override this to inflate it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause()
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

        // The hub exists only after onResume has taken the non-removed path, so it may still be
        // null here.
        if (mBroadcastReceiver != null)
            mBroadcastReceiver.stop();
        // Storing the flag in the arguments keeps it with the bundle the fragment was created
        // with. The arguments are null when the fragment was built without any, and then nothing
        // is stored.
        Bundle args = this.getArguments();
        if (args != null)
        {
            args.putBoolean("ShowDetailFragment", mShowDetailFragment);
        }

        super.onPause();
    }

    public Resources getBaseResources()
    {
        // Uses this fragment's own activity, not getBaseActivity, so it throws when this fragment
        // is detached.
        return (Resources)getActivity().getResources();
    }

    protected String getPackageName()
    {
        // Null when no activity is reachable through getBaseActivity.
        String sName = null;
        Application app = (MobileVoipApplication)getApp();

        if (app != null)
            sName = app.getPackageName();

        return sName;
    }

    protected String getClipboardString()
    {
        String strValue = null;

        try
        {
            ClipboardManager clipboard = (ClipboardManager)getBaseActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);

            if (clipboard != null)
            {
                ClipData clip = clipboard.getPrimaryClip();

                if (clip != null)
                {
                    // Only the first item of the primary clip is looked at.
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null)
                    {
                        // Only accept digit numbers as clipboard content (length below 30 chars)
                        CharSequence cs = item.getText();
                        // The 30-character limit is checked before spaces are removed, so "+49 123
                        // 456" (11 chars) passes, becomes "+49123456" and is returned. Clip text
                        // that is null throws here and the catch below turns it into a null
                        // result.
                        if (cs.length() < 30)
                        {
                            strValue = item.getText().toString().replace(" ", "");

                            // Only accept digits as numeric field
                            if (strValue != null && !strValue.matches("([0-9\\*#\\+]+)"))
                            {
                                strValue = null;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable tr)
        {

        }
        return strValue;
    }

    /**
     * Null or empty text is ignored. Any failure, such as having no reachable activity, is caught
     * and dropped silently.
     */
    protected void setClipboardString(String label, String str)
    {
        if ((str != null) && (!str.isEmpty()))
        {
            try
            {
                ClipboardManager manager = (ClipboardManager) getBaseActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (manager != null)
                {
                    ClipData clip = ClipData.newPlainText(label, str);
                    manager.setPrimaryClip(clip);
                }
            }
            catch (Throwable tr)
            {

            }
        }
    }

    /**
     * Shows a cancelable dialog. The positive button opens the login screen in the main pane and
     * adds it to the activity back stack; the negative button only closes the dialog.
     */
    protected void showLoginPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getBaseActivity(), R.style.AlertDialogCustom);

        builder.setTitle(getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle));
        builder.setMessage(getBaseResources().getString(R.string.AppUserControl_NotLoggedOn));
        builder.setCancelable(true);

        builder.setPositiveButton(
                getBaseResources().getString(R.string.LayoutSettings_ButtonTextLogIn),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The cast holds because the factory maps fragment_login to
                        // LoginDetailsFragment.
                        LoginDetailsFragment fragment = (LoginDetailsFragment) solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment.getFragmentById(R.layout.fragment_login);
                        replaceMainFragment(fragment);
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                getBaseResources().getString(R.string.LayoutSettings_ButtonTextBack),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume()
    {
        // The order here is screen report, menu refresh, then either the removal path or the
        // normal path, and super.onResume comes last.
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "], Current fragment name: " + getFragmentTag());
        // Container and tab control fragments are not tracked as screens
        if (!getFragmentTag().toLowerCase().contains(".container") && !getFragmentTag().toLowerCase().contains(".tabcontrol"))
        {
            // The tag is the fully qualified class name, so this filter matches package segments,
            // not class names. Any class in solredor.MobileVoip.ui.fragments.tabcontrol, this
            // class's own package, is never reported. The match ignores case.
            mTracker.sendScreenView(getFragmentTag());
        }

        // Call onPrepareOptionsMenu()
        getBaseActivity().invalidateOptionsMenu();

        // The removed path pops the activity's back stack, not the child manager's. It starts no
        // broadcast hub, which is why onPause checks the hub for null.
        if (mRemoved)
        {
            Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<< REMOVED");
            try
            {
                ((BaseActivity) getBaseActivity()).getSupportFragmentManager().popBackStackImmediate();
            }
            catch (Exception ex)
            {
                Logger.error("FRAGMENT", "Error: " + ex.getMessage());
            }
        }
        else
        {
            Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

            // Set title in toolbar
            if (mTitle != null)
            {
                // The action bar can be null when the activity has none set, and then the title is
                // skipped.
                ActionBar supportActionBar = getBaseActivity().getSupportActionBar();
                if (supportActionBar != null)
                {
                    supportActionBar.setTitle(mTitle);
                    View view = getBaseActivity().getWindow().getDecorView();
                }
            }

            // One hub object lives across pause and resume cycles. registerBroadcastReceivers is
            // called on every resume before start, so subclasses subscribe there.
            if (mBroadcastReceiver == null)
                mBroadcastReceiver = new BroadcastHub(this.getActivity());
            registerBroadcastReceivers(mBroadcastReceiver);
            mBroadcastReceiver.start();
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<");

        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Uses the same key that onPause writes into the arguments.
            outState.putBoolean("ShowDetailFragment", mShowDetailFragment);
        }
    }

    @Override
    public void onStart()
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<");
        super.onStart();
    }

    @Override
    public void onStop()
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
        super.onStop();
    }

    protected int getNavigationBarHeight()
    {
        int result = 0;

        Configuration localConfiguration = getBaseActivity().getResources().getConfiguration();
        // The value 2 is Configuration.ORIENTATION_LANDSCAPE. Orientation comes from the
        // activity's configuration, while the dimension lookup uses this fragment's resources.
        if (localConfiguration.orientation == 2)
        {
            int resourceId = getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
            // The system dimension is looked up by name; when it does not exist the id is 0 and
            // the height stays 0.
            if (resourceId > 0)
                result = getResources().getDimensionPixelSize(resourceId);
        }
        else
        {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0)
                result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    protected int getStatusBarHeight()
    {
        int result = 0;
        Rect anchorRect = new Rect();
        Activity activity = getBaseActivity();
        Window window = activity.getWindow();

        // Check if status bar is visible
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(anchorRect);
        // The visible frame's top edge is taken as the test: with a frame top of, say, 63 px, the
        // system status_bar_height dimension is returned, and with a top of 0 the result is 0.
        if (anchorRect.top > 0)
        {
            // The top rect top coordinate is above zero, this means that the status bar is visible
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Walks the view tree depth first. Only a TextView whose direct parent is a Toolbar gets the
     * bold font, loaded from the asset path in a string resource for each such view. A failure is
     * caught inside that child's own call, so its siblings are still handled.
     */
    private void overrideHeaderFont(View view)
    {
        try
        {
            if (view instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    overrideHeaderFont(child);
                }
            }
            else if (view instanceof TextView)
            {
                ViewParent vp = view.getParent();
                if (vp instanceof Toolbar)
                {
                    TextView tv = (TextView) view;
                    Typeface face = Typeface.createFromAsset(getBaseActivity().getAssets(), getString(R.string.font_default_bold));
                    tv.setTypeface(face);
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Scans every item and keeps the last match, so duplicates give the highest index. When
     * nothing matches the result is 0, which cannot be told apart from a match at position 0.
     * Items are compared with equals against the String, and a null item throws.
     */
    protected int getSpinnerItemIndex(Spinner spinner, String str)
    {
        int result = 0;

        for (int n = 0; n < spinner.getCount(); n++)
        {
            if (spinner.getItemAtPosition(n).equals(str))
                result = n;
        }
        return result;
    }

    /**
     * Called from onResume with the hub just before it starts; the base version only logs.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription receivedNotification)
    {
        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
    }

    public String getFragmentTag()
    {
        // The fully qualified class name. The onResume filter and the screen report both use it,
        // so an override changes what is tracked.
        return this.getClass().getName();
    }

    public void setFragmentTitle(String strTitle)
    {
        mTitle = strTitle;
    }

    /**
     * Searches visible, added child fragments depth first and stops at the first one that returns
     * true. Each such child is cast to BaseFragment, so a visible child of another type throws. A
     * leaf with no children returns false unless it overrides this.
     */
    public boolean onKeyboardVisibilityChanged(boolean isOpen)
    {
        FragmentManager fm = this.getChildFragmentManager();
        if (fm != null)
        {
            List<Fragment> listFragments = fm.getFragments();
            if (listFragments != null)
            {
                Iterator<Fragment> iter = listFragments.iterator();
                while (iter.hasNext())
                {
                    Fragment fragment = iter.next();
                    if (fragment != null && fragment.isVisible() && fragment.isAdded())
                    {
                        Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isOpen + ") <<<<<<<<<<" + " (" + fragment.getClass().getName() + ")");
                        if (((BaseFragment)fragment).onKeyboardVisibilityChanged(isOpen) == true)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    protected void openAppInfoPage()
    {
        try
        {
            // Opens this app's detail page in system settings. If no activity handles that action,
            // it falls back to the list of all apps; that second start is not guarded.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getPackageName());
            intent.setData(uri);
            startActivity(intent);
        }
        catch (ActivityNotFoundException notfound)
        {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * The base ignores restartFragment and only hides the soft keyboard, and only when the view
     * exists.
     */
    public void refreshPage(boolean restartFragment)
    {
        // Hide keyboard
        if (getView() != null)
        {
            InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    public void removeDetailFragment(Intent data)
    {
        // The intent must carry a String array under the "tag" extra; a missing array throws in
        // the loop below. Every back-stack entry must have a name, because equals is called on it.
        String[] list = data.getStringArrayExtra("tag");
        String tag = null;
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        // Scans the child back stack from top to bottom without leaving the outer loop, so the
        // last match kept is the lowest one. For example, with names [A, B, C] and tags {B, C}, C
        // matches first, then B, so the tag is B.
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--)
        {
            androidx.fragment.app.FragmentManager.BackStackEntry bsEntry = fm.getBackStackEntryAt(i);
            String strName = bsEntry.getName();
            for (String n : list)
            {
                if (strName.equals(n))
                {
                    tag = strName;
                    break;
                }
            }
        }

        if (tag != null)
        {
            try
            {
                // The inclusive pop removes the matched entry and everything above it; in the
                // example both B and C go. popBackStack is asynchronous, so the change happens
                // later.
                fm.popBackStack(tag, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch (Exception ex)
            {
                Logger.error("FRAGMENT", "Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Does nothing when this fragment has no activity. Otherwise it replaces the main_pane content
     * in the activity's manager, not the child manager.
     */
    protected void replaceMainFragment(BaseFragment fragment)
    {
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            androidx.fragment.app.FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The class name serves as both the fragment tag and the back-stack entry name,
            // matching the default getFragmentTag.
            ft.replace(R.id.main_pane, fragment, fragment.getClass().getName());
            ft.addToBackStack(fragment.getClass().getName());
            // commit is asynchronous and throws an IllegalStateException if it is called after the
            // activity has saved its state.
            ft.commit();
        }
    }

}
