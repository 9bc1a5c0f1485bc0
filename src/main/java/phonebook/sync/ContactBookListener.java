package phonebook.sync;

/**
 * Told each time the device contacts have been read into a new ContactBook.
 */
public interface ContactBookListener {
    /**
     * The provider calls this on its loading thread, not the main thread.
     */
    void onContactBookLoaded(ContactBook contactBook);
}
