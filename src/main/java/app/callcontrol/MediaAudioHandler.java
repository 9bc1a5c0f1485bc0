package app.callcontrol;

import GarleLin.CLock;
import GarleLin.Media.IMedia;
import GarleLin.Media.Media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.audio.AudioSettings;
import app.audio.MicSpeakerController;
import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.SmartVoip.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 *
 * The handler for media audio events from iMEDIA-AUDIO
 *
 */
public class MediaAudioHandler implements IMedia
{
    /**
     *
     * Class for storing a history of asyncronous measurement results
     *
     */
     private class MeasurementHistory extends ArrayList<String>
     {
        /**
         * Starts with the last stored measurement result (from preferences)
         */
        public MeasurementHistory()
        {
            // The list is seeded with the result saved under "LastMicrophoneMeasurementResult", or
            // with the given default when none is saved. Since add never shrinks the list, it
            // always holds at least one entry after construction.
            String initalMeasurementResult = MobileApplication.instance.configStorage.getGeneralString(
                    "LastMicrophoneMeasurementResult", "");

            add(initalMeasurementResult);
        }

        /**
         * Keeps at most 10 results by dropping the oldest one
         */
        @Override
        public boolean add(String item)
        {
            // The history is capped at 10 entries and kept oldest first. Below 10 the item is
            // simply appended. At 10, adding an eleventh drops entry 1 and keeps entries 2 to 10
            // plus the new one.
            if (size() < 10)
            {
                return super.add(item);
            }
            else
            {
                // Removing the oldest entry before appending means the size never exceeds 10.
                remove(0);
                return super.add(item);
            }
        }
    }

    // Stored microphone measurement results
    MeasurementHistory measurements = new MeasurementHistory();

    /**
     * Stores the state of media, such as muted or not
     */
    private AudioState state = new AudioState();

    /**
     * Used for monitoring network connections
     */
    private AsyncConnectionCallbacks networkMonitor;

    /**
     * Used for resources and broadcasts
     */
    private Context context;

    /**
     * Used for keeping track of whether an audio is started already.
     */
    private boolean started = false;

    /**
     *
     * Constructor
     *
     */
    public MediaAudioHandler(Context context)
    {
        this.context = context;
    }

    ///////////////////////////////////////
    ///    interface implementations    ///
    ///////////////////////////////////////

