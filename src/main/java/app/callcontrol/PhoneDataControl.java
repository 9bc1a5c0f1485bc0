/*
 * Serves contacts, call history, SMS conversations, push messages and SIM or network codes to the
 * app's screens. It caches the results and announces each change with a named broadcast intent.
 * Contact lists are cached per view and filter: getters return the cache or null and schedule a
 * throttled load whose broadcast delivers the data. Call history moves through Idle, Resolving and
 * Resolved; a fetch groups consecutive calls into sequences, then an avatar lookup chain walks
 * those sequences before a final broadcast. SMS and push work go to storage helpers that report
 * back through the listener callbacks below. init must run before start, and stop undoes start and
 * saves the chosen contacts view.
 */
package app.callcontrol;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.Overview.StateRegister;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.callcontrol.ContactSource.Avatar;
import app.callcontrol.ContactSource.AvatarRequest;
import app.callcontrol.ContactSource.ContactRecord;
import app.callcontrol.SmsDetails.LastMessage;
import app.callcontrol.SmsDetails.SmsResult;
import app.callcontrol.SmsMessages.Conversation2;
import app.callcontrol.SmsMessages.SmsThreadsCallback;
import app.core.log.Logger;
import app.core.log.TraceLog;

import data.contacts.ContactItem;
import data.contacts.SimStatusListener;

import solredor.MobileVoip.NonWidgets.AvatarProvider;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.MobileVoip.AvatarLoader;
import shared.MobileVoip.CallLogListener;
import shared.MobileVoip.CallLogOps;
import shared.MobileVoip.CallLogOps.CallLogEntry;
import shared.MobileVoip.ContactsDataListener;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;

/**
 * Work runs on the caller's thread, the throttler's timer thread and the observers' handler
 * thread. callLogLock guards the call-log lists, the chain index and the avatar cache.
 * contactsLock guards the contact cache and throttler start and stop. pushLock guards the push
 * list, and the smsStorage object guards the pending SMS updates.
 */
