/*
 * Captures mono 16-bit PCM from an AudioRecord on its own thread and hands each 20 ms frame to
 * Media.MicrophoneData. When capture ends, it reports this to a MicrophoneListener with an error
 * flag and message. run tries initRecorder with the VOICE_COMMUNICATION source and falls back to
 * MIC, then readAudioLoop reads until running clears or an error occurs. stop may be called from
 * another thread: it sets stopRequested, and if a recorder exists, a worker thread stops and
 * releases it. The recorder, running and errorMessage are shared by these threads, and recorder
 * setup, reads and teardown each happen between CLock myLock and myUnlock.
 */
package app.audio.recorder;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;

import app.audio.AudioSettings;

import app.core.log.Logger;

import solredor.MobileVoip.services.CrashLogger;

import solredor.SmartVoip.R;

public class MicrophoneRecorder implements Runnable {
    Context context;
    AudioRecord recorder;
    /**
     * Samples per 20 ms frame, set in initRecorder as sampleRate / 50. It also sizes the read
     * buffer in readAudioLoop.
     */
    int samplesPerFrame;
    int sampleRate;
    /**
     * True while capture should continue. run sets it from stopRequested; stop, its worker thread
     * or a read error clear it.
     */
    boolean running;
    /**
     * Set by stop. If it is already set when run starts, running begins false and initRecorder
     * fails with its "already stopped" message.
     */
    boolean stopRequested;

    MicrophoneListener listener;

    String logTag;
    /**
     * Failure text handed to the listener, set by whichever step failed; it is reset to empty at
     * the start of run and of readAudioLoop.
     */
    String errorMessage;

    /**
     * Only stores the inputs; the AudioRecord itself is created later, when run calls
     * initRecorder.
     */
    public MicrophoneRecorder(int sampleRate, Context ctx, MicrophoneListener microphoneListener) {
        listener = microphoneListener;
        this.sampleRate = sampleRate;
        samplesPerFrame = 0;

        context = ctx;
        running = false;
        stopRequested = false;
        logTag = "media_recorder";
        errorMessage = "";
    }

