/*
 * Exposes per-phone audio settings as getters and setters on one shared object. Most getters
 * resolve a value in layers: a device default from AudioConfig, then the value stored under a
 * phone-level key in MobileApplication.instance.configStorage. For the gain and boost getters,
 * when applyGainForEmulator is true, a user override under a key is applied last. Flags are stored
 * as ints and read as true only when the resolved value is exactly 1. Nearly every method runs
 * between CLock myLock and myUnlock, with TraceLog enter and exit, and the finally block releases
 * both even when a read throws. applySpeakerPhone and applyCallAudioMode push the resolved mode to
 * AudioFocusManager.
 */
package app.audio;

import GarleLin.CLock;

import android.hardware.SensorEvent;
import android.view.Gravity;
import android.widget.Toast;

import app.callcontrol.PermissionDefs;

import app.core.log.TraceLog;

import solredor.MobileVoip.services.CrashLogger;

import solredor.SmartVoip.R;

import java.util.Locale;

import shared.MobileVoip.DebugLog;
import shared.MobileVoip.MobileApplication;

/**
 * Holds no settings itself: every value lives in configStorage or comes from AudioConfig, so the
 * only field is the static instance reference.
 */
public class AudioSettings {

    private static AudioSettings instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AudioSettings getInstance() {

        if (instance == null) {
            instance = new AudioSettings();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private AudioSettings() {
    }

    /**
     * Reads AudioManagerForRinging, with AudioConfig's ringing mode as the fallback. Unlike the
     * two apply methods, nothing here passes the mode on to AudioFocusManager; the caller must do
     * that.
     */
    public int getRingingAudioMode() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int nDefaultValue = AudioConfig.getInstance().getRingingAudioManagerMode();
            int result = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForRinging", nDefaultValue);
            TraceLog.debug(this, "defaultValue: %d", result);
            return result;
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Resolves the mode from AudioManagerForSpeakerPhone, with AudioConfig's call mode as the
     * fallback. It sets that mode with true as the second argument, switches the speaker to state
     * and clears the audio route flag. The mode is applied before the speaker is switched.
     */
    public void applySpeakerPhone(boolean state) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int nDefaultValue = AudioConfig.getInstance().getCallAudioManagerMode();
            int nValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForSpeakerPhone", nDefaultValue);
            TraceLog.debug(this, "defaultValue: %d", nValue);
            AudioFocusManager.getInstance().setAudioMode(nValue, true);
            AudioFocusManager.getInstance().setSpeakerphoneOn(state);
            AudioFocusManager.getInstance().setAudioRouteFlag(false);
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Uses the AudioManagerForCall key that saveAudioMode writes. Unlike applySpeakerPhone, it
     * passes false as the second argument of setAudioMode and always turns the speaker off.
     */
    public void applyCallAudioMode() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int nDefaultValue = AudioConfig.getInstance().getCallAudioManagerMode();
            int nValue = MobileApplication.instance.configStorage.getPhoneInt("AudioManagerForCall", nDefaultValue);

            // applySamsungFix runs before the mode is set, and only when isSamsungAudioManagerFix
            // resolves to true.
            if (isSamsungAudioManagerFix()) {
                AudioFocusManager.getInstance().applySamsungFix();
            }


            AudioFocusManager.getInstance().setAudioMode(nValue, false);
            AudioFocusManager.getInstance().setSpeakerphoneOn(false);
            AudioFocusManager.getInstance().setAudioRouteFlag(false);
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Example: AudioConfig gives 100, DefaultMicrophoneGainPercentage stores 80 and the
     * MicrophoneGainPercentage override stores 120. With applyGainForEmulator false the result is
     * 80; with true it is 120. The phone key and the override key have different names here.
     */
    public int getMicrophoneGainPercentage(boolean applyGainForEmulator) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().getMicrophoneGainPercentage();
            result = MobileApplication.instance.configStorage.getPhoneInt("DefaultMicrophoneGainPercentage", result);
            if (applyGainForEmulator) {
                result = MobileApplication.instance.configStorage.getUserOverrideInt("MicrophoneGainPercentage", result);
            }
            TraceLog.debug(this, "defaultValue: %d", result);
            return result;
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Same layering as getMicrophoneGainPercentage, but here the phone key and the user override
     * key share the name SpeakerVolumePercentage.
     */
    public int getSpeakerVolumePercentage(boolean applyGainForEmulator) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().getSpeakerVolumePercentage();
            result = MobileApplication.instance.configStorage.getPhoneInt("SpeakerVolumePercentage", result);
            if (applyGainForEmulator) {
                result = MobileApplication.instance.configStorage.getUserOverrideInt("SpeakerVolumePercentage", result);
            }
            TraceLog.debug(this, "defaultValue: %d", result);
            return result;
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * MicrophoneRecorder writes 0 or 1 to this key during recorder setup and reads it back through
     * this getter for its statistics.
     */
    public int getEchoCancellerMode() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().getEchoCancellerMode();
            result = MobileApplication.instance.configStorage.getPhoneInt("EchoCancellerMode", result);
            TraceLog.debug(this, "defaultValue: %d", result);
            return result;
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Writes only the phone-level key; the AudioConfig default that getEchoCancellerMode falls
     * back to is left untouched.
     */
    public void setEchoCancellerMode(int nEchoCancellerMode) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            MobileApplication.instance.configStorage.setPhoneInt("EchoCancellerMode", nEchoCancellerMode);
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Stores the audio manager mode used for calls, which applyCallAudioMode reads back.
     */
    public void saveAudioMode(int nAudioMode) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            MobileApplication.instance.configStorage.setPhoneInt("AudioManagerForCall", nAudioMode);
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The AudioConfig boolean becomes 1 or 0 so that it can act as the int fallback of the phone
     * key 16kHzMicrophone.
     */
    public boolean isSixteenKhzMicrophone() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().isSixteenKhzMicrophone() ? 1 : 0;
            result = MobileApplication.instance.configStorage.getPhoneInt("16kHzMicrophone", result);
            TraceLog.debug(this, "defaultValue: %d", result);

            // Only a stored 1 means true; 0 or any other number, such as 2, gives false.
            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();

        }
    }

