/*
 * Runs a low-priority background worker that, once update() has been signalled and the adaptive
 * sync interval has run out, matches the app's own contact data rows against the address book's
 * phone numbers. Rows are read in display-name order and handled one name group at a time. For
 * each group it inserts app rows for new numbers, deletes rows whose number is gone, creates a raw
 * contact under the app's account when none exists, or asks the provider to aggregate two raw
 * contacts together. Operations are queued and applied in batches. start(Context) must come first;
 * block()/unblock() hold the worker before its query and before each batch apply, and cancel()
 * ends it.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import app.core.log.Logger;
import solredor.SmartVoip.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the application's own contact data in step with the phone numbers of the address book contacts
 * and joins raw contacts with the same display name together.
 */
public class ContactEnricher implements ContactEnrichment {
    /**
     * Set only by start(); the worker reads it for every provider and resource access.
     */
    private Context context = null;
    private Thread thread;
    private final Object updateLock = new Object();
    /**
     * Set by cancel() and cleared by start(); checked by the worker loop, waitForUpdate and
     * waitIfBlocked.
     */
    private boolean cancelled = false;
    /**
     * Guarded by updateLock; set by update() and cancel(), consumed at the end of waitForUpdate.
     */
    private boolean updatePending = false;
    private final Object blockLock = new Object();
    private boolean blocked = false;
    /**
     * One-shot permit guarded by blockLock: unblock() grants it and awaitUnblock() consumes it.
     */
    private boolean released = false;
    /**
     * Time of the last successful enrichment; at 0 the first computed wait is negative, so the
     * first update runs at once.
     */
    private long lastSyncTime = 0;
    /**
     * Milliseconds; waitForUpdate keeps it between 10 000 and 28 800 000.
     */
    private long syncInterval = 10000;
    /**
     * Raw contact and contact ids of the last phone row and last app row seen in the current name
     * group; null means no such row yet.
     */
    private String phoneRawId = null;
    private String nameRawId = null;
    private String phoneContactId = null;
    private String nameContactId = null;
    private String currentName = null;
    /**
     * Holds the display name of the following cursor row, or "" at the end, not the preceding one.
     */
    private String previousName = null;

    /**
     * The list is cleared on success and on failure, so a failed batch is dropped, not retried;
     * any exception gives false.
     */
    private boolean applyBatch(ArrayList<ContentProviderOperation> ops) {
        try {
            ContentResolver cr = context.getContentResolver();
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
            ops.clear();
            return true;
        } catch (Exception ex) {
            Logger.debug("enrich thrd", "Batch process failed");
        }

        ops.clear();

        return false;
    }

    private void resetState(ArrayList<String> phones, ArrayList<String> names) {
        phoneContactId = null;
        nameContactId = null;
        phoneRawId = null;
        nameRawId = null;
        currentName = null;
        previousName = null;
        phones.clear();
        names.clear();
    }

    /**
     * The cancel check comes after the wait because cancel() also unblocks; the exception then
     * ends the current enrichment run.
     */
    private void waitIfBlocked() throws InterruptedException {
        while (blocked) {
            Logger.debug("enrich thrd", "checkBlock - blocked");
            awaitUnblock();
            Logger.debug("enrich thrd", "checkBlock - unblocked");
        }

        if (cancelled)
            throw new InterruptedException("Contact enrichment was stopped");
    }

    private void enrichContacts() throws InvalidObjectException, InterruptedException {
        ContentResolver cr = context.getContentResolver();
        final String accountType = context.getString(R.string.AccountType);
        final String mimetype = context.getString(R.string.MimeType);
        final String appName = context.getString(R.string.app_name);

        AccountManager accountManager = AccountManager.get(context.getApplicationContext());

        Account[] accounts = accountManager.getAccountsByType(accountType);
        ContentValues values = new ContentValues();

        if (accounts.length == 0) {
            final Account account = new Account(appName, accountType);
            // A false result throws, which the worker loop catches and logs, skipping this run.
            if (!accountManager.addAccountExplicitly(account, "enrichContacts", null))
                throw new InvalidObjectException("Unable to create account");

            // make the ungrouped contacts of the new account visible
            final ContentProviderClient provider = cr.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);

            values.clear();
            values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
            values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);

