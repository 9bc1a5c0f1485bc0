/*
 * Hosts the screen of a single outgoing call, either a direct VoIP call or a callback call.
 * onCreate reads call type, number, callback number and name from the intent, hooks the Bluetooth
 * A2DP profile and SCO broadcasts to route audio over SCO, then starts the call at once after
 * recreation or when ActiveCallService is already bound. Otherwise it asks the application to bind
 * the service, whose connection callback calls startCall through the static instance. startCall
 * shows ActiveCallFragment or ActiveCallFragment2 in main_pane and starts the call through
 * CallController at most once, guarded by callStarted, which survives recreation through the saved
 * state. Every failure path ends in CallController.stopCallActivity.
 */
package solredor.MobileVoip.ui.activities;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callcontrol.CallController;
import app.callcontrol.CallEventListener.CallType;

import app.core.log.Logger;

import solredor.MobileVoip.services.CrashLogger;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment2;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import shared.MobileVoip.MobileApplication;

public class CallActivity extends BaseActivity 
{
    /**
     * Points to the most recently created activity; the application's service callback uses it to
     * call startCall.
     */
    public static CallActivity  instance = null;

    /**
     * Holds one of the fab button ids as a type tag: fab_voip_type means direct VoIP,
     * fab_call_back_type means callback. startCall rejects values of 0 or below.
     */
    private int         callType        = R.id.fab_voip_type;

    private String      phoneNumber     = null;
    private String      callBackNumber  = null;
    private String      callerName      = null;
    /**
     * Keeps the CallController start call to at most one per call. It is saved and restored with
     * the instance state, so a recreated activity rebuilds the screen without dialing again.
     */
    private boolean     callStarted     = false;
    
