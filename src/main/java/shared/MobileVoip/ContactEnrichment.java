package shared.MobileVoip;

import android.content.Context;

/**
 * A background worker that keeps the app's own contact data in step with the address book.
 * block and unblock pause it (e.g. during a call), update asks for a new pass, cancel ends it.
 */
public interface ContactEnrichment {
    void start(Context context);

    void update();

    void block();

    void unblock();

    void cancel();
}