            if (provider != null) {
                try {
                    provider.insert(ContactsContract.Settings.CONTENT_URI.buildUpon()
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                            .build(), values);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Now fetch again the same list
            accounts = accountManager.getAccountsByType(accountType);
            ContentResolver.setSyncAutomatically(account, appName, true);
        }

        ArrayList<String> allPhones = new ArrayList<String>();
        ArrayList<String> allNames = new ArrayList<String>();
        ArrayList<String> differentNames = new ArrayList<String>();
        ArrayList<String> differentPhones = new ArrayList<String>();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // For phone rows DATA1 is the number; app rows written below carry the number in both
        // DATA1 and DATA3 and the app name in DATA2.
        String[] projection = new String[]{Data.MIMETYPE, // 0
                Data.RAW_CONTACT_ID, // 1
                Data.DATA1, // 2
                Data.DATA3, // 3
                Data.CONTACT_ID, // 4
                Data.DISPLAY_NAME, // 5
        };

        waitIfBlocked();
        ops.clear();
        // Sorting by display name keeps all rows of one name adjacent, which the grouping below
        // depends on.
        Cursor cursor = cr.query(Data.CONTENT_URI, projection, "mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + " OR mimetype = '" + mimetype + "'", null,
                "display_name ASC");
        int mimetypeIndex = -1, rawContactIdIndex = -1, data1index = -1, data3index = -1, contactIdIndex = -1, nameIndex = -1;
        if (cursor != null) {
            mimetypeIndex = cursor.getColumnIndex(projection[0]);
            rawContactIdIndex = cursor.getColumnIndex(projection[1]);
            data1index = cursor.getColumnIndex(projection[2]);
            data3index = cursor.getColumnIndex(projection[3]);
            contactIdIndex = cursor.getColumnIndex(projection[4]);
            nameIndex = cursor.getColumnIndex(projection[5]);

        }
        resetState(allPhones, allNames);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Grouping example: names A, A, B. At row 1 the next name is A, so the group
                // continues; at row 2 it is B, so group A is processed; the last row gets "" and
                // closes group B.
                if (!cursor.isLast()) {
                    currentName = cursor.getString(nameIndex);

                    // Rows without a display name are skipped and their data is not collected.
                    if (currentName == null)
                        continue;

                    cursor.moveToNext();
                    // read next records display name to determine if it
                    // changes or not
                    previousName = cursor.getString(nameIndex);
                    if (previousName == null)
                        previousName = "";
                    cursor.moveToPrevious();
                } else {
                    currentName = cursor.getString(nameIndex);
                    previousName = "";
                }

                if (cursor.getString(mimetypeIndex).contentEquals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    allPhones.add(cursor.getString(data1index));
                    phoneRawId = cursor.getString(rawContactIdIndex);
                    phoneContactId = cursor.getString(contactIdIndex);
                } else if (cursor.getString(mimetypeIndex).contentEquals(mimetype)) {
                    allNames.add(cursor.getString(data3index));
                    nameRawId = cursor.getString(rawContactIdIndex);
                    nameContactId = cursor.getString(contactIdIndex);
                }

                // check if this is the last run of current set
                if (previousName.contentEquals(currentName)) {
                    // this is not a last run - do nothing
                } else {
                    // we have completed collecting data
                    if (phoneRawId == null && nameRawId == null) {
                        // Nothing usable was collected for this name, so the group is discarded.
                        resetState(allPhones, allNames);
                        continue;
                    }

                    // Duplicate phone numbers are removed through a set; their order is not kept.
                    HashSet<String> temp = new HashSet<String>();
                    temp.addAll(allPhones);
                    allPhones.clear();
                    allPhones.addAll(temp);

                    differentNames.clear();
                    differentPhones.clear();

                    // Example: phones {1,2}, app rows {2,3} give differentPhones {1} to insert and
                    // differentNames {3} to delete.
                    for (String tmp : allNames) {
                        if (!allPhones.contains(tmp))
                            differentNames.add(tmp);
                    }

                    for (String tmp : allPhones) {
                        if (!allNames.contains(tmp))
                            differentPhones.add(tmp);
                    }

                    // The check runs before this group's operations are queued, so a group's
                    // inserts and their back references never land in separate batches. Example:
                    // 470 queued, 10 new phones, 0 stale rows gives 482 > 480, so the queue is
                    // flushed first.
                    if (differentNames.size() + differentPhones.size() + ops.size() + 2 > 480) {
                        waitIfBlocked();
                        // On failure the loop stops; the queue is already empty, so the final
                        // flush is skipped and the cursor is still closed.
                        if (!applyBatch(ops)) {
                            // error in batch processing
                            break;
                        }
                    }

                    if (differentNames.size() == 0 && differentPhones.size() == 0) {
                        // Everything matches; if the phone raw contact and the app raw contact
                        // still belong to different contacts, a keep-together aggregation
                        // exception is queued to join them.
                        if (phoneRawId != null && nameRawId != null && (!nameContactId.contentEquals(phoneContactId))) {
                            values.clear();
                            values.put(ContactsContract.AggregationExceptions.TYPE,
                                    ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
                            values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                                    phoneRawId);
                            values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                                    nameRawId);

                            ContentProviderOperation.Builder op = ContentProviderOperation
                                    .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                            op.withValues(values);
                            ops.add(op.build());
                        }

                        resetState(allPhones, allNames);

                        continue;
                    }

                    ContentProviderOperation.Builder op = null;
                    // No app row exists for this name, so a new raw contact is created under the
                    // first account of the app's type.
                    if (allNames.size() == 0 && nameRawId == null) {
                        op = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
                        op.withValue(RawContacts.ACCOUNT_NAME, accounts[0].name);
                        op.withValue(RawContacts.ACCOUNT_TYPE, accounts[0].type);

                        ops.add(op.build());
                        // The back references below resolve to the id produced by the insert at
                        // this index within the same batch.
                        int rawContactIndex = ops.size() - 1;

                        // Insert contact display name as well
                        op = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                        op.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactIndex);
                        op.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
                        op.withValue(StructuredName.DISPLAY_NAME, currentName);
                        ops.add(op.build());

                        // One app row per unique number, tied to the new raw contact.
                        for (String aname : allPhones) { // Add unique numbers
                            op = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                            op.withValueBackReference(Phone.RAW_CONTACT_ID, rawContactIndex);
                            op.withValue(Phone.MIMETYPE, mimetype);
                            op.withValue(Phone.DATA2, appName);
                            op.withValue(Phone.DATA3, aname);
                            op.withValue(Phone.DATA1, aname);
                            ops.add(op.build());
                        }
                    } else {
                        // New numbers are attached to the existing app raw contact.
                        for (String aname : differentPhones) {
                            values.clear();
                            values.put(Phone.RAW_CONTACT_ID, nameRawId);
                            values.put(Phone.MIMETYPE, mimetype);
                            values.put(Phone.DATA2, appName);
                            values.put(Phone.DATA3, aname);
                            values.put(Phone.DATA1, aname);
                            op = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                            op.withValues(values);
                            ops.add(op.build());
                        }

                        // need to delete records

                        for (String aname : differentNames) {
                            // Stale rows are matched by number in DATA1 or DATA3 and app name in
                            // DATA2, limited to the app row's contact.
                            op = ContentProviderOperation.newDelete(
                                    Data.CONTENT_URI);
                            op.withSelection("(data1 = ? OR data3 = ?) AND data2 = ? AND contact_id = ?",
                                    new String[]{aname, aname, appName, nameContactId});
                            ops.add(op.build());
                        }

                        // When no phone numbers remain for this name, the own raw contact
                        // nameRawId is removed.
                        if (allPhones.size() == 0) {
                            op = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);
                            op.withSelection(RawContacts._ID + " = ?", new String[]{nameRawId});
                            ops.add(op.build());
                        }
                    }

                    resetState(allPhones, allNames);
                }
            }

            // Flush data
            if (ops.size() > 0) {
                waitIfBlocked();
                applyBatch(ops);
            }

            cursor.close();
        }
    }

    /**
     * Waits until unblock() grants the permit, then consumes it; interrupts are logged and the
     * wait resumes.
     */
    private void awaitUnblock() {
        synchronized (blockLock) {
            while (!released) {
                try {
                    blockLock.wait();
                } catch (InterruptedException e1) {
                    Logger.error("waitOnBlockReleaseSignal", e1);
                }
            }
            released = false;
        }
    }

    /**
     * Blocks the worker until an update is pending and at least syncInterval has passed since
     * lastSyncTime, then adapts the interval. If an update arrived during the previous run, the
     * first wait is skipped.
     */
    private void waitForUpdate() {
        synchronized (updateLock) {
            long timeout = -1;
            boolean faster = false;
            long interval;
            do {
                // wait for an update, or for the rest of the sync interval once one is pending
                if (!this.updatePending || timeout > -1) {
                    // The first wait is unbounded; on later passes updatePending is still true, so
                    // the loop does one wait of at most timeout, ending early if notified.
                    do {
                        try {
                            if (timeout == -1)
                                updateLock.wait();
                            else
                                updateLock.wait(timeout);
                        } catch (InterruptedException e) {
                            Logger.error("waitOnUpdateSignal", e);
                        }
                    } while (!this.updatePending);
                }
                // Example: interval 10 000 and last sync 3 000 ms ago gives timeout 7 000, so the
                // worker waits again and faster becomes true.
                long duration = System.currentTimeMillis() - lastSyncTime;
                interval = syncInterval;
                timeout = interval - duration;
                if (timeout > 0)
                    faster = true;
            } while (!this.cancelled && timeout > 0);
            // Updates that arrived during the wait are merged into this single round.
            this.updatePending = false;

            // double the interval (up to 8 hours) when an update came in early, halve it (down to 10 seconds) otherwise
            if (faster) {
                // In the example above the interval goes from 10 000 to 20 000; if no wait was
                // needed, 20 000 would become 10 000 instead.
                syncInterval = interval * 2;
                if (syncInterval > 28800000)
                    syncInterval = 28800000;
            } else {
                syncInterval = interval / 2;
                if (syncInterval < 10000)
                    syncInterval = 10000;
            }
        }
    }

    @Override
    public void block() {
        Logger.debug("enrich thrd", "Block");
        synchronized (blockLock) {
            // released is cleared so a permit left by an earlier unblock() cannot let a later wait
            // through.
            blocked = true;
            released = false;

        }
    }

    @Override
    public void cancel() {
        Logger.debug("enrich thrd", "Cancel");
        synchronized (updateLock) {
            // updatePending is set as well so the waiter's inner loop, which only exits when an
            // update is pending, can return.
            this.updatePending = true;
            this.cancelled = true;
            updateLock.notifyAll();
        }
        // release a thread that might be blocked
        unblock();
    }

    @Override
    public void start(Context context) {
        // The worker does no enrichment until the first update() call.
        this.context = context;
        this.cancelled = false;
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!cancelled) {
                        waitForUpdate();
                        if (cancelled) {
                            break;
                        }
                        try {
                            Logger.debug("enrich thrd", "Start");
                            enrichContacts();
                            Logger.debug("enrich thrd", "Done");

                            // Only a run that finishes without exception moves lastSyncTime
                            // forward.
                            lastSyncTime = System.currentTimeMillis();
                        } catch (Throwable e) {
                            Logger.error("Exception while enriching contacts", e);
                        }
                    }
                } catch (Throwable e) {
                    Logger.error("Exception while running enriching contacts thread", e);
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void unblock() {
        Logger.debug("enrich thrd", "Unblock");
        synchronized (blockLock) {
            blocked = false;
            released = true;

            // wake up the thread waiting on block
            blockLock.notify();
        }
    }

    @Override
    public void update() {
        Logger.debug("enrich thrd", "Update");
        synchronized (updateLock) {
            // Repeated calls before the worker wakes collapse into one pending update.
            this.updatePending = true;
            // wake up the thread if it was waiting
            updateLock.notify();
        }
    }
}
