/*
 * Provides a screen for writing an SMS to one or more recipients while showing the stored
 * conversation with them. The recipient field holds Recipient tokens, and adding or removing a
 * token or any focus change on the field calls updateHistory, which loads messages for a single
 * number into history. The SMSBNR_LOADED broadcast rebuilds history from every matching thread in
 * date order and displays it through showMessages and SmsLogAdapter. Typing a recipient sets the
 * messages plugin filter and rebuilds MessageContactAdapter suggestions through updateContactList.
 * sendMessage checks login and permission, collects recipients from tokens or raw text and hands
 * them to the call event dispatcher, while saveDraft and onCreate carry the draft through bundles.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.callcontrol.CallEventListener;
import app.callcontrol.DialogBuilder;
import app.callcontrol.SmsDetails;
import app.callcontrol.SmsMessages;
import app.core.log.Logger;
import app.calltab.ContainerFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import data.contacts.ContactItem;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.SmartVoip.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ErrorCode;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;

/**
 * Implements TokenListener so that token changes in recipientField refresh history; the host
 * activity must provide the detail-change and footer-visibility listeners that onAttach checks.
 */
public class ComposeMessageFragment extends BaseDetailFragment implements TokenCompleteTextView.TokenListener<CallEventListener.Recipient> {

    /**
     * Static, so every instance shares it; updateCounter refills it for the current text and then
     * reads the offsets, the message count and the length limit from it.
     */
    private static final CallEventListener.SmsInfo smsCounter = new CallEventListener.SmsInfo();

    private ListView historyList;
    /**
     * Token field whose objects are Recipient entries; when it holds no token, several methods
     * parse its raw text instead.
     */
    private ContactsTextView recipientField;
    private EditText messageInput;
    private TextView counterView;

    // Message length limit, taken from the SMS info of the current text
    private int maxLength = 0;

    // Device properties
    private boolean lowDensityScreen = false;

    // Message draft for new message given as arguments
    private String initialNumber = null;
    /**
     * Both are read in onCreate, from saved state when present and otherwise from the arguments,
     * and onCreateView puts them into the views once those exist.
     */
    private String initialMessage = null;

    // Time of the first send from this screen
    private Date lastSendTime;

    // History messages to display.
    private ArrayList<SmsDetails.LastMessage> history;