    /**
     * With applyGainForEmulator true, the user override under BoostMicrophoneVolume is consulted
     * after the phone value under the same key, so the override decides the result.
     */
    public boolean isBoostMicrophoneVolume(boolean applyGainForEmulator) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().isBoostMicrophoneVolume() ? 1 : 0;
            result = MobileApplication.instance.configStorage.getPhoneInt("BoostMicrophoneVolume", result);
            if (applyGainForEmulator) {
                result = MobileApplication.instance.configStorage.getUserOverrideInt("BoostMicrophoneVolume", result);
            }
            TraceLog.debug(this, "defaultValue: %d", result);

            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();

        }
    }

    /**
     * Same three layers as isBoostMicrophoneVolume, with BoostSpeakerVolume as both the phone key
     * and the override key.
     */
    public boolean isBoostSpeakerVolume(boolean applyGainForEmulator) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().isBoostSpeakerVolume() ? 1 : 0;
            result = MobileApplication.instance.configStorage.getPhoneInt("BoostSpeakerVolume", result);
            if (applyGainForEmulator) {
                result = MobileApplication.instance.configStorage.getUserOverrideInt("BoostSpeakerVolume", result);
            }
            TraceLog.debug(this, "defaultValue: %d", result);

            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Has no AudioConfig default and does not take CLock. It reads the general flag the debug
     * settings store, so recording is off unless it was switched on.
     */
    public boolean isMicRecordingEnabled() {
        TraceLog.enter();
        try {
            // The general bool is turned into 1 or 0 so the same debug line and the same 1 check
            // as the other flags can be used.
            int result = MobileApplication.instance.configStorage.getGeneralBool("EnableMicRecording", false) ? 1 : 0;
            TraceLog.debug(this, "defaultValue: %d", result);

            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
        }
    }

    /**
     * The AudioConfig default is replaced by the EnableSRTP phone key. As with every flag here,
     * only a stored 1 yields true.
     */
    public boolean isSrtpEnabled() {
        CLock.getInstance().myLock();
        TraceLog.enter();

        try {
            int result = AudioConfig.getInstance().isSrtpEnabled() ? 1 : 0;
            result = MobileApplication.instance.configStorage.getPhoneInt("EnableSRTP", result);
            TraceLog.debug(this, "defaultValue: %d", result);
            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns the value stored under MAxAudioMethodSwitches, with AudioConfig's count as the
     * fallback. No range is enforced, so any stored int comes back unchanged.
     */
    public int getMaxAudioMethodSwitches() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().getMaxAudioMethodSwitches();
            result = MobileApplication.instance.configStorage.getPhoneInt("MAxAudioMethodSwitches", result);
            return result;
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Reads the value that setPreferredAudioMethod stores, falling back to AudioConfig's method
     * when nothing is stored.
     */
    public int getPreferredAudioMethod() {
        CLock.getInstance().myLock();
        TraceLog.enter();

        try {
            int nPreferredAudioMehod = AudioConfig.getInstance().getPreferredAudioMethod();
            int result = MobileApplication.instance.configStorage.getPhoneInt("PreferredAudioMethod", nPreferredAudioMehod);
            return result;
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();

        }
    }

    /**
     * Has no AudioConfig default: the caller's preferredAudioFocus is the fallback, so with
     * nothing stored under RequestAudioFocus the argument comes straight back.
     */
    public int getAudioFocusMode(int preferredAudioFocus) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = MobileApplication.instance.configStorage.getPhoneInt("RequestAudioFocus", preferredAudioFocus);
            TraceLog.debug(this, "defaultValue: %d", result);
            return result;
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The default depends on the sensor, because AudioConfig is asked with the event's sensor
     * name. The phone key InvertProximitySensorValues then applies to any sensor alike.
     * sensorEvent and its sensor must be non-null.
     */
    public boolean isInvertProximitySensor(SensorEvent sensorEvent) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.getInstance().getInvertProximitySensorValues(sensorEvent.sensor.getName());

            result = MobileApplication.instance.configStorage.getPhoneInt("InvertProximitySensorValues", result);
            TraceLog.debug(this, "defaultValue: %d", result);
            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Defaults to enabled (1) without any AudioConfig lookup. setProximitySensorEnabled writes 1
     * or 0 to the same key.
     */
    public boolean isProximitySensorEnabled() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = MobileApplication.instance.configStorage.getPhoneInt("EnableProximitySensor", 1);
            TraceLog.debug(this, "defaultValue: %d", result);

            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public void setProximitySensorEnabled(boolean enable) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            MobileApplication.instance.configStorage.setPhoneInt("EnableProximitySensor", enable ? 1 : 0);
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps the number to a label for the logs and the toast: 0 is Java, 1 is OpenSLES and -1 is
     * UnKnown. Any other number keeps an empty label but is still stored.
     */
    public void setPreferredAudioMethod(int nPreferredAudioMehod) {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            String sValue = "";

            switch (nPreferredAudioMehod) {
                case 0:
                    sValue = "Java";
                    break;
                case 1:
                    sValue = "OpenSLES";
                    break;
                case -1:
                    sValue = "UnKnown";
                    break;
                default:
                    break;
            }

            TraceLog.debug(this, "setPreferredAudioMethod: %d", nPreferredAudioMehod);
            CrashLogger.log(this.getClass().getName() + ".setPreferredAudioMethod() > use AudioMethod: " + sValue);
            DebugLog.DebugLogWriter.write(DebugLog.LogCategory.Phone, String.format(Locale.US, "SetPreferredAudioMethod ref: %s", sValue));

            // The value is stored before the permission check, so it is saved whether or not the
            // toast appears.
            MobileApplication.instance.configStorage.setPhoneInt("PreferredAudioMethod", nPreferredAudioMehod);
            // Only with the display_custom_testscreen permission allowed is a toast shown, such as
            // the resource text followed by " to: OpenSLES".
            if (MobileApplication.instance.notificationHandler.isAllowed(PermissionDefs.Permission.display_custom_testscreen)) {
                String sTxt = MobileApplication.instance.getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched);
                MobileApplication.instance.userAccountHandler.showToast(sTxt + " to: " + sValue, Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL |
                    Gravity.CENTER_VERTICAL);
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * AudioConfig.useSamsungAudioManagerFix is called statically rather than through getInstance.
     * The phone key UseSpecialSamsungAudioMangerFix overrides it, and applyCallAudioMode acts on
     * the result.
     */
    public boolean isSamsungAudioManagerFix() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            int result = AudioConfig.useSamsungAudioManagerFix() ? 1 : 0;
            result = MobileApplication.instance.configStorage.getPhoneInt("UseSpecialSamsungAudioMangerFix", result);
            TraceLog.debug(this, "defaultValue: %d", result);
            if (result == 1) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

}
