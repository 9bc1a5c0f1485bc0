/*
 * Shows push notifications in an expandable list where each group row is one message and expanding
 * a row marks that message read. Long-pressing a row opens a bottom-sheet selection mode for
 * marking, removing or selecting all. The broadcast handlers replace the messages field with the
 * notibox service's cache and give the same list to the adapter, so the fragment and adapter index
 * one shared list by group position. Selection is kept in two places that are updated together by
 * hand: the list view's checked positions and each message's m_bSelected flag. Each read, delete
 * or check change ends by recounting the badge or the "checked / total" footer label.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.NotiboxAdapter;
import app.core.log.Logger;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Selection mode is on exactly while the bottom sheet is STATE_EXPANDED, and the click handlers
 * test that state to choose between toggling a check and the normal list behaviour.
 */
public class NotiboxFragment extends BaseFragment {


    /**
     * onCreateView inflates this layout as the fragment's root view.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_notibox;
    }

    /**
     * Sets an empty arguments bundle so getArguments() returns non-null for later callers, and
     * sets the title that onResume puts in the action bar.
     */
    public NotiboxFragment() {
        setArguments(new Bundle());
        mTitle = "Notifications";
    }

    /**
     * Messages shown in the list, indexed by group position. The list starts empty, and the
     * broadcast handlers swap in the service's cached list.
     */
    private ArrayList<NotiboxMessage> messages = new ArrayList<NotiboxMessage>(6);

    private NotiboxAdapter adapter;

    private ExpandableListView listView;

    private TextView emptyView;

    /**
     * Inflated root. updateSelectionCount looks up its footer views here on each call, so it must
     * not run before onCreateView.
     */
    private View rootView;

    /**
     * Hidden while selection mode is on and shown again by the hide icon.
     */
    private FloatingActionButton closeButton;

    private BottomSheetBehavior bottomSheet;