    /**
     * Makes sure an argument bundle exists, so that onCreate can read it and onPause can write the
     * draft into it.
     */
    public ComposeMessageFragment() {
        mTitle = "Compose Message";
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    /**
     * The Recipient gets no type, unlike the ones built from contact entries in updateContactList.
     */
    private void addRecipient(String displayname, String number) {
        CallEventListener.Recipient object = new CallEventListener.Recipient(displayname, number, null);
        recipientField.addObject(object);
    }

    /**
     * Either token change reloads history, because the history that is loaded depends on exactly
     * which numbers are selected.
     */
    @Override
    public void onTokenAdded(CallEventListener.Recipient token) {
        updateHistory();
    }

    @Override
    public void onTokenRemoved(CallEventListener.Recipient token) {
        updateHistory();
    }

    /**
     * Throws ClassCastException unless the host activity implements both listener interfaces, so
     * later calls on m_onDetailChangeListener and m_onFooterVisibilityListener can assume they are
     * set until onDetach clears them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the right listeners
        if (context instanceof BaseFragment.OnDetailChangeListener) {
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }

        // Verify that the host activity implements the right listeners
        if (context instanceof BaseFragment.OnFooterVisibilityListener) {
            m_onFooterVisibilityListener = (BaseFragment.OnFooterVisibilityListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnFooterVisibilityListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args;
        // After recreation the saved state takes priority over the arguments; saveDraft fills both
        // bundles with the same keys: msg, number and new.
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState;
        }

        if (args != null) {
            // The number is taken only when the bundle marks a new message; saveDraft always
            // writes new as false, so a bundle it produced restores only the message text.
            if (args.getBoolean("new")) {
                initialNumber = args.getString("number");
            }
            initialMessage = args.getString("msg");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each history row carries its LastMessage as its tag, set in SmsLogAdapter.getView, which
        // is how the menu knows which message was pressed.
        final SmsDetails.LastMessage message = (SmsDetails.LastMessage) v.getTag();
        MenuItem item;

        menu.add(Menu.NONE, 1, 1, R.string.context_menu_copy_text)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        setClipboardString("SMS", message.text);
                        return true;
                    }
                });

        // Deletion goes through the contacts plugin by phone and timestamp; the list view itself
        // is not touched here.
        menu.add(Menu.NONE, 2, 1, R.string.context_menu_remove_message)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // When there is no application instance the click is still consumed but
                        // nothing is deleted.
                        MobileApplication app = MobileApplication.mobileVoipInstance;
                        if (app != null) {
                            app.contactsPlugin.deleteSmsWithTimestamp(message.phone, message.timestamp);
                        }
                        return true;
                    }
                });

        menu.add(Menu.NONE, 3, 1, R.string.context_menu_resend_message)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Resend copies the old text into the input and runs the normal send path,
                        // so the message goes to the recipients currently in the field, not to
                        // message.phone, and the input is cleared only if sending succeeds.
                        messageInput.setText(message.text);
                        sendMessage();
                        return true;
                    }
                });

        super.onCreateContextMenu(menu, v, menuInfo);

        // Recolors every title after the superclass call: item id 2 (remove) turns red and every
        // other item black, each by wrapping the title in a SpannableString with a
        // ForegroundColorSpan over its full length.
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            if (item.getItemId() == 2) {
                spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
            } else {
                spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            }
            item.setTitle(spanString);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.info("VIEW", "Creating ComposeMessage Fragment");

        // Remove the now active filter when the fragment is created.
        getApp().messagesPlugin.setMatchByDisplayName(false);
        // Resets the messages plugin to an empty filter without display-name matching before the
        // user types anything.
        getApp().messagesPlugin.setFilter("");
        // Create the view
        View view = inflater.inflate(getLayoutIds(), container, false);

        // Device properties
        lowDensityScreen = getResources().getDisplayMetrics().densityDpi <= 213;

        // Find all views for further usage
        historyList = (ListView) view.findViewById(R.id.layout_history_sms_listview_sms);
        // Every later method relies on onCreateView having found these views. lowDensityScreen,
        // set just above, is true for densities up to 213 dpi (tvdpi) and picks the soft input
        // mode when the message field gets focus.
        recipientField = (ContactsTextView) view.findViewById(R.id.layout_history_sms_edittext_recipient);
        messageInput = (EditText) view.findViewById(R.id.layout_history_sms_edittext_text);
        counterView = (TextView) view.findViewById(R.id.layout_history_sms_textview_counter);

        // Configure autocomplete
        recipientField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // With collapse off all tokens stay visible, and duplicates are refused by the token
        // field.
        recipientField.allowCollapse(false);
        recipientField.allowDuplicates(false);
        recipientField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter on the text after the last separator
                String filter = s.toString();
                // Only the text after the last comma is the search term, and the +2 skips the
                // comma and the space after it. For "Ann, Bo" the comma sits at 3, posSep becomes
                // 5 and the filter is "Bo"; without a comma the whole text is used.
                int posSep = filter.lastIndexOf(',');
                if (posSep == -1) posSep = 0; else posSep += 2;
                if (posSep <= filter.length()) {
                    filter = filter.substring(posSep, filter.length());
                }
                // An empty term leaves the plugin filter and the suggestions as they were;
                // otherwise setFilterAndFavorites is called with the term and true, and the
                // suggestion adapter is rebuilt.
                if ((filter != null) && (!filter.isEmpty())) {
                    getApp().messagesPlugin.setFilterAndFavorites(filter, true);
                    updateContactList();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        recipientField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining or losing focus makes all three blocks visible again, undoing what
                // onKeyboardVisibilityChanged may have hidden on small screens, and reloads
                // history so that a number typed without becoming a token is also looked up.
                messageInput.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                recipientField.setVisibility(View.VISIBLE);
                Logger.info("MESSAGE", "[" + getClass().getName() + "] > onFocusChange() -> hasFocus: " + hasFocus);
                updateHistory();
            }
        });
        recipientField.setTokenListener(this);

        // Configure the input box
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                messageInput.setVisibility(View.VISIBLE);
                counterView.setVisibility(View.VISIBLE);
                recipientField.setVisibility(View.VISIBLE);
                // Both focus branches set the same mode: pan on low-density screens, so the
                // keyboard lies over the content, and STATE_UNSPECIFIED otherwise.
                if (hasFocus) {
                    if (lowDensityScreen) {
                        // Pan mode: the activity is not resized, the keyboard is laid over the content
                        Logger.info("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        Logger.info("SoftInputMode", "Setting unspecified (focus)");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    }
                } else {
                    if (lowDensityScreen) {
                        // Pan mode: the activity is not resized, the keyboard is laid over the content
                        Logger.info("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        Logger.info("SoftInputMode", "Setting unspecified");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    }
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit recomputes the counter and, if the limit changed, the length filter.
                updateCounter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Bind send button
        FloatingActionButton sendButton = (FloatingActionButton) view.findViewById(R.id.layout_history_sms_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent on every tap, whether or not sendMessage actually
                // sent anything.
                sendMessage();
                mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages)
                        , getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendMessage)
                        , getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks)
                        , 1L);
            }
        });

        // Set up message history
        historyList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Stacking from the bottom with the always-scroll transcript mode keeps the last entry of
        // history, the newest after date sorting, in view.
        historyList.setStackFromBottom(true);


        // Initialize compose message - add initial number
        if ((initialNumber != null) && (!initialNumber.isEmpty())) {
            // Replaces any existing tokens with the initial numbers, split on commas. The
            // "123,456," form that saveDraft writes gives tokens 123 and 456, because split drops
            // the trailing empty string. Each token is named by resolveName.
            recipientField.clear();
            if ((initialNumber != null) && (!initialNumber.isEmpty())) {
                String[] toList = initialNumber.split(",");
                for (String to : toList) {
                    addRecipient(resolveName(to), to);
                }
            }
        }
        // The draft is set after the text watcher is attached, so updateCounter runs and installs
        // the length filter for it.
        if ((initialMessage != null) && (!initialMessage.isEmpty())) {
            messageInput.setText(initialMessage);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Tells the host that this detail is gone; the listener is still set at this point because
        // onDetach, which clears it, runs after onDestroy.
        m_onDetailChangeListener.onDetailChanged(false, this);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the host references taken in onAttach.
        m_onDetailChangeListener = null;
        m_onFooterVisibilityListener = null;
    }

    /**
     * Returns false without changing anything unless the nearest ContainerFragment ancestor
     * reports its content as visible.
     */
    @Override
    public boolean onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // Only react when this fragment's container shows its content.
        Fragment parent = getParentFragment();
        // Walks up getParentFragment until it finds a ContainerFragment or the chain ends; only
        // the first one found decides, and with none visible stays false.
        boolean visible = false;
        if (parent != null) {
            boolean exit = false;
            do {
                if (parent instanceof ContainerFragment) {
                    visible = ((ContainerFragment) parent).isContentVisible();
                    exit = true;
                } else {
                    parent = parent.getParentFragment();
                    if (parent == null) {
                        exit = true;
                    }
                }
            } while (!exit);
        }
        if (visible) {
            // Get screen properties
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // screenHeight is in raw pixels from Display.getSize and is compared with the
            // small_screen_height dimension divided by density, which is that dimension in dp; the
            // small-screen rules below apply only when the pixel height is at or below that
            // figure.
            int screenHeight = size.y;
            // Small screens cannot show the recipient and the message blocks together with the keyboard,
            // so only the block that has the input focus stays visible.
            if (!keyboardVisible) {
                // Keyboard hidden: show the footer again.
                m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.VISIBLE);
                // Check whether the screen can hold both view blocks.
                if (screenHeight <= (int) (getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {
                    // Show both view blocks again.
                    messageInput.setVisibility(View.VISIBLE);
                    // On small screens the blocks hidden earlier come back when the keyboard
                    // hides; on larger screens none were hidden.
                    counterView.setVisibility(View.VISIBLE);
                    recipientField.setVisibility(View.VISIBLE);
                }
            } else {
                // Keyboard shown: hide the footer.
                if (recipientField.hasFocus()) {
                    // With the recipient field focused the footer goes away, and on small screens
                    // the message input and the counter are hidden, leaving only the recipient
                    // block.
                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.GONE);
                    // Check whether the screen can hold both view blocks.
                    if (screenHeight <= (int) (getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {
                        // This screen cannot hold both view blocks, so show the address view only.
                        messageInput.setVisibility(View.GONE);
                        counterView.setVisibility(View.GONE);
                    }
                } else if (messageInput.hasFocus()) {
                    // Check whether the screen can hold both view blocks.
                    if (screenHeight <= (int) (getResources().getDimension(R.dimen.small_screen_height) / getResources().getDisplayMetrics().density)) {
                        // This screen cannot hold both view blocks, so show the message view only.
                        recipientField.setVisibility(View.GONE);
                    }
                    // With the message field focused, only the recipient field is hidden on small
                    // screens; if neither field has focus nothing changes, yet true is still
                    // returned.
                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.GONE);
                }
            }
            return true;
        } else return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restore the footer and all view blocks
        m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment) this.getParentFragment(), View.VISIBLE);
        // Restores the footer and every block that keyboard handling may have hidden, so that a
        // paused screen does not stay half hidden.
        messageInput.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.VISIBLE);
        recipientField.setVisibility(View.VISIBLE);
        // The draft goes into the argument bundle the constructor put there, and onCreate reads it
        // when there is no saved state.
        Bundle state = getArguments();
        if (state != null) {
            saveDraft(state);
        }
    }

    @Override
    public void onResume() {
        Logger.info("MESSAGE", "[" + getClass().getName() + "] > onResume()");
        super.onResume();
        // Reports itself as the active detail, then loads history on a separate thread;
        // updateHistory only assigns history and does not display it.
        m_onDetailChangeListener.onDetailChanged(true, this);
        // Update view
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateHistory();
            }
        }).start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same keys as onPause, so onCreate reads both bundles the same way.
        saveDraft(outState);
    }

    // ***************************************************************************
    // Init methods
    // ***************************************************************************

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Rebuilds the displayed conversation: it collects the recipient numbers, then every
        // stored thread that contains any of them contributes all of its messages, merged in date
        // order.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                Logger.info("MESSAGE", "[" + getClass().getName() + "] > receive(): event: " + "BROADCASTID_SMSBNR_LOADED ");
                ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
                String lastAdded = "";
                if (hasRecipients()) {
                    for (CallEventListener.Recipient to : getRecipients()) {
                        // Only adjacent repeats are skipped, since lastAdded holds just the
                        // previous number: 1,1,2 gives 1,2, while 1,2,1 keeps all three.
                        if (!to.number.contentEquals(lastAdded)) {
                            phones.add(new PhoneNumber(to.number));
                            lastAdded = to.number;
                        }
                    }
                } else {
                    // With no tokens and empty text there is nothing to match, so history and the
                    // list are left as they are.
                    if ((recipientField.getText() == null) || (recipientField.getText().toString().isEmpty())) {
                        Logger.info("MESSAGE", "[" + getClass().getName() + "] > receive(): No Recipient(s) found -> skip update");
                        return;
                    }
                    // Raw text fallback: commas are removed, the text is split on semicolons and
                    // each part is trimmed. For example, "123; 456," becomes "123; 456" and then
                    // the numbers 123 and 456.
                    String[] toList2 = recipientField.getText().toString().replaceAll(",", "").trim().split(";");
                    for (String to : toList2) {
                        if (!to.trim().contentEquals(lastAdded)) {
                            phones.add(new PhoneNumber(to.trim()));
                            lastAdded = to.trim();
                        }
                    }
                }
                Logger.info("MESSAGE", "[" + getClass().getName() + "] > " + "receive() -> call "
                        + "getApp().mPhoneDataControl.getSmsHistory()"
                        + " for nr: " + lastAdded + " (" + phones.size() + ")");
                ArrayList<SmsMessages.Conversation2> threads = getApp().contactsPlugin.getSmsThreadList();
                // The TreeMap keyed by message date gives ascending order, and messages that share
                // the same Date go into one list in the order in which threads and messages were
                // visited.
                SortedMap<Date, ArrayList<SmsDetails.LastMessage>> historySorted = new TreeMap<Date, ArrayList<SmsDetails.LastMessage>>();
                if (threads != null && threads.size() > 0) {
                    for (SmsMessages.Conversation2 thread : threads) {
                        Boolean found = Boolean.FALSE;
                        for (PhoneNumber address : phones) {
                            // A thread is taken if it contains any one of the numbers; once found
                            // is true it stays true.
                            if (thread.containsAddress(address)) {
                                found = Boolean.TRUE;
                            }
                        }
                        if (found){
                            ArrayList<SmsDetails.LastMessage> msgs = thread.getMessages();
                            for (SmsDetails.LastMessage msg: msgs) {
                                ArrayList<SmsDetails.LastMessage> sortedList = historySorted.get(msg.date);
                                if (sortedList == null) {
                                    sortedList = new ArrayList<SmsDetails.LastMessage>();
                                    historySorted.put(msg.date, sortedList);
                                }
                                sortedList.add(msg);
                            }
                        }
                    }
                    ArrayList<SmsDetails.LastMessage> historyThread = new ArrayList<SmsDetails.LastMessage>();
                    for (ArrayList<SmsDetails.LastMessage> historyL : historySorted.values()) {
                        for (SmsDetails.LastMessage msg: historyL) {
                            historyThread.add(msg);
                        }
                    }
                    // history is replaced only when at least one thread exists, and a thread list
                    // with no matches gives an empty history. With no threads at all, the earlier
                    // history, for example from updateHistory, is shown again below.
                    history = historyThread;
                }

                // showMessages builds a new adapter on each broadcast.
                showMessages(history);
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // Update the contact list to reflect new search results
                Logger.info("MESSAGE", "[" + getClass().getName() + "] > receive(): event: " + "BROADCASTID_MESSSAGE_CONTACTS_FILTER_CHANGED -> call updateContactList()");
                // Rebuilds the suggestion adapter from the plugin's current forced contacts.
                updateContactList();
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // This broadcast runs the full send path again, with all of its checks, on
                // whatever the fields hold now.
                sendMessage();
            }
        });

        // The base class registers its own subscriptions after these three.
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * A null list sets a null adapter and empties the list view; otherwise each call creates a
     * fresh SmsLogAdapter that stores the given list itself as its items.
     */
    private void showMessages(ArrayList<SmsDetails.LastMessage> data) {
        Logger.info("MESSAGE","[" + getClass().getName() + "] > " + "fillView() -> messages: " + (data != null ? data.size() : 0));
        ArrayAdapter<SmsDetails.LastMessage> adapterHistory = null;
        if (data != null) {
            // Create the adapter that links conversation list to data
            adapterHistory = new ComposeMessageFragment.SmsLogAdapter(getActivity(), R.layout.listview_row_composemessage_message, data);
        }
        historyList.setAdapter(adapterHistory);
    }

    /**
     * Falls back to the number itself as the display name when no contact matches it.
     */
    private String resolveName(String number) {
        ContactItem contactItem = getApp().messagesPlugin.getContactByPhoneNumber(number);
        String name = (contactItem != null) ? contactItem.getDisplayName() : number;
        return name;
    }

    /**
     * Copies the token objects into a new list, so callers can add to it without changing the
     * field; sendMessage relies on this when it appends recipients parsed from raw text.
     */
    private ArrayList<CallEventListener.Recipient> getRecipients() {
        ArrayList<CallEventListener.Recipient> tokens = new ArrayList<CallEventListener.Recipient>();
        for (CallEventListener.Recipient contactToken : recipientField.getObjects()) {
            tokens.add(contactToken);
        }
        return tokens;
    }

    /**
     * Counts tokens only; typed text that never became a token does not count, which is why
     * several callers fall back to parsing the recipientField text.
     */
    private boolean hasRecipients() {
        return recipientField.getObjects().size() > 0;
    }

    /**
     * Writes msg whenever the input exists and number only when tokens exist, as each token number
     * followed by a comma ("123,456,"), and always writes new as false; recipient text that never
     * became a token is not saved.
     */
    private void saveDraft(Bundle outState) {
        // Persist text field state only
        if ((messageInput != null) && (messageInput.getText() != null)) {
            outState.putString("msg", messageInput.getText().toString());
        }
        if ((recipientField != null) && (recipientField.getText() != null) && hasRecipients()) {
            StringBuilder numbers = new StringBuilder();
            for (CallEventListener.Recipient to : getRecipients()) {
                numbers.append(to.number);
                numbers.append(',');
            }
            outState.putString("number", numbers.toString());
        }
        outState.putBoolean("new", false);
    }

    /**
     * Sends the composed message to the recipients.
     */
    private void sendMessage() {
        // The login check casts the activity's application to MobileVoipApplication; when the user
        // is not logged on, only the login popup is shown.
        if (((MobileVoipApplication) getBaseActivity().getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
            // Without the SendMessage permission nothing is sent and no toast appears, but the
            // keyboard is still hidden below.
            if (getApp().userAccountHandler.hasPermission(DialogBuilder.ContactsOption.SendMessage)) {
                String text = messageInput.getText().toString();
                if (text.length() > 0) {
                    // Check and add the recipients
                    ArrayList<CallEventListener.Recipient> recipients = getRecipients();
                    if (recipients.size() > 0) {
                        // lastSendTime records only the first send attempt from this screen and is
                        // never reset here; updateHistory refers to it in its choice of start
                        // date.
                        if (lastSendTime == null) {
                            lastSendTime = new Date();
                        }
                        ErrorCode err = getApp().callEventDispatcher.sendSms(recipients, text, getBaseActivity());
                        // The input is cleared only on eNoError, so a failed send keeps the text
                        // for another try.
                        if (err == ErrorCode.eNoError) {
                            // Only delete the message if we could really handle it
                            messageInput.setText("");
                        }
                    } else {
                        // No tokens, so the typed text is used instead. Focus is cleared first and
                        // the tokens are read again, in case the field now holds tokens; otherwise
                        // the text is parsed directly.
                        String recTxt = recipientField.getText().toString();
                        if ((recTxt != null) && (!recTxt.isEmpty())){
                            recipientField.clearFocus();
                            recipients = getRecipients();
                            if (recipients.size() > 0) {
                                if (lastSendTime == null) {
                                    lastSendTime = new Date();
                                }
                                ErrorCode err = getApp().callEventDispatcher.sendSms(recipients, text, getBaseActivity());
                                if (err == ErrorCode.eNoError) {
                                    // Only delete the message if we could really handle it
                                    messageInput.setText("");
                                }
                            } else if (!recTxt.isEmpty()) {
                                // Uses the same parsing as the broadcast fallback: commas are
                                // dropped, the text is split on semicolons, and each trimmed part
                                // serves as both name and number, with an empty type.
                                String[] toList = recTxt.replaceAll(",", "").trim().split(";");
                                for (String to : toList) {
                                    recipients.add(new CallEventListener.Recipient(to.trim(), to.trim(), ""));
                                }
                                if (lastSendTime == null) {
                                    lastSendTime = new Date();
                                }
                                ErrorCode err = getApp().callEventDispatcher.sendSms(recipients, text, getBaseActivity());
                                if (err == ErrorCode.eNoError) {
                                    // Only delete the message if we could really handle it
                                    messageInput.setText("");
                                }
                            }
                        } else {
                            // Reached only when there are no tokens and the recipient text is
                            // empty.
                            getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient), Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                } else {
                    // Reached when the message text is empty, before any recipient is checked.
                    getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
            // Hide the soft keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden after every attempt while logged on, including failures and
            // missing input.
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        } else {
            showLoginPopup();
        }
    }

    /**
     * Rebuilds the suggestions from the plugin's forced contacts, one Recipient per phone entry
     * carrying the entry type, so a contact with two numbers gives two rows. The capacity of twice
     * the contact count is only a size hint, and a null array leaves the current adapter in place.
     */
    private void updateContactList() {
        ContactItem[] phoneDataControlContacts = getApp().messagesPlugin.getForcedContacts();
        if ((phoneDataControlContacts != null)) {
            ArrayList<CallEventListener.Recipient> contacts = new ArrayList<CallEventListener.Recipient>(phoneDataControlContacts.length * 2);
            for (ContactItem contact : phoneDataControlContacts) {
                for (ContactItem.ContactEntry entry : contact.getPhoneEntries()) {
                    contacts.add(new CallEventListener.Recipient(contact.getDisplayName(), entry.number, entry.type));
                }
            }
            recipientField.setAdapter(new MessageContactAdapter(getApp(), R.layout.listview_row_dialer_predictivecontact_item, contacts));
        }
    }

    /**
     * Runs between CLock myLock and myUnlock. fillSmsCounter fills the shared smsCounter for the
     * text, and the view shows endOffset minus startOffset over smsCount; for example, offsets 40
     * and 0 with a count of 1 give "40/1".
     */
    private void updateCounter() {
        CLock.getInstance().myLock();
        String text = messageInput.getText().toString();
        getApp().callEventDispatcher.fillSmsCounter(text, smsCounter);
        counterView.setText(String.format(Locale.US, "%d/%d", (smsCounter.endOffset - smsCounter.startOffset), smsCounter.smsCount));

        // maxLength starts at 0, and the LengthFilter is replaced only when the reported limit
        // changes, not on every keystroke; setFilters replaces the input's whole filter array.
        if (maxLength != smsCounter.maxLength) {
            maxLength = smsCounter.maxLength;

            messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Loads history for exactly one number: the single token or, when there are no tokens, the
     * whole raw field text taken as one number. With two or more tokens history is left unchanged,
     * and the result is only stored, not displayed. In these branches the list holds one number,
     * so the date passed is dLast, which is null.
     */
    private void updateHistory() {
        Date dLast = null;
        if (hasRecipients()) {
            ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
                for (CallEventListener.Recipient to : getRecipients()) {
                    phones.add(new PhoneNumber(to.number));
                }
            if ((phones.size() == 1) && (getApp() != null) && (getApp().contactsPlugin != null)) {
                Logger.info("MESSAGE","[" + getClass().getName() + "] > " + "updateView() -> getApp().mPhoneDataControl.getSmsHistory()");
                history = getApp().contactsPlugin.getSmsHistory((phones.size() > 1) ? lastSendTime : dLast, phones);
            }
        } else {
            ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
            String toAddress = recipientField.getText().toString();
            if ((toAddress != null) && (!toAddress.isEmpty())) {
                phones.add(new PhoneNumber(toAddress));
                if (phones.size() == 1) {
                    Logger.info("MESSAGE","[" + getClass().getName() + "] > " + "updateView() -> getApp().mPhoneDataControl.getSmsHistory()");
                    history = getApp().contactsPlugin.getSmsHistory((phones.size()>1)?lastSendTime:dLast, phones);
                }
            }
            Logger.info("MESSAGE","["+getClass().getName() + "] > updateView() -> recipients: " + recipientField.getText());
        }
    }

    /**
     * Static so that the layout id is available without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_compose_message;
    }


    // ***************************************************************************
    // Adapter
    // ***************************************************************************
    private class SmsLogAdapter extends ArrayAdapter<SmsDetails.LastMessage> {

        /**
         * messageView, dateView and statusView are reassigned on every getView call and hold the
         * views of the last bound row only.
         */
        Context context;
        int layoutResId;
        List<SmsDetails.LastMessage> items;
        TextView messageView;
        TextView dateView;
        ImageView statusView;

        // Animation for status view
        private Animation pendingAnimation;

        /**
         * The constructor builds one pulsing alpha animation per adapter, from 0.4 to 1.0 over 500
         * ms, reversing and repeating forever, and every pending row shares it.
         */
        public SmsLogAdapter(Context context, int layoutResourceId,
                             List<SmsDetails.LastMessage> objects) {
            super(context, layoutResourceId, objects);

            this.context = context;
            this.layoutResId = layoutResourceId;
            this.items = objects;

            // Create animation
            pendingAnimation = new AlphaAnimation(0.4f, 1.0f);
            pendingAnimation.setDuration(500);
            pendingAnimation.setInterpolator(new AccelerateInterpolator());
            pendingAnimation.setRepeatMode(Animation.REVERSE);
            pendingAnimation.setRepeatCount(Animation.INFINITE);
        }

        @Override
        public SmsDetails.LastMessage getItem(int position) {
            // A null item list gives an empty adapter: getCount returns 0 and getItem returns
            // null.
            if (items == null) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            // Rows are reused when given. Gravity, background, text color and link color are reset
            // before the status switch, and each listed status sets the status view's visibility,
            // so a reused received row does not keep its end alignment or received colors.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater(null);
                row = inflater.inflate(layoutResId, parent, false);
            }

            SmsDetails.LastMessage sms = getItem(position);

            if (sms != null) {
                // Bind relevant fields to views
                messageView = (TextView) row.findViewById(R.id.history_details_sms_row_textview_text);
                dateView = (TextView) row.findViewById(R.id.history_details_sms_row_textview_date);
                statusView = (ImageView) row.findViewById(R.id.history_details_sms_row_imageview_status);
                messageView.setGravity(Gravity.START);
                dateView.setGravity(Gravity.START);
                dateView.setTextColor(ContextCompat.getColor(context, R.color.ContentSubText));

                // Every row starts as a sent bubble; only receiveSuccess switches it to the
                // received bubble with end alignment.
                messageView.setBackgroundResource(R.drawable.sms_cloud_send);
                messageView.getBackground()
                        .setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SMSSendBackground), PorterDuff.Mode.SRC_ATOP);
                messageView.setTextColor(ContextCompat.getColor(context, R.color.SMSSendText));
                messageView.setLinkTextColor(ContextCompat.getColor(context, R.color.ContentTextLink));

                Logger.debug("SmsLogAdapter", "SmsLogAdapter.getView(), position: " + position + ", sms: " + sms.text + ", result: " + sms.status);
                // Set up the status view according to message status
                switch (sms.status) {

                    // Both failure states show the error icon without animation.
                    case sendRequestFailed:
                    case sendResponseFailed:
                        // Sending failed
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusView.setAnimation(null);
                    break;

                    case sendResponseSuccess:
                        // Delivered
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        statusView.setAnimation(null);
                    break;

                    // Accepted but not yet confirmed: the success icon pulses with the shared
                    // animation.
                    case sendRequestSuccess:
                        // Sent, still pending
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        statusView.setAnimation(pendingAnimation);
                        break;

                    case receiveSuccess:
                        // Received
                        messageView.setGravity(Gravity.END);
                        dateView.setGravity(Gravity.END);

                        messageView.setBackgroundResource(R.drawable.sms_cloud_receive);
                        messageView.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.SMSReceivedBackground), PorterDuff.Mode.SRC_ATOP);

                        statusView.setVisibility(View.GONE);
                        statusView.setAnimation(null);

                        messageView.setTextColor(ContextCompat.getColor(context, R.color.SMSReceivedText));
                        messageView.setLinkTextColor(ContextCompat.getColor(context, R.color.ContentTextLink));
                    break;

                    // unknown is shown the same way as a failure.
                    case unknown:
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        statusView.setAnimation(null);
                    break;
                }

                // Configure linkifying the message
                messageView.setAutoLinkMask(Linkify.ALL);

                // Fill message details
                messageView.setText(sms.text);
                // Date and time are formatted in the default locale's MEDIUM style.
                dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(sms.date));
            }

            // The tag is what onCreateContextMenu reads to know which message was pressed, and
            // registering the row on every bind ties the long-press menu to the current row view.
            row.setTag(sms);

            // Add the context menu before we return the row
            registerForContextMenu(row);

            return row;
        }
    }

    private class MessageContactAdapter extends FilteredArrayAdapter<CallEventListener.Recipient> {

        public MessageContactAdapter(Context context, int layoutResource, List<CallEventListener.Recipient> people) {
            super(context, layoutResource, people);
        }

        /**
         * A suggestion is kept when the lowercased name contains the lowercased mask, or when the
         * mask holds digits that appear in the number's digits. For example, "+49 30" reduces to
         * "4930" and matches "+49-30-1234", whose digits are "49301234"; a mask with no digits
         * matches by name only.
         */
        @Override
        protected boolean keepObject(CallEventListener.Recipient obj, String mask) {
            // Return true if object should be shown
            mask = mask.toLowerCase();
            if (obj.name.toLowerCase().contains(mask)) {
                return true;
            }
            boolean ret = false;
            String phonenumber = obj.number.toLowerCase();
            String maskNumber = mask.replaceAll("[^0-9]", "");
            if ((maskNumber.length() > 0) && (phonenumber.replaceAll("[^0-9]", "").contains(maskNumber))) {
                ret = true;
            }
            return ret;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listview_row_dialer_predictivemessagecontact_item, parent, false);
            }

            CallEventListener.Recipient p = (CallEventListener.Recipient) getItem(position);

            TextView tvitem1 = (TextView) v.findViewById(R.id.TextViewContactName);
            TextView tvitem2 = (TextView) v.findViewById(R.id.TextViewPhoneNumber);
            // Rows with a type show "type: number", such as "mobile: 123"; rows without a type
            // show just the number.
            if (p.type != null) {
                tvitem1.setText(p.name);
                tvitem2.setText(String.format(Locale.US, "%s: %s", p.type, p.number));
            } else {
                tvitem1.setText(p.name);
                tvitem2.setText(p.number);
            }
            return v;
        }
    }
}
