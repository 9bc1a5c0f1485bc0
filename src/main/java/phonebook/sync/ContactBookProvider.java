package phonebook.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

/**
 * Reads the device contacts into a ContactBook in the background and keeps the last one. After the
 * first load, a change in the device contacts reads the book again; every finished load is handed
 * to the listener of the last getContactBook call.
 */
public class ContactBookProvider {
    private static ContactBookProvider instance = null;

    /**
     * Null until the first load ends. A reload replaces it only when it finishes, so callers keep
     * getting the old book meanwhile.
     */
    private ContactBook contactBook = null;
    /**
     * While true, startLoad returns at once. A change notice that arrives during a load starts no
     * second load.
     */
    private boolean loading = false;
    private ContactBookListener listener = null;
    private ContentObserver observer = null;

    public static synchronized ContactBookProvider getInstance() {
        if (instance == null) {
            instance = new ContactBookProvider();
        }
        return instance;
    }

    /**
     * Returns the loaded book at once. While none is loaded yet this returns null, starts a load
     * and the listener gets the book when it is read.
     */
    public synchronized ContactBook getContactBook(ContactBookListener listener, Context context) {
        // Only one listener is kept: each call replaces the earlier one, which hears of no further
        // loads.
        this.listener = listener;
        if (contactBook != null) {
            // A book but no observer means the earlier load ran without permission. Once it is
            // granted, a reload registers the observer.
            if (observer == null && ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                // The application context is kept by the thread and the observer, so no screen is
                // held after it closes.
                startLoad(context.getApplicationContext());
            }
            return contactBook;
        }
        startLoad(context.getApplicationContext());
        return null;
    }

    private synchronized void startLoad(final Context context) {
        if (loading) {
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                onLoaded(context, ContactBook.load(context));
            }
        }).start();
    }

    private void onLoaded(final Context context, ContactBook book) {
        ContactBookListener currentListener;
        // The listener is called outside the lock, so other callers are not held up while it runs.
        synchronized (this) {
            contactBook = book;
            loading = false;
            currentListener = listener;
            if (observer == null && ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                // onChange runs on the main thread and only starts a load thread. The observer is
                // registered once and covers every contact below Contacts.CONTENT_URI.
                observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        startLoad(context);
                    }
                };
                context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
            }
        }
        if (currentListener != null) {
            currentListener.onContactBookLoaded(book);
        }
    }
}
