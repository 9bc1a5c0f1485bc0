package phonebook.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The device's phone numbers with their contact names, one entry per number, as read at one
 * moment. Each number is given as a tel: URI.
 */
public class ContactBook {
    /**
     * uris and names are parallel lists: index i of each is one entry. load always adds to both
     * together, so they keep the same length.
     */
    private final ArrayList<String> uris = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    /**
     * Reads every phone number of the device contacts, sorted by name. Without the READ_CONTACTS
     * permission the book is empty.
     */
    static ContactBook load(Context context) {
        ContactBook book = new ContactBook();
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return book;
        }
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    // A row without a number is dropped. A missing name becomes "", so names never
                    // holds null.
                    if (number != null && !number.isEmpty()) {
                        book.uris.add("tel:" + number);
                        book.names.add(name == null ? "" : name);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return book;
    }

    /**
     * Appends the URI and the name of every entry to the two lists, at the same positions, and
     * returns the number of entries.
     */
    public int fillContacts(ArrayList<String> uriList, ArrayList<String> nameList) {
        // Appends without clearing. The returned count is this book's entries, not the size of the
        // lists passed in.
        uriList.addAll(uris);
        nameList.addAll(names);
        return uris.size();
    }
}
