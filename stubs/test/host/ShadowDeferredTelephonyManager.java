// Stands in for the device's telephony registry in one point: a phone-state listener hears the
// current state after listen() has returned, on the main looper, as on a device (the registry
// calls back through the listener's handler). Robolectric calls it inside listen(), so a listener
// registered while its owner is being set up (AppCommunicationControl registers in its
// constructor, before initialize() gives it what the callback uses) failed and stayed
// unregistered: the end of the SIM-verification and local-access calls was never heard.
package host;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowDeferredTelephonyManager extends ShadowTelephonyManager
{
    @Resetter
    public static void reset()
    {
        ShadowTelephonyManager.reset();
    }

    @Override
    protected void initListener(final PhoneStateListener listener, final int flags)
    {
        // Always runs on the main looper; a device calls back on the listener's own looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                ShadowDeferredTelephonyManager.super.initListener(listener, flags);
            }
        });
    }
}
