/*
 * Supplies phone contacts from the Android contacts provider to the AvatarProvider contract: the
 * content URI and column names for queries, phone type labels, photos and change observation. It
 * keeps two contexts. contentContext is set through setContentContext and used for the thumbnail
 * photo and observer registration, while the static appContext is set by getPhoneTypeLabel and
 * used for the display-photo stream. getContactPhoto and getScaledContactPhoto therefore each rely
 * on a different call having run first.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.SmartVoip.R;

import java.io.IOException;
import java.io.InputStream;

public class PhoneContactsSource extends AvatarProvider {
    /**
     * Static, and set only by getPhoneTypeLabel. Until that has run, openContactPhotoStream
     * returns null.
     */
    private static Context appContext;
    /**
     * Set by setContentContext; getContactPhoto and registerContactObserver read it.
     */
    private Context contentContext;

    /**
     * Returns null when the contact has no photo stream; the stream is closed in finally even if
     * decoding throws.
     */
    private Bitmap loadContactPhoto(ContentResolver cr, long id) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        Uri contactUri = ContentUris.withAppendedId(uri, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);

        if (input == null) {
            return null;
        }

        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the contact's full display photo; returns null when appContext is unset, no descriptor
     * is returned or opening fails with IOException. The caller must close the returned stream.
     */
    private InputStream openContactPhotoStream(long contactId) {
        if (Build.VERSION.SDK_INT >= 5) {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(uri, contactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            AssetFileDescriptor fd = null;

            try {
                if (appContext != null) {
                    fd = appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");

                    if (fd != null)
                        return fd.createInputStream();
                }
            } catch (IOException e) {
                return null;
            }
        }

        return null;
    }

    @Override
    public String getPhoneTypeLabel(int phoneType, Context context) {
        // Storing the context first also lets later openContactPhotoStream calls work.
        appContext = context;

        try {
            return CommonDataKinds.Phone.getTypeLabel(appContext.getResources(), phoneType, "").toString();
        } catch (Throwable t) {
            CLock.getInstance().myLock();
            try {
                TraceLog.trace(this, "%s", t);
            } finally {
                CLock.getInstance().myUnlock();
            }
            Logger.exception("MobileVoip", "", t);

            return appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }
    }

    @Override
    public Uri getContentUri() {
        return CommonDataKinds.Phone.CONTENT_URI;
    }

    @Override
    public Bitmap getContactPhoto(String idStr) {
        if (idStr != null && !idStr.isEmpty()) {
            try {
                // A non-numeric id or an unset contentContext throws inside the try and ends in
                // null after logging.
                long id = Long.parseLong(idStr);
                return loadContactPhoto(contentContext.getContentResolver(), id);
            } catch (Throwable t) {
                Logger.exception("mobilevoip", "", t);
            }
        }

        return null;
    }

    @Override
    public Bitmap getScaledContactPhoto(String idStr) {
        Bitmap bitmap = null;

        try {
            InputStream inputStream = this.openContactPhotoStream(Long.valueOf(idStr));

            if (inputStream != null) {
                Bitmap b = BitmapFactory.decodeStream(inputStream);
                bitmap = Bitmap.createScaledBitmap(b, 256, 256, false);
            }

            inputStream.close();
        } catch (Exception e) {
        }

        return bitmap;
    }

    @Override
    public void registerContactObserver(ContentObserver contentObserver) {
        boolean granted;

        // Below Android M, permissions are granted at install, so registration goes ahead; from M
        // on it needs contentContext and a granted READ_CONTACTS permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            granted = true;
        } else if (contentContext != null && androidx.core.content.ContextCompat.checkSelfPermission(contentContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
            Logger.error("PERMISSION", "[" + PhoneContactsSource.class.getName() + "] " + "registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
        } else {
            granted = false;
        }

        // notifyForDescendants is true, so changes under any RawContacts sub-URI also reach the
        // observer.
        if (granted)
            this.contentContext.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, contentObserver);
    }

    @Override
    public void setContentContext(Context contentContext) {
        this.contentContext = contentContext;
    }

    /**
     * The column getters return ContactsContract.Data names used for queries against
     * getContentUri.
     */
    @Override
    public String getStarredColumn() {
        return Data.STARRED;
    }

    @Override
    public String getContactIdColumn() {
        return Data.CONTACT_ID;
    }

    @Override
    public String getDisplayNameColumn() {
        return Data.DISPLAY_NAME;
    }

    @Override
    public String getData1Column() {
        return Data.DATA1;
    }

    @Override
    public String getData2Column() {
        return Data.DATA2;
    }

    @Override
    public String getData3Column() {
        return Data.DATA3;
    }

    /**
     * Only type 0 counts as primary.
     */
    @Override
    public boolean isPrimaryType(int type) {
        return type == 0;
    }
}
