/*
 * Shows one contact's numbers, avatars and call history, and places a call of a chosen type to a
 * picked number. onCreate reads identifiers from saved state or arguments and calls loadContact,
 * which fills the label, number and avatar fields. onCreateView turns these into deduplicated
 * rows, and onResume's fillView reloads the contact, gathers history for those rows and binds both
 * adapters before a posted task sizes the lists. A row click selects a number, and the call type
 * menu's broadcast then reaches handleCallTypeSelected, which checks runtime permissions before
 * calling CallController. Identifiers are written back on pause and on save.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.CallHistoryDetailAdapter;
import app.adapters.PhoneNumberAdapter;
import app.callcontrol.CallController;
import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;

import app.core.log.Logger;

import data.contacts.ContactItem;

import solredor.MobileVoip.NonWidgets.AvatarProvider;
import solredor.MobileVoip.NonWidgets.CallTypeMenu;
import solredor.MobileVoip.NonWidgets.ContactListItem;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Collections;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogOps.CallLogEntry;

public class ContactDetailsFragment extends BaseDetailFragment {

    /**
     * Static, so the value is shared by every instance of this fragment and outlives each one;
     * onCreateView resets it to 0 whenever at least one number row exists.
     */
    private static int savedPosition;

    /**
     * Static flags recording that the matching permission has already been requested once in this
     * process; handleCallTypeSelected uses them to choose between asking again and opening the app
     * info page.
     */
    private static boolean callPhoneRequested;
    private static boolean recordAudioRequested;

    /**
     * Rows shown in phoneList, one per distinct number-and-label pair. onCreateView builds them,
     * and loadCallHistory queries the same numbers, so this list must be filled before fillView
     * runs.
     */
    private ArrayList<ContactListItem> contactItems = new ArrayList<>();
    /**
     * Call log entries for all of the contact's numbers, cleared, refilled and sorted by
     * loadCallHistory.
     */
    private ArrayList<CallLogEntry> historyCalls = new ArrayList<>();

    private ListView phoneList;
    private ListView historyList;
    private RelativeLayout detailsHolder;
    private PhoneNumberAdapter contactAdapter;
    private CallHistoryDetailAdapter historyAdapter;
    private CallTypeMenu popupHelper;

    private ImageView largeAvatarView;
    private ImageView smallAvatarView;
    /**
     * Bitmaps loaded by loadContact before any view exists and applied to the image views later in
     * onCreateView.
     */
    private Bitmap smallAvatar;
    private Bitmap largeAvatar;

    /**
     * Row chosen by the last click made while logged on; it supplies the number when a call is
     * placed.
     */
    private ContactListItem selectedItem;

    private String contactName;
    private String contactNumber;
    private String contactId;
    /**
     * Parallel arrays filled by loadContact; onCreateView pairs displayNumbers[i] with
     * displayLabels[i] to build each row.
     */
    private String[] displayLabels;
    private String[] displayNumbers;
    /**
     * -1 means no call type chosen or no highlighted row yet; selectedIndex goes back to -1 when
     * the bottom action selector disappears.
     */
    private int selectedCallType = -1;
    private int selectedIndex = -1;
    /**
     * Height of one number row in pixels, read in onCreateView and used by the posted sizing task
     * in onResume.
     */
    private int itemHeight = 0;
    private TextView nameView;

    /**
     * Both start as Unknown and are overwritten from the arguments or saved state in onCreate and
     * onActivityCreated.
     */
    private ContactItem.ContactItemType contactType = ContactItem.ContactItemType.Unknown;
    private ContactDetailType detailType = ContactDetailType.Unknown;

    public ContactDetailsFragment() {

        super();
        mTitle = "Contact Details";
    }

    /**
     * Static so the layout can be looked up without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_contactdetails;
    }

    /**
     * Rebuilds both lists from current data. loadCallHistory reads contactItems, which only
     * onCreateView fills, so this works once the view exists (onResume, call log broadcasts). New
     * adapters are made on every call. The history list is hidden when no calls were found, e.g.
     * for a number never dialled.
     */
    private void fillView() {
        Logger.debug("CONTACTDETAILS", "[fillView()]");
        loadContact();
        loadCallHistory();
        contactAdapter = new PhoneNumberAdapter(getActivity(), R.layout.listview_row_contactdetails_item, contactItems, this);
        phoneList.setAdapter(contactAdapter);
        contactAdapter.notifyDataSetChanged();
        if (historyCalls != null && historyCalls.size() > 0) {
            historyAdapter = new CallHistoryDetailAdapter(getActivity(), R.layout.listview_row_history_calldetails_item, historyCalls, true);
            historyList.setAdapter(historyAdapter);
            historyAdapter.notifyDataSetChanged();
            historyList.setVisibility(View.VISIBLE);
        } else {
            historyList.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the contact by id for Phone contacts and by name for Voip contacts. For Unknown
     * (history) it tries the name, then the number, and otherwise builds a new unsaved item. It
     * then derives the name, the label and number arrays and the avatars, or clears the name when
     * nothing was found.
     */
    private void loadContact() {
        ContactItem contactItem = null;
        AvatarProvider provider = AvatarProvider.getInstance();
        if ((getApp() != null) && (getApp().contactsPlugin != null) && (contactType != null)) {
            switch (contactType) {
                case Phone:
                    if (contactId != null) {
                        contactItem = getApp().contactsPlugin.getContactById(contactId);
                    }
                    break;
                case Voip:
                    if (contactName != null) {
                        contactItem = getApp().contactsPlugin.getContactByName(contactName);
                    }
                    break;
                case Unknown:
                    // The name lookup is skipped when the name only repeats the number. For name
                    // "555" and number "555", compareToIgnoreCase gives 0, so only
                    // getContactByPhoneNumber is tried.
                    if ((contactName != null) && (contactNumber != null) && (contactName.compareToIgnoreCase(contactNumber) != 0)) {
                        contactItem = getApp().contactsPlugin.getContactByName(contactName);
                    }
                    if ((contactNumber != null) && (contactItem == null)) {
                        contactItem = getApp().contactsPlugin.getContactByPhoneNumber(contactNumber);
                    }
                    // No stored contact matched, so a temporary item stands in. It is named by the
                    // number when no name was given and holds the number under the unspecified
                    // label.
                    if (contactItem == null) {
                        contactItem = new ContactItem();
                        if (contactName == null || contactName.isEmpty()) {
                            contactName = contactNumber;
                        }
                        contactItem.setName(contactName);
                        if (contactNumber != null) {
                            contactItem.addNumber(contactNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (contactItem != null) {
            contactName = contactItem.getName();

            // Sized to the entry count, but always at least one slot, because the history branch
            // below writes index 0 even when the contact has no entries.
            if (contactItem.getEntries().length > 0) {
                displayLabels = new String[contactItem.getEntries().length];
            } else {
                displayLabels = new String[1];
            }
            // From history, only the called number is shown. Its label comes from the entry with
            // the same number, ignoring case, or is the unspecified label when none matches. A
            // contact with three entries still yields one displayed number and label[0].
            if (detailType != ContactDetailType.Contact) {
                for (ContactItem.ContactEntry contactEntry : contactItem.getEntries()) {
                    if (contactEntry.number.compareToIgnoreCase(contactNumber) == 0) {
                        displayLabels[0] = contactEntry.label;
                        break;
                    }
                }
                if (displayLabels[0] == null || displayLabels[0].isEmpty()) {
                    displayLabels[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
                }
                displayNumbers = new String[1];
                displayNumbers[0] = contactNumber;
            } else {
                // The Contact view shows every entry. Labels come from getEntries and numbers from
                // getNumbers, so onCreateView's index pairing expects both in the same order and
                // length.
                int i = 0;
                for (ContactItem.ContactEntry contactEntry : contactItem.getEntries()) {
                    displayLabels[i++] = contactEntry.label;
                }
                displayNumbers = new String[contactItem.getNumbers().size()];
                displayNumbers = contactItem.getNumbers().toArray(displayNumbers);
            }

            // The small avatar is fetched from AvatarProvider by contact id only when the item has
            // none yet. It is stored back on the item so later loads reuse it.
            if (!contactItem.hasAvatar()) {
                contactItem.setAvatar(provider.getContactPhoto(contactItem.getId()));
            }
            if (contactItem.hasAvatar()) {
                smallAvatar = contactItem.getAvatar();
            }
            // The scaled large photo is loaded only when that permission setting allows large
            // avatars; a null result leaves largeAvatar unchanged.
            if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.show_LargeContactAvatars)) {
                if (!contactItem.hasPhoto()) {
                    Bitmap largeAvatar = provider.getScaledContactPhoto(contactItem.getId());
                    if (largeAvatar != null) {
                        contactItem.setPhoto(largeAvatar);
                        this.largeAvatar = contactItem.getPhoto();
                    }
                } else {
                    this.largeAvatar = contactItem.getPhoto();
                }
            }
        } else {
            // Nothing resolved, e.g. a Phone contact with no id; an empty name still lets
            // loadCallHistory run.
            contactName = "";

        }
    }

    /**
     * Gathers call log entries for each row's number under the current name and sorts them by
     * CallLogEntry's natural order. Two numbers with 3 and 2 calls give 5 entries merged into one
     * sorted list. A null name leaves the previous list untouched.
     */
    private void loadCallHistory() {
        if (contactName != null) {
            historyCalls.clear();
            for (int i = 0; i < contactItems.size(); i++) {
                String number = contactItems.get(i).number;
                if (number != null) {
                    // Without the application or its contacts plugin no history can be read, so
                    // the loop stops and keeps only the entries already collected.
                    if ((getApp() == null) || (getApp().contactsPlugin == null)) {
                        break;
                    }
                    ArrayList<CallLogEntry> calls = getApp().contactsPlugin.getHistoryCalls(contactName, number);
                    if (calls != null && calls.size() > 0) {
                        historyCalls.addAll(calls);
                    }
                }
            }
            if (historyCalls.size() > 0) {
                Collections.sort(historyCalls);
            }
        }
    }

    /**
     * Stores only non-empty strings, so a later read falls back to its default null. Enums are
     * stored by their int value and restored with fromValue and valueOf.
     */
    private void saveState(Bundle outState) {
        if (contactId != null && !contactId.isEmpty()) {
            outState.putString("ContactId", contactId);
        }

        if (contactName != null && !contactName.isEmpty()) {
            outState.putString("ContactName", contactName);
        }

        if (contactNumber != null && !contactNumber.isEmpty()) {
            outState.putString("ContactNumber", contactNumber);
        }

        if (contactType != null) {
            outState.putInt("ContactType", contactType.getValue());
        }
        if (detailType != null) {
            outState.putInt("ContactDetailType", detailType.getValue());
        }

    }

    /**
     * Backed by the static field, so every instance returns the same value.
     */
    public int getSavedPosition() {
        return savedPosition;
    }

    /**
     * On Android M and later, a call is not placed while the permission it needs is denied.
     * Instead an explanation dialog offers to ask again, or opens the app info page once the
     * system will no longer show a rationale after it was asked. Every other case places the call right away.
     */
    public void handleCallTypeSelected(int callType) {
        // Becomes true once a permission dialog is shown, and the call is then not placed here.
        // Cancel has no listener, so dismissing the dialog drops the call.
        Boolean actionHandled = false;
        selectedCallType = callType;
        if (selectedItem != null) {
            switch (callType) {
                case (R.id.fab_local_access_type): {
                    // Runtime permissions exist only from Android M, so earlier versions, and a
                    // fragment without a host activity, go straight to placing the call.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && getBaseActivity() != null) {

                        if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                            Logger.warning("PERMISSION", "[" + getClass().getName() + "] " + "onItemClick" + "() -> We've not been granted the CALL_PHONE permission -> " + "requestPermissions()");
                            getApp().userAccountHandler.showAlertDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_PhoneCall), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    BaseActivity host = getBaseActivity();
                                    if (host != null && (!callPhoneRequested || ActivityCompat.shouldShowRequestPermissionRationale(host, Manifest.permission.CALL_PHONE))) {
                                        callPhoneRequested = true;
                                        // The host is marked with this fragment as current before
                                        // the request with code 7 is sent; the request result is
                                        // delivered to the activity.
                                        host.currentFragment = ContactDetailsFragment.this;
                                        ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                    } else {
                                        openAppInfoPage();
                                    }
                                }
                            }), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                            actionHandled = true;
                        }
                    }
                }
                break;
                case (R.id.fab_voip_type): {
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && getBaseActivity() != null) {
                        // VoIP calls need RECORD_AUDIO. This is handled like CALL_PHONE above,
                        // with request code 2 and its own recordAudioRequested flag.
                        if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                            Logger.warning("PERMISSION", "[" + getClass().getName() + "] " + "onItemClick" + "() -> We've not been granted the RECORD_AUDIO permission -> " + "requestPermissions()");
                            getApp().userAccountHandler.showAlertDialog(getBaseResources().getString(R.string.Permission_Title), getBaseResources().getString(R.string.Permission_Explanation_RecordAudio), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    BaseActivity host = getBaseActivity();
                                    if (host != null && (!recordAudioRequested || ActivityCompat.shouldShowRequestPermissionRationale(host, Manifest.permission.RECORD_AUDIO))) {
                                        recordAudioRequested = true;
                                        host.currentFragment = ContactDetailsFragment.this;
                                        ActivityCompat.requestPermissions(host, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                    } else {
                                        openAppInfoPage();
                                    }
                                }
                            }), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                            actionHandled = true;
                        }
                    }
                }
            }

            // Any other call type, or a permission already granted, places the call at once with
            // the selected row's number and the contact name.
            if (!actionHandled) {
                CallController.getInstance().placeCall("Contact Details", selectedCallType, selectedItem.number, contactName, getBaseActivity());
            }

        }
    }

    /**
     * Writes the static field, so every instance sees the value.
     */
    public void setSavedPosition(int savedPosition) {
        ContactDetailsFragment.savedPosition = savedPosition;
    }

    /**
     * Places the call again with the type stored by handleCallTypeSelected. Nothing happens while
     * selectedCallType is still -1, and selectedItem must already be set by a row click.
     */
    public void logAction() {
        if ((selectedCallType > 0) && (selectedItem.number != null) && (contactName != null)) {
            CallController.getInstance().placeCall("Contact Details", selectedCallType, selectedItem.number, contactName, getBaseActivity());
        }
    }

    /**
     * Restores the contact parameters when the instance is recreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These run after onCreate and overwrite its values with the saved ones, without calling
        // loadContact again.
        if (savedInstanceState != null) {
            contactId = savedInstanceState.getString("ContactId", null);
            contactName = savedInstanceState.getString("ContactName", null);
            contactNumber = savedInstanceState.getString("ContactNumber", null);
            contactType = ContactItem.ContactItemType.fromValue(savedInstanceState.getInt("ContactType", 0));
            detailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both listener interfaces; otherwise attaching fails
        // with a ClassCastException naming the missing one.
        if (context instanceof BaseFragment.OnDetailChangeListener) {
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }
        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the original arguments, and onPause keeps the arguments current
        // through saveState.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            // Contact mode identifies a Phone contact by id and a Voip contact by name, clearing
            // the other field so loadContact takes the matching branch. History mode always uses
            // the Unknown branch with the name and number from the call log.
            detailType = ContactDetailType.valueOf(args.getInt("ContactDetailType", -1));
            switch (detailType) {
                case Contact: {
                    contactType = ContactItem.ContactItemType.fromValue(args.getInt("ContactType", 0));
                    switch (contactType) {
                        case Phone:
                            contactId = args.getString("ContactId");
                            contactName = null;
                            break;
                        case Voip:
                            contactId = null;
                            contactName = args.getString("ContactName");
                            break;
                        default:
                            break;
                    }
                }
                break;
                case History: {
                    contactType = ContactItem.ContactItemType.Unknown;
                    contactName = args.getString("ContactName");
                    contactNumber = args.getString("ContactNumber");
                }
                break;
                default:
                    break;
            }
            // Loading here, before any view exists, fills displayNumbers and the avatars that
            // onCreateView needs.
            loadContact();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        phoneList = (ListView) view.findViewById(R.id.ListViewPhoneList);

        phoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id) {


                // A number can be selected only while logged on; otherwise the login popup appears
                // instead.
                if (((MobileVoipApplication) getBaseActivity().getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {

                    selectedItem = ((ContactListItem) parent.getItemAtPosition(position));
                    if (selectedItem != null) {
                        // Highlights the clicked row and moves the call type menu below it; with
                        // 80-pixel rows, position 2 gives a top margin of 240.
                        selectedIndex = position;
                        contactAdapter.setSelectedPosition(selectedIndex);
                        int[] location = new int[2];
                        getStatusBarHeight();
                        view.getLocationOnScreen(location);
                        int topMargin = view.getHeight() * (position + 1);
                        popupHelper.setTopMargin(topMargin);
                        contactAdapter.notifyDataSetChanged();
                    }
                } else {
                    showLoginPopup();
                }
            }
        });
        historyList = (ListView) view.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
        detailsHolder = (RelativeLayout) view.findViewById(R.id.contact_details_holder);
        nameView = (TextView) view.findViewById(R.id.ContactDetailsTextViewName);
        // Keys are the number plus its label. A number listed twice under "Home" yields one row,
        // while the same number under "Home" and "Work" yields two.
        ArrayList<String> uniqueNumberList = new ArrayList<>();
        if (contactName != null) {
            nameView.setText(contactName);
        }
        if (displayNumbers != null) {
            contactItems.clear();
            int ix = 0;
            String key;
            for (String number : displayNumbers) {
                key = number + displayLabels[ix];
                if (!uniqueNumberList.contains(key)) {
                    contactItems.add(new ContactListItem(number, displayLabels[ix]));
                    uniqueNumberList.add(key);
                }
                ix++;
            }
            // Each avatar view is filled only when its permission setting allows it; without a
            // small bitmap, a placeholder color filter tints the view instead.
            if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.show_SmallContactAvatars)) {
                smallAvatarView = (ImageView) view.findViewById(R.id.ContactDetailsImageViewAvatar);
                smallAvatarView.setVisibility(View.VISIBLE);
                if (smallAvatar != null) {
                    smallAvatarView.clearColorFilter();
                    smallAvatarView.setImageBitmap(smallAvatar);
                } else {
                    smallAvatarView.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.PlaceholderAvatar));
                }
            }
            if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.show_LargeContactAvatars)) {
                // The large photo view is looked up at runtime by resource name through
                // getIdentifier in this package.
                largeAvatarView = (ImageView) view.findViewById(getResources().getIdentifier("ContactDetailsLargePhoto", "id", getPackageName()));
                if (largeAvatar != null) {
                    largeAvatarView.setImageBitmap(largeAvatar);
                }
            }
            if (contactItems.size() > 0) {
                savedPosition = 0;
            }
        }

        itemHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);

        // The call type menu is created after the views exist because it binds its fabs and bottom
        // sheet inside this layout; row clicks later set its top margin.
        popupHelper = new CallTypeMenu(this);
        popupHelper.bindFabs(view);
        popupHelper.bindBottomSheet(view);

        return view;
    }

    @Override
    public void onDestroy() {
        // Reports that this detail is gone, matching the true sent from onResume. The listener set
        // in onAttach is still present here because onDetach runs later.
        m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Hides the call type menu before its views are torn down.
        popupHelper.hideMenu();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host references so the fragment no longer holds the detached activity.
        m_onDetailChangeListener = null;
        m_onItemSelectedListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the current identifiers into the arguments bundle, so a later onCreate without
        // saved state resolves the same contact.
        Bundle outState = getArguments();
        if (outState != null) {
            saveState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // fillView must run before the post below, which sizes the lists from historyCalls and
        // contactItems.
        fillView();

        m_onDetailChangeListener.onDetailChanged(true, this);

        View view = getView();
        if (view == null) {
            return;
        }
        // Posted so it runs after layout, when detailsHolder and phoneList report real heights.
        view.post(new Runnable() {
            @Override
            public void run() {
                int historyHeight = 0;
                int phoneHeight = 0;
                if (historyCalls.size() > 0) {
                    // Splits the space below the top of the phone list. In Contact mode the phone
                    // list gets at most two rows: with itemHeight 60, 3 numbers give 120 and 1
                    // number gives 60. The history list takes the rest, so 1000 available leaves
                    // 880 or 940.
                    int availableHeight = detailsHolder.getHeight() - phoneList.getTop();
                    switch (detailType) {
                        case Contact:
                            // show at most two numbers, the remaining space goes to the history calls
                            phoneHeight = 2 * itemHeight;
                            if (contactItems.size() * itemHeight < phoneHeight) {
                                phoneHeight = contactItems.size() * itemHeight;
                            }
                            historyHeight = availableHeight - phoneHeight;
                            break;
                        case History:
                            // History mode shows one number row, so 1000 available gives 60 to the
                            // number and 940 to the history.
                            historyHeight = availableHeight - itemHeight;
                            phoneHeight = itemHeight; // just one number to display
                            break;
                        default:
                            break;
                    }

                    RelativeLayout.LayoutParams phoneListParams = (RelativeLayout.LayoutParams) phoneList.getLayoutParams();
                    phoneListParams.height = phoneHeight;
                    phoneList.setLayoutParams(phoneListParams);

                    RelativeLayout.LayoutParams histListParams = (RelativeLayout.LayoutParams) historyList.getLayoutParams();
                    histListParams.height = historyHeight;
                    historyList.setLayoutParams(histListParams);
                } else {
                    // Without history only the phone list is sized, again capped at two rows in
                    // Contact mode.
                    switch (detailType) {
                        case Contact:
                            phoneHeight = 2 * itemHeight;
                            if (contactItems.size() * itemHeight < phoneHeight) {
                                phoneHeight = contactItems.size() * itemHeight;
                            }
                            break;
                        default:
                            break;
                    }
                    RelativeLayout.LayoutParams phoneListParams = (RelativeLayout.LayoutParams) phoneList.getLayoutParams();
                    phoneListParams.height = phoneHeight;
                    phoneList.setLayoutParams(phoneListParams);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription mBroadcastSubscriptions) {
        Logger.info("FRAGMENT", "[ContactDetailsFragment] - registerBroadcastReceivers: Register receivers");

        // The bottom selector's chosen call type id arrives in the extra, defaulting to -1, and is
        // handled like a direct selection.
        mBroadcastSubscriptions.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR",
                                  new BroadcastHub.BroadcastListener() {
                                      @Override
                                      public void receive(final Intent intent) {
                                          handleCallTypeSelected(intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", -1));
                                      }
                                  });
        // When the selector closes, the row highlight is cleared by resetting selectedIndex to -1.
        mBroadcastSubscriptions.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE",
                                  new BroadcastHub.BroadcastListener() {
                                      @Override
                                      public void receive(final Intent intent) {
                                          selectedIndex = -1;
                                          contactAdapter.setSelectedPosition(selectedIndex);
                                          contactAdapter.notifyDataSetChanged();
                                      }
                                  });
        // A changed call log rebuilds both lists so new calls appear while the fragment is shown.
        mBroadcastSubscriptions.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(final Intent intent) {
                        Logger.debug("CONTACTDETAILS","[receive] BROADCASTID_CALL_LOG_CHANGED received");
                        fillView();
                    }
                });

    }

}
