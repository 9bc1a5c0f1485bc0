/*
 * Watches the system settings and tells one listener when the volume of a given audio stream
 * changes. start() replaces any earlier observer and stop() unregisters it. The observer runs on
 * the main thread and compares the stream's volume with the last value it saw, so changes to other
 * settings are not reported.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Follows the volume of the call's audio stream while the call screen is shown and tells the
 * listener each time it changes (for example through the volume keys).
 */
public class CallAudioRouter {

    public interface VolumeListener {
        void onVolumeChanged(int audioStreamType, int volumeValue);
    }

    private Context context;
    private AudioManager audioManager;
    private ContentObserver volumeObserver = null;

    public CallAudioRouter(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(final int audioStreamType, final VolumeListener listener) {
        // Stopping first keeps an earlier observer from staying registered and reporting each
        // change twice.
        stop();

        volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // Starts from the volume at start time, so only an actual change reaches the listener.
            private int lastVolume = audioManager.getStreamVolume(audioStreamType);

            @Override
            public void onChange(boolean selfChange) {
                int volume = audioManager.getStreamVolume(audioStreamType);
                if (volume != lastVolume) {
                    lastVolume = volume;
                    listener.onVolumeChanged(audioStreamType, volume);
                }
            }
        };
        // With descendants watched, any change under Settings.System triggers onChange, and the
        // volume check filters out the rest.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    public void stop() {
        if (volumeObserver != null) {
            context.getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
    }
}
