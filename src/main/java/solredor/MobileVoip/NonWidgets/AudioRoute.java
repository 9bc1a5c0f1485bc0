package solredor.MobileVoip.NonWidgets;

import android.media.AudioManager;

import app.audio.AudioFocusManager;
import app.audio.AudioSettings;

/**
 * Switches the audio route between a call and normal use: apply() sets the in-call audio mode
 * before a call is placed, reset() goes back to the normal mode with the speaker off.
 */
public class AudioRoute {
    private static AudioRoute instance;

    public static AudioRoute getInstance() {
        // Created on first use. Every caller gets the same instance.
        if (instance == null) {
            instance = new AudioRoute();
        }
        return instance;
    }

    private AudioRoute() {}

    /**
     * Must run before the call is placed so the call starts in the in-call audio mode.
     */
    public void apply() {
        AudioSettings.getInstance().applyCallAudioMode();
    }

    public void reset() {
        // Normal mode alone does not switch the speaker off, so that is done too.
        AudioFocusManager.getInstance().setAudioMode(AudioManager.MODE_NORMAL, false);
        AudioFocusManager.getInstance().setSpeakerphoneOn(false);
    }
}
