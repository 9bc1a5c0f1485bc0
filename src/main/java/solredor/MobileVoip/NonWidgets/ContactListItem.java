package solredor.MobileVoip.NonWidgets;

/**
 * One phone number of a contact with its label, as listed on the contact details screen.
 */
public class ContactListItem implements Comparable<ContactListItem> {
    public String number;
    public String label;

    public ContactListItem(String number, String label) {
        this.number = number;
        this.label = label;
    }

    /**
     * Orders by label, then by number.
     */
    @Override
    public int compareTo(ContactListItem other) {
        // A null label or number throws NullPointerException. For example, ("Home", "123") sorts
        // before ("Work", "0").
        int result = label.compareTo(other.label);
        if (result == 0) {
            result = number.compareTo(other.number);
        }
        return result;
    }
}
