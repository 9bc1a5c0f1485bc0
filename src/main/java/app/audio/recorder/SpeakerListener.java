package app.audio.recorder;

/**
 * Told when a SpeakerThread has stopped; on an error with true and the error text.
 */
public interface SpeakerListener {
    /**
     * MicSpeakerController reports only errors of the speaker it currently runs.
     */
    void onSpeakerStopped(boolean bError, String sError);
}