    /**
     * Points the adapter at the given list and redraws. It then recounts the badge, shows the
     * empty text only when the list has no messages, and refreshes the "checked / total" label.
     */
    private void updateList(ArrayList<NotiboxMessage> messages)
    {
        Logger.info("NOTIBOX", "[fillView] update list count: " + messages.size());

        // Assigned before notifyDataSetChanged so the redraw reads the new list.
        adapter.messages = messages;
        adapter.notifyDataSetChanged();

        updateBadgeCount(messages);

        if (messages.size() > 0)
        {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
        else
        {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        updateSelectionCount();
    }

    /**
     * Wires the bottom sheet and its footer controls: read, remove, hide and select-all. Must run
     * after the adapter is set on listView, because the last step reads its counts for the first
     * label.
     */
    private void setupControls(View view)
    {
        final TextView totalText;
        final CheckBox selectAllBox;

        LinearLayout layoutBottomSheet = view.findViewById(R.id.bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(layoutBottomSheet);

        ImageButton hideIcon =(ImageButton) view.findViewById(R.id.imagebuttonclose);
        ImageButton removeAllIcon =(ImageButton) view.findViewById(R.id.imagebuttonremoveall);
        ImageButton readIcon =(ImageButton) view.findViewById(R.id.imagebuttonread);
        selectAllBox =(CheckBox) view.findViewById(R.id.checkbox_selectall);
        totalText =(TextView) view.findViewById(R.id.textview_totalmessages);

        // mutate() gives each icon its own drawable state, so tinting with the footer colour does
        // not change other users of the same drawable resource.
        hideIcon.getDrawable()
                .mutate()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);

        removeAllIcon.getDrawable()
                .mutate()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);

        readIcon.getDrawable()
                .mutate()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);

        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                // the sheet cannot be dragged closed; keep it expanded
                if(newState == BottomSheetBehavior.STATE_DRAGGING)
                {
                    NotiboxFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View arg0, float arg1) { }
        });


        // Marks each checked message read, both locally and through the service, then clears all
        // checks while the sheet stays open.
        readIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SparseBooleanArray checked = listView.getCheckedItemPositions();

                if(checked.size()  == 0)
                    return;

                for(int i = 0; i < checked.size(); i++)
                {
                    // getCheckedItemPositions can keep entries whose value is false after an
                    // uncheck, so only true entries are acted on.
                    if(checked.valueAt(i))
                    {
                        // The flat position is used directly as an index into messages. The long
                        // press collapses all groups, and group clicks don't expand while the
                        // sheet is open, so flat and group positions match here.
                        int key = checked.keyAt(i);
                        NotiboxMessage msg = (NotiboxMessage) NotiboxFragment.this.messages.get(key);
                        if(msg != null)
                        {
                            // Only messages not already read go to the service, so pressing again
                            // causes no extra updates. Example: two checked rows with one unread
                            // give one service update and one badge recount.
                            if(msg.m_OutboxStatus != IUserAccount.OutboxStatus.Read.getId())
                            {
                                msg.m_OutboxStatus = IUserAccount.OutboxStatus.Read.getId();

                                getApp().notiboxService.updatePushMessage(msg, IUserAccount.OutboxStatus.Read);

                                // now we have to update the Badge. for this we have to count now
                                updateBadgeCount(messages);
                            }
                        }

                        msg.m_bSelected = false;
                        listView.setItemChecked(key, false);
                    }
                }

                // Drops any remaining check entries so the next read starts empty, and the label
                // then shows 0 of the row count.
                listView.clearChoices();
                updateSelectionCount();
            }
        });

        // Deletes each checked message from the service and from the local list, and sends one
        // analytics event per message.
        removeAllIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                SparseBooleanArray checked = listView.getCheckedItemPositions();

                if(checked.size()  == 0)
                    return;

                // Messages are gathered first and removed afterwards, because removing inside the
                // position loop would shift later messages down. Example: with five messages and
                // positions 1 and 3 checked, removing 1 first would make key 3 name what was the
                // fifth message.
                ArrayList<NotiboxMessage> selectedMessages = new ArrayList<NotiboxMessage>();
                for(int i = 0; i < checked.size(); i++)
                {
                    if(checked.valueAt(i))
                    {
                        int key = checked.keyAt(i);
                        selectedMessages.add((NotiboxMessage) messages.get(key));
                    }
                }

                for (NotiboxMessage msg: selectedMessages)
                {
                    // Each delete and its list removal run under the shared lock. The finally
                    // block releases it even if the service call or analytics throws, and the
                    // exception then ends the loop, leaving later messages in place.
                    CLock.getInstance().myLock();
                    try
                    {
                        getApp().notiboxService.deletePushMessage(msg);

                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Notibox),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NotiboxRemove),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);

                        // Removes by object, so the index shifts from earlier removals don't
                        // matter.
                        messages.remove(msg);

                    }
                    finally {
                        CLock.getInstance().myUnlock();
                    }
                }

                // Notifies once after all removals. The adapter holds this same list, so it sees
                // them.
                if(adapter != null)
                    adapter.notifyDataSetChanged();

                listView.clearChoices();
                updateSelectionCount();
            }
        });


        // Leaves selection mode: collapses the sheet, shows the close button again and unchecks
        // each key the array holds.
        hideIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                NotiboxFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                NotiboxFragment.this.closeButton.setVisibility(View.VISIBLE);

                SparseBooleanArray checked = listView.getCheckedItemPositions();

                if(checked.size()  == 0)
                    return;

                for(int i = 0; i < checked.size(); i++)
                {
                    NotiboxMessage msg = (NotiboxMessage) messages.get(checked.keyAt(i));
                    msg.m_bSelected = false;
                    listView.setItemChecked(checked.keyAt(i), false);

                }

                listView.clearChoices();
            }
        });

        // Checks or unchecks every group row. This fires both on a user tap and when
        // updateSelectionCount calls setChecked.
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // getCount counts visible flat rows, and with all groups collapsed that equals the
                // message count.
                int max = listView.getCount();

                if(isChecked) {

                    for( int i = 0; i < listView.getCount(); i++){
                        // Each group index is turned into its flat position before checking, and
                        // messages is then read at that same flat position.
                        long myID = ExpandableListView.getPackedPositionForGroup(i);
                        int flatPos = listView.getFlatListPosition(myID);
                        listView.setItemChecked(flatPos, true);
                        NotiboxMessage msg = (NotiboxMessage) messages.get(flatPos);
                        if(msg != null)
                            msg.m_bSelected = true;
                    }
                    String total = String.format(Locale.US, "%d / %d", max, max);
                    totalText.setText(total);
                }
                else
                {
                    // Unchecking clears all rows only when every row is checked. When
                    // updateSelectionCount unticks the box because one row was deselected, this
                    // test fails and the other checks stay. Example: with 5 rows and 4 checked,
                    // nothing is cleared; with 5 of 5 checked and the user unticking, all are
                    // cleared and the label reads "0 / 5".
                    if(listView.getCheckedItemCount() == listView.getCount())
                    {
                        for( int i = 0; i < listView.getCount(); i++){
                            long myID = ExpandableListView.getPackedPositionForGroup(i);
                            int flatPos = listView.getFlatListPosition(myID);
                            listView.setItemChecked(flatPos, false);
                            NotiboxMessage msg = (NotiboxMessage) messages.get(flatPos);
                            if(msg != null)
                                msg.m_bSelected = false;
                        }
                        String total = String.format(Locale.US, "%d / %d", 0, max);
                        totalText.setText(total);
                    }
                }
            }
        });

        // Initial label, for example "0 / 0" before any messages have loaded.
        String total = String.format(Locale.US, "%d / %d", listView.getCheckedItemCount(), listView.getCount());
        totalText.setText(total);
    }

    /**
     * Group clicks and long presses act differently depending on whether the bottom sheet is
     * expanded.
     */
    private void setupListeners()
    {
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                Logger.info("NOTIBOXAPADTER", "onGroupClick -> id: " + id + ", grpPos: " + groupPosition);

                // In selection mode a click toggles the row's check and m_bSelected and repaints
                // its background. Returning true consumes the click so the group doesn't expand.
                // Otherwise false lets the list expand or collapse the group as usual.
                if(bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
                {
                    NotiboxMessage msg = (NotiboxMessage) messages.get(groupPosition);
                    long myID = ExpandableListView.getPackedPositionForGroup(groupPosition);
                    int flatPos = parent.getFlatListPosition(myID);
                    boolean bSelected = !parent.isItemChecked(flatPos);
                    parent.setItemChecked(flatPos, bSelected);

                    if(bSelected) {
                        msg.m_bSelected = true;
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ListRowSelected));
                    }
                    else {
                        msg.m_bSelected = false;
                        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ListRowBackground));
                    }

                    updateSelectionCount();

                    return true;
                }

                return false;
            }
        });

        // Keeps only one message open: expanding one collapses any other, then marks it read if it
        // isn't already, updating the service and the badge.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                NotiboxMessage msg = (NotiboxMessage) messages.get(groupPosition);

                Logger.info("NOTIBOXAPADTER", "onGroupExpand -> grpPos: " + groupPosition +
                        ", messageStatusId: " + msg.m_MessageSatusID);

                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (i != groupPosition && listView.isGroupExpanded(i))
                        listView.collapseGroup(i);
                }

                // read msg. If it isn't already
                if(msg.m_OutboxStatus != IUserAccount.OutboxStatus.Read.getId())
                {
                    msg.m_OutboxStatus = IUserAccount.OutboxStatus.Read.getId();

                    getApp().notiboxService.updatePushMessage(msg, IUserAccount.OutboxStatus.Read);

                    // now we have to update the Badge. for this we have to count now
                    updateBadgeCount(messages);
                }
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Logger.info("NOTIBOXAPADTER", "onGroupCollapse -> grpPos: " + groupPosition);
            }
        });

        // From a group row while the sheet is not expanded, enters selection mode: collapses all
        // groups, hides the close button, opens the sheet and checks the pressed row. Returns
        // false otherwise so the press is not consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // groupPosition holds the position type decoded from id, not a position, and is
                // compared with the group type below.
                int groupPosition = ExpandableListView.getPackedPositionType(id);

                if(groupPosition == ExpandableListView.PACKED_POSITION_TYPE_GROUP
                        && bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED)
                {
                    // All groups are collapsed before selecting so that expanded child rows take
                    // no part in the selection. The pressed group is read from the flat position
                    // first, while the rows above it may still be expanded.
                    int pressedGroup = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(position));
                    for (int i = 0; i < adapter.getGroupCount(); i++)
                        listView.collapseGroup(i);

                    closeButton.setVisibility(View.INVISIBLE);
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

                    ExpandableListView _list = (ExpandableListView) parent;

                    // After the collapse, the pressed group's flat position equals its group
                    // index. Example: with group 0 expanded with two children, flat row 4 is group
                    // 2, whose flat position becomes 2 after the collapse.
                    long myID = ExpandableListView.getPackedPositionForGroup(pressedGroup);
                    int flatPos = _list.getFlatListPosition(myID);
                    _list.setItemChecked(flatPos, true);

                    // Guards only the message lookup; the row check above is set even when the
                    // index is out of range.
                    if(flatPos < messages.size()) {
                        NotiboxMessage msg = (NotiboxMessage) messages.get(flatPos);
                        if (msg != null)
                            msg.m_bSelected = true;
                    }

                    updateSelectionCount();

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Counts messages by m_OutboxStatus and sends new plus unread to MainActivity's badge. Does
     * nothing when the host activity is another type. Statuses outside 0 to 4 count only toward
     * the logged total. Example: statuses 0, 1, 1, 2 give iNew 1, iUnread 2 and a badge of 3.
     */
    private void updateBadgeCount(ArrayList<NotiboxMessage> messages)
    {
        final int iTotal;
        Activity currentActivity = getBaseActivity();
        if(currentActivity instanceof MainActivity) {
            int i = 0;
            int iOpened = 0;
            int iNew = 0;
            int iDeleted = 0;
            int iUnread = 0;
            int iRead = 0;
            for (NotiboxMessage msg : messages) {

                switch (msg.m_OutboxStatus) {
                    case 0:
                        iNew++;
                        break;
                    case 1:
                        iUnread++;
                        break;
                    case 2:
                        iRead++;
                        break;
                    case 3:
                        iDeleted++;
                        break;
                    case 4:
                        iOpened++;
                        break;
                }

                i++;
            }

            iTotal = iNew + iUnread;

            Logger.info("NOTIBOX", "[NotiboxFragment::updateBadgeCount] " +
                    "Update the Badge -> count: " + iTotal  +
                    ",\n iNew: " + iNew +
                    ",\n iUnread: " + iUnread +
                    ",\n iRead: " + iRead +
                    ",\n iRemoved: " + iDeleted +
                    ",\n iOpened: " + iOpened +
                    ",\n total: " + i);

            // runOnUiThread lets callers on any thread update the badge, and iTotal is final so
            // the Runnable can capture it.
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    ((MainActivity) currentActivity).updateBadgeCount(iTotal);
                }
            });
        }
    }

    /**
     * Shows "checked / rows" in the footer and ticks select-all exactly when every row is checked,
     * including an empty list where 0 equals 0. Changing the box fires the select-all listener,
     * whose guard stops it from undoing a single-row uncheck.
     */
    private void updateSelectionCount()
    {
        final TextView totalText;
        final CheckBox selectAllBox;

        totalText =(TextView) rootView.findViewById(R.id.textview_totalmessages);
        selectAllBox =(CheckBox) rootView.findViewById(R.id.checkbox_selectall);

        int iTotal = listView.getCheckedItemCount();
        int iMax = listView.getCount();

        String total = String.format(Locale.US, "%d / %d", iTotal, iMax);
        totalText.setText(total);

        if(iTotal == iMax)
            selectAllBox.setChecked(true);
        else
            selectAllBox.setChecked(false);
    }

    /**
     * Passes back handling to the last non-null child fragment. If that child doesn't handle it,
     * pops the child back stack. Returns false when the child back stack is empty, leaving back
     * handling to the caller.
     */
    @Override
    public boolean onBackPressed()
    {
        Boolean bHandled = false;

        FragmentManager fm = getChildFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {

            Fragment curFrag = null;
            // Leaves curFrag as the last non-null fragment in the manager's list.
            List<Fragment> fragList = fm.getFragments();
            if (fragList != null) {
                for (Fragment frag : fragList) {
                    if (frag != null) {
                        curFrag = frag;
                    }
                }
            }

            if (curFrag != null) {
                // Every child fragment must be a BaseFragment, since it is cast without a check.
                bHandled = ((BaseFragment) curFrag).onBackPressed();
            }

            if (!bHandled) {
                try {
                    fm.popBackStack();

                    bHandled = true;
                } catch (Exception exc) {
                    Logger.error("VERIFY", "onBackPressed() Failed -> error: " + exc.getMessage());
                }
            }
        }

        return bHandled;
    }

    /**
     * The adapter is attached before setupListeners and setupControls, because setupControls reads
     * the list counts for its first label. closeButton is looked up afterwards, which works
     * because it is used only inside click handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutIds(), container, false);
        if (savedInstanceState == null)
        {
            getArguments();
        }

        listView = (ExpandableListView) rootView.findViewById(R.id.pnListViewNotiboxList);
        emptyView = (TextView) rootView.findViewById(R.id.empty_notification_list);

        // The adapter starts on the current messages list, and the broadcast handlers replace its
        // list later.
        adapter = new NotiboxAdapter(getApp(),
                R.layout.listview_row_notibox_item,
                messages);
        adapter.setInflater((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        listView.setAdapter(adapter);

        setupListeners();
        setupControls(rootView);

        closeButton = rootView.findViewById(R.id.close_subview);

        // Closes through the activity's back handling rather than removing the fragment directly.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * Hides the main pane only in portrait and only once a view exists; in other orientations it
     * stays visible.
     */
    @Override
    public void hideMainPane() {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT || getView() == null) {
            return;
        }
        View mainPane = getView().findViewById(R.id.main_pane);
        if (mainPane != null) {
            mainPane.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the main pane in any orientation once the view exists.
     */
    @Override
    public void showMainPane() {
        if (getView() == null) {
            return;
        }
        View mainPane = getView().findViewById(R.id.main_pane);
        if (mainPane != null) {
            mainPane.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        getArguments();
    }

    /**
     * Asks the service for push messages and restores the action bar title. The list itself is
     * refreshed only by the broadcast handlers below.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        getArguments();

        getApp().notiboxService.requestPushMessages();
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }


    /**
     * Subscribes to three broadcasts. The two message broadcasts replace messages with the service
     * cache and redraw, and a null cache leaves the current list as it is. The third shows or
     * hides the empty-list text.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription aHandler)
    {
        super.registerBroadcastReceivers(aHandler);

        aHandler.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent broadcastIntent)
                    {
                        getBaseActivity();

                        Logger.info("NOTIBOX", "Received: BROADCASTID_PUSH_MESSAGES_LOADED -> getAllCachedMessges()");

                        ArrayList<NotiboxMessage> msgs = getApp().notiboxService.getAllCachedPushMessages();
                        if(msgs != null)
                        {
                            // The field and the adapter get the same list, so later removals in
                            // the remove handler change both.
                            messages = msgs;
                            updateList(msgs);
                        }
                    } });

        aHandler.subscribe("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent broadcastIntent)
                    {
                        getBaseActivity();

                        ArrayList<NotiboxMessage> msgs = getApp().notiboxService.getAllCachedPushMessages();
                        if(msgs != null)
                        {
                            messages = msgs;
                            updateList(msgs);
                        }
                    } });

        aHandler.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List",
                new BroadcastHub.BroadcastListener() {
                    @Override
                    public void receive(Intent broadcastIntent)
                    {
                        boolean bHide = broadcastIntent.getBooleanExtra("Hide", false);

                        if(emptyView != null)
                        {
                            // When Hide is true, hides the empty text and re-sends the extras
                            // under the loaded action so a listener for it can reload the list.
                            // When false, shows the empty text. Nothing happens before
                            // onCreateView has set emptyView.
                            if(bHide)
                            {
                                emptyView.setVisibility(View.GONE);

                                Intent loadingIntent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
                                loadingIntent.putExtras(broadcastIntent);
                                Activity _activity = getBaseActivity();
                                _activity.sendBroadcast(loadingIntent);
                            }
                            else
                            {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    } });
    }

}
