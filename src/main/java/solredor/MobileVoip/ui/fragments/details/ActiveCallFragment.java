/*
 * Runs the in-call screen. It shows the other party, the running call time, the charges and the
 * call quality, and offers mute, speaker, Bluetooth and a DTMF keypad. onCreateView binds the
 * views and click handlers and fills them from the call manager. onResume and onPause add and
 * remove the headset receiver, the proximity listener and the one-second duration timer. Hub
 * broadcasts update the call state, charges and quality, and a call-ended broadcast leads to
 * scheduleEnd, which resets audio state 1.5 s later and stops the call activity. The headset
 * flags, changed by the plug receiver and by updateAudioButtons, decide how the speaker button is
 * drawn.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.audio.AudioFocusManager;
import app.audio.AudioSettings;

import app.callcontrol.AppCommunicationControl;
import app.callcontrol.AudioState;
import app.callcontrol.CallController;
import app.callcontrol.CallEventListener.CallState;
import app.callcontrol.ContactSource;
import app.callcontrol.PermissionDefs;

import app.core.log.Logger;
import app.core.log.TraceLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.NonWidgets.AudioRoute;
import solredor.MobileVoip.NonWidgets.CallAudioRouter;
import solredor.MobileVoip.NonWidgets.CallTypeMenu;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.SmartVoip.R;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ProximityDetector;

/**
 * Route state queries, toggleBluetooth, routeAudioBluetoothRequest and getBluetoothState come from
 * the inherited BlueToothControl. As a VolumeListener the fragment receives volume changes from
 * audioRouter.
 */
public class ActiveCallFragment extends BlueToothControl implements CallAudioRouter.VolumeListener
{
    boolean autoHide;

    /**
     * Read and written only while holding proximityListener's monitor. onSensorChanged returns at
     * once when this is false, so an event delivered after onPause unregistered the listener has
     * no effect.
     */
    private boolean proximityRegistered = false;
    /**
     * Runs timerTick. Most remove-then-post pairs on it hold its monitor, so two threads cannot
     * interleave their pairs and leave two ticks pending.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Looked up in onResume, and only for a call that is neither Ended nor Idle. It stays null
     * until then, and onPause uses it only when proximitySensors was filled in that same branch.
     */
    SensorManager sensorManager = null;
    /**
     * Last state passed to updateCallState. It starts as null, so the first call always counts as
     * a change.
     */
    CallState callState = null;

    private TextView callQualityView;
    private TextView networkQualityView;
    private RatingBar qualityRatingBar;
    private TextView connectionFeeView;
    private TextView callingChargeView;
    private TextView durationView;
    private TextView callStateView;
    private LinearLayout bluetoothLayout;

    private ContactSource.Avatar contactInfo;
    private ImageView contactAvatarView;
    /**
     * Reused on every tick; updateDuration clears it with setLength(0) before formatting.
     */
    private StringBuilder durationBuilder = new StringBuilder();
    private ImageButton microphoneButton;
    private ImageButton dialerButton;
    private ImageButton speakerButton;
    private ImageButton bluetoothButton;

    private CallTypeMenu callTypePicker;

    private ImageButton digit1Button;
    private ImageButton digit2Button;
    private ImageButton digit3Button;
    private ImageButton digit4Button;
    private ImageButton digit5Button;
    private ImageButton digit6Button;
    private ImageButton digit7Button;
    private ImageButton digit8Button;
    private ImageButton digit9Button;
    private ImageButton digit0Button;
    private ImageButton starButton;
    private ImageButton poundButton;

    /**
     * Shows the name when one is known and otherwise the number; appendDigit types here only while
     * numberField is not visible.
     */
    private EditText numberOrNameField;
    /**
     * Visible only when numberOrNameField shows a name; it then holds the number and receives
     * keypad digits.
     */
    private EditText numberField;

    /**
     * Created at the end of onCreateView, started in onStart and stopped in onDestroy.
     */
    private CallAudioRouter audioRouter;
    /**
     * Filled in onResume; only the first entry is registered.
     */
    List<Sensor> proximitySensors;

    /**
     * Used only to delay finishCallRunnable.
     */
    private Handler delayHandler = new Handler();
    /**
     * Set by endCall so that a second press on the end button does nothing; onCreateView clears it
     * for each new view.
     */
    boolean m_bEndingCall = false;
    /**
     * True while a headset is plugged in and the speaker is also on. On the next plug-in event the
     * speaker is turned back on instead of off.
     */
    boolean headsetAndSpeakerInUse = false;
    /**
     * Whether the headset receiver last saw a plug-in, or a tablet unplug. Like the flag above, it
     * is restored from the bundle.
     */
    boolean headsetInUse = false;

    /**
     * A new filter and receiver are built on every onResume, and onPause unregisters that
     * receiver.
     */
    IntentFilter headsetFilter;
    HeadsetPlugReceiver headsetReceiver;

    private static String greeting;