    public  BaseFragment currentFragment2 = null;
    
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothA2dp bluetoothA2dp = null;
    private AudioManager audioManager = null;
    private boolean bluetoothAudioOn = false;
    
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onReceive] receive intent for action : " + action);
            // These literals are the values of BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED and
            // AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, the actions registered in onCreate.
            if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"))
            {
                // A missing state extra counts as disconnected; connecting and disconnecting
                // states change nothing.
                int bluetoothConnectionState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", BluetoothA2dp.STATE_DISCONNECTED);
                if (bluetoothConnectionState == BluetoothA2dp.STATE_CONNECTED)
                {
                    setBluetoothAudio(true);
                }
                else if (bluetoothConnectionState == BluetoothA2dp.STATE_DISCONNECTED)
                {
                    setBluetoothAudio(false);
                }
            }
            else if (action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"))
            {
                // SCO updates are only logged; a missing extra gives -1, which scoStateName turns
                // into an empty string.
                int previousScoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_PREVIOUS_STATE", -1);
                int scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onReceive] ACTION_SCO_AUDIO_STATE_UPDATED -> previous state: " + scoStateName(previousScoState) + ", current state: " + scoStateName(scoState));
            }
        }
    };
    
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] a2dp service connected. profile = " + profile);
            // The A2DP proxy is kept for closeProfileProxy in onDestroy. Checking
            // isBluetoothA2dpOn here covers a headset that was already connected before the
            // receiver was registered.
            if (profile == BluetoothProfile.A2DP)
            {
                bluetoothA2dp = (BluetoothA2dp)proxy;
                if (audioManager.isBluetoothA2dpOn() == true)
                {
                    setBluetoothAudio(true);
                }
                else
                {
                    Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + ".onServiceConnected] bluetooth a2dp is not on while service connected");
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(int profile)
        {
            setBluetoothAudio(false);
        }
    };
    
    /**
     * On true, SCO is stopped first if already on and then started again, so routing is set up
     * fresh. On false only the flag changes; SCO is turned off in stopCallActivity.
     */
    private void setBluetoothAudio(boolean ison)
    {
        bluetoothAudioOn = ison;
        boolean scoState = audioManager.isBluetoothScoOn();
        
        if (bluetoothAudioOn)
        {
            if (scoState)
            {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // Back does not pop the fragment back stack that startCall fills; it returns to the main
        // activity instead.
        openMainActivity();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            // Read before the start decision below, so a recreated activity knows the call was
            // already placed.
            callStarted = savedInstanceState.getBoolean("CallStarted", false);
        }
        
        // Assigned before bindCallService, because the connection callback reaches this activity
        // through instance.
        instance = this;

        if (MobileApplication.instance.isNetworkAvailable())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else 
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	
        Intent intent = getIntent();
        if (intent != null)
        {
            // Callers must use these exact extra keys; a missing type falls back to VoIP and
            // missing strings stay null.
            callType = intent.getIntExtra("MobibleVoipCallActivity_Call_Type", R.id.fab_voip_type);
            phoneNumber = intent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
            callBackNumber = intent.getStringExtra("MobibleVoipCallActivity_CallBack_Number");
            callerName = intent.getStringExtra("MobibleVoipCallActivity_Name");
        }
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter neither the proxy nor the receiver is set up, and onDestroy
        // checks the same field so it unregisters only what was registered.
        if (bluetoothAdapter != null)
        {
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            bluetoothFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            registerReceiver(bluetoothReceiver, bluetoothFilter);
        }
        
        // Three paths: after recreation the call is already placed and startCall only rebuilds the
        // screen; with the service already bound the call details come from callEventDispatcher;
        // otherwise the bind callback calls startCall later.
        if (callStarted == true)
        {
            Logger.debug("MOBILEVOIPAPPLICATION", "[onCreate] Start a Call, isShutdown: " + BaseActivity.isMenuEnabled() + ", callActive: " + BaseActivity.isCallActive());
            
            startCall();
        }
        else if (isCallPending())
        {
            // A VoIPOut call maps to fab_voip_type and ActiveCallFragment; any other call type
            // maps to the callback fragment.
            callType = (getMobileVoipApplication().callEventDispatcher.getCallType() == CallType.VoIPOut) ? R.id.fab_voip_type : R.id.fab_call_back_type;
            phoneNumber = getMobileVoipApplication().callEventDispatcher.getCurrentPhoneNumber();
            callBackNumber = "";
            callerName = getMobileVoipApplication().callEventDispatcher.getCurrentOtherName();
            // Set before startCall, so the call that is already running is shown but not started a
            // second time; this is why an empty callBackNumber does no harm here.
            callStarted = true;

            startCall();
        }
        else
        {
            getMobileVoipApplication().bindCallService();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        Logger.info("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        if (bluetoothAdapter != null)
        {
            // Releases the A2DP proxy and the state receiver set up in onCreate.
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);
            unregisterReceiver(bluetoothReceiver);
        }
        super.onDestroy();
        currentFragment2 = null;
    }
    
    @Override
    protected void onPause() 
    {
        Logger.info("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        // While paused this activity is left as sharedActivity instead of currentActivity;
        // onResume sets currentActivity back.
        BaseActivity.currentActivity = null;
        BaseActivity.sharedActivity = this;

        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>> onRestoreInstanceState >>>> ");

        super.onRestoreInstanceState(savedInstanceState);

        callStarted = savedInstanceState.getBoolean("CallStarted", false);
    }

    @Override
    protected void onResume() 
    {
        Logger.info("CALL_ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        // The window visibility follows the shared startCallVisible flag on every resume.
        setVisible(BaseActivity.startCallVisible);
        
        BaseActivity.currentActivity = this;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        state.putBoolean("CallStarted", callStarted);
        
        super.onSaveInstanceState(state);
    }

    public void startCall()
    {
        Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] >>> StartCall() <<< -> number: " + phoneNumber);
        // A call type of 0 or below, or a null or empty number, stops the activity before any
        // layout is set.
        if ((callType <= 0) || (phoneNumber == null) || (phoneNumber.isEmpty()))
        {
            Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Invalid calltype: " + callType +", or invalid number: " + phoneNumber + " -> StopCallActivity");
            CallController.getInstance().stopCallActivity(this);
            
            return;
        }
	    
        setContentView(R.layout.activity_call);
	    
        //Fragment state handling
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A type that is neither callback nor VoIP assigns no fragment, so currentFragment2 keeps
        // its earlier value, null on a first call.
        if (callType != R.id.fab_call_back_type)
        {
            if (callType == R.id.fab_voip_type)
            {
                // Looked up by its class-name tag, so a fragment restored by the FragmentManager
                // after recreation is reused instead of duplicated.
                currentFragment2 = (BaseFragment)fragmentManager.findFragmentByTag(ActiveCallFragment.class.getName());
                if (currentFragment2 == null)
                {
                    currentFragment2 = new ActiveCallFragment();
                }
            }
        }
        else
        {
            currentFragment2 = (BaseFragment)fragmentManager.findFragmentByTag(ActiveCallFragment2.class.getName());
            if (currentFragment2 == null)
            {
                currentFragment2 = new ActiveCallFragment2();
            }
        }
	    
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (currentFragment2 != null)
        {
            try
            {
                // A fragment not yet attached is added; an attached one is replaced in main_pane.
                // Either way it is tagged with its class name for the lookup above.
                if (!currentFragment2.isAdded())
                {
                    fragmentTransaction.add(R.id.main_pane, currentFragment2, currentFragment2.getClass().getName());
                }
                else
                {
                    fragmentTransaction.replace(R.id.main_pane, currentFragment2, currentFragment2.getClass().getName());
                }

                fragmentTransaction.addToBackStack(currentFragment2.getClass().getName());

                fragmentTransaction.commit();
            } 
            catch (Throwable e)
            {
                // A failed transaction is logged and sent to CrashLogger, and the method still
                // goes on to start the call.
                String msg = "[" + getClass().getName() + "] StartCall() -> Exception: " + e.getMessage();
                Logger.error("CALL_ACTIVITY", msg);

                CrashLogger.log(msg);
            }

            // Example: first entry with a valid VoIP number, so callStarted is false here, becomes
            // true, and startDirectCall runs; after rotation it is true and only the log line
            // runs.
            if (callStarted == false)
            {
                callStarted = true;

                if (currentFragment2.getClass().getName() == ActiveCallFragment.class.getName())
                {
                    boolean bResult = CallController.getInstance().startDirectCall(phoneNumber, callerName, this);

                    if (bResult)
                    {
                        // The active call count rises only when the start succeeded;
                        // MainActivity.instance is passed as the context for it.
                        CallController.getInstance().incrementActiveCallCount(MainActivity.instance);
                    }
                    else
                    {
                        Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Could not start VOIP call! -> StopCallActivity");
                        CallController.getInstance().stopCallActivity(this);
                    }
                }
                else if (currentFragment2.getClass().getName() == ActiveCallFragment2.class.getName())
                {
                    boolean callStartResult = false;
                    // A callback call needs a non-empty callback number; without one, or when
                    // startCall fails, the activity is stopped.
                    if ((callBackNumber != null) && !callBackNumber.isEmpty())
                    {
                        callStartResult = CallController.getInstance().startCall(phoneNumber, callerName, callBackNumber, this);
                        if (callStartResult)
                        {
                            CallController.getInstance().incrementActiveCallCount(MainActivity.instance);
                            return;
                        }
                    }
                    
                    setVisible(BaseActivity.startCallVisible);
                    
                    CallController.getInstance().stopCallActivity(this);
                }
                else
                {
                    Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Invalid fragment: " + currentFragment2.getClass().getName() + " -> StopCallActivity");
                    CallController.getInstance().stopCallActivity(this);
                }
            } 
            else
            {
                Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > Call already started!");
            }
        }
        else 
        {
            Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StartCall() > NO fragment found!! -> StopCallActivity");
            CallController.getInstance().stopCallActivity(this);
        }
    }
    
    public void stopCallActivity()
    {
        Logger.debug("CALL_ACTIVITY", "[" + getClass().getName() + "] StopCallActivity() > mAlertDialog: " + alertDialog + ", Is bluetooth on: " + audioManager.isBluetoothScoOn());
        // SCO is turned off before finishing so call audio leaves the headset link.
        if (audioManager.isBluetoothScoOn() == true)
        {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // No popup
        if ((alertDialog == null) || !alertDialog.isShowing()) 
        {
            finish();
        } 
        
        if ((alertDialog != null) && alertDialog.isShowing())
        {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    CallActivity.this.finish();
                }
            });
        }
    }
    
    public boolean isCallPending()
    {
        // A call counts as pending when the application holds a connected ActiveCallService.
        return getMobileVoipApplication().isServiceBound();
    }
    
    /**
     * Turns SCO state codes into names for the log; any other code, including -1, gives an empty
     * string.
     */
    private String scoStateName(int state)
    {
        switch (state)
        {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return "SCO_AUDIO_STATE_CONNECTED";

            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return "SCO_AUDIO_STATE_CONNECTING";
                
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return "SCO_AUDIO_STATE_DISCONNECTED";
                
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return "SCO_AUDIO_STATE_ERROR";
                
            default:
                return "";
        }
    }
    
}
