/*
 * Base fragment that switches call audio between a Bluetooth headset over SCO and the phone.
 * onCreate gets the AudioManager and the default adapter, sets the first route and power state
 * from whether an A2DP device is connected, and registers a receiver for A2DP connection changes,
 * which onDestroy unregisters. toggleBluetooth records the power state and routes audio one way or
 * the other, and while that state is on the receiver follows connects and disconnects. Every route
 * change and every resume sends a button-state broadcast.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import app.core.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

@TargetApi(14)
public abstract class BlueToothControl extends BaseFragment {
    public enum BluetoothPowerState {
        BluetoothOn(0),
        BluetoothOff(1);
        private final int value;

        BluetoothPowerState(int value) {
            this.value = value;
        }
    };
    /**
     * Hide is used when there is no usable adapter; Active and Inactive follow the last routing
     * step.
     */
    public enum AudioRouteState {
        Inactive(0),
        Active(1),
        NotClickable(2),
        Hide(3);

        private final int value;

        AudioRouteState(int value){
            this.value = value;
        }
    };
    private AudioManager audioManager;

    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * The power state that toggleBluetooth sets; the receiver reroutes only while it is
     * BluetoothOn.
     */
    BluetoothPowerState bluetoothState = BluetoothPowerState.BluetoothOff;
    private AudioRouteState audioRouteState = AudioRouteState.Hide;
    /**
     * Non-null only while registered, which tells onDestroy whether to unregister.
     */
    BluetoothConnectActivityReceiver connectReceiver = null;

    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("AUDIO_CTRL_BT", "BluetoothConnectActivityReceiver::onReceive() -> action: " + intent.getAction());
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra counts as disconnected, which, with the power state on, sends
                // audio back to the phone.
                int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
                Logger.info("AUDIO_CTRL_BT", "BluetoothConnectActivityReceiver::onReceive() -> status: " + status);

                // With the power state off, connection changes are logged but the route is left as
                // it is.
                if (bluetoothState == BluetoothPowerState.BluetoothOn) {
                    if (status == BluetoothA2dp.STATE_CONNECTED)
                        routeAudioToBluetooth();

                    if (status == BluetoothA2dp.STATE_DISCONNECTED || status == BluetoothA2dp.STATE_DISCONNECTING)
                        routeAudioToPhone();

                }
            }
        }
    }

    /**
     * Only logs unless an A2DP device is connected. Otherwise it switches to normal mode, turns
     * SCO on and starts it, returns to in-communication mode, marks the route Active and
     * broadcasts.
     */
    private void routeAudioToBluetooth() {
        Logger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth()");
        if (isBluetoothConnected()) {
            Logger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth() => ENABLE");
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(true);

            audioManager.startBluetoothSco();
            audioRouteState = AudioRouteState.Active;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Logger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");
            broadcastButtonState();
        }else{
            Logger.debug("AUDIO_CTRL_BT", "Bluetooth NOT CONNECTED!!");
        }
    }

    public BluetoothPowerState getBluetoothState() {
        return bluetoothState;
    }

    /**
     * The intent carries only the action, with no extras.
     */
    void broadcastButtonState() {

        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
        getActivity().sendBroadcast(intent);
    }

    public AudioRouteState getAudioRouteState() {
        return audioRouteState;
    }

    /**
     * False with no adapter or with a disabled one; otherwise true only when the A2DP profile
     * reports connected, and any exception from that query counts as not connected.
     */
    public boolean isBluetoothConnected() {
        if (null == bluetoothAdapter) {
            return false;
        }
        boolean connected = false;

        if (bluetoothAdapter.isEnabled()) {
            try {
                connected = (bluetoothAdapter.getProfileConnectionState(
                        BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
            }
            catch (Exception e) {
            }
        }
        return connected;
    }


    /**
     * Runs whatever the connection state is: it stops SCO, also turns the speakerphone off,
     * restores in-communication mode, marks the route Inactive and broadcasts.
     */
    public void routeAudioToPhone() {
        Logger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        audioRouteState = AudioRouteState.Inactive;
        broadcastButtonState();
    }

    /**
     * When nothing is connected, it opens the system Bluetooth settings if an activity can handle
     * that intent, and otherwise shows a toast; any throwable while launching also ends in the
     * toast.
     */
    public void routeAudioBluetoothRequest() {
        //Control if blueTooth is connected
        if (isBluetoothConnected()) {
            Logger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");
            routeAudioToBluetooth();
        } else {
            Logger.info("AUDIO_CTRL_BT", "BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");
            //if bluetooth not connected but bluetooth button in detail screen ispressed
            //-- call android bluetooth intent screen
            final String ACTION_BLUETOOTH_SETTINGS = "android.settings.BLUETOOTH_SETTINGS";
            try {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(ACTION_BLUETOOTH_SETTINGS);
                if (BaseActivity.canHandleIntent(getBaseActivity(), settingsIntent))
                    startActivity(settingsIntent);
                else
                    getApp().appUserControl.showToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
            catch (Throwable e) {
                Logger.error("AUDIO_CTRL_BT", "", e);
                getApp().appUserControl.showToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
    }

    /**
     * Records the power state first, so the receiver's later reactions match the choice, and then
     * routes audio toward Bluetooth or back to the phone.
     */
    public void toggleBluetooth(boolean enabled) {
        if (enabled) {
            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => ON");
            bluetoothState = BluetoothPowerState.BluetoothOn;
            routeAudioBluetoothRequest();
        } else {
            Logger.debug("AUDIO_CTRL_BT", "BluetoothControl::toggleBluetooth() => OFF");
            bluetoothState = BluetoothPowerState.BluetoothOff;
            routeAudioToPhone();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        try{
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch(RuntimeException ex){
            Logger.error("AUDIO_CTRL_BT", "", ex);
            bluetoothAdapter = null;
        }
        // With no adapter or an API level below 14, the route is hidden, the power state is off
        // and no receiver is registered.
        if (bluetoothAdapter == null || Build.VERSION.SDK_INT < 14) {
            //Device does not support Bluetooth
            audioRouteState = AudioRouteState.Hide;
            bluetoothState = BluetoothPowerState.BluetoothOff;
            connectReceiver = null;
        }
        else {
            // A device that is already connected starts as Active and On, although SCO is not
            // started here.
            if (isBluetoothConnected()) {
                audioRouteState = AudioRouteState.Active;
                bluetoothState = BluetoothPowerState.BluetoothOn;
            }
            else {
                audioRouteState = AudioRouteState.Inactive;
                bluetoothState = BluetoothPowerState.BluetoothOff;
            }
            connectReceiver = new BluetoothConnectActivityReceiver();
            getActivity().registerReceiver(connectReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (connectReceiver != null) {
            getActivity().unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume re-announces the button state so the views can pick up changes made while
        // paused.
        broadcastButtonState();
    }

}
