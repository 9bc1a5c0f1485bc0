// Stands in for Google Play services' SMS retriever service (part of the Play services app, which
// this host lacks). The app's real SmsRetriever client asks it to listen for one verification SMS;
// the shadow takes that request in place of the call to the Play services app. An SMS that reaches
// the phone while it listens is handed to the app as Play services does: once, by the
// SMS_RETRIEVED broadcast with a success status and the message text.
package host;

import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** The client class SmsRetriever.getClient(Context) returns (play-services-auth-api-phone). */
@Implements(className = "com.google.android.gms.internal.auth-api-phone.zzj", isInAndroidSdk = false)
public class ShadowSmsRetrieverClient
{
    private static boolean listening;

    @Resetter
    public static void reset()
    {
        listening = false;
    }

    @Implementation
    protected Task<Void> startSmsRetriever()
    {
        listening = true;
        return Tasks.forResult(null);
    }

    /** Whether a started retriever waits for an SMS. */
    public static boolean isListening()
    {
        return listening;
    }

    /**
     * An SMS reaches the phone. While the retriever listens, it goes to the app; returns whether
     * it did.
     */
    public static boolean receiveSms(String text)
    {
        // Takes any text and never times out; Play services needs the app's hash in it and stops
        // after five minutes.
        if (!listening)
        {
            return false;
        }
        listening = false;
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        return true;
    }
}
