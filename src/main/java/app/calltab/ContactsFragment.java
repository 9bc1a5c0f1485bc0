/*
 * Shows the contacts for the view currently selected in contactsApi (Favorites, Phone, All or
 * Voip) and opens a ContactDetailsFragment when a row is tapped. The list is rebuilt on resume, on
 * search input and on several broadcast events. Each rebuild goes through updateContacts or
 * refreshContacts, which hold the shared CLock around updateContent. updateContent chooses the
 * contacts, builds a ContactListAdapter, switches the list, empty text and error text, and
 * restores the scroll position stored per view in lastPositions. hideMainPane and showMainPane
 * hide and restore the header and list, and mainPaneHidden makes later rebuilds keep the list
 * hidden.
 */
package app.calltab;

import GarleLin.CLock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapters.ContactListAdapter;
import app.callcontrol.ContactsApi;
import app.callcontrol.DialogBuilder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import data.contacts.ContactItem;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import app.core.log.Logger;
import app.core.log.TraceLog;

import java.util.Arrays;
import java.util.HashMap;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Contacts tab. It shows the contacts for the current ContactsApi view, with a header child
 * fragment above the list and an optional detail pane. List updates go through updateContent
 * while CLock is held.
 */
public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener {

    private ListView listView;
    private TextView errorMessageView;
    /**
     * Last query forwarded to contactsApi. An empty query is passed on only when this is
     * non-empty, so a cleared search reloads once and repeated empty strings do nothing.
     */
    private String searchText = "";
    /**
     * First visible row per ContactView, so each filter reopens where it was left. It is read and
     * written only while CLock is held.
     */
    private HashMap<ContactsApi.ContactView, Integer> lastPositions = new HashMap<ContactsApi.ContactView, Integer>();
    /**
     * Header child, either re-found by tag or created in onCreateView. updateContent casts it to
     * ContainerHeaderFragment to ask whether a search text is set.
     */
    private BaseFragment childFragment = null;
    /**
     * Assigned in onCreateView. hideMainPane and showMainPane dereference it without a check, so
     * they rely on the view having been created.
     */
    FloatingActionButton fabDialpad;
    /**
     * Set only by hideMainPane in portrait and cleared by showMainPane. It makes updateContent
     * re-hide the list after changing its visibility.
     */
    private boolean mainPaneHidden = false;

    /**
     * Cast to TextView whenever the empty-result text is set, so the layout element must be a
     * TextView.
     */
    private View emptyListView;

    /**
     * Null in layouts without R.id.empty_detail_pane_text. Every use is null-checked so the same
     * code runs with or without a detail placeholder.
     */
    private View detailPaneEmptyText;

    /**
     * Sets the tab and body types and the title that onResume puts in the action bar.
     */
    public ContactsFragment() {
        m_eTabFragmentType = TabFragmentType.Contacts;
        m_eBodyFragmentType = BodyFragmentType.Contacts;
        mTitle = "Contacts";
    }

    /// Zeigt den Berechtigungsdialog an, wenn nötig
    ///
    private void checkContactsPermission(boolean visible) {

        BaseActivity activity = getBaseActivity();
        Logger.info("FRAGMENT", "[" + this.getClass().getName() + "] Check History Permission -> visible: " + visible);

        // An invisible fragment gets neither a permission dialog nor a reload.
        if (!visible) {
            return;
        }

        boolean hasPermission = true;

        // Runtime permission checks apply only from API 23. Below that, hasPermission stays true
        // and the contacts load at once.
        if (Build.VERSION.SDK_INT >= 23) {

            // Auf Marshmallow muss der Benutzer dem CAP den Zugriff auf die Kontakte zusätzlich erlauben.
            if (activity != null &&
                    (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED))
            {
                hasPermission = false;
                Logger.error("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
                // Stores this fragment on the activity before the request. Request code 4 is the
                // same one used by the CONTACTS_CHANGED listener.
                activity.currentFragment = this;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS}, 4);
            }
        }

        // When a request was just issued, nothing loads here. The list is filled by a later
        // updateContacts call, such as the one in onResume or from a broadcast.
        if (hasPermission && getApp() != null) {

            updateContacts(null);
        }
    }

    /**
     * Gibt zurück, welcher Kontaktfilter zur Zeit der Angezeigt wird (Favoriten, Alle .. etc.)
     */
    private ContactsApi.ContactView getCurrentContentView() {
        // This requires a ContactListAdapter to be installed. The caller in updateContent checks
        // getAdapter() for null first.
        ContactsApi.ContactView view = ((ContactListAdapter)listView.getAdapter()).getMode();
        // Returns the mode of the adapter now installed, which can differ from the view being
        // switched to.
        return view;
    }

    /**
     * Lese die Position zum angegebenen View.
     * @param view
     * @return -1 = nicht gefunden, die Position sonst
     */
    private int getLastPosition(ContactsApi.ContactView view) {
        // Returns -1 when nothing is stored. Example: with {All=12}, asking for Phone gives -1 and
        // asking for All gives 12.
        int position = -1;

        CLock.getInstance().myLock();

        try {
            TraceLog.d(this, "getLastPosition - view=%s, position=%d", view, position);
            if (lastPositions.containsKey(view)) {
                position = lastPositions.get(view);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return position;
    }

    /**
     * Reads the tapped row under CLock. A Phone row passes its id and a Voip row passes its name.
     * Every click, including a null row or another type, still opens ContactDetailsFragment
     * carrying ContactDetailType.
     */
    private void onContactItemClick(AdapterView<?> parent, View view, int position, long id) {

        ContactItem item;
        CLock.getInstance().myLock();
        try {
            item = (ContactItem ) parent.getItemAtPosition(position);
        } finally {
            CLock.getInstance().myUnlock();
        }

        Bundle bundle = new Bundle();

        if ( item != null ) {
            switch (item.getType()) {
                case Phone:
                    bundle.putInt( "ContactType", ContactItem.ContactItemType.Phone.getValue() );
                    bundle.putString( "ContactId", item.getId() );
                    break;
                case Voip:
                    bundle.putInt( "ContactType", ContactItem.ContactItemType.Voip.getValue() );
                    bundle.putString( "ContactName", item.getName() );
                    break;
                default:
                    break;
            }
        }
        // The detail pane is about to be filled, so the placeholder is hidden.
        if ( detailPaneEmptyText != null )
            detailPaneEmptyText.setVisibility( View.GONE );

        bundle.putInt("ContactDetailType", ContactDetailType.Contact.getValue());
        // The listener is set in onAttach and cleared in onDetach, so clicks only work while
        // attached.
        m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new ContactDetailsFragment(), null, true);

    }

    private void setLastPosition(ContactsApi.ContactView view, int position) {
        CLock.getInstance().myLock();

        try {
            TraceLog.d(this, "setLastPosition - view=%s, position=%d", view, position);
            // Negative positions are dropped, so the value stored earlier for that view is kept.
            if ((position >= 0)) {
                lastPositions.put(view, position);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * With refresh set, getForcedContacts replaces any passed array. Otherwise the passed array is
     * used, or getContacts when it is null. An adapter is built only for a non-empty result.
     */
    private void updateContent( ContactsApi.ContactView contentView, ContactItem[] contacts, boolean refresh ) {

        Logger.info("FRAGMENT", "[" + this.getClass().getName() + "] updateContent() -> contentView: " + contentView.toString() + ", contacts: " + contacts + ", forced: " + refresh);

        /* Lese die genauen Ergebnisse aus der API */
        if (refresh)
            contacts = getApp().contactsApi.getForcedContacts();
        else if (contacts == null)
            contacts = getApp().contactsApi.getContacts();

        ContactListAdapter adapter = null;

        if( contacts != null && contacts.length > 0 )
        {
            adapter = new ContactListAdapter(contentView, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(contacts), true);
            if ( emptyListView != null )
                emptyListView.setVisibility(View.GONE);
        }
        else if ( emptyListView != null && ((ContainerHeaderFragment)childFragment).hasSearchText() ) {
            ( (TextView)emptyListView ).setText(getBaseResources().getString(R.string.empty_search_result));
            emptyListView.setVisibility(View.VISIBLE );
        }


        // Speichere die aktuelle Scroll-Position, bevor die Liste aktualisiert wird.
        if ( listView != null && listView.getAdapter() != null ) {
            setLastPosition( getCurrentContentView(), listView.getFirstVisiblePosition() );
        }

        // Favorites, Phone and All share one path. Voip also needs dialogBuilder to allow
        // ViewVOIPContacts.
        switch (contentView) {
            case Favorites:
            case Phone:
            case All:
            {
                boolean isVisible = false;
                if ( adapter != null )
                {
                    isVisible = true;
                    // A new adapter is installed on every rebuild, which resets the scroll. The
                    // block after the switch restores it.
                    listView.setAdapter(adapter);
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
                else
                {
                    if ( emptyListView != null )
                    {
                        ( (TextView)emptyListView ).setText(getBaseResources().getString(R.string.empty_search_result));
                        emptyListView.setVisibility(View.VISIBLE );
                    }
                }
                if (listView != null) {
                    if (isVisible)
                        listView.setVisibility(View.VISIBLE);
                    else
                        listView.setVisibility(View.INVISIBLE);
                }
                if (errorMessageView != null)
                    errorMessageView.setVisibility( View.GONE );
                break;
            }

            case Voip:
                DialogBuilder.FilterResult filterResult = new DialogBuilder.FilterResult();
                // filterResult is filled by checkPermission. Its reason is appended to the error
                // text when access is denied.
                if (getApp().dialogBuilder.checkPermission(DialogBuilder.ContactsOption.ViewVOIPContacts, filterResult)) {
                    {
                        boolean isVisible = false;
                        if ( adapter != null )
                        {
                            isVisible = true;
                            listView.setAdapter(adapter);
                            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                        else
                        {
                            if ( emptyListView != null )
                            {
                                ( (TextView)emptyListView ).setText(getBaseResources().getString(R.string.empty_search_result));
                                emptyListView.setVisibility(View.VISIBLE );
                            }
                        }
                        if (listView != null) {
                            if (isVisible)
                                listView.setVisibility(View.VISIBLE);
                            else
                                listView.setVisibility(View.INVISIBLE);
                        }

                        if (errorMessageView != null)
                            errorMessageView.setVisibility( View.GONE );
                    }
                } else {
                    // Denied VOIP access hides the list with GONE and shows only the error text.
                    if (listView != null && errorMessageView != null) {
                        listView.setVisibility(View.GONE);
                        errorMessageView.setVisibility(View.VISIBLE);
                        errorMessageView.setText(getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + filterResult.reason);
                    }
                }
                break;

        }

        // Restores only into a visible list and only when the stored row still exists. Example:
        // stored 40 with 25 new rows skips setSelection, and stored 10 with 25 rows selects row
        // 10.
        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            int pos = getLastPosition(contentView);
            if ((pos != -1) && (listView.getAdapter() != null) && (listView.getAdapter().getCount() > pos)) {
                listView.setSelection(pos);
            }
        }

        // The branches above may have made the list visible again, so a pane hidden in portrait is
        // hidden once more.
        if (mainPaneHidden)
            hideMainPane();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {

        // Forwards the query when it is non-empty or when it clears a non-empty one, then reloads
        // under the current filter.
        if (s != null && (!s.isEmpty() || !searchText.isEmpty())) {
            getApp().contactsApi.setFilter(s);
            searchText = s;
            updateContacts(null ) ;
        }
        return false;   //false, damit Standaraktion durchgeführt wird und die Tastatur geschlossen wird.
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Same rule as on submit, so every keystroke that changes the query rebuilds the list.
        if (s != null && (!s.isEmpty() || !searchText.isEmpty())) {
            getApp().contactsApi.setFilter(s);
            searchText = s;
            updateContacts(null);
        }
        return false;
    }

    /**
     * Counterpart to showMainPane
     */
    @Override
    public void hideMainPane() {

        // Hides only in portrait. In other orientations only the dial pad button is hidden and
        // mainPaneHidden stays false.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null ) {
            View headerPane = getView().findViewById(R.id.header_pane);

            if (headerPane != null)
                headerPane.setVisibility(View.GONE);

            View contactsList = getView().findViewById( R.id.ListViewMultipleContact );
            if ( contactsList != null )
                contactsList.setVisibility( View.GONE );
            if ( emptyListView != null )
                emptyListView.setVisibility( View.GONE );

            // Remembered so updateContent re-hides the pane after a rebuild.
            mainPaneHidden = true;
        }
        fabDialpad.setVisibility( View.INVISIBLE );
    }
    /**
     * Aktualisiert die Kontakte (erzwungenes Neuladen).
     */
    public void refreshContacts() {
        // Like updateContacts, but the refresh flag makes updateContent fetch through
        // getForcedContacts.
        CLock.getInstance().myLock();
        try {
            updateContent( getApp().contactsApi.getCurrentContactView(), null, true );
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Call-log state is set before the permission check, which may load the list. super runs
        // last.
        getApp().contactsApi.initCallLogState( false );

        checkContactsPermission(true);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For this request code, only the returned data URI is logged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1983212 ) {
            TraceLog.d(this, "contactData = %s", data.getData() );
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host activity must implement OnDisplayDetailFragmentListener. Otherwise attaching
        // fails at once with ClassCastException.
        if (activity instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when a child back-stack entry was popped without an exception, so the
        // activity handles back otherwise.
        Boolean bConsumed = false;

        int iCount = getChildFragmentManager().getBackStackEntryCount();
        // Popping the last remaining entry empties the detail pane, so the placeholder is shown
        // again first.
        if ( detailPaneEmptyText != null && iCount == 1 ) detailPaneEmptyText.setVisibility( View.VISIBLE );
        if ( iCount > 0 )
        {
            try {
                getChildFragmentManager().popBackStack();
                bConsumed = true;
            } catch (Exception e) {
                Logger.error("CONTACTS", "onBackPressed() Failed -> error: " + e.getMessage());
            }
        }

        return bConsumed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("VIEW", "Creating Contacts Fragment");
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        // Each time the view is created, display-name matching is switched off and the API filter
        // is cleared.
        getApp().contactsApi.setMatchByDisplayName( false );
        getApp().contactsApi.setFilter("");


        emptyListView = rootView.findViewById(R.id.empty_contact_list );
        errorMessageView = (TextView) rootView.findViewById(R.id.MultipleContactsErrorMessage);
        listView = (ListView) rootView.findViewById(R.id.ListViewMultipleContact);
        // Fast scroll is forced on and always visible for long lists.
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Logger.info("FRAGMENT", "contacts.onclick");
                        onContactItemClick(adapterView, view, i, l);
                    }
                }
        );

        FragmentManager fragMgr = getChildFragmentManager();
        FragmentTransaction fragTrans = fragMgr.beginTransaction();
        // After recreation the restored header child is found by tag and reused. A new one is
        // added and committed only when none exists, which avoids duplicate headers.
        childFragment = (BaseFragment) fragMgr.findFragmentByTag(ContainerHeaderFragment.class.getName());
        if (childFragment == null) {
            childFragment = ContainerHeaderFragment.newInstance();
            fragTrans.replace(R.id.header_pane, childFragment, ContainerHeaderFragment.class.getName());
            fragTrans.commit();
        }


        detailPaneEmptyText = rootView.findViewById( R.id.empty_detail_pane_text );
        if ( detailPaneEmptyText != null )
        {
            FragmentManager detailManager = getChildFragmentManager();
            // The placeholder is shown only when no fragment occupies detail_pane.
            if ( detailManager.findFragmentById(R.id.detail_pane) == null )
            {
                Drawable img = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
                img.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
                detailPaneEmptyText.setVisibility(View.VISIBLE);
            }
        }

        fabDialpad = rootView.findViewById( R.id.fab_dialpad );
        fabDialpad.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                // Swaps the parent's main_pane for the dialer fragment, looked up by the dialer
                // layout id. It is added to the back stack so back returns here.
                FragmentManager fragMgr = getParentFragmentManager();
                FragmentTransaction fragTrans = fragMgr.beginTransaction();
                BaseFragment fragment = BaseFragment.getFragmentById( DialerFragment.getLayoutIds() );
                fragTrans.replace(R.id.main_pane, fragment, fragment.getClass().getName());
                fragTrans.addToBackStack(fragment.getClass().getName() );    // back navigation on activities
                fragTrans.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_onItemSelectedListener = null;
    }

    @Override
    public boolean onKeyboardVisibilityChanged( boolean open ) {
        // With a header child, the display height is compared to small_screen_height divided by
        // density. Example: 960 px at density 3.0 gives 320, so the footer toggles only when
        // size.y is 320 or less. The result comes from the child.
        if ( childFragment != null )
        {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize( size );
            int screenHeightDP = (int)(getResources().getDimension( R.dimen.small_screen_height ) / getResources().getDisplayMetrics().density);
            if ( size.y <= screenHeightDP )
            {
                View rootView = getView();
                if ( rootView != null )
                {
                    View footerPane = rootView.findViewById( R.id.footer_pane );
                    // The footer is hidden while the keyboard is open and restored when it closes.
                    if (open)
                        footerPane.setVisibility(View.GONE);
                    else
                        footerPane.setVisibility(View.VISIBLE);
                }
            }
            // The header child decides whether the event is consumed.
            return childFragment.onKeyboardVisibilityChanged( open );
        }
        return super.onKeyboardVisibilityChanged(open);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.info("FRAGMENT", "[" + this.getClass().getName() + "] onResume()");
        // Reloads on every resume so changes made while paused appear.
        updateContacts(null);


        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Matches four labels ignoring case. Any other label leaves the view unchanged but still shows
     * the toast. The list is not rebuilt here.
     */
    public void applyFilterByName(String selectedContactType) {

        if (selectedContactType.equalsIgnoreCase("Favorites")) {
            getApp().contactsApi.setContactView(ContactsApi.ContactView.Favorites);
        } else if (selectedContactType.equalsIgnoreCase("Phone")) {
            getApp().contactsApi.setContactView(ContactsApi.ContactView.Phone);
        } else if (selectedContactType.equalsIgnoreCase("VOIP Users")) {
            getApp().contactsApi.setContactView(ContactsApi.ContactView.Voip);
        } else if (selectedContactType.equalsIgnoreCase("ALL Contacts")) {
            getApp().contactsApi.setContactView(ContactsApi.ContactView.All);
        }
        getApp().dialogBuilder.showToast(getResources().getString(R.string.toast_contact_filter_set) + "\n" + selectedContactType, Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
    }

    /**
     * Layout id inflated in onCreateView.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_contacts;
    }

    /**
     * A null array makes updateContent fetch the current contacts from the API. CLock is held for
     * the whole rebuild.
     */
    public void updateContacts(final ContactItem[] contactItems) {

        CLock.getInstance().myLock();
        try {
            updateContent( getApp().contactsApi.getCurrentContactView(), contactItems, false );
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * @param visible -> Zeigt an ob das Fragment gleich sichtbar wird.
     */
    @Override
    public void refreshPage(boolean visible) {

        Logger.verbose("FRAGMENT", "[" + this.getClass().getName() + "] Refresh Contacts -> bVisible: " + visible);

        // An invisible fragment skips everything, including super.refreshPage.
        if (!visible) {
            return;
        }
        // The permission check may reload the list before the super and child refreshes.
        checkContactsPermission(visible);

        super.refreshPage(visible);
        if ( childFragment != null )
            childFragment.refreshPage( visible );

        FragmentManager fragMgr = getChildFragmentManager();
        // A fragment in detail_pane overrides the action bar title with its own.
        BaseFragment navBarFragment = (BaseFragment) fragMgr.findFragmentById( R.id.detail_pane );
        if ( navBarFragment != null ) {
            getBaseActivity().getSupportActionBar().setTitle( navBarFragment.mTitle );
        }

    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        Logger.verbose("FRAGMENT", "[ContactsFragment] - " + "registerBroadcastReceivers: Register receivers");

        // A change in the current user's state reloads the list.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent broadcastEvent) {
                updateContacts(null);
            }
        });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive( Intent intent ) {
                Logger.info("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

                // The permission is re-checked only on API 23 and above and only for non-Voip
                // views. If it is denied, a request is made and the method returns without
                // reloading.
                ContactsApi.ContactView eSelectedFilterView = (ContactsApi.ContactView) intent.getSerializableExtra( "SelectedFilterView" );

                if ( eSelectedFilterView != null &&
                        eSelectedFilterView != ContactsApi.ContactView.Voip &&
                        Build.VERSION.SDK_INT >= 23 )
                {
                    BaseActivity activity = getBaseActivity();

                    if (activity != null &&
                            (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED))
                    {
                        Logger.error("PERMISSION", "[" + getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
                        activity.currentFragment = ContactsFragment.this;
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_CONTACTS}, 4);
                        return;
                    }
                }

                updateContacts(null);
            }
        });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.info("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");
                ContactItem[] contacts = null;
                // With UpdateContacts set, the filter becomes SearchText, or empty when that is
                // missing, and a forced fetch is passed in. Without it, null is passed and
                // updateContacts fetches under the current filter.
                boolean update = intent.getBooleanExtra( "UpdateContacts", false );
                if ( update ) {
                    String searchText = intent.getStringExtra( "SearchText" );
                    if ( searchText != null )
                        getApp().contactsApi.setFilter( searchText );
                    else
                        getApp().contactsApi.setFilter( "" );
                    contacts = getApp().contactsApi.getForcedContacts();
                }
                updateContacts( contacts );
            }
        });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // The bottom selector's label is applied only when present.
                String selectedContactType = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
                if (selectedContactType != null) {
                    applyFilterByName(selectedContactType);
                }
            }
        });

        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /**
     * Zeigt die Liste wieder an (Gegenstück zu hideMainPane).
     */
    @Override
    public void showMainPane() {

        // The dial pad button is always shown. The header and list come back, and mainPaneHidden
        // is cleared, only when the view exists, and the empty-list text is not restored here.
        fabDialpad.setVisibility( View.VISIBLE );
        if ( getView() != null ) {

            View headerPane = getView().findViewById( R.id.header_pane );
            if ( headerPane != null )
                headerPane.setVisibility( View.VISIBLE );

            View listViewContacts = getView().findViewById( R.id.ListViewMultipleContact );
            if ( listViewContacts != null )
                listViewContacts.setVisibility( View.VISIBLE );
            mainPaneHidden = false;
        }
    }
}
