package app.audio.recorder;

/**
 * Told when a MicrophoneRecorder has stopped; on an error with true and the error text.
 */
public interface MicrophoneListener {
    /**
     * MicSpeakerController reports only errors of the recorder it currently runs.
     */
    void onMicrophoneStopped(boolean bError, String sError);
}
