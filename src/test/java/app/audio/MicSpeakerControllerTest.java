package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import GarleLin.EngineStandIn;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmartVoip.R;

/**
 * A call's audio: when the engine starts microphone and speaker (at connect), the microphone
 * thread hands 20 ms frames to Media.MicrophoneData and the speaker thread plays what
 * Media.GetSamplesForPlayer gives (Robolectric's AudioRecord and AudioTrack stand in for the
 * device); when the engine stops them (at the end), both threads end.
 */
@RunWith(RobolectricTestRunner.class)
public class MicSpeakerControllerTest
{
    /**
     * Robolectric keeps one JVM across tests, so these static instances would otherwise carry
     * state, and running threads, over from an earlier test.
     */
    @Before
    public void freshProcess()
    {
        // the app's process-wide audio singletons, as a new process has them
        ReflectionHelpers.setStaticField(AudioFocusManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MicSpeakerController.class, "instance", null);
    }

    @Test
    public void theEngineStartsAndStopsMicrophoneAndSpeaker() throws InterruptedException
    {
        MainActivity main = AppRun.startMain();
        AppRun.logOn("ann", "secret", 5f);
        main.findViewById(R.id.fab_dialpad).performClick();
        AppRun.idle();
        ((EditText) main.findViewById(R.id.dialpad_edittext)).setText("0031201234567");
        main.findViewById(R.id.fab_start_call).performClick();
        AppRun.idle();
        AppRun.pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // no caller id yet: call anyway
        Intent intent = AppRun.nextStarted();
        ActiveCallService service = Robolectric.setupService(ActiveCallService.class);
        // Robolectric does not start services on bind; this hands over the real binder so the call
        // screen connects to the service.
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppRun.app(), ActiveCallService.class), service.onBind(intent));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        AppRun.idle(); // connected: the engine starts microphone and speaker

        // the audio threads are real threads: let them do their part
        assertTrue(AppRun.idleUntil(() -> EngineStandIn.getMicrophoneSamples() >= 3 * 320 && EngineStandIn.getSpeakerSamples() >= 3 * 320));
        // The counts only ever grow by whole frames.
        assertEquals(0, EngineStandIn.getMicrophoneSamples() % 320); // 20 ms at 16 kHz
        assertEquals(0, EngineStandIn.getSpeakerSamples() % 320);
        AudioManager audio = (AudioManager) AppRun.app().getSystemService(Context.AUDIO_SERVICE);
        // The audio focus was requested for the voice call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);
        // the microphone ran with the voice-communication source: echo canceller on, kept
        assertEquals(1, AudioSettings.getInstance().getEchoCancellerMode());
        assertEquals(1, AppRun.app().configStorage.getPhoneInt("EchoCancellerMode", -1));

        List<Thread> audioThreads = new ArrayList<>();
        // The threads are found by name, so exactly one "Microphone" and one "Speaker" must be
        // running.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("Microphone") || thread.getName().equals("Speaker")) audioThreads.add(thread);
        }
        assertEquals(2, audioThreads.size());

        call.findViewById(R.id.fab_end_call).performClick();
        AppRun.idle(); // the engine stops microphone and speaker
        for (Thread thread : audioThreads)
        {
            // Each thread gets up to 5 s to end, and one still alive fails under its own name.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
        // A further second of idling after the end adds no microphone samples, so nothing reads
        // the microphone any more.
        long taken = EngineStandIn.getMicrophoneSamples();
        AppRun.idle(1000);
        assertEquals(taken, EngineStandIn.getMicrophoneSamples());
    }
}
