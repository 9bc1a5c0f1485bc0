package data.contacts;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One entry of a contact list: a phone contact, a VoIP-client contact or a recent call, with its
 * numbers and their labels, the avatar and photo once loaded, and the keys the lists search on.
 * Favorites sort before the rest, then names ignoring case.
 */
public class ContactItem implements Comparable<ContactItem> {

    public enum ContactItemType {
        Unknown(0), Phone(1), Voip(2);

        private final int value;

        ContactItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * A value with no matching constant, 7 for example, gives Unknown and does not throw.
         */
        public static ContactItemType fromValue(int value) {
            for (ContactItemType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    /**
     * A number of the contact with its label. normalizedNumber is the form the dialer's digit
     * search compares with.
     */
    public static class ContactEntry {
        public final String number;
        public final String label;
        public final String type;
        public final String normalizedNumber;

        public ContactEntry(String number, String label, String normalizedNumber) {
            this.number = number;
            this.label = label;
            // type holds the label itself, so the two fields are always equal.
            this.type = label;
            this.normalizedNumber = normalizedNumber;
        }
    }

    private String displayName;
    private String searchKey = "";
    private String contactId;
    private ContactItemType type = ContactItemType.Unknown;
    private boolean favorite = false;
    /**
     * Starts true, so unless setSkipNormalization(false) comes first, "+44 20-7946" is stored as
     * "+44207946" and not as "0044207946".
     */
    private boolean skipNormalization = true;
    private final ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
    private Bitmap avatar;
    private Bitmap photo;
    private boolean recentCall = false;
    private String callDate;

    /**
     * A leading "+" becomes "00" and everything but digits is dropped: "+44 20-7946" gives
     * "0044207946". Null gives "".
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return "";
        }
        // trim comes first because "^\\+" only matches at the very start. Without it, " +44" would
        // lose the plus and give "44" instead of "0044".
        return number.trim().replaceFirst("^\\+", "00").replaceAll("[^0-9]", "");
    }

    /**
     * With digitsOnly the filter is brought to the form of normalizeNumber, so a typed "+44" finds
     * numbers stored as "0044...". A filter without digits stays as typed, so it matches no
     * number. Null gives "".
     */
    public static String normalizeFilter(String filter, boolean digitsOnly) {
        if (filter == null) {
            return "";
        }
        // "+4 4" gives "0044". "abc" has no digits, so it stays "abc" and no normalized number can
        // contain it.
        return digitsOnly && !normalizeNumber(filter).isEmpty() ? normalizeNumber(filter) : filter;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return displayName;
    }

    public void setName(String name) {
        this.displayName = name;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getId() {
        return contactId;
    }

    /**
     * setContactId and setImageId write the same field. The later call wins, and getId and
     * getPhotoId both return it.
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /** The contact id the avatar is loaded with. */
    public String getPhotoId() {
        return contactId;
    }

    public void setImageId(String imageId) {
        this.contactId = imageId;
    }

    public ContactItemType getType() {
        return type;
    }

    public void setType(ContactItemType type) {
        this.type = type;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Set before addNumber: numbers added while it is false get the normalizeNumber form, the
     * others just lose their formatting characters.
     */
    public void setSkipNormalization(boolean skipNormalization) {
        this.skipNormalization = skipNormalization;
    }

    public ContactEntry addNumber(String number, String label) {
        String normalized;
        if (number == null) {
            // The entry keeps the null number, so getPhoneNumbers can hold null next to an empty
            // normalized form.
            normalized = "";
        } else if (skipNormalization) {
            normalized = number.replaceAll("[^0-9+]", "");
        } else {
            normalized = normalizeNumber(number);
        }
        ContactEntry entry = new ContactEntry(number, label, normalized);
        entries.add(entry);
        return entry;
    }

    /** Makes number the only number of the item. */
    public void setPhoneNumber(String number) {
        // Clearing first leaves exactly one entry, whose label is "".
        entries.clear();
        addNumber(number, "");
    }

    public void setNumber(String number) {
        setPhoneNumber(number);
    }

    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        for (ContactEntry entry : entries) {
            numbers.add(entry.number);
        }
        return numbers;
    }

    public ArrayList<String> getNumbers() {
        return getPhoneNumbers();
    }

    public ArrayList<ContactEntry> getPhoneEntries() {
        // This is the live list, so changes to it change the item. getEntries gives a new array of
        // the same entries.
        return entries;
    }

    public ContactEntry[] getEntries() {
        return entries.toArray(new ContactEntry[entries.size()]);
    }

    public boolean hasAvatar() {
        return avatar != null;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public boolean hasCachedAvatar() {
        return hasAvatar();
    }

    public Bitmap getCachedAvatar() {
        return getAvatar();
    }

    public void setCachedAvatar(Bitmap avatar) {
        setAvatar(avatar);
    }

    public boolean hasPhoto() {
        return photo != null;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public boolean isRecentCall() {
        return recentCall;
    }

    public void setRecentCall(boolean recentCall) {
        this.recentCall = recentCall;
    }

    /** The formatted date of the last call, for a recent-call item. */
    public void setCallDate(String callDate) {
        this.callDate = callDate;
    }

    public boolean hasLastCall() {
        return callDate != null;
    }

    public String getLastCallText() {
        return callDate;
    }

    @Override
    public int compareTo(ContactItem other) {
        if (favorite != other.favorite) {
            // A favorite always sorts before a non-favorite, whatever the names are.
            return favorite ? -1 : 1;
        }
        if (displayName == null || other.displayName == null) {
            // A null name sorts after any name: null against "Ann" gives 1 - 0 = 1. Two null names
            // give 0.
            return (displayName == null ? 1 : 0) - (other.displayName == null ? 1 : 0);
        }
        return displayName.compareToIgnoreCase(other.displayName);
    }
}
