package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import shared.MobileVoip.MobileApplication;

/**
 * Access to the phone's contacts: the column names of the phone data rows, type labels, contact
 * photos and the contacts observer. The one instance is a PhoneContactsSource.
 */
public abstract class AvatarProvider {
    private static AvatarProvider instance;

    /**
     * Always a PhoneContactsSource, created on first use.
     */
    public static AvatarProvider getInstance() {
        if (instance == null) {
            instance = new PhoneContactsSource();
        }
        return instance;
    }

    public abstract String getPhoneTypeLabel(int phoneType, Context context);

    public abstract Uri getContentUri();

    public abstract Bitmap getContactPhoto(String idStr);

    public abstract Bitmap getScaledContactPhoto(String idStr);

    public abstract void registerContactObserver(ContentObserver contentObserver);

    public abstract void setContentContext(Context contentContext);

    public abstract String getStarredColumn();

    public abstract String getContactIdColumn();

    public abstract String getDisplayNameColumn();

    public abstract String getData1Column();

    public abstract String getData2Column();

    public abstract String getData3Column();

    public abstract boolean isPrimaryType(int type);

    /**
     * The contact query is ordered by display name, so rows of one contact are grouped by its id.
     */
    public boolean isSortByName() {
        return true;
    }

    /**
     * Photo of the contact that owns this number, or null when no contact has it.
     */
    public Bitmap getAvatar(String number) {
        // Uri.encode escapes characters such as '+' and '#' so the number stays one path segment.
        // PhoneLookup matches it against stored numbers in the contacts provider's own way.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String contactId = null;
        Cursor cursor = MobileApplication.instance.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
        if (cursor != null) {
            try {
                // When several contacts share the number, only the first row's contact is used.
                if (cursor.moveToFirst()) {
                    contactId = cursor.getString(0);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading fails.
                cursor.close();
            }
        }

        // No contact, or a null cursor, gives null without loading any photo.
        return contactId != null ? getContactPhoto(contactId) : null;
    }
}
