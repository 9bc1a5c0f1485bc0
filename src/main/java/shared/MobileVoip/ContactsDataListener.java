package shared.MobileVoip;

/**
 * Told by the phone data control when its contacts are (again) ready to be read.
 */
public interface ContactsDataListener {
    void onDataReady();
}
