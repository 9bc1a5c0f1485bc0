package app.callcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

import shared.MobileVoip.PhoneNumber;

/**
 * The app's SMS history: every message sent through the engine, with its send status, kept in
 * the app's own database. Each operation reports its result to the listener at once.
 */
public class SmsDetails {

    /** The fields of a stored message an update writes: result is its send status. */
    public enum SmsResult {result}

    /** One message of the SMS history. id is the database id, -1 until the message is stored. */
    public static class LastMessage {
        /**
         * Stored by name() and read back with valueOf. Renaming or removing a constant makes rows
         * stored under the old name fail to load with IllegalArgumentException.
         */
        public enum Status {
            unknown, sendRequestSuccess, sendRequestFailed, sendResponseSuccess, sendResponseFailed, receiveSuccess
        }

        /**
         * Stored by name as well, with the same rule.
         */
        public enum Direction {incoming, outgoing}

        /**
         * updateSms matches on this id, so updating a message never stored changes no row and
         * reports false.
         */
        public int id = -1;
        public PhoneNumber phone;
        public Date date;
        public long timestamp;
        public String text;
        public Status status;
        public Direction direction;

        public LastMessage(PhoneNumber phone, Date date, String text, Status status, Direction direction) {
            this.phone = phone;
            this.date = date;
            // The date must not be null. The timestamp is copied here, so a later change to date
            // is not what insertSms stores.
            this.timestamp = date.getTime();
            this.text = text;
            this.status = status;
            this.direction = direction;
        }
    }

    private static final String TABLE = "sms";

    private final ContactsApi listener;
    private final SQLiteOpenHelper helper;

    public SmsDetails(Context context, ContactsApi listener) {
        this.listener = listener;
        this.helper = new SQLiteOpenHelper(context, "sms.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // number keeps the text as given, for loading and display. address is the
                // normalised form that deletes and grouping match on.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                        + " address TEXT, date INTEGER, body TEXT, status TEXT, direction TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The number without formatting, so "+1 555-0100" and "+15550100" are one address. */
    static String addressOf(PhoneNumber phone) {
        // Keeps only digits and '+', e.g. "+1 (555) 010-0100" gives "+15550100100". A null number
        // gives "", so all messages without a number share one address.
        return phone.getNumber() == null ? "" : phone.getNumber().replaceAll("[^0-9+]", "");
    }

    public void insertSms(Object forObject, LastMessage sms) {
        ContentValues values = new ContentValues();
        values.put("number", sms.phone.getNumber());
        values.put("address", addressOf(sms.phone));
        values.put("date", sms.timestamp);
        values.put("body", sms.text);
        values.put("status", sms.status.name());
        values.put("direction", sms.direction.name());
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // The id is -1 when the insert failed.
        listener.onSmsInserted(forObject, id != -1, id);
    }

    /** Writes the given fields of a stored message. */
    public void updateSms(Object forObject, LastMessage sms, SmsResult[] fields) {
        ContentValues values = new ContentValues();
        // Only the status column can be written; naming it twice writes the same value.
        for (SmsResult field : fields) {
            if (field == SmsResult.result) {
                values.put("status", sms.status.name());
            }
        }
        int rows = helper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(sms.id)});
        listener.onSmsUpdated(forObject, rows > 0);
    }

    /** Removes every message to or from the number. */
    public void deleteSms(Object forObject, PhoneNumber phone) {
        // Matches on the normalised address, so the formatting of phone does not matter.
        int rows = helper.getWritableDatabase().delete(TABLE, "address = ?", new String[]{addressOf(phone)});
        listener.onSmsDeleted(forObject, rows);
    }

    /** Removes the message to or from the number with the given timestamp. */
    public void deleteSmsAt(PhoneNumber phone, long timestamp) {
        int rows = helper.getWritableDatabase().delete(TABLE, "address = ? AND date = ?",
                new String[]{addressOf(phone), String.valueOf(timestamp)});
        // The phone itself is passed as the object the result is for.
        listener.onSmsDeleted(phone, rows);
    }

    /** Every stored message, oldest first. */
    ArrayList<LastMessage> loadMessages() {
        ArrayList<LastMessage> messages = new ArrayList<LastMessage>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"_id", "number", "date", "body", "status", "direction"},
                null, null, null, null, "date ASC, _id ASC");
        try {
            while (cursor.moveToNext()) {
                // A stored status or direction name that no longer exists throws here and aborts
                // the whole load.
                LastMessage sms = new LastMessage(new PhoneNumber(cursor.getString(1)), new Date(cursor.getLong(2)),
                        cursor.getString(3), LastMessage.Status.valueOf(cursor.getString(4)),
                        LastMessage.Direction.valueOf(cursor.getString(5)));
                // Set after construction, which starts every message at -1.
                sms.id = cursor.getInt(0);
                messages.add(sms);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }
}
