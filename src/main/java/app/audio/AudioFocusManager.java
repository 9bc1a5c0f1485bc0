package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.core.log.Logger;

import shared.MobileVoip.MobileApplication;

/**
 * Holds the device's AudioManager for calls: audio focus, audio mode, speakerphone and the stream
 * the speaker plays on.
 */
public class AudioFocusManager {

    /**
     * The output route a question is asked for.
     */
    public enum Route {
        SPEAKER
    }

    private static AudioFocusManager instance = null;

    private AudioManager audioManager = null;

    /**
     * The stream the speaker plays on, set once its AudioTrack exists.
     */
    private int streamType = AudioManager.STREAM_VOICE_CALL;

    /**
     * Only logs the change; losing focus does not pause or duck the call here.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.info("AUDIOFOCUS", "[" + AudioFocusManager.class.getName() + "] > onAudioFocusChange() -> " + focusChange);
        }
    };

    public static AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    private AudioFocusManager() {
    }

    private AudioManager getAudioManager() {
        // Looked up only on first use, so MobileApplication.instance must be set before any method
        // here needs the AudioManager.
        if (audioManager == null) {
            audioManager = (AudioManager) MobileApplication.instance.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Puts the audio manager into the in-call mode with the speaker off.
     */
    public void setupAudioManager() {
        AudioSettings.getInstance().applyCallAudioMode();
    }

    /**
     * Asks for transient focus on the stream, unless the "RequestAudioFocus" setting is 0 (no
     * request), in which case focus counts as granted.
     */
    public int requestAudioFocus(int streamType) {
        // The config default goes through AudioSettings, so a stored value replaces it.
        int preferredFocus = AudioConfig.getInstance().isRequestAudioFocus() ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : 0;
        int focusMode = AudioSettings.getInstance().getAudioFocusMode(preferredFocus);
        if (focusMode == 0) {
            // Callers get the same value as a real grant and cannot tell that no request was made.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        int result = getAudioManager().requestAudioFocus(focusListener, streamType, focusMode);
        Logger.info("AUDIOFOCUS", "[" + AudioFocusManager.class.getName() + "] > requestAudioFocus() stream: " + streamType + ", mode: " + focusMode + " -> " + result);
        return result;
    }

    public void abandonAudioFocus() {
        // The same listener object used in requestAudioFocus must be passed, as AudioManager
        // matches the request by it.
        getAudioManager().abandonAudioFocus(focusListener);
    }

    public void setActiveStream(int streamType) {
        // Also decides which stream setVolume adjusts.
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }

    /**
     * Sets the mode when it differs from the current one, or always when forced.
     */
    public void setAudioMode(int mode, boolean force) {
        AudioManager manager = getAudioManager();
        // An unchanged mode is not set again unless force is given.
        if (force || manager.getMode() != mode) {
            manager.setMode(mode);
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        getAudioManager().setSpeakerphoneOn(on);
    }

    /**
     * Switches the Bluetooth SCO route on or off.
     */
    public void setAudioRouteFlag(boolean on) {
        // setBluetoothScoOn only sets the routing flag; it does not start an SCO connection.
        getAudioManager().setBluetoothScoOn(on);
    }

    /**
     * Samsung devices only route call audio correctly after passing through MODE_IN_CALL.
     */
    public void applySamsungFix() {
        // Sets MODE_IN_CALL unconditionally, so it must run before the call mode is set.
        getAudioManager().setMode(AudioManager.MODE_IN_CALL);
    }

    public boolean isEchoCancelerEnabled() {
        return AudioSettings.getInstance().getEchoCancellerMode() != 0;
    }

    /**
     * Upsampling to the speaker is possible when the stream's native output rate reaches the
     * sample rate.
     */
    public boolean isUpsamplingEnabled(int sampleRate, Route route, int streamType) {
        // E.g. an 8000 Hz rate on a stream with a native rate of 48000 Hz gives true; a null route
        // gives false.
        return route == Route.SPEAKER && AudioTrack.getNativeOutputSampleRate(streamType) >= sampleRate;
    }

    /**
     * Sets the volume index of the stream the speaker plays on.
     */
    public void setVolume(int volume) {
        // Flags 0: no volume UI is shown and no sound is played. The valid index range depends on
        // the stream.
        getAudioManager().setStreamVolume(streamType, volume, 0);
    }

    public boolean isHeadsetConnected() {
        // isWiredHeadsetOn reports wired headsets only, not Bluetooth ones.
        return getAudioManager().isWiredHeadsetOn();
    }
}
