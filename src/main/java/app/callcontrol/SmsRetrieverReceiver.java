package app.callcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import shared.MobileVoip.MobileApplication;

/**
 * Takes the verification SMS that Play services' SMS retriever hands over once
 * AppUserControl.startSmsRetriever has started it, and passes its text to
 * AppUserControl.onSmsReceived, which reads the code with the engine's expression and validates
 * it. A retriever that timed out brings no text.
 */
public class SmsRetrieverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Any other action, or an intent without extras, is ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) && extras != null) {
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            // Any status other than SUCCESS, a timeout included, passes nothing on.
            if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                // The message text reaches onSmsReceived unchanged; reading the code from it
                // happens there.
                MobileApplication.instance.userAccountHandler.onSmsReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
            }
        }
    }
}