    /**
     * True from scheduleEnd until finishCallRunnable runs, so only one delayed finish is pending
     * at a time.
     */
    private boolean endScheduled = false;

    /**
     * Sets both the selected flag and the tint. The dialer button later reads the selected flag
     * back as its on/off state.
     */
    private void setButtonActive(ImageButton aButton, Boolean aIsActive)
    {
        aButton.setSelected(aIsActive);
        if (aIsActive)
            aButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
        else
            aButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
    }

    /**
     * Swaps the call info block and the keypad pane. If either view is missing from the layout
     * nothing changes. It needs the fragment's view to exist.
     */
    private void showDtmfPane(boolean showIt)
    {
        View cinfo = getView().findViewById(R.id.callinfo);
        View dtmf = getView().findViewById(R.id.dtmf_pane);
        if (showIt)
        {
            if ((cinfo != null) && (dtmf != null))
            {
                cinfo.setVisibility(View.GONE);
                dtmf.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if ((cinfo != null) && (dtmf != null))
            {
                cinfo.setVisibility(View.VISIBLE);
                dtmf.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears speaker and mute, puts the audio route back to normal and asks the call manager to
     * stop. Closing the screen is left to scheduleEnd, reached through the call-ended broadcast or
     * through onResume once the call is Ended or Idle.
     */
    private void endCall()
    {
        Logger.debug("APPCOM", "[" + getClass().getName() + "] EndCall()");
        m_bEndingCall = true;

        getApp().mediaHandler.getState().speakerOn = false;
        getApp().mediaHandler.getState().muted = false;

        AudioRoute.getInstance().reset(); //Back to normal audio route

        getApp().callManager.stopCall();
    }

    /**
     * Elapsed time is now minus the call manager's start time, printed as H:MM:SS with hours
     * unpadded. For example, 3 725 000 ms gives hours 1, minutes 62 - 60 = 2 and seconds 3725 -
     * 3600 - 120 = 5, so "1:02:05".
     */
    private void updateDuration()
    {
        MobileVoipApplication hApplication = getApp();
        boolean hValid = false;
        long callStartTimeInMillis = 0;
        if (hApplication != null)
        {
            AppCommunicationControl hController = getApp().callManager;
            if (hController != null)
            {
                if (hController.getCallStartTime() != null)
                {
                    callStartTimeInMillis = hController.getCallStartTime().getTime();
                    hValid = true;
                }
            }
            else
            {
                Logger.error("FRAGMENT", "Unable to get AppCommunicationControl");
            }
        }
        else
        {
            Logger.error("FRAGMENT", "Unable to get MobileVoipApplication");
        }
        // Without an application, controller or start time, the view shows zero.
        if (hValid)
        {
            int timeInMillis = (int) ((System.currentTimeMillis() - callStartTimeInMillis));
            int hours = timeInMillis / (1000 * 60 * 60);
            int minutes = timeInMillis / (1000 * 60) - (hours * 60);
            int seconds = timeInMillis / 1000 - (hours * 60 * 60) - (minutes * 60);
            durationBuilder.setLength(0);
            durationBuilder.append(hours);
            durationBuilder.append(':');
            if (minutes < 10)
            {
                durationBuilder.append('0');
            }
            durationBuilder.append(minutes);
            durationBuilder.append(':');
            if (seconds < 10)
            {
                durationBuilder.append('0');
            }
            durationBuilder.append(seconds);
            if (durationView != null)
            {
                durationView.setText(durationBuilder.toString());
            }
        }
        else
        {
            durationView.setText("0:00:00");
        }
    }

    /**
     * Writes one keypad character at the caret, or over the selection, then moves the caret just
     * past it and narrows the contacts filter to the new text.
     */
    private void appendDigit(String digitPressed)
    {
        // Reworking Dialog - PhoneNumber and inserting at Cursor position!!!
        EditText useField = (numberField.getVisibility() == View.VISIBLE) ? numberField : numberOrNameField;

        // Null or empty input changes nothing.
        if ((digitPressed == null) || (digitPressed.isEmpty()))
        {
            return;
        }

        int startPos = 0;
        int endPos = 0;

        // Without focus, append at the end
        if (!useField.hasFocus())
        {
            useField.setSelection(useField.length());
        }
        startPos = useField.getSelectionStart();
        endPos = useField.getSelectionEnd();

        // Collapsed selection: insert. With "1234" and the caret at 2, pressing 5 gives "12534"
        // with the caret at 3.
        if (startPos == endPos)
        {
            StringBuilder orig;
            orig = new StringBuilder(useField.getText().toString());
            orig.insert(startPos, digitPressed);
            useField.setText(orig);
            // Incrementing by one assumes a one-character input, which is what every keypad
            // listener passes.
            useField.setSelection(++startPos);
            getApp().contactsPlugin.setFilter(useField.getText().toString());
        }
        else
        {
            //there is a selection - we replace the selection !!!
            if ((startPos >= 0) && (endPos >= 0))
            {
                StringBuilder orig;
                orig = new StringBuilder(useField.getText().toString());
                // An empty field, or bounds outside the text, leave the field untouched and the
                // digit is dropped.
                if ((orig.length() > 0) && (startPos < orig.length()) && (endPos <= orig.length()))
                {
                    orig.replace(startPos, endPos, digitPressed);
                    useField.setText(orig);
                    useField.setSelection(++startPos);
                    getApp().contactsPlugin.setFilter(useField.getText().toString());
                }
            }
        }
    }

    /**
     * Each argument is handled on its own: null or "" hides its view, and any other text is shown.
     * Besides the broadcast, onCreateView calls this with the call manager's current values.
     */
    void setCallCharge(String aSetupCharge, String aCallCharge)
    {
        // Function is called by BroadCast
        if ((aSetupCharge == null) || (aSetupCharge.compareTo("") == 0))
        {
            connectionFeeView.setVisibility(View.GONE);
        }
        else
        {
            connectionFeeView.setText(aSetupCharge);
            connectionFeeView.setVisibility(View.VISIBLE);
        }

        if ((aCallCharge == null) || (aCallCharge.compareTo("") == 0))
        {
            callingChargeView.setVisibility(View.GONE);
        }
        else
        {
            callingChargeView.setText(aCallCharge);
            callingChargeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The network quality goes to networkQualityView and the call quality to callQualityView; an
     * empty string hides its view. The 0..10 quality maps to 1..5 stars; for example, 6 gives 3.
     * Values outside 0..10 leave the rating unchanged.
     */
    void updateCallQuality(String aNetworkQuality, String aCallQuality, int aQuality)
    {
        if (networkQualityView != null)
        {
            if ((aNetworkQuality == null) || (aNetworkQuality.compareTo("") == 0))
            {
                networkQualityView.setVisibility(View.GONE);
            }
            else
            {
                networkQualityView.setText(aNetworkQuality);
                networkQualityView.setVisibility(View.VISIBLE);
            }
        }

        if (callQualityView != null)
        {
            if ((aCallQuality == null) || (aCallQuality.compareTo("") == 0))
            {
                callQualityView.setVisibility(View.GONE);
            }
            else
            {
                callQualityView.setText(aCallQuality);
                callQualityView.setVisibility(View.VISIBLE);
            }
        }

        // onCreateView sets the rating to 0. A missing quality extra arrives as 0 and shows one
        // star, and any value outside 0..10 keeps the previous rating.
        if (qualityRatingBar != null)
        {
            switch (aQuality)
            {
                case 0:
                case 1:
                    qualityRatingBar.setRating(1);
                    break;
                case 2:
                case 3:
                case 4:
                    qualityRatingBar.setRating(2);
                    break;
                case 5:
                case 6:
                    qualityRatingBar.setRating(3);
                    break;
                case 7:
                case 8:
                case 9:
                    qualityRatingBar.setRating(4);
                    break;
                case 10:
                    qualityRatingBar.setRating(5);
                    break;
                default:
            }
        }
    }

    /**
     * Maps the inherited route state onto the Bluetooth row: Hide removes it, NotClickable shows
     * it disabled, and Active and Inactive show it enabled. The mute, speaker and Bluetooth
     * buttons are then redrawn. It needs bluetoothLayout and the buttons to be bound.
     */
    void updateBluetoothState()
    {

        switch (getAudioRouteState())
        {
            case Hide:
                bluetoothLayout.setVisibility(View.GONE);
                break;
            case Active:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                // While Bluetooth carries the audio the speaker is turned off. The speaker handler
                // does the reverse by leaving Bluetooth before toggling the speaker.
                if (getApp().mediaHandler.getState().speakerOn)
                {
                    getApp().mediaHandler.toggleSpeaker();
                }
                break;
            case Inactive:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                break;
            case NotClickable:
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(false);
                break;
            default:
                break;
        }

        //adjust User Interface
        updateAudioButtons(getApp().mediaHandler.getState());
    }

    /**
     * Called by audioRouter, and the new value is passed on to AudioFocusManager.
     */
    @Override
    public void onVolumeChanged(int audioStreamType, int volumeValue)
    {
        Logger.info("CALL", "audioStreamType: " + audioStreamType + ", volume: " + volumeValue);

        AudioFocusManager.getInstance().setVolume(volumeValue);
    }

    /**
     * Returns true only when the state changes to something other than Connected. Connected,
     * whether new or repeated, restarts the duration tick one second out. The label shows the call
     * manager's current state, not the argument.
     */
    public boolean updateCallState(CallState aCallState)
    {
        boolean ret = false;

        // callState starts as null, so the first call from onCreateView always takes this branch.
        if (callState != aCallState)
        {
            if (callStateView != null)
            {
                callStateView.setText(getApp().callManager.getCallState().toString());
                if (!callStateView.isShown())
                {
                    callStateView.setVisibility(View.VISIBLE);
                }
            }

            callState = aCallState;
            switch (aCallState)
            {
                case Connected:
                    // The tick's monitor is held so the remove-then-post pair cannot interleave
                    // with another pair.
                    synchronized (uiHandler)
                    {
                        uiHandler.removeCallbacks(timerTick);
                        uiHandler.postDelayed(timerTick, 1000);
                    }
                    break;

                default:
                    ret = true;
            }
        }
        else
        {
            // A repeated Connected still reschedules, so the next display update comes one second
            // after the broadcast.
            if (aCallState == CallState.Connected)
            {
                synchronized (uiHandler)
                {
                    uiHandler.removeCallbacks(timerTick);
                    uiHandler.postDelayed(timerTick, 1000);
                }
            }
        }

        return ret;
    }

    /**
     * Inflates the layout, restores charges and headset flags, wires each button, and fills the
     * number, duration, quality, charge, state and avatar views from the call manager. The order
     * matters where later steps use views bound earlier, such as updateBluetoothState after
     * bluetoothLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle)
    {
        Logger.info("VIEW", "Creating ActiveCall Fragment");
        String setup_charge = null;
        String call_charge = null;

        if (greeting == null)
            greeting = getResources().getString(R.string.hello);

        final View rootView = inflater.inflate(getLayoutIds(), parent, false);

        // Saved state is used first, and the fragment arguments only when there is none.
        // onSaveInstanceState writes the same four keys.
        if (bundle == null)
            bundle = this.getArguments();

        if (bundle != null)
        {
            setup_charge = bundle.getString("setupcharge");
            call_charge = bundle.getString("charge");
            headsetInUse = bundle.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = bundle.getBoolean("headsetAndSpeakerInUse");
        }

        microphoneButton = (ImageButton) rootView.findViewById(R.id.imagebuttonmicrophone);
        microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        microphoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At zero call volume the button opens the volume screen instead of toggling mute.
                if (AudioSettings.getInstance().getSpeakerVolumePercentage(true) == 0)
                {
                    getBaseActivity().showFragment(VolumeControlFragment.class, null, null, "Volume Control", null);
                }
                else
                {
                    // The state is read after toggling, so the analytics event and the button tint
                    // reflect the new mute state.
                    getApp().mediaHandler.toggleMute();

                    AudioState hState = getApp().mediaHandler.getState();

                    if (hState.muted)
                    {

                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
                    }
                    else
                    {
                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
                    }

                    updateAudioButtons(hState);
                }
            }
        });

        // The dialer button may be absent from a layout. Its click toggles the keypad pane only in
        // portrait and does nothing otherwise.
        dialerButton = (ImageButton) rootView.findViewById(R.id.imagebuttondialer2);
        if (dialerButton != null)
        {
            dialerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
            dialerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
                        // The selected flag serves as the toggle state. It is flipped first and
                        // then read to choose the pane.
                        setButtonActive(dialerButton, !dialerButton.isSelected());
                        showDtmfPane(dialerButton.isSelected());
                    }
                }
            });
        }

        bluetoothButton = rootView.findViewById(R.id.imagebuttonbluetooth);
        bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        bluetoothButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);

                // A click turns Bluetooth on only from Inactive; from any other state it asks for
                // off. In NotClickable the button is disabled by updateBluetoothState.
                boolean newState = getAudioRouteState() == AudioRouteState.Inactive;
                toggleBluetooth(newState);
                updateBluetoothState();
            }
        });

        speakerButton = (ImageButton) rootView.findViewById(R.id.imagebuttonspeaker);
        speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        speakerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Bluetooth is left before the speaker is toggled, so the two are not both active.
                if (getAudioRouteState() == AudioRouteState.Active)
                {
                    toggleBluetooth(false);
                }

                getApp().mediaHandler.toggleSpeaker();

                AudioState hState = getApp().mediaHandler.getState();

                if (hState.speakerOn)
                {
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
                }
                else
                {
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
                }

                //adjust User Interface
                updateAudioButtons(hState);
            }
        });

        FloatingActionButton endCallButton = (FloatingActionButton) rootView.findViewById(R.id.fab_end_call);
        endCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After endCall sets the flag, further presses send no event and no second stop.
                if (!m_bEndingCall)
                {
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);

                    endCall();
                }
            }
        });

        FloatingActionButton hideActiveCallButton = (FloatingActionButton) rootView.findViewById(R.id.fab_hide_active_call);
        hideActiveCallButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the screen through the activity's back handling; the call is not stopped
                // here.
                getActivity().onBackPressed();
            }
        });

        FloatingActionButton selectedCallTypeButton = (FloatingActionButton) rootView.findViewById(R.id.fab_selected_call_type);
        selectedCallTypeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The saved call type is read at click time, so it is always current.
                // callTypePicker is assigned before any click can occur.
                int hSelectedMenu = callTypePicker.loadCallType();
                callTypePicker.showCallTypeInfo(hSelectedMenu, true);
            }
        });
        callTypePicker = new CallTypeMenu(this);
        callTypePicker.bindBottomSheet(rootView);

        // For this application type the call type button is hidden.
        if (getApp().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
        {
            selectedCallTypeButton.setVisibility(View.GONE);
        }

        // Both flags are reset because a fragment instance can build a new view after an earlier
        // call ended.
        m_bEndingCall = false;
        autoHide = false;
        numberField = (EditText) rootView.findViewById(R.id.number);
        numberOrNameField = (EditText) rootView.findViewById(R.id.number_or_name);

        Logger.info("FRAGMENT", "[" + getClass().getName() + "]onCreateView > textviewPhoneNumber: " + numberField);

        durationView = (TextView) rootView.findViewById(R.id.textviewduration);
        // Connected, Ended and Idle show the real elapsed time, or zero when there is no start
        // time. Other states show zero and, when the call volume is below 60 percent, a warning
        // toast.
        CallState hCallState = getApp().callManager.getCallState();
        if ((hCallState == CallState.Connected) || (hCallState == CallState.Ended) || (hCallState == CallState.Idle))
        {
            updateDuration();
        }
        else
        {
            durationView.setText("0:00:00");

            int hCallVolume = AudioSettings.getInstance().getSpeakerVolumePercentage(true);

            // For example, 45 shows the toast and 60 does not. A negative value is skipped.
            if ((hCallVolume >= 0) && (hCallVolume < 60))
            {
                getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }

        // Shows a "measuring" text until the first quality broadcast replaces or hides it.
        callQualityView = (TextView) rootView.findViewById(R.id.call_quality_text);
        if (callQualityView != null)
        {
            callQualityView.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            callQualityView.setVisibility(View.VISIBLE);
        }

        networkQualityView = (TextView) rootView.findViewById(R.id.network_quality_text);

        qualityRatingBar = (RatingBar) rootView.findViewById(R.id.call_quality_value);
        if (qualityRatingBar != null)
            qualityRatingBar.setRating(0);

        connectionFeeView = (TextView) rootView.findViewById(R.id.textviewConnectionFee);
        // This only fills the text; setCallCharge further down sets text and visibility again from
        // the call manager.
        if ((setup_charge != null) && (!setup_charge.isEmpty()))
        {
            if (connectionFeeView != null)
            {
                connectionFeeView.setText(setup_charge);
            }
        }

        callingChargeView = (TextView) rootView.findViewById(R.id.textviewCallingCharge);
        if (callingChargeView != null)
        {
            if ((call_charge != null) && (!call_charge.isEmpty()))
            {
                callingChargeView.setText(call_charge);
            }
            else
            {
                callingChargeView.setVisibility(View.GONE);
            }
        }

        // Looked up by resource name at run time, so every use is null-checked. It starts hidden
        // and updateCallState shows it.
        callStateView = (TextView) rootView.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));
        if (callStateView != null)
            callStateView.setVisibility(View.GONE);
        // Runs after callStateView is bound. It shows the state and, for a Connected call, starts
        // the duration tick.
        updateCallState(getApp().callManager.getCallState());

        bluetoothLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutBluetooth);
        contactAvatarView = (ImageView) rootView.findViewById(R.id.imageviewcontactavatar);

        // Each keypad button sends its DTMF tone through the call manager and echoes the character
        // into the visible number field. The button's click sound is disabled.
        digit1Button = (ImageButton) rootView.findViewById(R.id.imagebutton1);
        digit1Button.setSoundEffectsEnabled(false);
        digit1Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("1");
                appendDigit("1");
            }
        });

        digit2Button = (ImageButton) rootView.findViewById(R.id.imagebutton2);
        digit2Button.setSoundEffectsEnabled(false);
        digit2Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("2");
                appendDigit("2");
            }
        });

        digit3Button = (ImageButton) rootView.findViewById(R.id.imagebutton3);
        digit3Button.setSoundEffectsEnabled(false);
        digit3Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("3");
                appendDigit("3");
            }
        });

        digit4Button = (ImageButton) rootView.findViewById(R.id.imagebutton4);
        digit4Button.setSoundEffectsEnabled(false);
        digit4Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("4");
                appendDigit("4");
            }
        });

        digit5Button = (ImageButton) rootView.findViewById(R.id.imagebutton5);
        digit5Button.setSoundEffectsEnabled(false);
        digit5Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("5");
                appendDigit("5");
            }
        });

        digit6Button = (ImageButton) rootView.findViewById(R.id.imagebutton6);
        digit6Button.setSoundEffectsEnabled(false);
        digit6Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("6");
                appendDigit("6");
            }
        });

        digit7Button = (ImageButton) rootView.findViewById(R.id.imagebutton7);
        digit7Button.setSoundEffectsEnabled(false);
        digit7Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("7");
                appendDigit("7");
            }
        });

        digit8Button = (ImageButton) rootView.findViewById(R.id.imagebutton8);
        digit8Button.setSoundEffectsEnabled(false);
        digit8Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("8");
                appendDigit("8");
            }
        });

        digit9Button = (ImageButton) rootView.findViewById(R.id.imagebutton9);
        digit9Button.setSoundEffectsEnabled(false);
        digit9Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("9");
                appendDigit("9");
            }
        });

        digit0Button = (ImageButton) rootView.findViewById(R.id.imagebutton0);
        digit0Button.setSoundEffectsEnabled(false);
        digit0Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("0");
                appendDigit("0");
            }
        });

        poundButton = (ImageButton) rootView.findViewById(R.id.imagebuttonpound);
        poundButton.setSoundEffectsEnabled(false);
        poundButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("#");
                appendDigit("#");
            }
        });

        starButton = (ImageButton) rootView.findViewById(R.id.imagebuttonstar);
        starButton.setSoundEffectsEnabled(false);
        starButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getApp().callManager.sendDtmf("*");
                appendDigit("*");
            }
        });

        // A name is shown on top, not selectable, with the number below, only when it is non-null
        // and differs from the number ignoring case. Otherwise the number goes on top, selectable,
        // and the second field is hidden but keeps its space.
        String phoneNumber = getApp().callManager.getCurrentPhoneNumber();
        String server_name = getApp().callManager.getCurrentOtherName();
        if ((server_name != null) && (numberOrNameField != null) && (server_name.compareToIgnoreCase(phoneNumber) != 0))
        {
            Logger.info("ACTIVECALL", " -----====== SET Name: " + server_name + " AS PHONE NUMBER ======-----");
            numberOrNameField.setText(server_name);
            numberOrNameField.setTextIsSelectable(false);
            numberField.setText(phoneNumber);
            numberField.setVisibility(View.VISIBLE);
        }
        else if (numberOrNameField != null)
        {
            Logger.info("ACTIVECALL", " -----====== SET PhoneNumber: " + phoneNumber + " AS PHONE NUMBER ======-----");
            numberOrNameField.setText(phoneNumber);
            numberOrNameField.setTextIsSelectable(true);
            numberField.setText("");
            numberField.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Reached when the layout has no name field, so the number goes into numberField.
            numberField.setText(phoneNumber);
            numberField.setVisibility(View.VISIBLE);
        }

        // Needs bluetoothLayout, the buttons and the bound views above.
        updateBluetoothState();

        // Created here so that onStart, which follows onCreateView, can start it.
        audioRouter = new CallAudioRouter(getContext());

        // The shared lock is held while charges and the avatar are read, and finally releases it
        // even if a step throws.
        CLock o_lock = CLock.getInstance();

        o_lock.myLock();

        try
        {
            setCallCharge(getApp().callManager.getSetupCharge(), getApp().callManager.getCurrentCharge());

            contactInfo = getApp().contactsPlugin.loadAvatar(getApp().callManager.getCurrentPhoneNumber());

            if (contactInfo != null)
            {
                // When both permissions allow it and both images exist, the large avatar wins
                // because it is set second.
                if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.show_SmallContactAvatars))
                {
                    if (contactInfo.smallAvatar != null)
                    {
                        contactAvatarView.setImageBitmap(contactInfo.smallAvatar);
                    }
                }
                if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.show_LargeContactAvatars))
                {
                    if (contactInfo.largeAvatar != null)
                    {
                        contactAvatarView.setImageBitmap(contactInfo.largeAvatar);
                    }
                }
            }
        }
        finally
        {
            o_lock.myUnlock();
        }

        return rootView;
    }

    /**
     * Restores the default volume stream, releases the proximity screen lock in case the sensor
     * left it on, and stops audioRouter if one was created.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        CallController.getInstance().setProximityLock(getBaseActivity(), false);

        if (audioRouter != null)
        {
            audioRouter.stop();
        }
    }

    @Override
    public void onDestroyView()
    {
        Logger.debug("APPCOM", "[" + getClass().getName() + "] onDestroyView() > m_bEndingCall: " + m_bEndingCall);
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Undoes onResume: screen-on flag, headset receiver, duration tick and proximity listener.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // onResume registers a receiver on every resume, whatever the call state, so each pause
        // has one to remove.
        getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);

        synchronized (uiHandler)
        {
            uiHandler.removeCallbacks(timerTick);
        }


        synchronized (proximityListener)
        {
            // Mirrors the registration test. The flag is cleared under the listener's monitor, so
            // an event still in flight returns early.
            if (AudioSettings.getInstance().isProximitySensorEnabled())
            {
                if ((proximitySensors != null) && (proximitySensors.size() > 0))
                {
                    TraceLog.trace(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                    sensorManager.unregisterListener(proximityListener);
                    proximityRegistered = false;
                }
            }
        }
    }

    /**
     * Registers the headset receiver. For a live call it then restores headset flags, redraws
     * buttons, starts the tick, keeps the screen on and registers the proximity sensor. For an
     * Ended or Idle call it arranges scheduleEnd.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // A new receiver each time, unregistered by the next onPause.
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetPlugReceiver();
        getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);

        CallState hCallState = getApp().callManager.getCallState();

        if ((hCallState != CallState.Ended) && (hCallState != CallState.Idle))
        {
            // The flags come from the arguments again, replacing values the headset receiver may
            // have set.
            Bundle hBundle = getArguments();
            if (hBundle != null)
            {
                headsetInUse = hBundle.getBoolean("headsetInUse");
                headsetAndSpeakerInUse = hBundle.getBoolean("headsetAndSpeakerInUse");
            }
            //adjust User Interface
            updateAudioButtons(getApp().mediaHandler.getState());

            if (hCallState == CallState.Connected)
            {
                synchronized (uiHandler)
                {
                    uiHandler.removeCallbacks(timerTick);
                    // Delay 0 refreshes the duration as soon as the screen returns, unlike the
                    // one-second delay in updateCallState.
                    uiHandler.postDelayed(timerTick, 0);
                }
            }

            getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

            proximitySensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

            synchronized (proximityListener)
            {
                if (AudioSettings.getInstance().isProximitySensorEnabled())
                {
                    if ((proximitySensors != null) && (proximitySensors.size() > 0))
                    {
                        TraceLog.trace(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                        // Only the first proximity sensor is used, at the normal delay.
                        sensorManager.registerListener(proximityListener, proximitySensors.get(0),
                                SensorManager.SENSOR_DELAY_NORMAL);
                        proximityRegistered = true;
                    }
                }
            }
        }
        else
        {
            // Need scheduling...
            if (!endScheduled)
            {
                // The fragment registered under its class name in the call activity is found and
                // scheduleEnd runs on the UI thread. Both this check and the one in scheduleEnd
                // stop a second finish from being queued.
                CallActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ActiveCallFragment fragment = (ActiveCallFragment) CallActivity.instance.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());
                        if (fragment != null)
                        {
                            fragment.scheduleEnd();
                        }
                    }
                });
            }
        }
    }

    /**
     * Saves the shown charge texts and headset flags under the keys onCreateView reads, so a
     * recreated view shows them before the call manager values arrive.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("setupcharge", connectionFeeView.getText().toString());
        outState.putString("charge", callingChargeView.getText().toString());
        outState.putBoolean("headsetInUse", headsetInUse);
        outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);

        super.onSaveInstanceState(outState);
    }

    /**
     * Starts volume tracking on the current audio stream with this fragment as listener.
     * audioRouter is null if no view has been created yet.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (audioRouter != null)
        {
            audioRouter.start(AudioFocusManager.getInstance().getStreamType(), this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Stops the duration tick and, unless one is already pending, posts finishCallRunnable 1500 ms
     * out. Calls while it is pending only stop the tick again.
     */
    public void scheduleEnd()
    {
        uiHandler.removeCallbacks(timerTick);

        if (!endScheduled)
        {
            delayHandler.postDelayed(finishCallRunnable, 1500);
            endScheduled = true;
        }
    }

    /**
     * Clears speaker and mute and resets the audio route, as endCall does, then asks
     * CallController to stop the call activity. endScheduled is cleared last so a later call can
     * schedule again.
     */
    private Runnable finishCallRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ((getApp() != null) && (getApp().mediaHandler != null))
            {
                getApp().mediaHandler.getState().speakerOn = false;
                getApp().mediaHandler.getState().muted = false;
            }
            else
            {
                Logger.error("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
            }

            AudioRoute.getInstance().reset();

            CallController.getInstance().stopCallActivity((BaseActivity) getActivity());

            endScheduled = false;
        }
    };

    /**
     * The mute button follows muted. For speaker and Bluetooth the first match wins: Bluetooth
     * active; tablet without headset, speaker shown on; headset with speaker on, which also
     * records headsetAndSpeakerInUse; otherwise speaker follows speakerOn and Bluetooth is off.
     * For example, a phone with a headset and the speaker on sets the flag, so the next plug-in
     * keeps the speaker on.
     */
    public void updateAudioButtons(AudioState aState)
    {
        setButtonActive(microphoneButton, aState.muted);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (getAudioRouteState() == AudioRouteState.Active)
        {
            setButtonActive(speakerButton, false);
            setButtonActive(bluetoothButton, true);
        }
        else if (isTablet && !AudioFocusManager.getInstance().isHeadsetConnected())
        {
            setButtonActive(speakerButton, true);
        }
        else if (headsetInUse && aState.speakerOn)
        {
            headsetAndSpeakerInUse = true;
            setButtonActive(speakerButton, true);
        }
        else
        {
            setButtonActive(speakerButton, aState.speakerOn);
            setButtonActive(bluetoothButton, false);
            headsetAndSpeakerInUse = false;
        }
    }

    /**
     * Subscribes to route requests, call state, charge, quality, call-ended and Bluetooth button
     * changes, then lets the superclass add its own subscriptions.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                // A route request is acted on only while this screen is visible and Bluetooth is
                // powered on.
                if (isVisible() == true)
                {
                    if (getBluetoothState() == BluetoothPowerState.BluetoothOn)
                    {
                        routeAudioBluetoothRequest();
                    }
                }
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent aBroadCastIntent)
            {
                // A missing extra gives -1 and is ignored.
                int callStateID = aBroadCastIntent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
                if (callStateID != -1)
                {
                    updateCallState(CallState.fromValue(callStateID));
                }
            }
        });
        subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent aBroadCastIntent)
            {
                String setupcharge = aBroadCastIntent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE");
                String charge = aBroadCastIntent.getStringExtra("solredor.MobileVoip.Value.CHARGE");
                setCallCharge(setupcharge, charge);
            }
        });
        subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent aBroadCastIntent)
            {
                String aNetworkQuality = aBroadCastIntent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING");
                String aCallQuality = aBroadCastIntent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING");
                // A missing quality value defaults to 0, which shows one star.
                int aQuality = aBroadCastIntent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0);
                updateCallQuality(aNetworkQuality, aCallQuality, aQuality);
            }
        });

        subscription.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent aBroadCastIntent)
            {
                Logger.info("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentTag()));
                // The end goes through scheduleEnd, so the screen closes 1.5 s later and only
                // once.
                scheduleEnd();
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent aBroadCastIntent)
            {
                updateBluetoothState();
            }
        });

        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Static, so the layout resource can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_activecall;
    }

    /**
     * Handles the headset plug broadcast, whose "state" extra is 0 for unplugged and 1 for
     * plugged. It updates the speaker and the headset flags, then redraws the buttons.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //adjust User Interface
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            AudioState hState = getApp().mediaHandler.getState();

            int state = intent.getIntExtra("state", -1);
            switch (state)
            {
                case 0:
                    Logger.debug("onreceive", "off");

                    // On a tablet, unplugging turns the speaker on in both the media handler and
                    // the cached state. On a phone the headset is just marked absent.
                    if (isTablet)
                    {
                        hState.speakerOn = true;
                        getApp().mediaHandler.setSpeakerOn(true);
                        headsetInUse = true;
                    }
                    else
                    {
                        headsetInUse = false;
                    }

                    headsetAndSpeakerInUse = false;
                    break;
                case 1:
                    Logger.debug("onreceive", "on");

                    // Plugging in restores the speaker only if headset and speaker were both in
                    // use before; otherwise the speaker is turned off.
                    if (headsetAndSpeakerInUse)
                    {
                        getApp().mediaHandler.setSpeakerOn(true);
                        hState.speakerOn = true;
                    }
                    else
                    {
                        getApp().mediaHandler.setSpeakerOn(false);
                        hState.speakerOn = false;
                    }

                    headsetInUse = true;
                    break;
            }

            updateAudioButtons(hState);
        }
    }

    /**
     * Proximity sensoric processing
     */
    final SensorEventListener proximityListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent aEvent)
        {
            // Events count only while registered. Hide stops the tick and locks the screen. Show
            // unlocks it and, for a Connected call, refreshes the duration at once.
            synchronized (proximityListener)
            {
                if (!proximityRegistered)
                {
                    return;
                }
                switch (ProximityDetector.evaluate(aEvent))
                {
                    case Hide:
                        TraceLog.trace(this, "ProximityEventListener - ************* HIDE SCREEN");
                        synchronized (uiHandler)
                        {
                            uiHandler.removeCallbacks(timerTick);
                        }
                        CallController.getInstance().setProximityLock(getBaseActivity(), true);
                        break;

                    case Show:
                        TraceLog.trace(this, "ProximityEventListener - ************* SHOW SCREEN");
                        CallController.getInstance().setProximityLock(getBaseActivity(), false);

                        synchronized (uiHandler)
                        {
                            if (getApp().callManager.getCallState() == CallState.Connected)
                            {
                                // No removeCallbacks is needed here because Hide already removed
                                // the pending tick.
                                uiHandler.postDelayed(timerTick, 0);
                            }
                        }
                        break;

                    default:
                }
            }
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor aSensor, int aAccuracy)
        {
        }
    };

    /**
     * Refreshes the duration and posts itself again one second later. It stops only when removed
     * by onPause, scheduleEnd, a non-Connected proximity Hide or a fresh reschedule.
     */
    private Runnable timerTick = new Runnable()
    {
        @Override
        public void run()
        {
            updateDuration();
            synchronized (uiHandler)
            {
                uiHandler.removeCallbacks(timerTick);
                uiHandler.postDelayed(timerTick, 1000);
            }
        }
    };
}
