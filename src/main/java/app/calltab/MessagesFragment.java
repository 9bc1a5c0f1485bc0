/*
 * Shows the messages tab as a list of SMS conversations taken from contactsPlugin and rendered by
 * the inner ConversationAdapter, with an empty-state view toggled by item count. Tapping a row or
 * the floating button asks the host activity, held as m_onItemSelectedListener from onAttach, to
 * display a ComposeMessageFragment with a Bundle of arguments. In landscape, the same listener
 * opens a blank compose fragment when no detail pane exists yet. The conversations field is shared
 * state: the click and context-menu handlers index it by list position, and reloadConversations,
 * loadConversations and the SMS_LOADED broadcast replace it. The host activity must implement
 * OnDisplayDetailFragmentListener, or onAttach throws.
 */
package app.calltab;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.log.Logger;
import app.callcontrol.SmsDetails;
import app.callcontrol.SmsMessages;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class MessagesFragment extends BaseFragment {
    //----------------------------------------------------------------------------------------------
    private ListView conversationList;
    private FloatingActionButton newMessageButton;
    /**
     * The last list loaded, null until the first load; row clicks and the context menu read it by
     * position, so it must be the list the adapter shows.
     */
    private ArrayList<SmsMessages.Conversation2> conversations = null;
    /**
     * May be null if the layout lacks the view, so every use checks it first.
     */
    private View emptyView;

    //----------------------------------------------------------------------------------------------
    public MessagesFragment() {
        // The tab and body types and the title are fixed here; onResume puts mTitle in the action
        // bar.
        m_eTabFragmentType = TabFragmentType.Message;
        m_eBodyFragmentType = BodyFragmentType.Message;
        mTitle = "Message";
    }

    private void showConversations(ArrayList<SmsMessages.Conversation2> smsElementList) {
        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] fillView() -> Refresh List" + " -> smsElementList: " + (smsElementList != null ? smsElementList.size() : 0));

        // A new adapter is built on every call and holds the passed list itself, so the ListView
        // shows exactly this list.
        ConversationAdapter adapter = new ConversationAdapter(getActivity(), R.layout.listview_row_history_messages, smsElementList);
        conversationList.setAdapter(adapter);

        // Example: a list of 3 hides the empty view, while a list of 0 (or null, counted as 0)
        // shows it.
        int itemCount = smsElementList != null ? smsElementList.size() : 0;

        if (itemCount > 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches into the conversations field without redrawing; onResume displays the result
     * afterwards.
     */
    private void loadConversations(boolean forceLoad) {
        if (getApp() != null) {
            Logger.debug("FRAGMENT", "[" + getClass().getName() + "] " + "refreshPage()" + " -> " + "call getSmsConversations()");

            conversations = getApp().contactsPlugin.getSmsConversations();
        }
    }

    @Override
    public void hideMainPane() {
        // Only portrait hides the list pane, so in landscape the list stays beside the detail
        // pane; the floating button is made invisible in every orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getView() != null ) {
                View pane = getView().findViewById(R.id.main_pane);

                if (pane != null)
                    pane.setVisibility(View.GONE);
            }
        }

        newMessageButton.setVisibility(View.INVISIBLE);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // The host activity is cast to the listener; a host that does not implement it makes
            // attachment fail with a ClassCastException naming the context.
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onBackPressed() {
        // In portrait, one entry of the child back stack is popped and true reports the back press
        // as handled; in landscape, or when the stack is empty, it returns false. Any exception is
        // logged and false returned.
        Boolean result = false;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            try {
                int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();

                if (backStackEntryCount > 0) {
                    getChildFragmentManager().popBackStack();
                    result = true;
                }
            } catch (Exception ex) {
                Logger.error("MESSAGE", "onBackPressed() Failed" + " -> error: " + ex.getMessage());
            }
        }

        return result;
    }

    //----------------------------------------------------------------------------------------------
    public static int getLayoutIds() {
        return R.layout.fragment_messages;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("VIEW", "Creating Messages Fragment");
        View view = inflater.inflate(getLayoutIds(), container, false);

        emptyView = view.findViewById(R.id.empty_conversation_list);

        conversationList = ((ListView) view.findViewById(R.id.ListViewHistory));
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                // The size check ignores positions past the current list. The compose fragment
                // receives new=true, the phone number of the conversation's last message and the
                // contact name.
                if (conversations != null && conversations.size() > position) {
                    SmsMessages.Conversation2 c = conversations.get(position);
                    Bundle args = new Bundle();

                    args.putBoolean("new", true);
                    args.putString("number", c.getSmsDetails().phone.getNumber());
                    args.putString("name", c.getContactName());

                    m_onItemSelectedListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageFragment(), null, true);
                }
            }

        });

        conversationList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                // An empty or null list adds no menu entry; otherwise info.position indexes the
                // same list the rows came from.
                if (conversations == null || conversations.size() <= 0)
                    return;

                SmsMessages.Conversation2 conversation = conversations.get(info.position);

                // Adds one entry with id 1 and order 1, whose click deletes the SMS of that
                // conversation's phone through MobileApplication.instance and returns true to mark
                // the click handled.
                MenuItem itemRemove = menu.add(Menu.NONE, 1, 1, R.string.context_menu_remove_conversation);

                itemRemove.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (MobileApplication.instance != null) {
                            MobileApplication.instance.contactsPlugin.deleteSms(conversation.getSmsDetails().phone);
                        }
                        return true;
                    }
                });

                // Index 0 is the remove entry just added; a ForegroundColorSpan over the whole
                // title length turns it red.
                MenuItem item = menu.getItem(0);
                final SpannableString s = new SpannableString(item.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                item.setTitle(s);
            }
        });

        newMessageButton = (FloatingActionButton) view.findViewById(R.id.new_message_button);
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();

                args.putBoolean("new", true);

                // The button hides itself while compose is shown; showMainPane and refreshPage
                // make it visible again.
                v.setVisibility(View.INVISIBLE);
                m_onItemSelectedListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageFragment(), null, true);

                mTracker.sendEventWithValue(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
            }
        });

        // In landscape, a blank compose fragment fills the detail side when the parent's
        // detail_pane is empty, and opens unconditionally when there is no parent fragment.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Fragment parent = getParentFragment();

            if (parent != null) {
                FragmentManager manager = parent.getChildFragmentManager();
                Fragment detailPane = manager.findFragmentById(R.id.detail_pane);

                if (detailPane==null) {
                    Bundle args = new Bundle();

                    args.putBoolean("new", true);

                    m_onItemSelectedListener.onDisplayDetailFragment(args, this, new ComposeMessageFragment(), null, true);
                }
            } else {
                Bundle args = new Bundle();

                args.putBoolean("new", true);
                m_onItemSelectedListener.onDisplayDetailFragment(args, this, new ComposeMessageFragment(), null, true);
            }
        }

        // Loads and shows the conversations before the view is returned.
        reloadConversations();
        return view;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the host reference; onAttach sets it again on the next attach.
        m_onItemSelectedListener = null;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        getBaseActivity().getSupportActionBar().setTitle(mTitle);

        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] " + "onResume()" + " -> " + "getSmsConversations()");
        // A null result shows the empty view and leaves the adapter untouched.
        loadConversations(false);

        if (conversations != null) {
            showConversations(conversations);
        }
        else if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads and redraws together; a null result clears conversations but keeps the previous
     * adapter on screen, so row clicks are then ignored.
     */
    public void reloadConversations() {
        if (getApp() != null) {
            ArrayList<SmsMessages.Conversation2> c = getApp().contactsPlugin.getSmsConversations();

            conversations = c;

            if (conversations != null)
                showConversations(conversations);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void refreshPage(boolean visibility) {
        Logger.debug("FRAGMENT", "[" + getClass().getName() + "] " + "refreshPage()" + " -> " + "Check Messages Permission" + " -> " + "visible: " + visibility);

        // Searched in this fragment's child manager, whereas onCreateView checks the parent's; a
        // found fragment supplies the action bar title.
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.detail_pane);

        if (fragment != null) {
            getBaseActivity().getSupportActionBar().setTitle(fragment.mTitle);
        }

        // Reloads only when visible and no child back-stack entry exists, then shows the floating
        // button and calls super, all inside this condition.
        if (visibility && getChildFragmentManager().getBackStackEntryCount() <= 0) {
            reloadConversations();
            newMessageButton.setVisibility(View.VISIBLE);
            super.refreshPage(visibility);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SMS_LOADED", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                getBaseActivity();

                // This broadcast fills the list from getSmsThreadList, not from
                // getSmsConversations as the other loaders do.
                conversations = getApp().contactsPlugin.getSmsThreadList();

                if (conversations != null)
                    showConversations(conversations);
            }
        });
    }

    public void showDetailFragment(Fragment f) {
        // Reuses the given fragment's arguments, possibly null, for a new ComposeMessageFragment.
        Bundle args = f.getArguments();

        m_onItemSelectedListener.onDisplayDetailFragment(args, this, new ComposeMessageFragment(), null, true);
    }

    @Override
    public void showMainPane() {
        // Counterpart of hideMainPane that shows the button and the list pane in any orientation.
        newMessageButton.setVisibility(View.VISIBLE);

        if ( getView() != null ) {
            View pane = getView().findViewById(R.id.main_pane);

            if (pane != null)
                pane.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps its own reference to the list and overrides getItem and getCount so that a null list
     * reads as empty.
     */
    public class ConversationAdapter extends ArrayAdapter<SmsMessages.Conversation2> {
        private int layoutId;
        private List<SmsMessages.Conversation2> items;
        /**
         * Row views are stored in these fields and overwritten on each getView call, so they refer
         * only to the row bound last.
         */
        private TextView contactView;
        private TextView dateView;
        private TextView previewView;

        public ConversationAdapter(Context context, int textViewResourceId, List<SmsMessages.Conversation2> objects) {
            super(context, textViewResourceId, objects);

            layoutId = textViewResourceId;
            items = objects;
        }

        @Override
        public SmsMessages.Conversation2 getItem(int i) {
            if (items == null) {
                return null;
            }
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycles convertView when given and inflates a row only when it is null, with
            // attachToRoot false as the ListView requires.
            if (view == null) {
                LayoutInflater vi;

                vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layoutId, parent, false);
            }

            SmsMessages.Conversation2 conversation = getItem(position);

            if (conversation != null) {
                contactView = view.findViewById(R.id.history_sms_row_textview_contact);
                previewView = view.findViewById(R.id.history_sms_row_textview_preview);
                dateView = view.findViewById(R.id.history_sms_row_textview_date);

                SmsDetails.LastMessage info = conversation.getSmsDetails();

                contactView.setText(conversation.getContactName());
                // MEDIUM style in the US locale prints month abbreviation, day and year;
                // DateFormat.format accepts only a Date or a Number here.
                dateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(info.date));
                previewView.setText(info.text);
            }

            return view;
        }
    }
}
