package app.audio;

import android.media.AudioManager;
import android.os.Build;

/**
 * The built-in audio defaults of this device. AudioSettings lets a value stored in configStorage
 * replace each of them.
 */
public class AudioConfig {

    private static AudioConfig instance = null;

    public static AudioConfig getInstance() {
        if (instance == null) {
            instance = new AudioConfig();
        }
        return instance;
    }

    private AudioConfig() {
    }

    /**
     * Samsung devices need the special audio manager fix before the call mode is set.
     */
    public static boolean useSamsungAudioManagerFix() {
        // Calling equalsIgnoreCase on the literal gives false rather than an exception if
        // MANUFACTURER is null; case is ignored.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public int getRingingAudioManagerMode() {
        return AudioManager.MODE_RINGTONE;
    }

    public int getCallAudioManagerMode() {
        return AudioManager.MODE_IN_COMMUNICATION;
    }

    public int getMicrophoneGainPercentage() {
        return 100;
    }

    public int getSpeakerVolumePercentage() {
        return 100;
    }

    /**
     * A stored value can replace this; AudioFocusManager then treats any nonzero mode as echo
     * canceller on.
     */
    public int getEchoCancellerMode() {
        return 1;
    }

    public boolean isSixteenKhzMicrophone() {
        return false;
    }

    public boolean isBoostMicrophoneVolume() {
        return false;
    }

    public boolean isBoostSpeakerVolume() {
        return false;
    }

    public boolean isSrtpEnabled() {
        return false;
    }

    public int getMaxAudioMethodSwitches() {
        // The maximum number of audio method switches.
        return 1;
    }

    /**
     * 0 is the Java audio method (AudioRecord and AudioTrack), 1 is OpenSL ES.
     */
    public int getPreferredAudioMethod() {
        return 0;
    }

    /**
     * 1 when the named proximity sensor reports near and far the other way round; no sensor is
     * known to do so.
     */
    public int getInvertProximitySensorValues(String sensorName) {
        return 0;
    }

    public boolean isOverruleVolumeControl() {
        return false;
    }

    /**
     * true makes the default focus request AUDIOFOCUS_GAIN_TRANSIENT; false makes it 0, which
     * skips the request unless a stored setting replaces it.
     */
    public boolean isRequestAudioFocus() {
        return true;
    }
}
