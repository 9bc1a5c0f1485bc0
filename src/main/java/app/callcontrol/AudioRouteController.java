package app.callcontrol;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import app.audio.AudioFocusManager;
import app.audio.AudioSettings;

/**
 * The call audio around the engine's own media: the in-call audio mode while a call runs, and the
 * local tones (busy, end, error, ringback) and the ringtone.
 */
public class AudioRouteController {

    private final Context context;
    private ToneGenerator toneGenerator = null;
    private Ringtone ringtone = null;
    private boolean busyToneOn = false;

    public AudioRouteController(Context context) {
        this.context = context;
    }

    /**
     * Puts the audio manager into the in-call mode when a call or session starts.
     */
    public void startAudio() {
        AudioSettings.getInstance().applyCallAudioMode();
    }

    /**
     * Gives the call audio back: the disruption tone stops, focus is abandoned and the normal
     * mode is restored. A one-shot tone that is playing runs out.
     */
    public void stopAudio() {
        setPlayBusyTone(false);
        AudioFocusManager.getInstance().abandonAudioFocus();
        AudioFocusManager.getInstance().setAudioMode(AudioManager.MODE_NORMAL, false);
    }

    /**
     * Switches the busy tone on without end, or off again, while the UDP stream is disrupted.
     */
    public void setPlayBusyTone(boolean on) {
        // busyToneOn holds whether the endless tone really started. Switching off while it is
        // false leaves any other tone, such as ringback, playing.
        if (on) {
            busyToneOn = startTone(ToneGenerator.TONE_SUP_BUSY, -1);
        } else if (busyToneOn) {
            busyToneOn = false;
            stopTone();
        }
    }

    public void playBusyTone() {
        // busyToneOn does not track this timed tone, so setPlayBusyTone(false) does not cut it
        // short.
        startTone(ToneGenerator.TONE_SUP_BUSY, 2000);
    }

    public void playEndTone() {
        startTone(ToneGenerator.TONE_PROP_PROMPT, 500);
    }

    public void playErrorTone() {
        startTone(ToneGenerator.TONE_SUP_ERROR, 1000);
    }

    public void startRingback() {
        startTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public void stopRingback() {
        // This stops whatever the shared generator plays, not only ringback.
        stopTone();
    }

    /**
     * Plays the default ringtone in the ringing audio mode.
     */
    public void startRingtone() {
        // A ringtone that is still playing is stopped first, because its reference would otherwise
        // be lost.
        stopRingtone();
        AudioFocusManager.getInstance().setAudioMode(AudioSettings.getInstance().getRingingAudioMode(), false);
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // getRingtone gives null when no ringtone could be loaded. The ringing mode stays set even
        // then.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * A negative duration plays until stopTone. Returns false when the tone could not be played.
     */
    private boolean startTone(int tone, int durationMs) {
        if (toneGenerator == null) {
            // One generator plays every tone on the voice call stream at volume 80 of 100.
            // Starting a tone replaces the one playing.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        return toneGenerator.startTone(tone, durationMs);
    }

    private void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
        }
    }
}
