package app.callcontrol;

import GarleLin.Notibox.NotiboxMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.callcontrol.SmsDetails.LastMessage;
import data.contacts.SimStatusListener;

/**
 * What the phone data control offers the call and account controls (SIM and network state, the
 * SMS history, the call log state) and the results its SMS and notibox stores hand back to it.
 */
public interface ContactsApi extends SimStatusListener {

    /** Which contacts a list shows. */
    enum ContactView {All, Favorites, Phone, Voip}

    enum RoamingStatus {not_roaming, roaming, no_mobile_network, no_valid_Operator}

    /** Idle: nothing fetched; Resolving: a fetch is running; Resolved: the list is ready. */
    enum CallLogState {Idle, Resolving, Resolved}

    /**
     * One row of the call history: consecutive calls to one number merged. date is the first
     * (newest) call of the run, time the last one merged; types holds each call's type under its
     * position in the run, counted from 1. imageId is the id of the matching contact, if any.
     */
    class CallLogEntry {
        public String name;
        public String number;
        public Calendar date;
        public Calendar time;
        /**
         * This counts the calls merged into the row. The constructor's call is number 1 and is
         * stored under key 1 in types.
         */
        public int count = 1;
        public HashMap<Integer, Integer> types = new HashMap<Integer, Integer>();
        public long duration;
        public String imageId;

        public CallLogEntry(String name, String number, Calendar date, int type, long duration) {
            this.name = name;
            this.number = number;
            this.date = date;
            // time starts as the same Calendar object as date, so changing one in place before
            // time is replaced changes both.
            this.time = date;
            this.types.put(count, type);
            this.duration = duration;
        }
    }

    /** The SIM's country id in the engine's country list, -1 when unknown. */
    int getSimCountryId();

    RoamingStatus getRoamingStatus();

    /** Stores a new message of the SMS history. */
    void insertSms(LastMessage sms);

    /** Stores the new status of a message of the SMS history. */
    void updateSms(LastMessage sms);

    void initCallLogState(boolean isForced);

    /** Writes the local-access call that has just ended into the call log. */
    void logLocalAccessCall();

    void onSmsFetched(Object forObject, ArrayList<LastMessage> smsList);

    void onSmsInserted(Object forObject, boolean isSuccess, long id);

    void onSmsUpdated(Object forObject, boolean isSuccess);

    void onSmsDeleted(Object forObject, int deletedCount);

    void onPushMessagesFetched(ArrayList<NotiboxMessage> messages);

    void onPushMessageInserted(NotiboxMessage message, boolean isSuccess);

    void onPushMessageUpdated(boolean isSuccess);

    void onPushMessageDeleted(int result);

    void onUnreadPushCount(int count);
}
