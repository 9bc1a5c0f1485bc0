/*
 * Each loadAvatar call queues one job on a single worker thread, so lookups run one after another
 * and never block the caller. The job runs findAvatars, which queries PhoneLookup for the number
 * and decodes both photos of every match, then passes the array with a new AvatarRequest to the
 * observer on that thread. A failure is logged, and the avatars gathered before it are still
 * delivered.
 */
package shared.MobileVoip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import app.callcontrol.ContactSource.Avatar;
import app.callcontrol.ContactSource.AvatarRequest;
import app.callcontrol.ContactSource.ContactSourceObserver;
import app.core.log.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Looks up the phone contacts of a number (name, id, thumbnail and full-size photo), one request
 * at a time on a worker thread, and hands them to the observer from there. A number without a
 * contact gives an empty array.
 */
public class AvatarLoader {
    public static final AvatarLoader instance = new AvatarLoader();

    /**
     * The single daemon thread lets only one query run at a time and does not hold up JVM exit
     * while lookups are queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AvatarLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void loadAvatar(final ContactSourceObserver observer, final String number) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                observer.onAvatarLoaded(new AvatarRequest(number), findAvatars(number));
            }
        });
    }

    private Avatar[] findAvatars(String number) {
        ArrayList<Avatar> avatars = new ArrayList<Avatar>();
        if (number == null || number.isEmpty()) {
            return new Avatar[0];
        }
        ContentResolver resolver = MobileApplication.instance.getContentResolver();
        Cursor cursor = null;
        try {
            // The number is URI-encoded so that characters such as + or # stay inside the path
            // segment that PhoneLookup filters on.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Avatar avatar = new Avatar();
                avatar.contactId = cursor.getString(0);
                avatar.name = cursor.getString(1);
                // Column 0 (_ID) is read twice: as text for contactId and as a long to build the
                // Contacts URI that the photo streams are opened from.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                avatar.smallAvatar = decode(ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri));
                // The true flag asks for the high-resolution display photo and falls back to the
                // thumbnail; with neither, the stream is null and so is the bitmap.
                avatar.largeAvatar = decode(ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, true));
                avatars.add(avatar);
            }
        } catch (Exception ex) {
            Logger.error("AVATAR", "findAvatars failed", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return avatars.toArray(new Avatar[avatars.size()]);
    }

    private Bitmap decode(InputStream input) {
        return input == null ? null : BitmapFactory.decodeStream(input);
    }
}
