/*
 * Shows the account's caller-ID numbers in a list and lets the user pick the number sent as
 * outgoing caller ID, verify an unverified number, add a number or remove one. refreshPhoneList
 * rebuilds the shared phoneVerifyInfos list from the account data, and the adapter, the click
 * handlers and the broadcast handlers all read that same list by position or by object identity.
 * Taps either change the caller ID through setCli or open a VerificationDetailFragment in the
 * child back stack. Broadcasts with verification results remove failed numbers, save the list
 * back, pop the child stack and later select a newly verified number. The host must implement both
 * listener interfaces, and refreshPhoneList needs them and listView to be set, so it runs only
 * after onAttach and from onCreateView on.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.callcontrol.DialogBuilder;

import app.core.log.Logger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.details.VerificationDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * List fragment for caller-ID numbers. Every change to the shared list is made while the CLock is
 * held and is followed by refreshPhoneList, so the rows and the account data stay in step.
 */
public class CallerIdFragment extends BaseFragment {
    /**
     * Assigned in onCreateView. updateAdapter and the Verification_Done handler dereference it, so
     * they need the view to exist.
     */
    private ListView listView;
    /**
     * Static row placed after the account numbers. It is compared by identity (==), never by
     * number, and choosing it clears the caller ID.
     */
    private static final UserAccount.PhoneVerifyInfo noCallerIdInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "No CallerId"), false);
    /**
     * Static row that opens the add-number flow. It is appended last, and only when the
     * application type is not Callmi.
     */
    private static final UserAccount.PhoneVerifyInfo addCallerIdInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "Add CallerId"), false);
    /**
     * Backing list for the adapter. The same instance is handed to CallerIdAdapter, so list
     * positions and adapter positions match. The capacity of 6 is only an initial size.
     */
    private ArrayList<UserAccount.PhoneVerifyInfo> phoneVerifyInfos = new ArrayList(6);
    /**
     * The row drawn with a checked radio button. A value of null means the "No CallerId" row is
     * the checked one. refreshPhoneList recomputes it from the current caller-ID number.
     */
    private UserAccount.PhoneVerifyInfo selectedInfo;
    /**
     * Number whose verification reported success or already-verified. It is selected once a later
     * update shows it as verified, then reset to "". While it is still null, the equals check in
     * onPhoneVerificationUpdated never matches.
     */
    private String pendingPhoneNumber;

    /**
     * onResume uses this title for the action bar.
     */
    public CallerIdFragment() {
        mTitle = "Caller ID";
    }

    /**
     * Builds a new adapter on every call, with hideNotVerified false, over the shared list.
     * Example: after refreshPhoneList has put three numbers and two sentinel rows in the list, the
     * ListView shows five rows.
     */
    private void updateAdapter(ArrayList<UserAccount.PhoneVerifyInfo> list) {
        ArrayAdapter adapter = new CallerIdAdapter(getActivity(), R.layout.listview_row_callerid_item, list, false);
        this.listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the first row whose number matches phoneNumber, ignoring case, or null if none does.
     * When matchType is true the type must also be equal. Example: for a row ("+4499", Mobile),
     * the query ("+4499", Home, true) gives null, while ("+4499", Home, false) returns that row.
     * The finally block releases the lock on both return paths.
     */
    private UserAccount.PhoneVerifyInfo findPhoneVerifyInfo(String phoneNumber, UserAccount.PhoneNumberType phoneNumberType, boolean matchType) {
        CLock.getInstance().myLock();
        try {
            Iterator it = phoneVerifyInfos.iterator();
            while (it.hasNext()) {
                UserAccount.PhoneVerifyInfo phoneVerifyInfo = (UserAccount.PhoneVerifyInfo) it.next();
                UserAccount.PhoneInfo phoneInfo = phoneVerifyInfo.phoneInfo;
                if (phoneInfo != null && phoneInfo.phoneNr.equalsIgnoreCase(phoneNumber)) {
                    // Passes when types are not being checked, or when they are checked and equal.
                    if (!(matchType && phoneVerifyInfo.phoneInfo.phoneNrType != phoneNumberType)) {
                        return phoneVerifyInfo;
                    }
                }
            }
            return null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Any SIM state other than SIM_STATE_ABSENT counts as having a SIM, so a locked or unknown
     * state also returns true.
     */
    public static boolean hasSim(Context context) {
        return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     * Only the read of the account data runs under the lock. The search compares numbers with
     * case-sensitive equals and stops at the first match. A matching number that is not yet
     * verified keeps pendingPhoneNumber, so a later update can still select it. When it is
     * verified, selectCallerId refreshes the list, and the refresh after the loop then runs a
     * second time.
     */
    private void onPhoneVerificationUpdated() {
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNumberInfo;
        try {
            phoneNumberInfo = getApp().mUserControl.getPhoneNumberInfo();
        } finally {
            CLock.getInstance().myUnlock();
        }
        for (UserAccount.PhoneVerifyInfo info : phoneNumberInfo.phoneVerifyInfoList) {
            if (info.phoneInfo.phoneNr.equals(this.pendingPhoneNumber)) {
                if (info.verified) {
                    selectCallerId(info);
                    this.pendingPhoneNumber = "";
                }
                break;
            }
        }
        refreshPhoneList();
    }

    /**
     * getBackStackEntryAt(0) is the oldest entry, and flag 1 is
     * FragmentManager.POP_BACK_STACK_INCLUSIVE, so the whole child back stack is popped. Any
     * exception is logged and not rethrown.
     */
    private void popChildBackStack() {
        try {
            FragmentManager childFragmentManager = getChildFragmentManager();
            if (childFragmentManager.getBackStackEntryCount() > 0) {
                childFragmentManager.popBackStack(childFragmentManager.getBackStackEntryAt(0).getId(), 1);
            }
        } catch (Exception e) {
            Logger.error("VERIFY", "Error: " + e.getMessage());
        }
    }

    /**
     * Writes the in-memory list back to the account. VOIPIn rows and both sentinel rows are left
     * out. If the current caller ID is non-empty and no saved number matches it ignoring case, the
     * caller ID is cleared. Example: with caller ID "+4412" and only "+4499" left after a removal,
     * callerIdFound stays false and setCli("", false) runs.
     */
    private void savePhoneNumbers() {
        CLock.getInstance().myLock();
        try {
            Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.GetCallerId()");
            String callerId = getApp().mUserControl.getCallerIdNumber();
            Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> use callerid: " + callerId);
            ArrayList phoneInfos = new ArrayList();
            boolean callerIdFound = false;
            for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : this.phoneVerifyInfos) {
                UserAccount.PhoneInfo phoneInfo = phoneVerifyInfo.phoneInfo;
                // VOIPIn rows and the two sentinel rows are never written back. refreshPhoneList
                // rebuilds the VOIPIn row from VoipInNr instead.
                if (phoneInfo != null && phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn && phoneVerifyInfo != noCallerIdInfo && phoneVerifyInfo != addCallerIdInfo) {
                    phoneInfos.add(phoneInfo);
                    if (callerId != null && callerId.compareToIgnoreCase(phoneVerifyInfo.phoneInfo.phoneNr) == 0) {
                        callerIdFound = true;
                    }
                }
            }
            // An empty list still gives a zero-length array, and setPhoneNumbers is called with
            // it.
            UserAccount.PhoneInfo[] phoneInfoArray = new UserAccount.PhoneInfo[phoneInfos.size()];
            phoneInfos.toArray(phoneInfoArray);
            // Guarded because phoneInfoArray[0] would throw on an empty array.
            if (phoneInfos.size() > 0) {
                Logger.info("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: " + phoneInfoArray[0].phoneNr);
            }
            getApp().mUserControl.setPhoneNumbers(phoneInfoArray , false);
            // A null or empty caller ID is never cleared again.
            if (callerId != null && callerId.compareTo("") != 0 && !callerIdFound) {
                getApp().mUserControl.setCli("", false);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * "No CallerId" clears the caller ID, and a verified row sets it to that number. An
     * unverified, non-sentinel row changes nothing except the refresh. refreshPhoneList resets
     * selectedInfo from getCallerIdNumber, so the check mark comes from the account, not from the
     * assignment here.
     */
    private void selectCallerId(UserAccount.PhoneVerifyInfo phoneVerifyInfo) {
        CLock.getInstance().myLock();
        try {
            if (phoneVerifyInfo == noCallerIdInfo) {
                this.selectedInfo = null;
                getApp().mUserControl.setCli("", true);
            } else if (phoneVerifyInfo.verified) {
                this.selectedInfo = phoneVerifyInfo;
                getApp().mUserControl.setCli(phoneVerifyInfo.phoneInfo.phoneNr, false);
            }
            // refreshPhoneList takes the CLock again while this hold is still open.
            refreshPhoneList();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Opens the verification screen at the method-selection step. The number and type are passed
     * under the same key strings that the Verification_Done handler later reads back from the
     * intent. One analytics event is counted per call.
     */
    private void startVerification(UserAccount.PhoneVerifyInfo phoneVerifyInfo) {
        Bundle bundle = new Bundle();
        bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationSelectMethod.getValue());
        bundle.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneVerifyInfo.phoneInfo.phoneNr);
        bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneVerifyInfo.phoneInfo.phoneNrType.getId());
        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
        this.m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new VerificationDetailFragment(), null, Boolean.TRUE);
    }

    /**
     * Rebuilds the list in a fixed order: the VOIPIn row (if VoipInNr is non-empty), then the
     * account's numbers, then "No CallerId", then "Add CallerId" unless the type is Callmi.
     * selectedInfo ends as the last row whose number equals the caller ID exactly, or null.
     * Example: if both VoipInNr and a listed entry are "+4412" and the caller ID is "+4412", the
     * listed entry is checked, because the loop runs after the VOIPIn step.
     */
    private void refreshPhoneList() {
        CLock.getInstance().myLock();
        try {
            this.selectedInfo = null;
            this.phoneVerifyInfos.clear();
            String callerId = getApp().mUserControl.getCallerIdNumber();
            UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().mUserControl.getPhoneNumberInfo();
            if (phoneNumberInfo.VoipInNr != null && phoneNumberInfo.VoipInNr.length() > 0) {
                // The VOIPIn row is built fresh on each refresh and marked verified, so it can be
                // chosen directly.
                UserAccount.PhoneVerifyInfo phoneVerifyInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.VOIPIn, phoneNumberInfo.VoipInNr), true);
                if (phoneVerifyInfo.phoneInfo.phoneNr.equals(callerId)) {
                    this.selectedInfo = phoneVerifyInfo;
                }
                this.phoneVerifyInfos.add(phoneVerifyInfo);
            }
            for (UserAccount.PhoneVerifyInfo info : phoneNumberInfo.phoneVerifyInfoList) {
                if (info.phoneInfo.phoneNr.equals(callerId)) {
                    this.selectedInfo = info;
                }
            }
            // Adds the account's own objects, not copies, so identity checks against selectedInfo
            // and the removal by object all work on these references.
            this.phoneVerifyInfos.addAll(phoneNumberInfo.phoneVerifyInfoList);
            this.phoneVerifyInfos.add(noCallerIdInfo);
            if (getBaseActivity().getMobileVoipApplication().mUserControl.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
                this.phoneVerifyInfos.add(addCallerIdInfo);
            }
            // The adapter is rebuilt before the listener is told, and the listener receives the
            // same PhoneNumberInfo that was just read.
            updateAdapter(this.phoneVerifyInfos);
            m_onUpdatVerifiedNumberListener.onUpdateVerifiedNumber(this, phoneNumberInfo);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Has an effect only in portrait orientation and when the view exists. In landscape the main
     * pane stays as it is.
     */
    @Override
    public void hideMainPane() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The host context must implement both listener interfaces. If it lacks the second,
     * m_onItemSelectedListener is already assigned when the ClassCastException is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BaseFragment.OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) context;
            if (context instanceof BaseFragment.OnUpdateVerifiedNumberListener) {
                this.m_onUpdatVerifiedNumberListener = (BaseFragment.OnUpdateVerifiedNumberListener) context;
                return;
            }
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnUpdateVerifiedNumberListener");
        }
        throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
    }

    @Override
    public boolean onBackPressed() {
        // Stays false when the child back stack is empty, so the host handles the press.
        Boolean handled = Boolean.valueOf(false);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The last non-null child fragment is asked first. If it does not handle the press, popBackStack()
        // is called on the child manager. If that throws, the press stays unhandled.
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            List<Fragment> fragments = childFragmentManager.getFragments();
            Fragment fragment = null;
            if (fragments != null) {
                for (Fragment candidate : fragments) {
                    if (candidate != null) {
                        fragment = candidate;
                    }
                }
            }
            if (fragment != null) {
                // Every child fragment found here is cast to BaseFragment, so the child stack may
                // hold only BaseFragment instances.
                if (!((BaseFragment) fragment).onBackPressed()) {
                    handled = Boolean.valueOf(false);
                } else {
                    handled = true;
                }
            }
            if (handled == false) {
                try {
                    childFragmentManager.popBackStack();
                    // A pop without an exception counts as handled.
                    handled = true;
                } catch (Exception e) {
                    Logger.error("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                }
            }
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The empty click listener makes the root view clickable, so taps on blank areas are
        // consumed here and do not fall through to views beneath it.
        final View rootView = layoutInflater.inflate(getLayoutIds(), viewGroup, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        if (savedInstanceState == null) {
            getArguments();
        }
        // Must be assigned before refreshPhoneList runs at the end of this method, because
        // updateAdapter sets its adapter.
        this.listView = (ListView)rootView.findViewById(R.id.pnListViewPhoneList);
        this.listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Position i indexes phoneVerifyInfos directly; this works because the adapter is
                // backed by the same list.
                UserAccount.PhoneVerifyInfo phoneVerifyInfo = (UserAccount.PhoneVerifyInfo) CallerIdFragment.this.phoneVerifyInfos.get(i);
                // The verification types allowed for the number are requested before the
                // verification detail fragment is opened.
                if (!phoneVerifyInfo.verified && phoneVerifyInfo != CallerIdFragment.addCallerIdInfo && phoneVerifyInfo != CallerIdFragment.noCallerIdInfo) {
                    CallerIdFragment.this.getApp().mUserControl.startAllowedVerificationTypesFlow(phoneVerifyInfo.phoneInfo.phoneNr);
                    CallerIdFragment.this.startVerification(phoneVerifyInfo);
                } else if (phoneVerifyInfo == CallerIdFragment.addCallerIdInfo) {
                    if (adapterView.getAdapter().getCount() >= 7) {
                        CallerIdFragment.this.getApp().mUserControl.showToast(CallerIdFragment.this.getBaseResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // With a SIM present the flow starts in the auto-verify state; without one it
                    // starts in the add-caller-id state.
                    if (CallerIdFragment.hasSim(CallerIdFragment.this.getContext())) {
                        bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationAutoVerify.getValue());
                    } else {
                        bundle.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.addCallerId.getValue());
                    }
                    CallerIdFragment.this.mTracker.sendEventWithValue(CallerIdFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), CallerIdFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd), CallerIdFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    CallerIdFragment.this.m_onItemSelectedListener.onDisplayDetailFragment(bundle, CallerIdFragment.this, new VerificationDetailFragment(), null, Boolean.TRUE);
                } else {
                    CallerIdFragment.this.selectCallerId(phoneVerifyInfo);
                }
            }
        });
        this.listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The row object comes from the view tag set in getView, not from the position.
                // Rows without a tag give null and get no menu.
                final UserAccount.PhoneVerifyInfo verifyInfo = (UserAccount.PhoneVerifyInfo) ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).targetView.getTag();
                if (verifyInfo != CallerIdFragment.noCallerIdInfo && verifyInfo != CallerIdFragment.addCallerIdInfo && verifyInfo != null && verifyInfo.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn) {
                    // Only real numbers get the Remove item. VOIPIn rows and both sentinel rows
                    // get no menu entry.
                    contextMenu.add(0, 1, 1, R.string.context_menu_remove_call_history).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            CLock.getInstance().myLock();
                            try {
                                // Clears the selection if the removed row was the checked one.
                                // savePhoneNumbers then clears the account caller ID if that
                                // number is no longer listed.
                                if (verifyInfo == CallerIdFragment.this.selectedInfo) {
                                    CallerIdFragment.this.selectedInfo = null;
                                }
                                // ArrayList.remove(Object) removes the first element equal to
                                // verifyInfo.
                                CallerIdFragment.this.phoneVerifyInfos.remove(verifyInfo);
                                CallerIdFragment.this.mTracker.sendEventWithValue(CallerIdFragment.this.getResources().getString(R.string.AnalyticsCategories_CallerID), CallerIdFragment.this.getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove), CallerIdFragment.this.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                                Logger.info("PHONENUMBER", "[CallerIDFragment::setOnMenuItemClickListener] call -> savePhoneNumbers");
                                CallerIdFragment.this.savePhoneNumbers();
                                // The refresh after saving rebuilds the list from the account,
                                // which now holds the shortened list.
                                CallerIdFragment.this.refreshPhoneList();
                                return true;
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    });
                    // Item 0 is the Remove entry added just above. Its title is replaced by a span
                    // over the whole text to change the text color.
                    MenuItem item = contextMenu.getItem(0);
                    SpannableString spannableString = new SpannableString(item.getTitle().toString());
                    spannableString.setSpan(new ForegroundColorSpan(-65536), 0, spannableString.length(), 0);
                    item.setTitle(spannableString);
                }
            }
        });
        ((FloatingActionButton)rootView.findViewById(R.id.close_subview)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The close button forwards to the activity's back handling instead of popping
                // anything here.
                CallerIdFragment.this.getActivity().onBackPressed();
            }
        });
        // Fills the list on every view creation, including re-creation after a configuration
        // change.
        refreshPhoneList();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is not held. refreshPhoneList must not run after this,
        // since it calls m_onUpdatVerifiedNumberListener.
        this.m_onItemSelectedListener = null;
        this.m_onUpdatVerifiedNumberListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title comes back after another screen has changed it.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        super.registerBroadcastReceivers(broadcastSubscription);
        // Account verification changes rebuild the list and may select the pending number.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastHub.BroadcastListener() {
            public void receive(Intent intent) {
                CallerIdFragment.this.onPhoneVerificationUpdated();
            }
        });
        // Result of a verification flow. Missing extras default to type -1, success false,
        // clean-backstack false, remove-number true and result code rcUnknown.
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastHub.BroadcastListener() {
            public void receive(Intent intent) {
                boolean removed;
                CallerIdAdapter callerIdAdapter = (CallerIdAdapter) CallerIdFragment.this.listView.getAdapter();
                String phoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.parse(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
                boolean success = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
                boolean cleanBackstack = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false);
                boolean removeNumber = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", true);
                DialogBuilder.VerificationEnums.ResultCode resultCode = DialogBuilder.VerificationEnums.ResultCode.fromId(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", DialogBuilder.VerificationEnums.ResultCode.rcUnknown.getId()));
                String alert = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert");
                String title = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title");
                // Counts listed numbers up to five; the result is not used
                int numberCount = 0;
                for (int i = 0; i < callerIdAdapter.getCount() && (callerIdAdapter.getItem(i).phoneInfo == null || ++numberCount < 5); i++) {
                }
                // On failure, the row matching both number and type is removed. If removeNumber is
                // false the row is kept, but the list is still saved and refreshed. Example: a
                // failed ("+4499", Mobile) with the row present is removed, saved without it, and
                // the list is rebuilt.
                if (!success && phoneNumber != null) {
                    if (removeNumber) {
                        UserAccount.PhoneVerifyInfo info = CallerIdFragment.this.findPhoneVerifyInfo(phoneNumber, phoneNumberType, true);
                        removed = info != null ? CallerIdFragment.this.phoneVerifyInfos.remove(info) : false;
                    } else {
                        removed = true;
                    }
                    if (removed) {
                        Logger.info("PHONENUMBER", "[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                        CallerIdFragment.this.savePhoneNumbers();
                        CallerIdFragment.this.refreshPhoneList();
                    } else {
                        // Reached when no row matches both the number and the type.
                        Logger.warning("FRAGMENT", "[" + getClass().getName() + "] number: " + phoneNumber + " not removed!");
                    }
                }
                // A success or an explicit clean request empties the whole child back stack,
                // closing the verification screens.
                if (success || cleanBackstack) {
                    CallerIdFragment.this.popChildBackStack();
                }
                // Already-verified is handled like success: the number becomes pending, so the
                // next PHONE_VERIFICATION_UPDATE selects it once it shows as verified. The alert
                // is shown only when both the title and the text are non-empty.
                if (success || resultCode == DialogBuilder.VerificationEnums.ResultCode.rcAlreadyVerified) {
                    CallerIdFragment.this.pendingPhoneNumber = phoneNumber;
                    if (alert != null && !alert.isEmpty() && title != null && !title.isEmpty()) {
                        CallerIdFragment.this.getApp().mUserControl.showAlertDialog(title, alert, new DialogBuilder.DialogBuilderButtons.DialogButton(CallerIdFragment.this.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                    }
                }
            }
        });
    }

    @Override
    public void showMainPane() {
        if (getView() != null) {
            View mainPane = getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws each row from the shared list. The two sentinel rows are recognized by identity and
     * get fixed texts and a disabled background color.
     */
    private class CallerIdAdapter extends ArrayAdapter<UserAccount.PhoneVerifyInfo> {
        private boolean hideNotVerified = false;

        /**
         * When hideNotVerified is true, the not-verified label is hidden on every row.
         * updateAdapter always passes false.
         */
        public CallerIdAdapter(Context context, int i, ArrayList<UserAccount.PhoneVerifyInfo> arrayList, boolean hideNotVerified) {
            super(context, i, arrayList);
            this.hideNotVerified = hideNotVerified;
        }

        /**
         * Reads the row from phoneVerifyInfos by position instead of getItem; this works because
         * the adapter holds the same list.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = CallerIdFragment.this.getLayoutInflater((Bundle) null).inflate(R.layout.listview_row_callerid_item, viewGroup, false);
            }
            UserAccount.PhoneVerifyInfo phoneVerifyInfo = (UserAccount.PhoneVerifyInfo) CallerIdFragment.this.phoneVerifyInfos.get(i);
            // The tag is the source of the row object for the context menu.
            view.setTag(phoneVerifyInfo);
            TextView typeView = (TextView) view.findViewById(R.id.phone_type);
            TextView numberView = (TextView) view.findViewById(R.id.phone_number);
            TextView verifiedView = (TextView) view.findViewById(R.id.phone_verified);
            TextView notVerifiedView = (TextView) view.findViewById(R.id.phone_notverified);
            ImageView iconView = (ImageView) view.findViewById(R.id.notification_icon);
            RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.phonerowlayout);
            if (phoneVerifyInfo == CallerIdFragment.addCallerIdInfo) {
                numberView.setVisibility(View.GONE);
                verifiedView.setVisibility(View.GONE);
                notVerifiedView.setVisibility(View.GONE);
                typeView.setText(CallerIdFragment.this.getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
                iconView.setImageResource(R.drawable.ic_add_white_48dp);
                rowLayout.setBackgroundColor(ContextCompat.getColor(CallerIdFragment.this.getBaseActivity(), R.color.ListRowDisabled));
            } else if (phoneVerifyInfo == CallerIdFragment.noCallerIdInfo) {
                numberView.setVisibility(View.GONE);
                verifiedView.setVisibility(View.GONE);
                notVerifiedView.setVisibility(View.GONE);
                typeView.setText(CallerIdFragment.this.getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
                rowLayout.setBackgroundColor(ContextCompat.getColor(CallerIdFragment.this.getBaseActivity(), R.color.ListRowDisabled));
                // "No CallerId" is checked exactly when no row is selected, which covers a caller
                // ID that matches no listed number.
                if (CallerIdFragment.this.selectedInfo == null) {
                    iconView.setImageResource(R.drawable.btn_radio_checked_24dp);
                } else {
                    iconView.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                }
            } else {
                numberView.setVisibility(View.VISIBLE);
                typeView.setText(phoneVerifyInfo.phoneInfo.phoneNrType.toString());
                numberView.setText(phoneVerifyInfo.phoneInfo.phoneNr);
                if (phoneVerifyInfo.verified) {
                    notVerifiedView.setVisibility(View.GONE);
                    verifiedView.setVisibility(View.VISIBLE);
                    // Compared by identity, which works because refreshPhoneList takes
                    // selectedInfo from the same objects it places in the list.
                    if (phoneVerifyInfo == CallerIdFragment.this.selectedInfo) {
                        iconView.setImageResource(R.drawable.btn_radio_checked_24dp);
                    } else {
                        iconView.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                    }
                } else {
                    notVerifiedView.setVisibility(View.VISIBLE);
                    verifiedView.setVisibility(View.GONE);
                    // Unverified rows get a disabled radio icon and cannot be chosen; tapping one
                    // starts verification instead.
                    iconView.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
                }
                // VOIPIn rows never show a verified or not-verified label, whatever their verified
                // flag.
                if (phoneVerifyInfo.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn) {
                    verifiedView.setVisibility(View.GONE);
                    notVerifiedView.setVisibility(View.GONE);
                }
            }
            // Applied last, so it overrides any label visibility set in the branches above.
            if (this.hideNotVerified) {
                notVerifiedView.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Layout inflated by onCreateView. It must contain pnListViewPhoneList and close_subview,
     * which onCreateView looks up and uses without a null check.
     */
    public static int getLayoutIds(){
        return R.layout.fragment_callerid;
    }
}