    @Override
    public void run() {
        boolean bErrorOccured = false;

        // A stop requested before this thread started leaves running false, so neither source gets
        // a recorder.
        running = !stopRequested;

        // Puts the thread id into every later log line of this recorder.
        logTag = "media_recorder" + " [" + Thread.currentThread().getId() + "] ";
        errorMessage = "";

        try {
            // MIC is tried only if VOICE_COMMUNICATION setup fails. If MIC fails as well, the run
            // ends with an error and no read loop.
            if (initRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION)) {
                bErrorOccured = readAudioLoop();
            }
            else if (initRecorder(MediaRecorder.AudioSource.MIC)) {
                bErrorOccured = readAudioLoop();
            }
            else {
                running = false;
                bErrorOccured = true;
            }
        }
        catch (Throwable t) {
            Logger.error(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run() Exception occured in Microphone thread: " + t.toString());
            // A message already set by initRecorder or readAudioLoop is kept in preference to the
            // exception's own message.
            if (errorMessage.isEmpty()) {
                errorMessage = t.getMessage();
            }
            bErrorOccured = true;
            running = false;
        }

        // After any error, the recorder is released here and the echo canceller mode is set back
        // to 1, which undoes the 0 written when the MIC source was tried.
        if (bErrorOccured) {
            Logger.error(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run() Error occured, cleanup AudioRecord, error: " + errorMessage);
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            AudioSettings.getInstance().setEchoCancellerMode(1);
        }

        // The listener is called between myLock and myUnlock, the same pair stop's worker holds
        // around its teardown and its own listener call.
        CLock.getInstance().myLock();

        if (listener != null) {
            Logger.info(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run(), MicThread is STOPPED!!");
            listener.onMicrophoneStopped(bErrorOccured, errorMessage);
        }
        else {
            Logger.error(logTag, "[" + MicrophoneRecorder.class.getName() + "] > run(), No interface mic stopped!!");
        }

        CLock.getInstance().myUnlock();
    }

    /**
     * Returns true only if a recorder was created, reached STATE_INITIALIZED and started
     * recording. Each failure path sets errorMessage. Statistics are sent for both outcomes.
     */
    private boolean initRecorder(int nAudioSource) {
        boolean bResult = true;

        // the echo canceller is switched off only for the plain microphone source
        if (nAudioSource == MediaRecorder.AudioSource.MIC) {
            AudioSettings.getInstance().setEchoCancellerMode(0);
        }
        else {
            AudioSettings.getInstance().setEchoCancellerMode(1);
        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // For example, 16000 Hz gives 320 samples and 8000 Hz gives 160, each one 20 ms frame.
        samplesPerFrame = sampleRate / 50;

        int iAndroidMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        int iRecordBufferSize = iAndroidMinBufferSize;

        // A platform minimum of 1 to 4096 is raised to 6144; a larger minimum is kept. Either
        // value is doubled below, so a minimum of 1280 yields 12288 bytes and a minimum of 5000
        // yields 10000.
        if (iAndroidMinBufferSize > 0 && iAndroidMinBufferSize <= 4096) {
            bResult = true;
            iRecordBufferSize = 6144;
        }
        else if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            bResult = false;
            errorMessage = "[Recorder] ERROR: The recording parameters are not supported by the" +
                " hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
        }
        else if (iAndroidMinBufferSize == AudioRecord.ERROR) {
            bResult = false;
            errorMessage = "[Recorder] ERROR: The implementation was unable to query" +
                " the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
        }

        // Creation and start happen while CLock is held, and stop's worker takes the same lock
        // before it touches recorder.
        CLock.getInstance().myLock();
        if (bResult) {
            // If running was cleared, for example by stop, no recorder is created.
            if (running) {
                int iBufferSize = iRecordBufferSize << 1;
                try {
                    recorder = new AudioRecord(nAudioSource,
                        sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, iBufferSize);

                    // The constructor can return without throwing and still leave the recorder
                    // uninitialized, so the state is checked separately.
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        bResult = false;
                        errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + nAudioSource + ", iSampleFreq: " + sampleRate +
                            " iBufferSize: " + iBufferSize + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize +
                            ") , Reason: AudioRecord.STATE_UNINITIALIZED [" + recorder.getState() + "]";
                    }
                }
                catch (IllegalArgumentException e) {
                    bResult = false;
                    errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + nAudioSource + ", iSampleFreq: " + sampleRate +
                        " iBufferSize: " + (iRecordBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize +
                        ") , Reason: " + e.toString();
                    CrashLogger.log(MicrophoneRecorder.class.getName() + ".Mic() ->" + errorMessage);
                }
            }
            else {
                bResult = false;
                errorMessage = "[Recorder] ERROR: AudioRecorder allready stopped before initialising, due to an error";
            }

            if (bResult) {
                try {
                    recorder.startRecording();
                } catch (IllegalStateException e) {
                    bResult = false;
                    errorMessage = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
                    CrashLogger.log(MicrophoneRecorder.class.getName() + ".Mic() ->" + errorMessage);
                    // The failed recorder is released and nulled here, so the MIC fallback in run
                    // does not find a leftover object.
                    recorder.release();
                    recorder = null;
                }
            }
            else {
                Logger.warning(logTag, "[" + MicrophoneRecorder.class.getName() + ".InitRecorder()] " + errorMessage);
                // Releases a recorder that failed its state check, leaving recorder null for the
                // fallback attempt.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }

        CLock.getInstance().myUnlock();

        // Add statistics
        CLock.getInstance().myLock();
        // Statistics go out for every attempt, successful or not, so a fallback from
        // VOICE_COMMUNICATION to MIC sends two reports. The buffer size reported is the doubled
        // value even when no recorder was built.
        KeyValueDataMessageBuilder vDataStatistics = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit)); // Category
        vDataStatistics.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioRecord");
        vDataStatistics.Add(context.getResources().getString(R.string.StatisticsBuilderKey_MicSource), nAudioSource);
        vDataStatistics.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), sampleRate);
        vDataStatistics.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
        vDataStatistics.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), iRecordBufferSize << 1);
        // Reads back the mode written at the start of this method: 0 for MIC, 1 for any other
        // source.
        vDataStatistics.Add(context.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), AudioSettings.getInstance().getEchoCancellerMode());
        vDataStatistics.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), bResult ? "[Recorder] Initialization successful" : errorMessage);

        vDataStatistics.Send();
        vDataStatistics.Release();
        CLock.getInstance().myUnlock();

        return bResult;
    }

    /**
     * Returns true if it stopped because of an error and false if running was cleared. Each pass
     * waits out the rest of the 20 ms frame, reads at most samplesPerFrame samples under CLock,
     * and passes them to Media.MicrophoneData.
     */
    private boolean readAudioLoop() {
        boolean bErrorOccured = false;

        errorMessage = "";
        // Reads use the short[] overload, so the returned count is in samples and the buffer holds
        // exactly one frame.
        short[] uBuffer = new short[samplesPerFrame];
        int iBytesRead = 0;

        long iPreviousTimestamp = System.currentTimeMillis();
        int iExpectedFrameTimeInMilliSecs = 20;

        try {
            // The first read comes at least one frame period after startRecording.
            Thread.sleep(iExpectedFrameTimeInMilliSecs);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (!bErrorOccured && running) {
            long iCurrentTimestamp = System.currentTimeMillis();

            // pace the reads to one frame per 20 ms, waking up slightly early
            long iWaitTimeInMilliSecs = iExpectedFrameTimeInMilliSecs - (iCurrentTimestamp - iPreviousTimestamp);
            if (iWaitTimeInMilliSecs > 0) {
                try {
                    Thread.sleep(iWaitTimeInMilliSecs);
                }
                catch (InterruptedException e) {
                }

                // Example: previous 1000 and now 1005 give a 15 ms sleep, and the timestamp
                // becomes 1018 rather than about 1020. The next wait is therefore 2 ms shorter.
                // When the loop is already late, it does not sleep and the real time is kept.
                iCurrentTimestamp += iWaitTimeInMilliSecs - 2;
            }

            iPreviousTimestamp = iCurrentTimestamp;

            iBytesRead = 0;
            CLock.getInstance().myLock();
            // Checking running before the recorder's state skips the read once stop's worker has
            // cleared running; iBytesRead then stays 0.
            if (running && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                iBytesRead = recorder.read(uBuffer, 0, samplesPerFrame);
            }
            CLock.getInstance().myUnlock();

            if (running && iBytesRead > 0) {
                CLock.getInstance().myLock();
                Integer cTemp = Media.getInstance().MicrophoneData(uBuffer, iBytesRead);
                CLock.getInstance().myUnlock();

                // Only the return codes 1999 and 1002 end the loop with an error; any other value
                // keeps capturing.
                switch (cTemp.intValue()) {
                    case 1999:
                        errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlUnknownError (" + cTemp + ")";
                        bErrorOccured = true;
                        break;
                    case 1002:
                        errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlWrongState (" + cTemp + ")";
                        bErrorOccured = true;
                        break;
                }

                if (bErrorOccured) {
                    Logger.error(logTag, errorMessage);

                    running = false;
                }
            }
            else {
                // A zero count, including a skipped read, is only logged and the loop goes on. The
                // two AudioRecord error codes release the recorder and end the loop with an error.
                switch (iBytesRead) {
                    case (AudioRecord.ERROR_BAD_VALUE):
                        errorMessage = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes," +
                            " Reason: AudioRecord.ERROR_BAD_VALUE";
                        Logger.error(logTag, "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes," +
                            " Reason: AudioRecord.ERROR_BAD_VALUE");
                        recorder.release();
                        bErrorOccured = true;
                        break;
                    case (AudioRecord.ERROR_INVALID_OPERATION):
                        errorMessage = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized," +
                            " Reason: AudioRecord.ERROR_INVALID_OPERATION";
                        Logger.error(logTag, "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized," +
                            " Reason: AudioRecord.ERROR_INVALID_OPERATION");
                        recorder.release();
                        bErrorOccured = true;
                        break;
                    default:
                        Logger.info(logTag, "[" + MicrophoneRecorder.class.getName() + "] > StartRecorder() -> READING 0 bytes???.");
                        break;
                }
            }
        }

        Logger.info(logTag, "[" + MicrophoneRecorder.class.getName() + "] > StartRecorder() -> not running anymore, stopped.");

        return bErrorOccured;
    }

    /**
     * Returns at once. With a recorder present, a new thread clears running and, under CLock,
     * stops the recorder, polls every 5 ms until it leaves RECORDSTATE_RECORDING, releases and
     * nulls it, and calls the listener with no error. Without a recorder, only running is cleared,
     * which ends the loop or makes a later setup fail.
     */
    public void stop() {
        // Set first, so that a run that has not started yet still sees the request.
        stopRequested = true;
        Logger.info(logTag, "[" + MicrophoneRecorder.class.getName() + "] > Stop() AudioRecord (MICROPHONE) (" + recorder + ")");
        if (recorder != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    running = false;

                    CLock.getInstance().myLock();

                    try {
                        if (recorder != null) {
                            // AudioRecord.stop throws on a recorder that is not initialized, so
                            // such a recorder is released without being stopped.
                            if (recorder.getState() == android.media.AudioRecord.STATE_INITIALIZED) {
                                recorder.stop();
                                Logger.info(logTag, "[" + getClass().getName() + "] > Stop() - Waiting");
                                while (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                    SystemClock.sleep(5);
                                }
                            }

                            Logger.info(logTag, "[" + getClass().getName() + "] > Stop() - Releasing");
                            recorder.release();
                            recorder = null;
                            if (listener != null) {
                                Logger.info(logTag, "[" + getClass().getName() + "] > Stop()- Call IMicThread_Stopped");
                                listener.onMicrophoneStopped(false, "");
                            }
                            Logger.info(logTag, "[" + getClass().getName() + "] > Stop() - Stopped");
                        }
                    }
                    catch (Throwable t) {
                        // Any throwable is only logged; the unlock after the catch still runs, so
                        // the lock is not left held.
                        Logger.warning(logTag, "Exception while stopping player: " + t.toString());
                    }

                    CLock.getInstance().myUnlock();
                }
            }
            ).start();
        }
        else {
            running = false;
            Logger.info(logTag, "[" + MicrophoneRecorder.class.getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: " + recorder);
        }
    }
}
