package app.audio;

import GarleLin.CLock;

import android.content.Context;

import app.audio.recorder.MicrophoneListener;
import app.audio.recorder.MicrophoneRecorder;
import app.audio.recorder.SpeakerListener;
import app.audio.recorder.SpeakerThread;
import app.core.log.Logger;

import shared.MobileVoip.MobileApplication;

/**
 * Starts the microphone recorder and the speaker thread of a call, each on its own thread, and
 * stops both. An error that ends either one while it is still wanted is reported to the call
 * manager as a stopped audio device.
 */
public class MicSpeakerController implements MicrophoneListener, SpeakerListener {

    private static MicSpeakerController instance = null;

    private MicrophoneRecorder microphone = null;
    private SpeakerThread speaker = null;
    // An error is reported from the thread that ran into it, so these tell the current pair's
    // errors from those of a pair that was already replaced.
    private Thread microphoneThread = null;
    private Thread speakerThread = null;

    public static MicSpeakerController getInstance() {
        if (instance == null) {
            instance = new MicSpeakerController();
        }
        return instance;
    }

    private MicSpeakerController() {
    }

    /**
     * Starts capture at the recording rate and playout at the playout rate (Hz). A pair that is
     * still running is stopped first.
     */
    public void startMicrophoneAndSpeaker(int iRecordingSampleRate, int iPlayoutSampleRate, Context context) {
        // CLock serialises this with stop and with the stop callbacks, so a callback never sees a
        // half-replaced pair.
        CLock.getInstance().myLock();
        try {
            // Stopping first nulls the old fields, so a late error from the old pair's threads is
            // only logged and never ends the new pair.
            stopMicrophoneAndSpeaker();

            Logger.info("AUDIO", "[" + MicSpeakerController.class.getName() + "] > startMicrophoneAndSpeaker() -> microphone: " + iRecordingSampleRate + " Hz, speaker: " + iPlayoutSampleRate + " Hz");
            microphone = new MicrophoneRecorder(iRecordingSampleRate, context, this);
            speaker = new SpeakerThread(iPlayoutSampleRate, context, this);

            // The thread fields are set before the threads start and before CLock is released, so
            // a callback from a new thread matches them.
            microphoneThread = new Thread(microphone, "Microphone");
            microphoneThread.start();
            speakerThread = new Thread(speaker, "Speaker");
            speakerThread.start();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    public void stopMicrophoneAndSpeaker() {
        CLock.getInstance().myLock();
        try {
            // A null field marks the stop as wanted, so an error the stopping device reports
            // afterwards is only logged.
            if (microphone != null) {
                microphone.stop();
                microphone = null;
            }
            if (speaker != null) {
                speaker.stop();
                speaker = null;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Called under CLock. Errors of a stopped or replaced recorder are only logged.
     */
    @Override
    public void onMicrophoneStopped(boolean bError, String sError) {
        Logger.info("AUDIO", "[" + MicSpeakerController.class.getName() + "] > onMicrophoneStopped() -> error: " + bError + " " + sError);
        // A null microphone means the stop was asked for. A different thread means the error comes
        // from a replaced recorder. In both cases it is not reported.
        if (bError && (microphone != null) && (Thread.currentThread() == microphoneThread)) {
            reportAudioDeviceStopped(sError);
        }
    }

    @Override
    public void onSpeakerStopped(boolean bError, String sError) {
        Logger.info("AUDIO", "[" + MicSpeakerController.class.getName() + "] > onSpeakerStopped() -> error: " + bError + " " + sError);
        if (bError && (speaker != null) && (Thread.currentThread() == speakerThread)) {
            reportAudioDeviceStopped(sError);
        }
    }

    private void reportAudioDeviceStopped(String sError) {
        // Both devices stop. The other one's follow-up error then finds its field null and is only
        // logged, so the call manager hears of the failure once.
        stopMicrophoneAndSpeaker();
        // Without an application instance the devices still stop, but no one is told.
        if (MobileApplication.instance != null) {
            MobileApplication.instance.callManager.onAudioDeviceStopped(sError);
        }
    }
}
