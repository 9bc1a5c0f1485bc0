package app.callcontrol;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

/**
 * The call side of the engine: VoIP call control and charge, local access, P2P sessions,
 * Phone2Phone callbacks and SMS. AppCommunicationControl implements it.
 */
public interface CallEventListener extends ICallControl, ICharge, ILocalAccess, IP2P, IPhone2PhoneControl, ISms {

    /**
     * Stores the number and name of the current call; ("", null) clears them.
     */
    void setCurrentNumber(String sPhoneNumber, String sName);

    /**
     * While blocked, new calls are refused with a message.
     */
    void setCallBlocked(boolean bBlock);

    /**
     * Called when the current user state has changed.
     */
    void onUserStateChanged();

    /**
     * Ends every running call and session.
     */
    void abortAllCalls();

    /**
     * State of the VoIP call. The value goes into the CURRENT_CALLSTATE broadcast.
     */
    enum CallState {
        /**
         * The numbers, not the declaration order, go into the broadcast and are read back by
         * fromValue. Keep each number with its state.
         */
        Idle(0),
        Dialing(1),
        Ringing(2),
        Connected(3),
        Ended(4);

        private final int value;

        CallState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values give Idle.
         */
        public static CallState fromValue(int value) {
            // Any value outside 0..4 falls back to Idle, so a bad value reads as no call.
            for (CallState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return Idle;
        }
    }

    /**
     * Type of the current call. The value goes into the CURRENT_CALLTYPE extra.
     */
    enum CallType {
        /**
         * No fromValue exists here. Only getValue maps a type to its number.
         */
        None(0),
        VoIPOut(1),
        P2PIncoming(2);

        private final int value;

        CallType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * State of the P2P session machine. The value goes into the P2P broadcast.
     */
    enum P2PState {
        /**
         * These numbers go into the P2P broadcast. Changing one changes what is broadcast for that
         * state.
         */
        idle(0),
        dialing(1),
        ringing(2),
        wakingupdevice(3),
        incomming(4),
        connected(5);

        private final int value;

        P2PState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Timing of the UDP call monitor.
     */
    interface MonitorInfo {
        /**
         * Both values are in milliseconds.
         */
        int getTimeoutMs();

        int getRetryMs();
    }

    /**
     * One SMS recipient, also a token of the recipient field.
     */
    class Recipient {
        public String name;
        public String number;
        public String type;

        /**
         * The fields are stored as given, null included.
         */
        public Recipient(String name, String number, String type) {
            this.name = name;
            this.number = number;
            this.type = type;
        }
    }

    /**
     * SMS capabilities of the user and the parts of a message being typed.
     */
    class SmsInfo {
        public int iUserChargeFreeSmsLeft;
        public int iUserChargeFreeSmsCharMaxLeft;
        public int iUserChargeSmsCharMaxLeft;
        public int iUserChargeCentsPerSms;
        public int startOffset;
        public int endOffset;
        public int smsCount;
        public int maxLength;
    }

    /**
     * A call request waiting to be placed.
     */
    class CallRequest {
    }

    /**
     * An SMS handed in by another app, sent once the user is logged on.
     */
    class PendingSms {
        public String number;
        public String displayNumber;
        public String body;
    }
}