    @Override
    public void IMediaAudioMethodSwitched(int iMethod)
    {
        TraceLog.enter();

        try
        {
            TraceLog.log(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);

            // Once started is true, later IMediaStartMicrophoneAndSpeaker calls re-apply routing
            // and the saved speaker and mute state. IMediaStopMicrophoneAndSpeaker sets it back to
            // false.
            this.started = true;

            // Make sure speaker is in the saved state
            this.setSpeakerOn(this.state.speakerOn);
            // The stored flags are applied as they are rather than toggled, so the device matches
            // AudioState after every method switch.
            this.setMuted(this.state.muted);

            // Enable/disable Echo Cancellation
            if (iMethod != 1)
            {
                // Every method other than 1 uses echo canceller mode 1; method 1 uses mode 0.
                AudioSettings.getInstance().setEchoCancellerMode(1);
            }
            else
            {
                AudioSettings.getInstance().setEchoCancellerMode(0);
            }

            //Start bluetooth audio routing, which will use current state of speaker
            Intent btIntent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            // This has to follow setSpeakerOn, because the routing request relies on the speaker
            // state already being applied.
            this.context.sendBroadcast(btIntent);
        }
        finally
        {
            TraceLog.exit();
        }
    }

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int iRecording, int iPlayout, boolean microphoneMuted)
    {
        // API 23 is the first level with runtime permissions, so the RECORD_AUDIO check only runs
        // from there on and only when a context is set. Without the permission the method logs and
        // returns, leaving microphone and speaker stopped.
        int maxsdkVersion = 23;
        int api = android.os.Build.VERSION.SDK_INT;
        TraceLog.log(this, "IMediaStartMicrophoneAndSpeaker api: " + api + ", max api: " + maxsdkVersion);
        if ((api >= maxsdkVersion) && (this.context != null)) {
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED)
            {
                Logger.warn("PERMISSION", "[" + MediaAudioHandler.class.getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission");
                return;
            }
        }
            
        MicSpeakerController.getInstance().startMicrophoneAndSpeaker(iRecording, iPlayout, this.context);

        // Before the first method switch, routing and the saved state are left alone here because
        // IMediaAudioMethodSwitched applies them itself.
        if (this.started)
        {
            // Start bluetooth audio routing, which will use current state of speaker
            Intent btIntent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            this.context.sendBroadcast(btIntent);

            // Make sure speaker is in the saved state
            this.setSpeakerOn(this.state.speakerOn);
            this.setMuted(this.state.muted);
            
        }
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker()
    {
        TraceLog.log(this, "IMediaStopMicrophoneAndSpeaker");
        
        MicSpeakerController.getInstance().stopMicrophoneAndSpeaker();

        // After a stop, a restart does not re-apply routing until the next method switch.
        this.started = false;
    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality)
    {
        TraceLog.log(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);

        String networkQualityString;
        String callQualityString;

        // Values 0 to 4 map to poor, 5 and 6 to fair, 7 to 9 to good and 10 to excellent. Any
        // other value, including negatives, maps to unknown with an empty call-quality string. For
        // example, 6 maps to fair.
        switch (iQuality)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: // POOR

                networkQualityString = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);

                // networkMonitor must be set before a value of 0 to 4 arrives, since only this
                // branch reads it. On cellular the poor text is replaced by a prompt to switch to
                // Wi-Fi.
                switch (this.networkMonitor.getInternetConnectionType())
                {
                    case connectionTypeCellular:
                        callQualityString = this.context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;

                    default:
                        callQualityString = this.context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                        break;
                }

                break;

            case 5: // FAIR
            case 6:
                networkQualityString = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                callQualityString = this.context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;

            case 7: // GOOD
            case 8:
            case 9:
                networkQualityString = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                callQualityString = this.context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;

            case 10: // EXCELLENT
                networkQualityString = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                callQualityString = this.context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;

            default: // UNKNOWN
                networkQualityString = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                callQualityString = "";
                break;
        }

        Intent qualityIntent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        qualityIntent.putExtra(
            "solredor.MobileVoip.Value.NETWORK_QUALITY_STRING",
            networkQualityString);
        qualityIntent.putExtra(
            "solredor.MobileVoip.Value.CALL_QUALITY_STRING",
            callQualityString);
        // The raw value is sent alongside both strings, including out-of-range values that mapped
        // to unknown.
        qualityIntent.putExtra(
            "solredor.MobileVoip.Value.QUALITY_INT",
            iQuality);

        this.context.sendBroadcast(qualityIntent);
    }

    ///////////////////////
    ///    accessors    ///
    ///////////////////////

    /**
     * Gets the audio media state
     *
     * @return The audio state
     */
    public AudioState getState()
    {
        // This returns the held AudioState itself, so changes made through it are read by the next
        // re-apply.
        return this.state;
    }

    /**
     * Sets the network monitor for knowing the type of network used
     * @param networkMonitor The network monitor
     */
    public void setNetworkMonitor(final AsyncConnectionCallbacks networkMonitor)
    {
        this.networkMonitor = networkMonitor;
    }

    /**
     * Sets the context used by the media audio handler
     * @param context The android context
     */
    public void setContext(Context context)
    {
        this.context = context;
    }

    ///////////////////////
    ///    operators    ///
    ///////////////////////

    /**
     * Toggles the mute state of the audio
     */
    public void toggleMute()
    {
        // The flag is read, inverted and written under CLock, so the toggle happens as one step
        // with respect to other CLock holders.
        CLock.getInstance().myLock();

        this.setMuted(!this.state.muted);

        CLock.getInstance().myUnlock();
    }

    /**
     * Toggles the speaker state of the audio
     */
    public void toggleSpeaker()
    {
        this.setSpeakerOn(!this.state.speakerOn);
    }

    /**
     * Sets the muted state
     *
     * @param muted True if the audio should be muted otherwise false
     */
    public void setMuted(boolean muted)
    {
        // The stored flag is the one that method switches and restarts apply again later.
        this.state.muted = muted;
        Media.getInstance().MuteMicrophone(muted);
    }

    /**
     * Sets the speaker on state
     *
     * @param speakerOn True if the speaker should be on otherwise false
     */
    public void setSpeakerOn(boolean speakerOn)
    {
        // The stored flag is the one that method switches and restarts apply again later.
        this.state.speakerOn = speakerOn;
        AudioSettings.getInstance().applySpeakerPhone(speakerOn);
    }

    public void reset()
    {
    }
}
