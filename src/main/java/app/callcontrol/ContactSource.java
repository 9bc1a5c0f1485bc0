package app.callcontrol;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * The VoIP-client contacts the engine hands over one at a time (IUserAccountVoipClientContact),
 * kept until the user logs off. Registered listeners hear of every change. The nested types also
 * carry the avatar lookups of the phone data control.
 */
public class ContactSource {

    /** Told when the list of records changes. */
    public interface ContactSourceListener {
        void onContactSourceChanged(ContactSource theSource);
    }

    /** Receives the avatars AvatarLoader found for a number. */
    public interface ContactSourceObserver {
        void onAvatarLoaded(AvatarRequest theRequest, Avatar[] theAvatars);
    }

    /** A phone contact found for a number: its name and id, thumbnail and full-size photo. */
    public static class Avatar {
        public String name;
        public String contactId;
        public Bitmap smallAvatar;
        public Bitmap largeAvatar;
    }

    /** The number an avatar lookup was made for. */
    public static class AvatarRequest {
        private final String number;

        public AvatarRequest(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /** One VoIP-client contact. The name parts are never null. */
    public static class ContactRecord {
        public String firstName;
        public String middleName;
        public String lastName;
        public ContactPhone[] phones;

        public static class ContactPhone {
            /** The kind of number; the engine sends it as the ordinal. */
            public enum Type {
                Unspecified, Home, Mobile, Work, Other;

                static Type fromId(int id) {
                    Type[] types = values();
                    // Negative or too large ids give Unspecified. The ids follow the declaration
                    // order, so reordering the constants changes what each id means.
                    return (id >= 0 && id < types.length) ? types[id] : Unspecified;
                }
            }

            public String number;
            public Type type;
        }

        /** "First Middle Last", the middle name only when there is one. */
        public String getDisplayName() {
            // This relies on middleName not being null, which onVoipClientContact ensures.
            if (middleName.isEmpty()) {
                // An empty first or last name leaves a stray space, e.g. " Lee".
                return firstName + " " + lastName;
            }
            return firstName + " " + middleName + " " + lastName;
        }

        /** The name as keypad digits, so the dialer finds "Ann" by 266. */
        public String getSearchKey() {
            // Letters become keypad digits and other characters stay. The filter then drops the
            // space, so "Ann Lee" gives "266 533" and then "266533".
            String digits = PhoneNumberUtils.convertKeypadLettersToDigits(getDisplayName());
            return digits == null ? "" : digits.replaceAll("[^0-9]", "");
        }
    }

    private final ArrayList<ContactRecord> records = new ArrayList<ContactRecord>();
    private final ArrayList<ContactSourceListener> listeners = new ArrayList<ContactSourceListener>();

    public synchronized ContactRecord[] getRecords() {
        // The method returns a copy, so callers can iterate while new contacts are added.
        return records.toArray(new ContactRecord[records.size()]);
    }

    public synchronized void registerListener(ContactSourceListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(ContactSourceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds one contact sent by the engine. iNumberCount numbers are read from the parallel number
     * and type arrays. The profile image URL and e-mail address are not kept.
     */
    public void onVoipClientContact(String sFirstName, String sLastName, String sProfileImageUrl, String sEmailAddress,
                                    int iNumberCount, String[] arrNumber, int[] arrNumberType) {
        ContactRecord record = new ContactRecord();
        record.firstName = sFirstName == null ? "" : sFirstName;
        record.middleName = "";
        record.lastName = sLastName == null ? "" : sLastName;
        // iNumberCount must not exceed the length of either array. Zero gives a contact without
        // numbers.
        record.phones = new ContactRecord.ContactPhone[iNumberCount];
        for (int i = 0; i < iNumberCount; i++) {
            ContactRecord.ContactPhone phone = new ContactRecord.ContactPhone();
            phone.number = arrNumber[i];
            phone.type = ContactRecord.ContactPhone.Type.fromId(arrNumberType[i]);
            record.phones[i] = phone;
        }
        // Only the add needs the lock, because the record is not shared before it.
        synchronized (this) {
            // The same contact sent twice is kept twice, since nothing here merges duplicates.
            records.add(record);
        }
        notifyChanged();
    }

    /** Drops every record, e.g. when the user is logged off. */
    public void clear() {
        synchronized (this) {
            records.clear();
        }
        notifyChanged();
    }

    private void notifyChanged() {
        // Listeners run on a snapshot taken outside the lock. A callback may register, unregister
        // or call getRecords without blocking. A listener added meanwhile is only told of the next
        // change.
        ContactSourceListener[] current;
        synchronized (this) {
            current = listeners.toArray(new ContactSourceListener[listeners.size()]);
        }
        // Listeners are called on the thread that made the change.
        for (ContactSourceListener listener : current) {
            listener.onContactSourceChanged(this);
        }
    }
}
