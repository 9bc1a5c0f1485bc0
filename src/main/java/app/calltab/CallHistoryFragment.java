/*
 * Shows the device call log as a list, opens a contact detail view for a tapped row, and offers a
 * long-press menu item that removes an entry. The entries come from
 * getApp().contactsPlugin.getHistorySequenceCalls() and are stored in
 * mHistorySequenceCallElementList, which loadHistory, checkHistoryPermission and the
 * CALL_LOG_CHANGED listener each refresh; fillView then binds that list to the ListView. The click
 * and context-menu handlers index the same field by row position, so it must hold the list the
 * adapter was built from. Details are handed to the host activity through the listener captured in
 * onAttach, and the child fragment back stack decides when the empty detail placeholder reappears.
 * onCreateView must run before fillView, hideMainPane and showMainPane, because those use the
 * views it looks up.
 */
package app.calltab;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapters.CallHistoryAdapter;
import app.callcontrol.ContactsApi;
import app.callcontrol.PhoneDataControl;
import app.core.log.Logger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class CallHistoryFragment extends BaseFragment {

    /**
     * Sets the tab and body types that identify this fragment, and the title that onResume puts in
     * the action bar. The list starts as null, so row clicks and the context menu do nothing until
     * a load succeeds.
     */
    public CallHistoryFragment() {
        m_eTabFragmentType = TabFragmentType.History;
        m_eBodyFragmentType = BodyFragmentType.History;

        mHistorySequenceCallElementList = null;
        mTitle = "Recent";
    }

    /**
     * Static, so the layout can be read without an instance; onCreateView inflates exactly this
     * resource.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_call_history;
    }

    /**
     * Either view may be null when the inflated layout has no such id, and every use checks for
     * that. emptyListView is the message for an empty history, and emptyDetailPane is the
     * placeholder shown while no detail fragment is displayed.
     */
    private View emptyListView;
    private View emptyDetailPane;

    private ListView          historyList;
    private FloatingActionButton dialpadFab;

    /**
     * Null means nothing has been loaded yet or the plugin returned null; a non-null value is what
     * the adapter displays.
     */
    private ArrayList<ContactsApi.CallLogEntry> mHistorySequenceCallElementList;

    /**
     * Check if History permissions has been granted and gets History list
     * @param visibility
     */
    private void checkHistoryPermission(boolean visibility) {
        BaseActivity activity = getBaseActivity();

        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + visibility);
        // Works only while the page is visible. A hidden page neither requests permissions nor
        // reloads.
        if (visibility) {
            if (activity != null && (
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED
                            || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)) {
                Logger.error("PERMISSION", "[" + getClass().getName() + "] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");
                // Runtime permission prompts exist only from API 23; below that, the permissions
                // in the manifest are granted at install. Both permissions are requested together
                // under code 9, and this fragment is recorded as activity.currentFragment first.
                if (Build.VERSION.SDK_INT >= 23) {
                    activity.currentFragment = this;
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
                }
            }

            // The load runs whether or not the permissions were just granted. It only stores the
            // list; the ListView is rebound elsewhere through fillView.
            if (getApp() != null)
                mHistorySequenceCallElementList = getApp().contactsPlugin.getHistorySequenceCalls();
        }
    }

    /**
     * Fills the view
     * 
     * @param a_HistorySequenceCallElementList The Call history
     */
    private void fillView(ArrayList<ContactsApi.CallLogEntry> a_HistorySequenceCallElementList) {
        Logger.debug("HISTORY", "[fillView()]");
        if (a_HistorySequenceCallElementList != null) {
            Logger.debug("HISTORY", "[fillView()] -> historySequenceCallElementList: " + a_HistorySequenceCallElementList.size() + "(" + mHistorySequenceCallElementList.size() + ")");

            if (emptyListView != null) {
                Logger.debug("HISTORY", "[fillView] HIDE EMPTY LIST MESSAGE!!");
                emptyListView.setVisibility(View.GONE);
            }

            // Every caller passes the field itself as the argument, so the adapter shows the same
            // list that the click handlers index into. The fragment is also passed to the adapter.
            final ArrayAdapter<ContactsApi.CallLogEntry> m_DataAdapter = new CallHistoryAdapter(getApp(), R.layout.listview_row_history_calls, mHistorySequenceCallElementList, this);
            historyList.setAdapter(m_DataAdapter);
            m_DataAdapter.notifyDataSetChanged();
        } else {
            // Clearing the adapter removes old rows before the empty message is shown.
            historyList.setAdapter(null);

            if (emptyListView != null) {
                Logger.debug("HISTORY", "[fillView] SHOW EMPTY LIST MESSAGE!!");
                emptyListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Remove details for the corresponding number
     * @param a_sContactNumber Phone number
     */
    private void clearDetailsForNumber(String a_sContactNumber) {
        // A null number or any other failure throws inside this try and is only logged, so
        // removing a call-log entry still goes ahead.
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager != null) {
                if (fragmentManager.getFragments() != null) {
                    
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    for (Fragment fragment : fragmentManager.getFragments()) {
                        if (fragment instanceof ContactDetailsFragment) {
                            ContactDetailsFragment detailsFragment = ((ContactDetailsFragment) fragment);
                            Bundle bundle = detailsFragment.getArguments();
                            // Matches the "ContactNumber" key that onItemClick puts in the detail
                            // bundle. The comparison is exact, and a fragment without that key
                            // compares against "". Each match pops the child back stack once, at
                            // once.
                            if (bundle != null && (a_sContactNumber.compareTo(bundle.getString("ContactNumber", "")) == 0)) {

                                try {
                                    fragmentManager.popBackStackImmediate();
                                } catch (Exception ex) {
                                    Logger.error("VERIFY", "Error: " + ex.getMessage());
                                }
                            }
                        }
                    }
                    transaction.commit();
                }
            }
        }
        catch (Throwable ex) {
            Logger.error("HISTORY", ex.toString());
        }
    }
 
    @Override
    public void hideMainPane() {
        // In portrait the list is hidden so the detail can fill the screen. In landscape both
        // panes stay visible.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getView() != null) {
                View view = getView().findViewById(R.id.ListViewHistory);
                if (view != null)
                    view.setVisibility(View.GONE);
            }
        }
        // INVISIBLE keeps the button's layout space. This needs onCreateView to have run, since
        // dialpadFab is set there.
        dialpadFab.setVisibility(View.INVISIBLE);
    }
 
    /* (non-Javadoc)
     * @see Fragment#onActivityCreated
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Prepares the plugin's call-log state before the superclass finishes its own
        // activity-created work.
        getApp().contactsPlugin.initCallLogState(false);
        super.onActivityCreated(savedInstanceState);
    }
 
    /* (non-Javadoc)
     * @see Fragment#onAttach
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here, at attach time, surfaces a host without the listener at once, instead of
        // at the first row click.
        if (!(context instanceof OnDisplayDetailFragmentListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }
        m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
    }
 
    @Override
    public boolean onBackPressed() {
        // Returns true only when a child back-stack entry existed and popping it succeeded;
        // otherwise the activity handles Back. For example, with 2 entries the pop leaves 1 and
        // the placeholder stays hidden. With 1 entry the placeholder is shown first, because the
        // pop empties the detail pane. With 0 entries the result is false.
        Boolean bConsumed = false;
 
        FragmentManager fragmentManager = getChildFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
 
        if (emptyDetailPane != null && backStackCount == 1) {
            emptyDetailPane.setVisibility(View.VISIBLE);
        }
 
        if (backStackCount > 0) {
            try {
                getChildFragmentManager().popBackStackImmediate();
                bConsumed = true;
            } catch (Exception ex) {
                Logger.error("HISTORY", "onBackPressed() Failed -> error: " + ex.getMessage());
            }
        }
        return bConsumed;
    }
 
    /* (non-Javadoc)
     * @see Fragment#onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("VIEW", "Creating Calls Fragment");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(getLayoutIds(), container, false);

        this.emptyListView = view.findViewById(R.id.empty_history_list);

        this.historyList = (ListView) view.findViewById(R.id.ListViewHistory);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
                // Ignores clicks that arrive before a load, or for a row beyond the current list.
                // For example, with 3 entries position 3 returns here.
                if (mHistorySequenceCallElementList == null) return;
                if (mHistorySequenceCallElementList.size() <= position) return;

                ContactsApi.CallLogEntry a_CallLogEntry = mHistorySequenceCallElementList.get(position);
                Bundle bundle = new Bundle();
                
                bundle.putString("ContactName", a_CallLogEntry.name);
                bundle.putString("ContactNumber", a_CallLogEntry.number);
                bundle.putInt("ContactDetailType", ContactDetailType.History.getValue());
                bundle.putInt("Contact", ContactDetailType.History.getValue());
 
                if (emptyDetailPane != null) {
                    emptyDetailPane.setVisibility(View.GONE);
                }
                // m_onItemSelectedListener is set in onAttach and cleared in onDetach. A new
                // ContactDetailsFragment is created on every click and is given the bundle through
                // the activity.
                m_onItemSelectedListener.onDisplayDetailFragment(bundle, CallHistoryFragment.this, new ContactDetailsFragment(), null, true);
            }
        });
        
        // Context menu to remove an entry from the call history
        historyList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo _Info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                if (mHistorySequenceCallElementList != null) {
                    // _Info.position is the ListView row index, which lines up with the field
                    // because the adapter was built from it.
                    final ContactsApi.CallLogEntry a_CallLogEntry = mHistorySequenceCallElementList.get(_Info.position);
                    // One item is added with id 1 and order 1. Its title is the resource string,
                    // followed by ": number" when the entry exists.
                    MenuItem mi = (menu.add(0, 1, 1, String.format(Locale.US, getResources().getString(R.string.context_menu_remove_call_history) + (a_CallLogEntry != null? (": " + a_CallLogEntry.number) : ""))));
                    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override

                        public boolean onMenuItemClick(MenuItem item) {
                            if (a_CallLogEntry != null) {
                                // Any detail view open for this number is popped first, so it does
                                // not stay open for an entry that is being removed. Then the
                                // plugin is called with the number and the millisecond values of
                                // the entry's date and time.
                                clearDetailsForNumber(a_CallLogEntry.number);
                                final PhoneDataControl serviceConnector = MobileApplication.instance.contactsPlugin;
                                if (serviceConnector != null) {
                                    // entfernen
                                    serviceConnector.requestCallLogs(a_CallLogEntry.number, a_CallLogEntry.date.getTime(), a_CallLogEntry.time.getTime());
                                }
                            }
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                    // The title is wrapped in a span that paints every character red; flags 0
                    // means default span behaviour.
                    MenuItem menuItem = menu.getItem(0);
                    SpannableString s = new SpannableString(menuItem.getTitle());
                    s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                    menuItem.setTitle(s);
                }
            }
        });
 
        // show the empty detail pane while no detail is displayed
        this.emptyDetailPane = view.findViewById(R.id.empty_detail_pane_text);
        if (emptyDetailPane != null) {
            // The placeholder is shown only when detail_pane holds no fragment, as on a first
            // launch. A detail fragment restored by the child manager keeps it at its layout
            // default.
            if (getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
                Drawable drawable = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
                // SRC_IN keeps the icon's shape and replaces its colour with the Watermark colour.
                drawable.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
                emptyDetailPane.setVisibility(View.VISIBLE);
            }
        }

        dialpadFab = (FloatingActionButton) view.findViewById(R.id.fab_dialpad);
        dialpadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the parent manager because main_pane belongs to the host, not to this
                // fragment's children. The dialer replaces this page, and it is pushed under its
                // class name so that Back returns here.
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                BaseFragment toFragment = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());

                fragmentTransaction.replace(R.id.main_pane, toFragment, toFragment.getClass().getName());
                fragmentTransaction.addToBackStack(toFragment.getClass().getName());
                fragmentTransaction.commit();
            }
        });
 
        return view;
    }
 
    /* (non-Javadoc)
     * @see Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface.
        m_onItemSelectedListener = null;
    }
 
    /* (non-Javadoc)
     * @see Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }
 
    /* (non-Javadoc)
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        // The history is reloaded on every resume, so changes made while the page was paused
        // appear.
        super.onResume();
        if (this.mHistorySequenceCallElementList == null) {
            Logger.debug("HISTORY", " mHistorySequenceCallElementList is EMPTY!!");
        }
 
        loadHistory();
        // loadHistory calls fillView only for a non-null list, so the empty message is handled
        // here instead. fillView hides it again once a list arrives.
        if (this.mHistorySequenceCallElementList == null) {
            if (emptyListView != null) {
                Logger.debug("HISTORY", "[onResume] SHOW EMPTY LIST MESSAGE!!");
                emptyListView.setVisibility(View.VISIBLE);
            }
        }
        // The title set in the constructor is shown again each time the page resumes.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Load History Calls
     */
    public void loadHistory() {
        BaseActivity activity = getBaseActivity();
        
        // Permission denial is only logged here; prompting happens in checkHistoryPermission and
        // in the broadcast listener. The query still runs either way.
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) {
            Logger.error("PERMISSION", "[" + getClass().getName() + "] getHistory() -> We've not been granted the READ_CALL_LOG permission");
        }
        
        if (getApp() != null) {
            mHistorySequenceCallElementList = getApp().contactsPlugin.getHistorySequenceCalls();

            // A null result leaves the previous adapter and rows in place.
            if (mHistorySequenceCallElementList != null) {
                fillView(mHistorySequenceCallElementList);
            }
        }
    };

    /**
     * Refresh the fragment page
     * @param visibility
     */
    @Override
    public void refreshPage(boolean visibility) {
        // The permission check and reload happen before the superclass refresh, so they run even
        // though the superclass may change state.
        checkHistoryPermission(visibility);
        super.refreshPage(visibility);
        
        // show the title of the displayed detail
        FragmentManager fragmentManager = getChildFragmentManager();
        // Whatever sits in detail_pane must be a BaseFragment, or the cast throws. When one is
        // shown, its title overrides this page's title in the action bar.
        BaseFragment baseFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.detail_pane);
        if (baseFragment != null) {
            getBaseActivity().getSupportActionBar().setTitle(baseFragment.mTitle);
        }
    }

    /**
     * Register all broadcast receivers
     *
     * @param broadcastRegistry Broadcast registry
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastRegistry) {
        // The superclass registrations are kept, and this page adds its own subscription.
        super.registerBroadcastReceivers(broadcastRegistry);

        Logger.info("CALLHISTORY", "CallHistoryFragment - registerBroadcastReceivers");

        // Configure registry.
        broadcastRegistry.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("CALLLOG", "[receive] Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");
                BaseActivity activity = getBaseActivity();
                
                if (activity != null && (
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED
                                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
                ) {
                    Logger.error("PERMISSION", "["+getClass().getName()+"] receive() < BROADCASTID_CALL_LOG_CHANGED > -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");
                    if (Build.VERSION.SDK_INT >= 23) {
                        activity.currentFragment = CallHistoryFragment.this;
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
                    }
                }
                Logger.debug("CALLHISTORY", "["+getClass().getName()+"] receive() < BROADCASTID_CALL_LOG_CHANGED > Call GetHistorySequenceCalls()");

                // get the call history
                mHistorySequenceCallElementList = getApp().contactsPlugin.getHistorySequenceCalls();
                
                if (mHistorySequenceCallElementList != null) {
                    fillView(mHistorySequenceCallElementList);
                }
            }
        });
    }

    /**
     * Show the main pane
     */
    @Override
    public void showMainPane() {
        // Reverses hideMainPane, but restores the list in any orientation. It needs dialpadFab
        // from onCreateView.
        dialpadFab.setVisibility(View.VISIBLE);

        if (this.getView() != null) {
            View view = this.getView().findViewById(R.id.ListViewHistory);
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
    }
}
