// Stands in for the device's contacts provider (ContactsContract, authority "com.android.contacts")
// and call-log provider (CallLog.Calls, authority "call_log"), which the host (Robolectric) lacks.
// It keeps plain tables in an in-memory SQLite database and serves only the rows a run or a test
// puts in: contacts with their phone numbers (Contacts, RawContacts, Data, CommonDataKinds.Phone,
// PhoneLookup.CONTENT_FILTER_URI, a contact's thumbnail under Contacts/#/photo) and the calls of
// CallLog.Calls (query, insert, update, delete). Selections and sort orders go to SQLite as given.
// Changes are announced with notifyChange as the device's providers do.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.List;

import org.robolectric.Robolectric;

public class DeviceContactsProvider extends ContentProvider
{
    /** The view the Data and Phone URIs read: each data row with its raw contact and contact. */
    private static final String DATA_VIEW = "(SELECT data.*, raw_contacts.contact_id AS contact_id,"
            + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
            + " contacts.display_name AS display_name, contacts.starred AS starred, contacts.photo_id AS photo_id,"
            + " data.data1 AS number, data.data2 AS type, data.data3 AS label"
            + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
            + " JOIN contacts ON raw_contacts.contact_id = contacts._id)";

    private SQLiteDatabase db;

    /** Creates one provider and registers it for both authorities; it starts empty. */
    public static DeviceContactsProvider register()
    {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY;
        return Robolectric.buildContentProvider(DeviceContactsProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " starred INTEGER NOT NULL DEFAULT 0, photo_id INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++)
        {
            columns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, is_primary INTEGER NOT NULL DEFAULT 0" + columns + ")");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER NOT NULL DEFAULT 0, type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
                + " new INTEGER NOT NULL DEFAULT 1, is_read INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    /**
     * Puts in a contact with one raw contact, its name and a mobile number row per number.
     * Returns the contact id.
     */
    public long addContact(String displayName, boolean starred, String... numbers)
    {
        ContentValues values = new ContentValues();
        values.put("display_name", displayName);
        values.put("starred", starred ? 1 : 0);
        long contactId = db.insert("contacts", null, values);
        values.clear();
        values.put("contact_id", contactId);
        long rawId = db.insert("raw_contacts", null, values);
        values.clear();
        values.put("raw_contact_id", rawId);
        values.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        values.put("data1", displayName);
        db.insert("data", null, values);
        for (String number : numbers)
        {
            values.clear();
            values.put("raw_contact_id", rawId);
            values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            values.put("data1", number);
            values.put("data2", Phone.TYPE_MOBILE);
            db.insert("data", null, values);
        }
        contactsChanged();
        return contactId;
    }

    /** Gives a contact a thumbnail photo (the encoded image, e.g. a PNG). */
    public void setPhoto(long contactId, byte[] image)
    {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactOf(contactId));
        values.put("mimetype", Photo.CONTENT_ITEM_TYPE);
        values.put("data15", image);
        long photoId = db.insert("data", null, values);
        db.execSQL("UPDATE contacts SET photo_id = ? WHERE _id = ?", new Object[]{photoId, contactId});
        contactsChanged();
    }

    /** Puts in a call of the call log (type: CallLog.Calls.INCOMING_TYPE, ...). Returns its id. */
    public long addCall(String number, String cachedName, int type, long dateMillis, long durationSeconds)
    {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, cachedName);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, dateMillis);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        return ContentUris.parseId(insert(CallLog.Calls.CONTENT_URI, values));
    }

    /** The numbers of the calls now in the call log, newest first. */
    public String[] callNumbers()
    {
        Cursor cursor = db.rawQuery("SELECT number FROM calls ORDER BY date DESC", null);
        try
        {
            String[] numbers = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++)
            {
                numbers[i] = cursor.getString(0);
            }
            return numbers;
        }
        finally
        {
            cursor.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if (CallLog.AUTHORITY.equals(uri.getAuthority()))
        {
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if (first.equals("phone_lookup") && path.size() > 1)
        {
            return lookup(path.get(1), projection);
        }
        if (first.equals("contacts") && path.size() == 3 && path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY))
        {
            return db.query(DATA_VIEW, projection, "_id = (SELECT photo_id FROM contacts WHERE _id = ?)",
                    new String[]{path.get(1)}, null, null, null);
        }
        if (first.equals("contacts"))
        {
            return db.query("contacts", projection, where(selection, uri, 1), selectionArgs, null, null, sortOrder);
        }
        if (first.equals("raw_contacts"))
        {
            return db.query("raw_contacts", projection, where(selection, uri, 1), selectionArgs, null, null, sortOrder);
        }
        if (first.equals("data") && path.size() > 1 && path.get(1).equals("phones"))
        {
            String phones = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
            return db.query(DATA_VIEW, projection, selection == null ? phones : phones + " AND (" + selection + ")",
                    selectionArgs, null, null, sortOrder);
        }
        if (first.equals("data"))
        {
            return db.query(DATA_VIEW, projection, where(selection, uri, 1), selectionArgs, null, null, sortOrder);
        }
        return null;
    }

    /** The contacts with a number equal to the one asked for, as the device compares numbers. */
    private Cursor lookup(String number, String[] projection)
    {
        // With no projection the result here has only _ID, DISPLAY_NAME and NUMBER, whereas the
        // device's provider returns all PhoneLookup columns for a null projection.
        if (projection == null)
        {
            projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER};
        }
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = db.query(DATA_VIEW, null, "mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, null);
        try
        {
            while (phones.moveToNext())
            {
                if (!PhoneNumberUtils.compare(number, phones.getString(phones.getColumnIndex("number"))))
                {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                {
                    String column = projection[i].equals(ContactsContract.PhoneLookup._ID) ? "contact_id" : projection[i];
                    int index = phones.getColumnIndex(column);
                    row[i] = index < 0 ? null : phones.getString(index);
                }
                result.addRow(row);
            }
        }
        finally
        {
            phones.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Rows can be inserted straight into the contacts table here, whereas the device's
        // provider refuses inserts on the Contacts URI because it creates contacts only by
        // aggregating raw contacts.
        String table = table(uri);
        if (table == null)
        {
            return null;
        }
        // A raw contact inserted without a contact_id always gets a new, empty contact of its own
        // here, whereas the device's provider aggregates raw contacts and may join one to an
        // existing contact that it matches.
        if (table.equals("raw_contacts") && !values.containsKey("contact_id"))
        {
            values = new ContentValues(values);
            values.put("contact_id", db.insert("contacts", null, new ContentValues()));
        }
        long id = db.insert(table, null, values);
        // Only the DISPLAY_NAME of a StructuredName row is copied to the contact here, whereas the
        // device's provider also builds the display name from the name's parts when none is given.
        if (table.equals("data") && StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
        {
            db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                    new Object[]{values.getAsString(StructuredName.DISPLAY_NAME), values.getAsString("raw_contact_id")});
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        String table = table(uri);
        int count = table == null ? 0 : db.update(table, values, where(selection, uri, 1), selectionArgs);
        if (count > 0)
        {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        String table = table(uri);
        if (table == null)
        {
            return 0;
        }
        String where = where(selection, uri, 1);
        if (table.equals("data") && where != null)
        {
            // The data view's columns (contact_id, ...) may be in the selection.
            where = "_id IN (SELECT _id FROM " + DATA_VIEW + " WHERE " + where + ")";
        }
        // Raw contacts and their data rows are removed outright here, and their contact row stays.
        // For a caller that is not a sync adapter, the device's provider only marks the raw
        // contact as deleted in its deleted column.
        if (table.equals("raw_contacts"))
        {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where) + ")",
                    selectionArgs);
        }
        int count = db.delete(table, where, selectionArgs);
        if (count > 0)
        {
            changed(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        // This always returns null, whereas the device's contacts and call-log providers return a
        // MIME type for each URI they serve.
        return null;
    }

    /** The table a URI writes to, or null for one this stand-in does not keep. */
    private static String table(Uri uri)
    {
        if (CallLog.AUTHORITY.equals(uri.getAuthority()))
        {
            return "calls";
        }
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        return first.equals("contacts") || first.equals("raw_contacts") || first.equals("data") ? first : null;
    }

    /** The selection, narrowed to the row whose id is the URI's path segment at idIndex, if any. */
    private static String where(String selection, Uri uri, int idIndex)
    {
        List<String> path = uri.getPathSegments();
        if (path.size() <= idIndex || !path.get(idIndex).matches("\\d+"))
        {
            return selection;
        }
        String byId = "_id = " + path.get(idIndex);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    private long rawContactOf(long contactId)
    {
        Cursor cursor = db.rawQuery("SELECT _id FROM raw_contacts WHERE contact_id = ?", new String[]{String.valueOf(contactId)});
        try
        {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
        finally
        {
            cursor.close();
        }
    }

    private void changed(Uri uri)
    {
        if (CallLog.AUTHORITY.equals(uri.getAuthority()))
        {
            getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        }
        else
        {
            contactsChanged();
        }
    }

    private void contactsChanged()
    {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
    }
}