public class PhoneDataControl implements
        ContactsApi,
        ContactSource.ContactSourceListener,
        CallLogListener,
        ContactSource.ContactSourceObserver,
        SimStatusListener {
    /**
     * Selects which contacts broadcast loadContacts sends; Unknown sends none.
     */
    public enum ViewSource {Unknown, Dialer, Contacts, Messages}

    private Context context;
    /**
     * Set by init. start, stop and the country lookups read it, so init has to come first.
     */
    private ConfigStore settings;
    private ContactSource contactSource;
    private ContactsDataListener contactsListener;
    /**
     * Raw call entries from the last resolve, in the order received; getHistoryCalls filters these
     * rather than the grouped sequences.
     */
    private ArrayList<CallLogOps.CallLogEntry> callLogRecords = new ArrayList<CallLogOps.CallLogEntry>();
    /**
     * SMS updates held back because their message had no storage id yet (id below zero);
     * onSmsInserted sends each one once its insert reports back.
     */
    private ArrayList<LastMessage> pendingSmsInserts = new ArrayList<LastMessage>();
    /**
     * Calls grouped into sequences of consecutive calls to the same number; the avatar chain walks
     * this list by callLogIndex.
     */
    private ArrayList<CallLogEntry> callLogEntries = new ArrayList<CallLogEntry>();
    private ArrayList<Conversation2> smsThreadList = new ArrayList<Conversation2>();
    private ArrayList<LastMessage> smsList = new ArrayList<LastMessage>();
    /**
     * Replaced, not merged, when a fetch completes; successful single inserts are appended.
     */
    private ArrayList<NotiboxMessage> pushMessages = new ArrayList<NotiboxMessage>();
    private boolean matchByDisplayName = false;
    /**
     * Last loaded contact list. It is null both before any load and after a load that found
     * nothing, and in either case cacheContacts and getForcedContacts schedule another load.
     */
    private ContactItem[] contacts = null;
    /**
     * The view the screens want; loadedContactView is the view the cached array was actually built
     * for.
     */
    private ContactView contactView = ContactView.All;
    private CallLogState callLogState = CallLogState.Idle;
    private MobileApplication application = null;
    private TaskThrottler throttler = new TaskThrottler();
    private ContactsObserver contactsObserver;

    /**
     * Number of the call-log entry whose avatar the resolve chain is waiting for; onAvatarLoaded
     * advances the chain only for this number.
     */
    private String pendingAvatarNumber = null;
    /**
     * Position of the resolve chain in callLogEntries; it equals the list size once every entry is
     * requested or skipped.
     */
    private int callLogIndex;
    /**
     * Number of the latest loadAvatar request; a callback for this number sends AVATAR_LOADED.
     */
    private String avatarNumber = "";
    private String lastFilter = null;
    private String loadedFilter = "";
    /**
     * null until the first load finishes, so the first getContacts call always counts as stale.
     */
    private ContactView loadedContactView;
    private CallLogObserver callLogObserver;
    /**
     * null until first computed; getCountryPrefix fills it lazily and start refreshes it.
     */
    private String countryPrefix = null;
    /**
     * Current search text. It is compared with loadedFilter by reference, not by content.
     */
    private String filter = "";
    /**
     * Chooses the V2 loaders. setFilter resets it to false, and setFilterAndFavorites sets it to
     * the value passed in.
     */
    private Boolean useContactsV2 = false;

    /**
     * Avatar cache keyed by the number that was requested; read and written only under
     * callLogLock.
     */
    private HashMap<String, Avatar> avatars = new HashMap<String, Avatar>();
    private final Object callLogLock = new Object();
    private final Object smsLock = new Object();
    private Object smsSyncLock = new Object();
    private final Object contactsLock = new Object();
    private final Object pushLock = new Object();

    private SmsMessages smsThreads;
    private final SmsDetails smsStorage;
    private PushStorage pushStorage;
    private ViewSource viewSource = ViewSource.Unknown;
    /**
     * One shared runnable, so every scheduleContactsLoad posts the same work under the group id
     * CL.
     */
    private final Runnable loadContactsTask = new Runnable() {
        @Override
        public void run() {
            loadContacts();
        }
    };

    /**
     * The storage helpers get this object as their listener, so their results come back through
     * the on... callbacks below. initCallLogState(false) leaves the state Idle, because it starts
     * Idle.
     */
    public PhoneDataControl(Context theContext, MobileApplication theMobileApplication) {
        context = theContext;
        application = theMobileApplication;
        smsStorage = new SmsDetails(context, this);
        smsThreads = new SmsMessages(this);
        pushStorage = new PushStorage(context, this);

        AvatarProvider.getInstance().setContentContext(context);
        initCallLogState(false);
    }

    /**
     * Runs on the throttler's timer thread. View and filter are read once, so loadedContactView
     * and loadedFilter record what this pass loaded even if setContactView or setFilter change
     * them meanwhile.
     */
    private void loadContacts() {
        ContactView view = contactView;
        String currentFilter = filter;

        Logger.debug("APPPHONEDATACTRL",
                "[" + PhoneDataControl.class.getName() + " - " + viewSource.toString() + "]" +
                        " loadContacts() -> loadView: " + view.toString() + " filter: " + currentFilter);

        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        // With view All and an empty filter, favorites (phone, then VoIP) lead the list ahead of
        // the full unfiltered set. A null filter skips that favorites block.
        switch (view) {
            case All:
                if (currentFilter != null && currentFilter.isEmpty()) {
                    addPhoneContacts(items, currentFilter, true);
                    addVoipContacts(items, currentFilter, true);
                }
                addPhoneContacts(items, currentFilter, false);
                addVoipContacts(items, currentFilter, false);
                break;
            case Favorites:
                addPhoneContacts(items, currentFilter, true);
                addVoipContacts(items, currentFilter, true);
                break;
            case Phone:
                addPhoneContacts(items, currentFilter, false);
                break;
            case Voip:
                addVoipContacts(items, currentFilter, false);
                break;
        }

        // The array, view and filter are published together under contactsLock, the same lock
        // cacheContacts reads them under.
        synchronized (contactsLock) {
            // An empty result stores null, which isContactsLoaded and the getters treat the same
            // as not loaded.
            if (items.size() > 0) {
                contacts = new ContactItem[items.size()];
                items.toArray(contacts);
            } else {
                contacts = null;
            }

            loadedContactView = view;
            loadedFilter = currentFilter;
        }


        // For Contacts, a null or empty filter announces a full list change and any other filter
        // announces a filtered result. Messages and Dialer always send their filter broadcast.
        switch (viewSource) {
            case Contacts:
                if (currentFilter == null || currentFilter.isEmpty()) {
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", view);
                } else {
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", view);
                }
                break;
            case Messages:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", view);
                break;
            case Dialer:
                broadcastContactsChanged("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", view);
                break;
        }
    }

    /**
     * Builds one ContactItem per provider row, so a contact with three numbers yields three items.
     * Favorites play no part here, unlike loadPhoneContacts.
     */
    private void loadPhoneContactsV2(ArrayList<ContactItem> theItems, String theFilter) {
        CLock.getInstance().myLock();
        try {
            TraceLog.log(this, "loadPhoneContactsV2 -> filter=%s ", theFilter);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // On Android 6.0 (API 23) and later, missing READ_CONTACTS returns with nothing added; -1
        // is PERMISSION_DENIED. Older versions grant the permission at install time.
        if (Build.VERSION.SDK_INT >= 23 && context != null) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == -1) {
                Logger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + " - " + viewSource.toString() + "]" + " loadPhoneContactsV2() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }

        Cursor cursor = null;
        AvatarProvider avatarProvider = AvatarProvider.getInstance();
        // The custom label text column (Data3) is not projected, so getPhoneLabel finds no such
        // column and falls back to the provider's label for the type.
        String[] projection = {
                avatarProvider.getContactIdColumn(),
                avatarProvider.getDisplayNameColumn(),
                avatarProvider.getData1Column(),
                avatarProvider.getData2Column()
        };
        String digitsFilter = ContactItem.normalizeFilter(theFilter, true);

        try {
            // Only a non-empty filter runs the query, so a null or empty filter adds no phone
            // contacts at all. Otherwise the whole table is read and filtered in memory.
            if (theFilter != null && !theFilter.isEmpty()) {
                if (context != null) {
                    cursor = context.getContentResolver().query(avatarProvider.getContentUri(),
                            projection, null, null,
                            avatarProvider.getDisplayNameColumn() + "," + avatarProvider.getData1Column() + " ASC");
                }

                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(avatarProvider.getDisplayNameColumn()));
                        String contactId = cursor.getString(cursor.getColumnIndex(avatarProvider.getContactIdColumn()));
                        String numberLabel = getPhoneLabel(cursor);
                        String number = cursor.getString(cursor.getColumnIndex(avatarProvider.getData1Column()));

                        ContactItem item = new ContactItem();
                        item.setDisplayName(name);

                        // Keep the name as keypad digits so it can be found from the dialer.
                        String keypadDigits = PhoneNumberUtils.convertKeypadLettersToDigits(name);
                        // Example: "Ann" converts to "266". When matchByDisplayName is set,
                        // matchesFilter tests this search key, so typing 26 on the keypad finds
                        // Ann.
                        if (keypadDigits != null && !keypadDigits.isEmpty()) {
                            item.setSearchKey(keypadDigits.replaceAll("[^0-9]", ""));
                        }
                        item.setContactId(contactId);
                        item.setSkipNormalization(shouldSkipNormalization(number));
                        ContactItem.ContactEntry entry = item.addNumber(number, numberLabel);

                        // A row is kept if matchesFilter accepts the name or search key, if the
                        // number with its spaces removed contains the filter, or if a non-empty
                        // normalized number contains digitsFilter.
                        if (matchesFilter(item.getDisplayName(), item.getSearchKey(), theFilter)
                                || entry.number.replaceAll(" ", "").contains(theFilter)
                                || (!entry.normalizedNumber.isEmpty() && entry.normalizedNumber.contains(digitsFilter))) {
                            item.setType(ContactItem.ContactItemType.Phone);
                            addResult(theItems, item);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // A failure is logged and the items already added stay in theItems; the finally block
            // still closes the cursor.
            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "%s", ex);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.error("MobileVoip", "", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Like the phone V2 loader, a null or empty filter adds nothing. Each matching phone of a
     * record becomes its own item, typed Voip and labelled with the name of the phone's type enum.
     */
    private void loadVoipContactsV2(ArrayList<ContactItem> theItems, String theFilter) {
        ContactRecord[] records;

        // The records are taken while holding CLock; the filtering then runs outside the lock.
        CLock.getInstance().myLock();
        try {
            records = contactSource.getRecords();
        } finally {
            CLock.getInstance().myUnlock();
        }

        String digitsFilter = ContactItem.normalizeFilter(theFilter, true);

        for (ContactRecord contactRecord : records) {
            if (theFilter != null && !theFilter.contentEquals("")) {
                for (ContactRecord.ContactPhone phone : contactRecord.phones) {
                    String normalizedNumber = ContactItem.normalizeNumber(phone.number);
                    if (matchesFilter(contactRecord.getDisplayName(), contactRecord.getSearchKey(), theFilter)
                            || phone.number.replaceAll(" ", "").contains(theFilter)
                            || !normalizedNumber.isEmpty() && normalizedNumber.contains(digitsFilter)) {
                        phone.number.replaceAll(" ", "");

                        ContactItem item = new ContactItem();
                        item.setDisplayName(contactRecord.getDisplayName());
                        item.setSearchKey(contactRecord.getSearchKey());
                        item.addNumber(phone.number, phone.type.name());
                        item.setType(ContactItem.ContactItemType.Voip);
                        addResult(theItems, item);
                    }
                }
            }
        }
    }

    /**
     * Advances the avatar chain. It skips entries whose number is null or shorter than 3
     * characters, requests the next usable one and returns; onAvatarLoaded calls back here when
     * that avatar arrives. Example with numbers 555123, 12, 777888: after 555123 resolves, index 1
     * is skipped and 777888 is requested. Its callback raises the index to 3, which equals the
     * size.
     */
    private void resolveNextCachedMatch() {
        callLogIndex++;
        while (callLogIndex < callLogEntries.size()) {
            final CallLogEntry entry = callLogEntries.get(callLogIndex);
            final String number = entry.number;

            // Can't be anything if it's null or not enough digits.
            pendingAvatarNumber = number;
            if (number == null || number.length() < 3) {
                callLogIndex++;
            } else {
                // Try to match the number with something in contacts.
                loadAvatar(pendingAvatarNumber);
                break;
            }
        }

        // Reached only after every entry was requested or skipped. Names and contact ids are
        // copied from the avatar cache into the shared entries, so lists already cloned by
        // getHistorySequenceCalls see them too.
        if (callLogIndex == callLogEntries.size()) {
            // Cache the results.
            for (CallLogEntry entry : callLogEntries) {
                final Avatar avatar = getAvatar(entry.number);
                if (avatar != null) {
                    entry.name = avatar.name;
                    entry.imageId = avatar.contactId;
                }
            }
            Logger.info("APPPHONECRTL",
                    "[nextCachedMatchResolve] Sending BROADCASTID_CALL_LOG_CHANGED (" + callLogEntries.size() + ")");
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Group CL with a 5 ms delay. Each post replaces the pending one, so a burst of posts less
     * than 5 ms apart ends in a single load.
     */
    private void scheduleContactsLoad() {
        throttler.schedule("CL", loadContactsTask, 5);
    }

    /**
     * Routes to the V2 loader when useContactsV2 is set. That path ignores isFavoritesOnly and
     * adds nothing for an empty filter.
     */
    void addVoipContacts(ArrayList<ContactItem> items, String filter,
                         boolean isFavoritesOnly) {
        if (useContactsV2) {
            loadVoipContactsV2(items, filter);
        } else {
            loadVoipContacts(items, filter, isFavoritesOnly, null);
        }
    }

    /**
     * Contacts-provider changes wait 2000 ms under group TPCU, so a burst of notifications yields
     * one ContactsLoadTask for view All.
     */
    private void scheduleAllContactsRefresh() {
        throttler.schedule("TPCU", new ContactsLoadTask(ContactView.All), 2000);
    }

    /**
     * VoIP source changes use their own group, TVCU, so they do not cancel a pending provider
     * refresh or the other way round.
     */
    private void scheduleVoipContactsRefresh() {
        throttler.schedule("TVCU", new ContactsLoadTask(ContactView.Voip), 2000);
    }

    private void addResult(ArrayList<ContactItem> items, ContactItem theItem) {
        items.add(theItem);
    }

    /**
     * Receivers read the view this pass loaded from the SelectedFilterView extra, which can differ
     * from the current contactView if it changed meanwhile.
     */
    private void broadcastContactsChanged(String theBroadCastId, ContactView eSelectedFilter) {
        Intent intent = new Intent(theBroadCastId);
        intent.putExtra("SelectedFilterView", eSelectedFilter);
        Logger.debug("APPPHONEDATACTRL",
                "[" + PhoneDataControl.class.getName() + " - " + viewSource.toString() + "]" +
                        " broadcastContactsChanged() -> broadCastEvent: <" + theBroadCastId +
                        "> eSelectedFilter: " + eSelectedFilter);
        context.sendBroadcast(intent);
    }

    /**
     * Schedules a load when nothing is cached, when the cache was built for another view, or when
     * the filter object differs. Because != compares references, a filter with equal text but
     * created as a new object still counts as changed.
     */
    private void cacheContacts(ContactView view) {
        synchronized (contactsLock) {
            if (contacts == null || view != loadedContactView || loadedFilter != filter) {
                CLock.getInstance().myLock();
                try {
                    TraceLog.log(this, "AppPhoneDataControl - cacheContacts()");
                } finally {
                    CLock.getInstance().myUnlock();
                }
                scheduleContactsLoad();
            }
        }
    }

    /**
     * Starts the avatar chain at entry 0. It runs only inside onCallLogResolved, which holds
     * callLogLock, the lock that also guards the index. An empty list starts nothing, so the
     * broadcast from onCallLogResolved is then the only one.
     */
    private void startCachedMatchResolve() {
        // Start resolves for any numbers that we don't have results for.
        callLogIndex = 0;
        if (callLogEntries.size() > callLogIndex) {
            final CallLogEntry entry = callLogEntries.get(callLogIndex);
            final String number = entry.number;

            // Try to match the number with something in contacts.
            pendingAvatarNumber = number;
            if (number == null || number.length() < 3) {
                // Can't be anything; move on to the next entry.
                resolveNextCachedMatch();
            } else {
                loadAvatar(pendingAvatarNumber);
            }
        }
    }

    /**
     * The network operator code is the MCC followed by the MNC, so its first three characters are
     * the MCC: "12345" gives "123". A code shorter than three characters, or an empty one, gives
     * null.
     */
    private String getNetworkMccText() {
        String mccResult = null;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null && networkOperator.compareTo("") != 0 && networkOperator.length() >= 3) {
            mccResult = networkOperator.substring(0, 3);
        }

        return mccResult;
    }

    /**
     * Same split for the SIM operator. Each call also records the full operator code in
     * StateRegister under Phone/Operator.
     */
    private String getSimMccText() {
        String mccResult = null;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getSimOperator();
        StateRegister.instance.Set("Phone", "Operator", simOperator);

        if (simOperator != null && simOperator.compareTo("") != 0 && simOperator.length() >= 3) {
            mccResult = simOperator.substring(0, 3);
        }

        return mccResult;
    }

    /**
     * The MNC is everything after the first three characters: "12345" gives "45". A code of
     * exactly three characters gives null because it has no MNC part.
     */
    private String getSimMncText() {
        String mnc = null;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator != null && simOperator.compareTo("") != 0 && simOperator.length() > 3) {
            mnc = simOperator.substring(3, simOperator.length());
        }

        return mnc;
    }

    /**
     * Starts from the localized unspecified label. When provider.isPrimaryType accepts the type
     * and the label-text column is in the cursor, that text is used; otherwise the provider's
     * label for the type is used. Any failure keeps the default.
     */
    private String getPhoneLabel(Cursor theCursor) {
        String phoneLabel = context.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);

        try {
            AvatarProvider provider = AvatarProvider.getInstance();

            int labelIndex = theCursor.getColumnIndex(provider.getData2Column());
            int labelTextIndex = theCursor.getColumnIndex(provider.getData3Column());
            int type = theCursor.getInt(labelIndex);

            if (provider.isPrimaryType(type) && labelTextIndex >= 0) {
                phoneLabel = theCursor.getString(labelTextIndex);
            } else {
                phoneLabel = provider.getPhoneTypeLabel(type, context);
            }
        } catch (Throwable t) {
            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "%s", t);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.error("MobileVoip", "", t);
        }

        return phoneLabel;
    }

    // Matches the filter against the number when matchByDisplayName is set, else against the name.
    private boolean matchesFilter(String theName, String theNumber, String theFilter) {
        boolean matchesFilter;

        // A null or empty filter matches everything in name mode but nothing in number mode. Both
        // modes test a case-insensitive substring, so filter "an" matches "Joanne".
        if (matchByDisplayName) {
            matchesFilter = ((theFilter != null) &&
                    (!theFilter.isEmpty()) &&
                    (theNumber.toUpperCase().contains(theFilter.toUpperCase())));
        } else {
            matchesFilter = (theFilter == null) ||
                    (theFilter.isEmpty()) ||
                    (theName.toUpperCase().contains(theFilter.toUpperCase()));
        }

        return matchesFilter;
    }

    /**
     * Stores the collaborators that start, stop, the loaders and the country lookups use. The
     * DialogBuilder argument is not kept.
     */
    public void init(DialogBuilder theDialogBuilder, ConfigStore theStore,
                     ContactSource theContactSource, ContactsDataListener theDataListener) {
        settings = theStore;
        contactSource = theContactSource;
        contactsListener = theDataListener;
    }

    /**
     * Builds a flat list straight from ContactsContract, without the cache or the throttler. It
     * holds every contact sorted case-insensitively by name, each with only its first phone row,
     * or "" when it has none. A failure ends the scan, is reported as an analytics event, and the
     * items collected so far are returned.
     */
    public ArrayList<ContactItem> loadContactsHeadless() {
        ArrayList<ContactItem> result = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 23 && context != null) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == -1) {
                Logger.warn("PERMISSION",
                        "[" + PhoneDataControl.class.getName() + "]" +
                                " loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
                return result;
            }
        }

        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String phoneNumber = "";

                        // This runs one extra query per contact, so the cost grows with the size
                        // of the address book.
                        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id},
                                null);

                        if (phones != null) {
                            if (phones.moveToFirst()) {
                                int phoneColumnIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                String numberString = phones.getString(phoneColumnIndex);
                                phoneNumber = (numberString != null) ? numberString : "";
                            }

                            phones.close();
                        }

                        ContactItem newItem = new ContactItem();
                        newItem.setDisplayName(name);
                        newItem.setNumber(phoneNumber);
                        result.add(newItem);
                    }
                    while (cur.moveToNext());
                }

                cur.close();
            }
        } catch (Exception ex) {
            MobileApplication application = MobileApplication.instance;
            if (application != null) {
                application.getServiceManager().sendEventWithValue(
                        context.getResources().getString(R.string.AnalyticsCategories_Contacts),
                        context.getResources().getString(R.string.AnalyticsEventAction_LoadContactsHeadless),
                        ex.getMessage(),
                        1L);
            }
        }

        return result;
    }

    /**
     * Always switches the V2 loaders off.
     */
    public void setFilter(String theFilter) {
        setFilterAndFavorites(theFilter, false);
    }

    /**
     * The boolean sets useContactsV2; no favorites flag is touched. Both values take effect on the
     * next load.
     */
    public void setFilterAndFavorites(String theFilter, boolean useContactsV2) {
        filter = theFilter;
        this.useContactsV2 = useContactsV2;
    }

    /**
     * With useContactsV2 set, the V2 loader ignores isOnlyFavorites and adds nothing for an empty
     * filter.
     */
    public void addPhoneContacts(ArrayList<ContactItem> items, String theFilter, boolean isOnlyFavorites) {
        if (useContactsV2) {
            loadPhoneContactsV2(items, theFilter);
        } else {
            loadPhoneContacts(items, theFilter, isOnlyFavorites, null, null);
        }
    }

    /**
     * With V2 on, the ids are dropped and only the filter applies.
     */
    public void addPhoneContactsByIds(ArrayList<ContactItem> items, String theFilter, boolean isOnlyFavorites,
                                      String[] ids) {
        if (useContactsV2) {
            loadPhoneContactsV2(items, theFilter);
        } else {
            loadPhoneContacts(items, theFilter, isOnlyFavorites, ids, null);
        }
    }

    /**
     * The country prefix is computed here, before any scheduled load calls
     * shouldSkipNormalization. The throttler is restarted before the contact source listener is
     * registered, so that source's refreshes have a running timer.
     */
    public void start(ViewSource theSource) {
        viewSource = theSource;

        updateCountryPrefix();

        // Restart the throttle timer and listen to the contact source again.
        synchronized (contactsLock) {
            throttler.restart();
            contactSource.registerListener(this);
        }

        // new Handler() binds to the calling thread's Looper, so start has to run on a thread that
        // has one. The observers' onChange then runs on that thread.
        callLogObserver = new CallLogObserver(new Handler());
        contactsObserver = new ContactsObserver(new Handler());

        boolean ok = (context != null && ContextCompat.checkSelfPermission(
                context, "android.permission.READ_CALL_LOG") == 0);
        // The call-log observer is registered only when READ_CALL_LOG is granted (0 is
        // PERMISSION_GRANTED). Otherwise only a warning is logged.
        if (ok) {
            context.getContentResolver().registerContentObserver(
                    CallLog.Calls.CONTENT_URI, true, callLogObserver);
        } else {
            Logger.warn("PERMISSION",
                    "[" + PhoneDataControl.class.getName() + "]" +
                            " registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");
        }

        ok = (context != null && ContextCompat.checkSelfPermission(
                context, "android.permission.READ_CONTACTS") == 0);
        if (!ok) {
            Logger.warn("PERMISSION",
                    "[" + PhoneDataControl.class.getName() + "]" +
                            " registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
        } else {
            AvatarProvider.getInstance().registerContactObserver(contactsObserver);
        }

        // Only the Contacts screen restores the saved view, which defaults to Favorites when
        // nothing is stored. The stored text has to equal an enum name; any other value leaves
        // contactView unchanged. Every other screen uses All.
        if (theSource == ViewSource.Contacts) {
            try {
                ContactView defaultView = ContactView.Favorites;
                String value = settings.getGeneralString("contactsView", defaultView.toString());
                if (value != null && value.compareTo("") != 0) {
                    if (value.compareTo(ContactView.All.toString()) == 0) {
                        contactView = ContactView.All;
                    } else if (value.compareTo(ContactView.Favorites.toString()) == 0) {
                        contactView = ContactView.Favorites;
                    } else if (value.compareTo(ContactView.Voip.toString()) == 0) {
                        contactView = ContactView.Voip;
                    } else if (value.compareTo(ContactView.Phone.toString()) == 0) {
                        contactView = ContactView.Phone;
                    }
                }
            } catch (Throwable tr) {
                Logger.error("mobilevoip", "", tr);
            }
        } else {
            contactView = ContactView.All;
        }

        // The listener is notified even when a permission was refused.
        contactsListener.onDataReady();
    }

    /**
     * Builds the SQL selection piece by piece and runs it on the provider. Consecutive rows of the
     * same contact are folded into one ContactItem holding its distinct numbers. Example with
     * filter "an", favorites only and ids {7, 9}: the selection needs a non-empty name, name like
     * ?, starred = 1, a non-empty number and contact id in (7, 9), with the single argument
     * "%an%".
     */
    public void loadPhoneContacts(ArrayList<ContactItem> theItems, String theNameFilter,
                                   boolean isOnlyFavorites, String[] theIds, String theNumberFilter) {
        CLock.getInstance().myLock();
        try {
            TraceLog.log(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", theNameFilter, isOnlyFavorites, theIds);
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (Build.VERSION.SDK_INT >= 23 && context != null) {
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == -1) {
                Logger.warn("PERMISSION", "[" + PhoneDataControl.class.getName() + " - " + viewSource.toString() + "]" + " loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }

        AvatarProvider avatarProvider = AvatarProvider.getInstance();

        ArrayList<String> selectionArgs = new ArrayList<String>();
        // Each added clause ends in "and", so the closing non-empty-number test completes the
        // chain.
        String selection = avatarProvider.getDisplayNameColumn() + " != '' and ";
        if (theNameFilter != null && theNameFilter.compareTo("") != 0) {
            selection = selection + avatarProvider.getDisplayNameColumn() + " like ?  and ";
            selectionArgs.add("%" + theNameFilter + "%");
        }

        if (isOnlyFavorites)
            selection = selection + avatarProvider.getStarredColumn() + " = 1 and ";

        if (theNumberFilter != null && !theNumberFilter.contentEquals("")) {
            selection = selection + avatarProvider.getData1Column() + " like ? and ";
            selectionArgs.add("%" + theNumberFilter + "%");
        }

        selection = selection + avatarProvider.getData1Column() + " != '' ";
        // The ids are written into the SQL text rather than bound as arguments, so each one has to
        // be a plain numeric id.
        if (theIds != null) {
            selection = selection + " and " + avatarProvider.getContactIdColumn() + " in (";
            boolean first = true;
            for (String id : theIds) {
                if (!first)
                    selection = selection + ", ";

                selection = selection + id;
                first = false;
            }
            selection = selection + ")";
        }

        String[] projection = {
                avatarProvider.getContactIdColumn(),
                avatarProvider.getDisplayNameColumn(),
                avatarProvider.getData1Column(),
                avatarProvider.getData2Column(),
                avatarProvider.getData3Column()
        };

        Cursor cursor = null;
        try {
            if (context != null) {
                // Sorting by name and then by number places each contact's rows next to each other
                // and duplicate numbers side by side, which the grouping loop relies on.
                String sortOrder = avatarProvider.getDisplayNameColumn() + "," + avatarProvider.getData1Column() + " ASC";
                cursor = context.getContentResolver().query(avatarProvider.getContentUri(),
                        projection, selection,
                        selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]),
                        sortOrder);
            }

            if (cursor != null && cursor.getCount() > 0) {
                ContactItem item = null;
                String lastSortKey = null;
                String lastNumber = null;

                String name = null;
                String sortKey = null;
                String contactId = null;
                String number = null;
                String numberLabel = null;

                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex(avatarProvider.getDisplayNameColumn()));
                    contactId = cursor.getString(cursor.getColumnIndex(avatarProvider.getContactIdColumn()));
                    numberLabel = getPhoneLabel(cursor);
                    // The grouping key is the contact id when isSortByName() is true and the
                    // display name otherwise. When the name is the key, two adjacent contacts with
                    // the same name merge into one item.
                    sortKey = avatarProvider.isSortByName() ? contactId : name;

                    // A new contact?
                    if (lastSortKey == null || sortKey.compareTo(lastSortKey) != 0) {
                        if (item != null) {
                            // Send off the existing one before we get started with a new one.
                            item.setType(ContactItem.ContactItemType.Phone);
                            addResult(theItems, item);
                        }

                        // Start a new contact.
                        item = new ContactItem();
                        item.setDisplayName(name);
                        item.setContactId(contactId);
                        // An item is marked favorite only when it came from the favorites-only
                        // query.
                        item.setFavorite(isOnlyFavorites);

                        lastSortKey = sortKey;
                        lastNumber = null;
                    }

                    number = cursor.getString(cursor.getColumnIndex(avatarProvider.getData1Column()));
                    // A number equal to the previous row's is dropped, so rows 555, 555 and 666
                    // for one contact give the numbers 555 and 666. The skip-normalization flag
                    // belongs to the whole item, so the last number added decides it.
                    if (lastNumber == null || lastNumber.compareTo(number) != 0) {
                        lastNumber = number;

                        if (item != null) {
                            item.setSkipNormalization(shouldSkipNormalization(number));
                            item.addNumber(number, numberLabel);
                        }
                    }
                }

                if (item != null) {
                    // Send off anything we've left.
                    item.setType(ContactItem.ContactItemType.Phone);
                    addResult(theItems, item);
                }
            }
        } catch (Throwable ex) {
            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "%s", ex);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.error("MobileVoip", "", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Undoes start. It unregisters the observers, cancels pending throttled loads together with
     * the timer, saves the current view for the next Contacts start, and removes the contact
     * source listener. isStopped is then true, so refresh callbacks return early.
     */
    public void stop() {
        if (callLogObserver != null) {
            context.getContentResolver().unregisterContentObserver(callLogObserver);
        }

        if (contactsObserver != null) {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
        }

        synchronized (contactsLock) {
            throttler.cancel();
            settings.setGeneralString("contactsView", contactView.toString());
            contactSource.unregisterListener(this);
        }
    }

    /**
     * Deletes matching call-log entries through CallLogOps. onCallLogDeleted then forces the state
     * to Idle and fetches again.
     */
    public void requestCallLogs(String theNumber, Date theDate, Date theChatDate) {
        CallLogOps.instance.deleteCallLogs(this, theNumber, theDate, theChatDate);
    }

    /**
     * Favorites-only requests return no VoIP contacts. A record is kept when the filter is null or
     * empty, or when its first, last or middle name contains the filter ignoring case. With a
     * number filter, only records with a matching phone are kept, and only the matching phones are
     * added. Example: filter "jo" and number filter "55" on Jo Smith with phones 5551 and 7771
     * give one item holding 5551.
     */
    private void loadVoipContacts(ArrayList<ContactItem> theItems, String theFilter, boolean isFavoritesOnly, String theNumberFilter) {
        if (isFavoritesOnly) {
            return;
        }

        ContactRecord[] records;

        CLock.getInstance().myLock();
        try {
            records = contactSource.getRecords();
        } finally {
            CLock.getInstance().myUnlock();
        }

        String senseFilter = null;
        if (theFilter != null) {
            senseFilter = theFilter.toUpperCase();
        }

        for (ContactRecord contactRecord : records) {
            // Should we include the record?
            if (theFilter == null || theFilter.compareTo("") == 0 || contactRecord.firstName.toUpperCase().contains(senseFilter) || contactRecord.lastName.toUpperCase().contains(senseFilter) || contactRecord.middleName.toUpperCase().contains(senseFilter)) {
                boolean addRecord = true;

                // Do a number filter?
                if (theNumberFilter != null && !theNumberFilter.contentEquals("")) {
                    addRecord = false;

                    for (ContactRecord.ContactPhone phone : contactRecord.phones) {
                        if (phone.number.contains(theNumberFilter))
                            addRecord = true;
                    }
                }

                if (addRecord) {
                    ContactItem item = new ContactItem();
                    // The middle name appears only when non-empty, giving "First Middle Last" or
                    // "First Last".
                    if (contactRecord.middleName != null && contactRecord.middleName.compareTo("") != 0)
                        item.setDisplayName(contactRecord.firstName + " " + contactRecord.middleName + " " + contactRecord.lastName);
                    else
                        item.setDisplayName(contactRecord.firstName + " " + contactRecord.lastName);


                    for (ContactRecord.ContactPhone phone : contactRecord.phones) {
                        if (theNumberFilter == null || theNumberFilter.contentEquals("") || phone.number.contains(theNumberFilter))
                            item.addNumber(phone.number, phone.type.name());
                    }

                    item.setType(ContactItem.ContactItemType.Voip);
                    addResult(theItems, item);
                }
            }
        }
    }

    /**
     * The result arrives in onPushMessagesFetched, which replaces the cached list and broadcasts.
     */
    public void requestPushMessages() {
        Logger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] requestPushMessages() ");
        pushStorage.requestMessages(UserAccount.getInstance().GetCurrentUserName());
    }

    /**
     * A load is still considered when the view is unchanged, because cacheContacts also checks the
     * filter and whether anything is cached.
     */
    public void setContactView(ContactView theNewView) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] setContactView() -> " +
                        "mCurrentContactView: " + contactView.toString() + ", " +
                        "contactView: " + theNewView.toString());

        if (theNewView != contactView) {
            contactView = theNewView;
        }
        cacheContacts(theNewView);
    }

    /**
     * Takes the prefix of the first configured country whose id equals the SIM country id,
     * otherwise "". With an empty country list the field keeps its previous value, unless the SIM
     * country is unknown, which sets "".
     */
    void updateCountryPrefix() {
        // Fetch the country prefix.
        int simCountryId = getSimCountryId();
        if (simCountryId == -1) {
            countryPrefix = "";
        }

        for (ConfigStore.CountryCode code : settings.getCountries()) {
            if (code.countryId == simCountryId) {
                countryPrefix = code.prefix;
                break;
            } else {
                countryPrefix = "";
            }
        }
    }

    /**
     * Computed on first use when start has not run yet.
     */
    String getCountryPrefix() {
        if (countryPrefix == null) {
            updateCountryPrefix();
        }
        return countryPrefix;
    }

    /**
     * Updates the account's outbox status first and the stored copy second; onPushMessageUpdated
     * only logs the result.
     */
    public void updatePushMessage(NotiboxMessage theMessage, IUserAccount.OutboxStatus theNewStatus) {
        Logger.info("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] updatePushMessage() -> message: " + theMessage.toString());
        UserAccount.getInstance().updateOutboxStatus(theMessage.m_MessageSatusID,
                theMessage.m_MessageStatusCreatedTimestamp, theNewStatus);
        pushStorage.updateStatus(theMessage, theNewStatus);
    }

    public void setMatchByDisplayName(boolean theUseDisplayName) {
        matchByDisplayName = theUseDisplayName;
    }

    /**
     * Also false after a load that found no contacts, because the cache is then null.
     */
    public boolean isContactsLoaded() {
        return (contacts != null);
    }

    /**
     * Passes the current user name only when the badge should be set, and an empty name otherwise.
     * The count arrives in onUnreadPushCount.
     */
    public void requestUnreadPushCount(boolean shouldSetTheBadge) {
        Logger.info("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] getNrOfUnreadPushMessages()");

        String userName = "";
        if (shouldSetTheBadge == true) {
            userName = UserAccount.getInstance().GetCurrentUserName();
        }
        pushStorage.requestUnreadCount(userName);
    }

    /**
     * Deletes the stored message and marks it Removed in the account's outbox;
     * onPushMessageDeleted then broadcasts the removal.
     */
    public void deletePushMessage(NotiboxMessage theMessageForDeletion) {
        Logger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "]" +
                " deletePushMessage() -> message id: " + theMessageForDeletion.m_MessageSatusID);
        pushStorage.deleteMessage(theMessageForDeletion);
        UserAccount.getInstance().updateOutboxStatus(theMessageForDeletion.m_MessageSatusID,
                theMessageForDeletion.m_MessageStatusCreatedTimestamp, IUserAccount.OutboxStatus.Removed);
    }

    @Override
    public void onSmsFetched(Object forObject, ArrayList<LastMessage> theSmsList) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");
        synchronized (smsSyncLock) {
        }
        // The fetched list replaces smsList as a whole before SMSBNR_LOADED tells receivers to
        // read it again.
        smsList = theSmsList;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
        context.sendBroadcast(intent);
    }

    @Override
    public void onCallLogDeleted(CallLogOps.DeleteRequest theRequest, int theDeletedCount) {
        CLock.getInstance().myLock();
        try {
            TraceLog.log(this, "Deleted %d records from callog", theDeletedCount);
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Forcing Idle first makes refreshCallLog start a new fetch even when a resolve was in
        // progress, since Resolving alone would skip the fetch.
        initCallLogState(true);
        refreshCallLog();
    }

    /**
     * Returns the live cached list, not a copy.
     */
    public ArrayList<NotiboxMessage> getAllCachedPushMessages() {
        Logger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "]" +
                " getAllCachedPushMessages() -> size: " + pushMessages.size());
        return pushMessages;
    }

    @Override
    public void onSmsDeleted(Object forObject, int theDeletedCount) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] ISmsStorageDeleteSmsResult() -> deleted: " + theDeletedCount);
        // forObject is expected to be the PhoneNumber handed to deleteSms. When nothing was
        // deleted, a toast is shown instead of refreshing.
        if (theDeletedCount > 0) {
            refreshSmsHistory();
            onSmsItemChanged((PhoneNumber) forObject);
        } else {
            application.userAccountHandler.showToast(
                    context.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp), 1, 17);
        }
    }

    /**
     * Parses the network MCC text, so "123" gives 123. No network operator gives -1, and a
     * non-numeric code also gives -1 and is logged.
     */
    public int getNetworkMcc() {
        int mccResult = -1;
        try {
            if (getNetworkMccText() != null) {
                mccResult = Integer.parseInt(getNetworkMccText());
            }
        } catch (Throwable t) {
            Logger.error("mobilevoip", "getMobileCountryCodeOperator", t);
        }

        return mccResult;
    }

    @Override
    public int getSimMcc() {
        // Same as getNetworkMcc but for the SIM, and parse failures are not logged.
        int mccResult = -1;
        try {
            if (getSimMccText() != null) {
                mccResult = Integer.parseInt(getSimMccText());
            }
        } catch (Throwable t) {
            // Swallow.
        }

        return mccResult;
    }

    @Override
    public int getSimMnc() {
        // Gives -1 when the MNC is missing or not numeric. "45" gives 45, and "045" also gives 45
        // because parsing drops leading zeros.
        int mncResult = -1;
        try {
            String mncString = getSimMncText();
            if (mncString != null) {
                mncResult = Integer.parseInt(mncString);
            }
        } catch (Throwable t) {
            Logger.error("mobilevoip", "getMobileOperatorCode", t);
        }

        return mncResult;
    }

    /**
     * Maps the SIM's ISO country code through the configured countries. -1 stands for no SIM
     * country, an unknown code, or any exception.
     */
    public int getSimCountryId() {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getApplicationContext().getSystemService(
                            Context.TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();
            if (simCountry != null && !simCountry.contentEquals("")) {
                ConfigStore.CountryCode code = settings.getCountryByIso(simCountry);
                if (code != null)
                    return code.countryId;
            }
        } catch (Throwable t) {
            // Swallow, so many things can go wrong.
        }

        return -1;
    }

    @Override
    public RoamingStatus getRoamingStatus() {
        // Checks in order. No network MCC gives no_mobile_network. A SIM MCC that differs from it,
        // including an unreadable SIM MCC of -1, gives roaming. An unreadable SIM MNC gives
        // no_valid_Operator, and anything else is not_roaming. Example: network 12345 and SIM
        // 12367 share MCC 123 and SIM MNC 67 is valid, so the result is not_roaming.
        RoamingStatus roamingStatus = RoamingStatus.not_roaming;
        int networkMcc = getNetworkMcc();

        if (networkMcc == -1) {
            roamingStatus = RoamingStatus.no_mobile_network;
        } else if (getSimMcc() != networkMcc) {
            roamingStatus = RoamingStatus.roaming;
        } else {
            int networkMnc = getSimMnc();

            if (networkMnc == -1) {
                roamingStatus = RoamingStatus.no_valid_Operator;
            }
        }

        return roamingStatus;
    }

    /**
     * Returns a contact only when exactly one item comes back. With V2 on, the ids are ignored and
     * the empty filter makes the V2 loader add nothing, so the result is null.
     */
    public ContactItem getContactById(String theId) {
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        addPhoneContactsByIds(items, "", false, new String[]{theId});

        ContactItem contact = null;
        if (items.size() == 1) {
            contact = items.get(0);
        }

        return contact;
    }

    public ContactItem getContactByPhoneNumber(String thePhoneNumber) {
        // Keeps only digits, commas and plus signs: "+1 (555) 010-0000" becomes "+15550100000".
        thePhoneNumber = thePhoneNumber.replaceAll("[^0-9,+]", "");

        final String startingWithFilter = "";
        ArrayList<ContactItem> allItems = new ArrayList<ContactItem>();

        // P = Phone contacts
        ArrayList<ContactItem> listP = new ArrayList<ContactItem>();
        addPhoneContacts(listP, startingWithFilter, false);
        allItems.addAll(listP);

        // V = Voip contacts (which is NOT used by Callmi...)
        if (application.userAccountHandler.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi) {
            ArrayList<ContactItem> listV = new ArrayList<ContactItem>();
            addVoipContacts(listV, startingWithFilter, false);
            allItems.addAll(listV);
        }

        // Sorts by ContactItem's natural order, so with several candidates the first match in that
        // order wins.
        Collections.sort(allItems);

        // A single contact is returned without checking its numbers. With several, each number is
        // stripped the same way and compared with the input.
        if (allItems.size() == 1) {
            return allItems.get(0);
        } else if (allItems.size() > 1) {
            for (ContactItem contact : allItems) {
                for (String number : contact.getNumbers()) {
                    if (number.replaceAll("[^0-9,+]", "").compareToIgnoreCase(thePhoneNumber) == 0) {
                        return contact;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Loads every phone and VoIP contact unfiltered and returns the first whose display name
     * equals theName ignoring case. A lone contact is returned without comparing. With V2 on, the
     * empty filter leaves both lists empty.
     */
    public ContactItem getContactByName(String theName) {
        final String startingWithFilter = "";
        ArrayList<ContactItem> allItems = new ArrayList<ContactItem>();

        // P = Phone contacts
        ArrayList<ContactItem> listP = new ArrayList<ContactItem>();
        addPhoneContacts(listP, startingWithFilter, false);

        // V = Voip contacts
        ArrayList<ContactItem> listV = new ArrayList<ContactItem>();
        addVoipContacts(listV, startingWithFilter, false);

        allItems.addAll(listP);
        allItems.addAll(listV);

        if (allItems.size() == 1) {
            return allItems.get(0);
        } else if (allItems.size() > 1) {
            for (ContactItem contact : allItems) {
                // Compare ignoring case.
                if (contact.getDisplayName().compareToIgnoreCase(theName) == 0) {
                    return contact;
                }
            }
        }

        return null;
    }

    /**
     * onSmsDeleted receives the item back and refreshes the history if anything was deleted.
     */
    public void deleteSms(PhoneNumber theSmsItem) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] deleteSms() -> bnr: " + theSmsItem.getNumber());
        smsStorage.deleteSms(theSmsItem, theSmsItem);
    }

    public void deleteSmsWithTimestamp(PhoneNumber theSmsItem, long theTimestampId) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] deleteSms() -> bnr: " + theSmsItem.getNumber());
        smsStorage.deleteSmsAt(theSmsItem, theTimestampId);
    }

    @Override
    public void insertSms(LastMessage theSms) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] insertSms() -> sms: " + theSms.toString());
        // The message itself is passed as the callback tag, so onSmsInserted can match it against
        // pendingSmsInserts and write its new id into it.
        smsStorage.insertSms(theSms, theSms);
    }

    @Override
    public void initCallLogState(boolean isForced) {
        // Forced resets go to Idle from any state. Unforced ones only abort Resolving and keep a
        // Resolved cache.
        if (isForced) {
            Logger.info("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle.");
            callLogState = CallLogState.Idle;
            return;
        }

        if (callLogState == CallLogState.Resolving) {
            callLogState = CallLogState.Idle;
        }
    }

    public ContactView getCurrentContactView() {
        return contactView;
    }

    @Override
    public void onSmsInserted(Object forObject, boolean isSuccess, long theId) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] ISmsStorageInsertSmsResult() -> success: " + isSuccess);
        // Uses the same lock as updateSms, so no update can be queued between the removal and the
        // resend. On success the storage id is written into the message before the pending update
        // is sent. If the insert failed, the id stays negative and updateSms queues the update
        // again.
        synchronized (smsStorage) {
            LastMessage sms = (LastMessage) forObject;
            boolean wasPending = pendingSmsInserts.remove(sms);
            if (isSuccess) {
                sms.id = (int) theId;
                refreshSmsHistory();
                onSmsItemChanged(sms.phone);
            }

            // Send the update that was waiting for the insert.
            if (wasPending) {
                updateSms(sms);
            }
        }
    }

    /**
     * Returns null while a reload is scheduled; the data then comes with the broadcast sent by
     * loadContacts.
     */
    public ContactItem[] getContacts() {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] getContacts() -> " +
                        "mCurrentContactView: " + contactView + ", " +
                        "mLoadedContactView: " + loadedContactView);

        ContactItem[] broadCastedContacts;
        boolean contactsStale = false;

        // The view and the filter are both compared by reference, so a filter with equal text held
        // in a different String object counts as stale and triggers a reload.
        if (loadedContactView != contactView || loadedFilter != filter) {
            contactsStale = true;
            broadCastedContacts = null;

            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "AppPhoneDataControl - getContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }
        } else {
            broadCastedContacts = contacts;
        }

        if (contactsStale) {
            scheduleContactsLoad();
        }

        return broadCastedContacts;
    }

    @Override
    public void onPushMessagesFetched(ArrayList<NotiboxMessage> theMessages) {
        synchronized (pushLock) {
            // The old list is emptied before it is replaced, so lists returned earlier by
            // getAllCachedPushMessages turn empty.
            pushMessages.clear();
            pushMessages = theMessages;
            Logger.info("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageFetchPushMessagesResult() -> success, total: "
                            + pushMessages.size() + " messages stored");
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns the list from the latest SMS thread callback; each resolve replaces the field rather
     * than updating the list.
     */
    public ArrayList<Conversation2> getSmsThreadList() {
        return smsThreadList;
    }

    @Override
    public void onContactSourceChanged(ContactSource theSource) {
        // No refresh is scheduled between stop and the next start.
        synchronized (contactsLock) {
            if (throttler.isStopped())
                return;
        }
        scheduleVoipContactsRefresh();
    }

    /**
     * Unlike getContacts the view is not compared: either a cache exists for the current filter
     * or a load is scheduled.
     */
    public ContactItem[] getForcedContacts() {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] getForcedContacts() -> " +
                        "mCurrentContactView: " + contactView + ", " +
                        "mLoadedContactView: " + loadedContactView);

        ContactItem[] broadCastedContacts;
        boolean contactsStale = false;

        // Empty results are stored as null, so with no contacts every call schedules another load.
        if (contacts == null || loadedFilter != filter) {
            contactsStale = true;
            broadCastedContacts = null;

            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "AppPhoneDataControl - getForcedContacts()");
            } finally {
                CLock.getInstance().myUnlock();
            }
        } else {
            broadCastedContacts = contacts;
        }

        if (contactsStale) {
            scheduleContactsLoad();
        }

        return broadCastedContacts;
    }

    @Override
    public void updateSms(LastMessage theSms) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] updateSmsResult() -> sms id: " + theSms.id);
        // A negative id means the message has no storage id yet, so the update is parked until
        // onSmsInserted supplies one.
        synchronized (smsStorage) {
            if (theSms.id < 0) {
                pendingSmsInserts.add(theSms);
            } else {
                smsStorage.updateSms(theSms, theSms, new SmsResult[]{SmsResult.result});
            }
        }
    }

    @Override
    public void onCallLogResolved(CallLogOps.ResolveRequest theRequest, CallLogOps.CallLogEntry[] theCalls) {
        // Rebuilds both caches from the fetched calls, marks them Resolved and starts the avatar
        // chain, all under callLogLock so readers never see half-built lists.
        synchronized (callLogLock) {
            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "(%s) CallLogResolved - calls.size=%d", viewSource.name(), theCalls == null ? 0 : theCalls.length);
            } finally {
                CLock.getInstance().myUnlock();
            }

            callLogRecords.clear();
            callLogEntries.clear();
            callLogState = CallLogState.Resolved;

            // Consecutive calls with the same number are grouped into one sequence.
            String lastNumber = null;
            if (theCalls != null) {
                for (CallLogOps.CallLogEntry call : theCalls) {
                    callLogRecords.add(call);

                    String number = call.number;
                    String displayName;
                    if (call.name != null && call.name.length() != 0) {
                        displayName = call.name;
                    } else {
                        displayName = call.number;
                    }

                    // Empty display text, or -1 or -2, becomes Private and its number is cleared;
                    // the avatar chain then skips that entry as too short.
                    if (displayName.length() == 0 || displayName.contentEquals("-1") || displayName.contentEquals("-2")) {
                        displayName = "Private";
                        number = "";
                    }

                    // Grouping compares raw call numbers, so calls A, A, B, A give three
                    // sequences: A with its count raised once, then B, then A again. A grouped
                    // sequence takes the later call's date and stores each extra call's type under
                    // its new count.
                    if (lastNumber != null && lastNumber.compareTo(call.number) == 0) {
                        CallLogEntry sequence = callLogEntries.get(callLogEntries.size() - 1);
                        sequence.time = call.date;
                        int count = ++sequence.count;
                        sequence.types.put(count, call.type);
                    } else {
                        CallLogEntry sequence = new CallLogEntry(displayName, number, call.date, call.type, call.duration);
                        callLogEntries.add(sequence);
                        // lastNumber keeps the raw number even for Private rows, so consecutive
                        // private calls with the same raw number still group.
                        lastNumber = call.number;
                    }
                }
            }

            startCachedMatchResolve();
        }

        // This broadcast goes out straight away. When the list is not empty, a second
        // CALL_LOG_CHANGED follows once the avatar chain finishes and has filled in names.
        Logger.info("APPPHONECRTL", "[CallLogResolved] Sending BROADCASTID_CALL_LOG_CHANGED -> Calls: "
                + (theCalls == null ? 0 : theCalls.length));
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts PUSH_MESSAGE_REMOVED whatever theResult is; the cached list is not changed here.
     */
    @Override
    public void onPushMessageDeleted(int theResult) {
        synchronized (pushLock) {
            Logger.info("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageDeletePushMessageResult() -> success: " + theResult);
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED");
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onPushMessageInserted(NotiboxMessage theMessage, boolean isSuccess) {
        synchronized (pushLock) {
            Logger.info("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageInsertPushMessageResult() -> success: " + isSuccess);
            // A failed insert leaves the cache untouched. A successful one is appended without a
            // broadcast.
            if (isSuccess) {
                pushMessages.add(theMessage);
            }
        }
    }

    @Override
    public void onPushMessageUpdated(boolean isSuccess) {
        synchronized (pushLock) {
            Logger.info("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageUpdatePushMessageResult() -> success: " + isSuccess);
        }
    }

    @Override
    public void onSmsUpdated(Object forObject, boolean isSuccess) {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] ISmsStorageUpdateSmsResult() -> success: " + isSuccess);
        // Only successful updates trigger refreshSmsHistory and its broadcasts.
        if (isSuccess) {
            refreshSmsHistory();
            LastMessage sms = (LastMessage) forObject;
            if (sms != null && !sms.phone.isEmpty()) {
                onSmsItemChanged(sms.phone);
            }
        }
    }

    @Override
    public void onUnreadPushCount(final int theCount) {
        synchronized (pushLock) {
            Logger.info("APPPHONECONTROL",
                    "[" + getClass().getName() + "] INotiboxStorageNrOfUnreadPushMessagesResult() -> success, total: "
                            + theCount);
            // Without a MainActivity instance the count is only logged. Otherwise the badge update
            // is posted to that activity's UI thread.
            Activity activity = MainActivity.instance;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("APPPHONECONTROL",
                                "[INotiboxStorageNrOfUnreadPushMessagesResult] Update the Badge -> count: " + theCount);
                        MainActivity.instance.updateBadgeCount(theCount);
                    }
                });
            }
        }
    }

    /**
     * Returns null until the call log is Resolved. From Idle it starts a fetch, and callers get
     * data on a later call after CALL_LOG_CHANGED. The permission check only logs and does not
     * stop the method.
     */
    public ArrayList<CallLogOps.CallLogEntry> getHistoryCalls(String description, String name) {
        if (context != null && ContextCompat.checkSelfPermission(
                context, "android.permission.READ_CALL_LOG") == -1) {
            Logger.warn("PERMISSION",
                    "[" + PhoneDataControl.class.getName() + "]" +
                            " GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
        }

        ArrayList<CallLogOps.CallLogEntry> returnedList = null;
        synchronized (callLogLock) {
            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", description, callLogState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            switch (callLogState) {
                case Idle: {
                    CallLogOps.instance.fetchCallLog(this, 50);
                    callLogState = CallLogState.Resolving;
                }

                // Intentional fall through...

                case Resolving: {
                    break;
                }

                case Resolved: {
                    returnedList = new ArrayList<CallLogOps.CallLogEntry>();

                    // Matching per raw entry, in order. If the name equals description, the number
                    // must also equal name. Otherwise, an entry whose number equals description is
                    // kept. Otherwise, for description Private, entries with no name and no number
                    // (null, empty, -1 or -2) are kept. Otherwise, an entry whose number equals
                    // name is kept. Example: description Ann and name 555 keep Ann/555, drop
                    // Ann/666, and keep Bob/555 through the last rule.
                    for (CallLogOps.CallLogEntry entry : callLogRecords) {
                        if (entry.name != null && description != null && entry.name.compareTo(description) == 0) {
                            if (entry.number != null && name != null && entry.number.compareTo(name) == 0) {
                                returnedList.add(entry);
                            }
                        } else if (entry.number != null && description != null && entry.number.compareTo(description) == 0) {
                            returnedList.add(entry);
                        } else if (description != null && description.compareTo("Private") == 0
                                && ((entry.name == null || entry.name.length() == 0) || (entry.name.contentEquals("-1") || entry.name.contentEquals("-2")))
                                && ((entry.number == null || entry.number.length() == 0) || (entry.number.contentEquals("-1") || entry.number.contentEquals("-2")))) {
                            returnedList.add(entry);
                        } else if (name != null && entry.number != null && entry.number.compareTo(name) == 0) {
                            returnedList.add(entry);
                        }
                    }

                    break;
                }
            }
        }

        return returnedList;
    }

    /**
     * Same state handling as getHistoryCalls, except that here the state becomes Resolving before
     * the fetch is issued.
     */
    public ArrayList<CallLogEntry> getHistorySequenceCalls() {
        ArrayList<CallLogEntry> returnedList = null;

        synchronized (callLogLock) {
            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", viewSource.name(), callLogState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            switch (callLogState) {
                case Idle: {
                    callLogState = CallLogState.Resolving;
                    CallLogOps.instance.fetchCallLog(this, 50);
                }

                // Intentional fall through...

                case Resolving: {
                    break;
                }

                case Resolved: {
                    // clone() is shallow: the list is a copy, but the CallLogEntry objects are
                    // the cached ones.
                    returnedList = (ArrayList<CallLogEntry>) callLogEntries.clone();
                    break;
                }
            }

            return returnedList;
        }
    }

    public SmsDetails getSmsStorage() {
        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "] getSmsStorage()");
        return smsStorage;
    }

    /**
     * Merges the messages of every conversation for the given numbers into date order through a
     * TreeMap keyed by date; messages with the same date keep the order they were met. Null or
     * empty numbers, or no conversations, give null.
     */
    public ArrayList<LastMessage> getSmsHistory(Date sinceAndIncluding, ArrayList<PhoneNumber> bnrs) {
        if (bnrs == null || bnrs.size() == 0) {
            return null;
        }

        Logger.debug("APPPHONECONTROL",
                "[" + PhoneDataControl.class.getName() + "]" +
                        " getSmsHistory() -> using date: " + ((sinceAndIncluding != null) ? sinceAndIncluding.toString() : "?") + "," +
                        " nr(s): " + bnrs.size() + " -> getSmsConversation()");

        ArrayList<Conversation2> conversations = getSmsConversation(bnrs);
        if (conversations != null && conversations.size() > 0) {
            SortedMap<Date, ArrayList<LastMessage>> allMessages = new TreeMap<Date, ArrayList<LastMessage>>();

            for (Conversation2 conversation : conversations) {
                for (LastMessage sms : conversation.getMessages()) {
                    ArrayList<LastMessage> smsList = allMessages.get(sms.date);
                    if (smsList == null) {
                        smsList = new ArrayList<LastMessage>();
                        allMessages.put(sms.date, smsList);
                    }

                    smsList.add(sms);
                }
            }

            Collection<ArrayList<LastMessage>> collections;
            // A null date returns every message.
            if (sinceAndIncluding == null) {
                collections = allMessages.values();
            } else {
                // tailMap includes the Date entered in the request.
                collections = allMessages.tailMap(sinceAndIncluding).values();
            }

            ArrayList<LastMessage> matchingList = new ArrayList<LastMessage>();
            for (ArrayList<LastMessage> list : collections) {
                for (LastMessage message : list) {
                    matchingList.add(message);
                }
            }

            return matchingList;
        } else {
            return null;
        }
    }

    /**
     * Returns whatever fetchConversationsAll hands back at once. When the threads resolve, the
     * callback replaces smsThreadList and broadcasts SMS_LOADED.
     */
    public ArrayList<Conversation2> getSmsConversations() {
        Logger.debug("APPPHONEDATACTRL",
                "[" + PhoneDataControl.class.getName() + "]" +
                        " getSmsConversations() -> call mSmsThreads.GetConversations (1)");

        return smsThreads.fetchConversationsAll(null, new SmsThreadsCallback() {
            @Override
            public void onResolved(Object forObject, boolean isMore, ArrayList<Conversation2> conversations) {
                Logger.debug("APPPHONEDATACTRL",
                        "[" + getClass().getName() + "] OnSmsThreadsResolved()" +
                                " -> sendBroadcast [BROADCASTID_SMS_LOADED]");

                smsThreadList = conversations;
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Same pattern for the given numbers, but the callback broadcasts SMSBNR_LOADED, and an empty
     * immediate result is returned as null.
     */
    public ArrayList<Conversation2> getSmsConversation(ArrayList<PhoneNumber> bnrs) {
        Logger.debug("APPPHONEDATACTRL",
                "[" + PhoneDataControl.class.getName() + "]" +
                        " getSmsConversation() -> call mSmsThreads.GetConversations (3)");

        ArrayList<Conversation2> returnedList =
                smsThreads.fetchConversations(null, new SmsThreadsCallback() {
                    @Override
                    public void onResolved(Object forObject, boolean isMore, ArrayList<Conversation2> conversations) {
                        Logger.debug("APPPHONEDATACTRL",
                                "[" + getClass().getName() + "]" +
                                        " OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");
                        smsThreadList = conversations;
                        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                        context.sendBroadcast(intent);
                    }
                }, bnrs);

        if (returnedList != null && returnedList.size() > 0) {
            return returnedList;
        } else {
            return null;
        }
    }

    /**
     * From Idle or Resolved it starts a new fetch and sets Resolving, so the history getters
     * return null until the result arrives. While Resolving it does nothing. The permission check
     * only logs.
     */
    public void refreshCallLog() {
        Logger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] RefreshCallLog()");

        if (context != null && ContextCompat.checkSelfPermission(
                context, "android.permission.READ_CALL_LOG") == -1) {
            Logger.warn("PERMISSION",
                    "[" + PhoneDataControl.class.getName() + "]" +
                            " RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
        }

        synchronized (callLogLock) {
            Logger.info("APPPHONECONTROL", "RefreshCallLog - mCallLogResolveState= " + callLogState);

            switch (callLogState) {
                case Idle:
                    CallLogOps.instance.fetchCallLog(this, 50);
                    callLogState = CallLogState.Resolving;
                    break;

                case Resolved:
                    CallLogOps.instance.fetchCallLog(this, 50);
                    callLogState = CallLogState.Resolving;
                    break;

                case Resolving:
                    break;
            }
        }
    }

    /**
     * The callback replaces smsThreadList and sends both SMS_LOADED and SMSBNR_LOADED, so
     * receivers of either broadcast reload.
     */
    public void refreshSmsHistory() {
        Logger.debug("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "] RefreshSmsHistory()");

        smsThreads.refreshHistory(null, new SmsThreadsCallback() {
            @Override
            public void onResolved(Object forObject, boolean isMore, ArrayList<Conversation2> conversations) {
                Logger.debug("APPPHONECONTROL",
                        "[" + getClass().getName() + "] RefreshSmsHistory() ->" +
                                " result: " + isMore + ", sendBroadcast: <BROADCASTID_SMS_LOADED /" +
                                " BROADCASTID_SMSBNR_LOADED>, received: " + conversations.size() + " messages");

                smsThreadList = conversations;
                Intent intent1 = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
                Intent intent2 = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");

                context.sendBroadcast(intent1);
                context.sendBroadcast(intent2);
            }
        });
    }

    /**
     * Goes straight to AvatarProvider and bypasses the avatar cache.
     */
    public Bitmap getContactImage(String theNumber) {
        return AvatarProvider.getInstance().getAvatar(theNumber);
    }

    private void onSmsItemChanged(PhoneNumber theSmsItem) {
        // Nothing to do.
    }

    /**
     * Records the number as the one whose callback sends AVATAR_LOADED, asks AvatarLoader for it,
     * and returns what is already cached. That is null until a load for the number has completed.
     * Numbers shorter than 3 characters return null without a request.
     */
    public Avatar loadAvatar(String theNumber) {
        if (theNumber == null || theNumber.length() >= 3) {
            synchronized (callLogLock) {
                avatarNumber = theNumber;
                AvatarLoader.instance.loadAvatar(this, theNumber);
                return avatars.get(theNumber);
            }
        }

        return null;
    }

    public Avatar getAvatar(String number) {
        synchronized (callLogLock) {
            return avatars.get(number);
        }
    }

    public void insertPushMessage(NotiboxMessage theMessageForInsert) {
        Logger.info("APPPHONECONTROL", "[" + PhoneDataControl.class.getName() + "]" +
                " insertPushMessage() -> message: " + theMessageForInsert.toString());
        pushStorage.insertMessage(theMessageForInsert);
    }

    @Override
    public void onAvatarLoaded(AvatarRequest theRequest, Avatar[] theAvatars) {
        synchronized (callLogLock) {
            // Set the avatar.
            if (theAvatars != null && theAvatars.length > 0) {
                avatars.put(theRequest.getNumber(), theAvatars[0]);
            }

            // Was this the main avatar or part of the list?
            if (theRequest.getNumber() != null) {
                // Main avatar?
                if (theRequest.getNumber().contentEquals(avatarNumber)) {
                    Intent intent = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
                    context.sendBroadcast(intent);
                }

                // Part of the list?
                if (pendingAvatarNumber != null) {
                    if (theRequest.getNumber().contentEquals(pendingAvatarNumber)) {
                        resolveNextCachedMatch();
                    }
                }
            }
        }
    }


    /**
     * Runs on the timer thread after a source change. It clears the cache and queues a load only
     * when the screen shows All or the changed view, so a VoIP change does not reload a Phone
     * view.
     */
    private class ContactsLoadTask implements Runnable {
        private ContactView view;

        public ContactsLoadTask(ContactView theView) {
            view = theView;
        }

        @Override
        public void run() {
            synchronized (contactsLock) {
                if (throttler.isStopped())
                    return;
            }

            // Clearing contacts makes isContactsLoaded report false until the queued load
            // finishes.
            if (contactView == ContactView.All || contactView == view) {
                contacts = null;

                // Reload all the contacts.
                CLock.getInstance().myLock();
                try {
                    TraceLog.log(this, "AppPhoneDataControl - %s -> run()", viewSource.toString());
                } finally {
                    CLock.getInstance().myUnlock();
                }

                scheduleContactsLoad();
            }

            // Notify the listener that the data has changed.
            if (view == ContactView.All) {
                // Only the All task, which comes from contacts-provider changes, notifies the data
                // listener; VoIP source changes do not.
                contactsListener.onDataReady();
            }
        }
    }

    /**
     * Returns false only for a number in international form (a leading 00 or +) whose remaining
     * digits do not start with the country prefix. Short numbers, local numbers and numbers
     * already carrying the prefix return true. Example with prefix 12: "+12 345" strips to 12345
     * and returns true, "0098 76" strips to 9876 and returns false, and "020 123" returns true.
     */
    boolean shouldSkipNormalization(String theNumber) {
        if (theNumber.length() < 2) {
            return true;
        } else {

            final String SPECIAL_CHARS = "[^0-9\\+]";

            // (Network) strip of any non-valid characters
            theNumber = theNumber.replaceAll(Pattern.compile(SPECIAL_CHARS).toString(), "");
            if (theNumber.length() < 2) {
                return true;
            } else {
                // replaceFirst removes the first "00" anywhere in the digits, so "+1200" also
                // loses its later pair and becomes 12. An empty country prefix matches every
                // number, so every number then returns true.
                String numberStart = theNumber.substring(0, 2);

                // Does it start with "00" or "+"?
                if (numberStart.compareTo("00") == 0 || theNumber.substring(0, 1).compareTo("+") == 0) {
                    // Strip off the recognition prefixes.
                    theNumber = theNumber.replaceFirst(Pattern.compile("00").toString(), "");
                    theNumber = theNumber.replaceFirst(Pattern.compile("\\+").toString(), "");

                    // Is it prefixed with the country code?
                    if (theNumber.startsWith(getCountryPrefix())) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void logLocalAccessCall() {
        // Called when the call log changes. If a local access number was stored, an outgoing entry
        // from the own number to it is inserted. Reading the pair clears it, so the call-log
        // change caused by this insert does not log the call twice.
        LocalAccessInfo localAccessInfo = getRunningLocalAccess();
        if (localAccessInfo != null) {
            String number = localAccessInfo.b();
            String name = localAccessInfo.a();

            if (number != null && !number.isEmpty()) {
                Logger.info("LOCALACCESS", "UpdateLocalAccessCall() -> insert entry to CallLog," +
                        " number: " + number + ", name: " + name);

                CallLogOps.instance.insert(new Date(),
                        CallLog.Calls.OUTGOING_TYPE,
                        LocalAccess.getInstance().GetOwnNumber(), number, name, null, null);
            }
        }
    }

    /**
     * Reads the stored local access pair from the current activity's private preferences, falling
     * back to the shared activity. Activity.getPreferences uses a file named after the activity
     * class, so only values written by that same class are seen. With no activity the result is
     * null; otherwise its fields may be null or empty.
     */
    public LocalAccessInfo getRunningLocalAccess() {
        String number = null;
        String name = null;

        Activity activity = BaseActivity.currentActivity;
        if (activity == null) {
            activity = BaseActivity.sharedActivity;
        }

        Logger.info("LOCALACCESS",
                "getRunningLocalAccessNumber() -> activity: " + activity);

        LocalAccessInfo localAccess = null;
        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                number = preferences.getString("ActiveLocalAccessNumber", null);
                name = preferences.getString("ActiveLocalAccessName", null);

                localAccess = new LocalAccessInfo(number, name);

                // Always clear the number since we consider it has just been used.
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                preferenceEditor.putString("ActiveLocalAccessNumber", "");
                preferenceEditor.putString("ActiveLocalAccessName", "");
                // commit writes synchronously, so the cleared values are stored before the caller
                // inserts into the call log.
                preferenceEditor.commit();
            }
        }

        return localAccess;
    }

    /**
     * Holds one read of the stored pair: a() returns the name and b() the number.
     */
    private class LocalAccessInfo {
        String number;
        String name;

        public LocalAccessInfo(String theNumber, String theName) {
            number = theNumber;
            name = theName;
        }

        public String a() {
            return name;
        }

        public String b() {
            return number;
        }
    }


    /**
     * Every contacts-provider change, including self changes, goes to the 2000 ms TPCU throttle.
     */
    private class ContactsObserver extends ContentObserver {
        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            scheduleAllContactsRefresh();
        }
    }

    /**
     * Self changes are ignored. Otherwise it forces Idle so refreshCallLog fetches even in the
     * middle of a resolve, logs any pending local access call, and then refreshes.
     */
    private class CallLogObserver extends ContentObserver {
        public CallLogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                // Need to re-query the call log.
                initCallLogState(true);
                logLocalAccessCall();

                Logger.info("APPPHONECONTROL", "[" + CallLogObserver.class.getName() + "]" +
                        " onChange() -> RefreshCallLog()");
                refreshCallLog();
            }
        }
    }

    /**
     * Debounces work per group id on one java.util.Timer. Posting to a group cancels that group's
     * pending task and schedules the new one after the delay, so only the last post of a burst
     * runs. If the pending task cannot be cancelled, the new post is dropped. cancel stops the
     * timer and makes isStopped true until restart.
     */
    private static class TaskThrottler {

        private Timer timer = new Timer();

        /**
         * An inner class rather than a static one, so it can reach the enclosing throttler's tasks
         * map.
         */
        private class ThrottledTask extends TimerTask {
            private Runnable task;
            private String groupId;

            public ThrottledTask(Runnable task, String groupId) {
                this.task = task;
                this.groupId = groupId;
            }

            @Override
            public void run() {
                // The group entry is removed only after the work finishes. Posts made while it
                // runs find the entry, fail to cancel it and are dropped; later posts schedule
                // afresh.
                task.run();
                synchronized (tasks) {
                    tasks.remove(groupId);
                }
            }
        }

        public boolean isStopped() {
            return (timer == null) ? true : false;
        }

        /**
         * theTemperTime is the delay in milliseconds given to Timer.schedule. After cancel the
         * timer is null: the task is still recorded in tasks but never scheduled.
         */
        public void schedule(String thePostId, Runnable theTask, long theTemperTime) {
            CLock.getInstance().myLock();
            try {
                TraceLog.log(this, "post - groupId=%s,temperTime=%d", thePostId, theTemperTime);
            } finally {
                CLock.getInstance().myUnlock();
            }

            final HashMap<String, TimerTask> myHashMap = tasks;
            TimerTask task;
            synchronized (myHashMap) {
                task = myHashMap.get(thePostId);
                if (task != null) {
                    CLock.getInstance().myLock();
                    try {
                        TraceLog.log(this, "Cancel last waiting task %s for groupId=%s", task, thePostId);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

                    if (!task.cancel()) // it is running NOW!
                    {
                        CLock.getInstance().myLock();
                        try {
                            TraceLog.log(this, "Task with groupId=%s is running NOW so forget this post", task, thePostId);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                        return;
                    }

                    // purge removes cancelled tasks from the timer's queue, so repeated reposts do
                    // not pile up there.
                    if (timer != null) {
                        timer.purge();
                    }
                }

                task = new ThrottledTask(theTask, thePostId);

                myHashMap.put(thePostId, task);
                CLock.getInstance().myLock();
                try {
                    TraceLog.log(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", task, thePostId, theTemperTime);
                } finally {
                    CLock.getInstance().myUnlock();
                }

                if (timer != null) {
                    timer.schedule(task, theTemperTime);
                }
            }
        }

        /**
         * A fresh Timer is needed because a cancelled Timer throws on any new schedule call.
         */
        public void restart() {
            timer = new Timer();
        }

        public void cancel() {
            // Cancel any pending search tasks.
            if (timer != null) {
                // Cancelling drops every scheduled task, purge clears the queue, and the null
                // timer marks the throttler as stopped.
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        /**
         * Pending task per group id, guarded by synchronizing on the map itself.
         */
        private final HashMap<String, TimerTask> tasks = new HashMap<String, TimerTask>();
    }

}
