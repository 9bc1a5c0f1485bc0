package app.callcontrol;

/**
 * The audio state of the current call, kept by MediaAudioHandler and applied again after every
 * audio method switch and restart.
 */
public class AudioState {
    /**
     * A new state has the speaker off and the microphone not muted.
     */
    public boolean speakerOn = false;
    public boolean muted = false;
}
