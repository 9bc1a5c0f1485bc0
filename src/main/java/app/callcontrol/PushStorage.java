/*
 * Keeps the notibox in one SQLite table behind a single SQLiteOpenHelper, which creates the table
 * the first time the database is opened. Each method runs its statement synchronously on the
 * calling thread and passes the outcome to a ContactsApi callback instead of returning it, so
 * callers must handle results in the listener. Inserts and the two read queries use the user
 * column's lower-case form, while update and delete ignore the user entirely.
 */
package app.callcontrol;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The notibox: push messages kept in the app's own database, per (lower-case) user name. A
 * message is identified by its status id and creation timestamp. Each operation reports its
 * result to the listener at once.
 */
class PushStorage {
    private static final String TABLE = "notibox";

    private final ContactsApi listener;
    private final SQLiteOpenHelper helper;

    PushStorage(Context context, ContactsApi listener) {
        this.listener = listener;
        // Version 1 of notibox.db; SQLiteOpenHelper opens the file lazily on the first
        // getWritableDatabase or getReadableDatabase call and runs onCreate only when the file
        // does not exist yet.
        this.helper = new SQLiteOpenHelper(context, "notibox.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id grows with every insert and breaks ties in requestMessages' ordering;
                // status_id and created carry no unique constraint, so update and delete act on
                // every row sharing a pair.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, status_id INTEGER,"
                        + " created INTEGER, content TEXT, received INTEGER, status INTEGER, user TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    void insertMessage(NotiboxMessage message) {
        ContentValues values = new ContentValues();
        values.put("status_id", message.m_MessageSatusID);
        values.put("created", message.m_MessageStatusCreatedTimestamp);
        values.put("content", message.m_MessageContent);
        values.put("received", message.m_ReceivedTimestamp);
        values.put("status", message.m_OutboxStatus);
        // A null user name becomes the empty string, which no filter matches (filters are never
        // empty) but which the unfiltered queries still return.
        values.put("user", message.m_UserName == null ? "" : message.m_UserName.toLowerCase());
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so only success or
        // failure reaches the listener, not the row id.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        listener.onPushMessageInserted(message, id != -1);
    }

    /** The user's messages, newest first; an empty or null user name gives every user's. */
    void requestMessages(String userName) {
        ArrayList<NotiboxMessage> messages = new ArrayList<NotiboxMessage>();
        String selection = null;
        String[] args = null;
        if (userName != null && !userName.isEmpty()) {
            selection = "user = ?";
            args = new String[]{userName.toLowerCase()};
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"created", "status_id", "content", "received", "status", "user"},
                selection, args, null, null, "received DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                // Constructor arguments follow the projection above (created, status_id, content,
                // received, status, user), which is not the order insertMessage writes the columns
                // in.
                messages.add(new NotiboxMessage(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getInt(4), cursor.getString(5)));
            }
        } finally {
            cursor.close();
        }
        listener.onPushMessagesFetched(messages);
    }

    void updateStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.getId());
        int rows = helper.getWritableDatabase().update(TABLE, values, "status_id = ? AND created = ?",
                new String[]{String.valueOf(message.m_MessageSatusID), String.valueOf(message.m_MessageStatusCreatedTimestamp)});
        // rows is 0 when no stored message has this status id and timestamp, which reports
        // failure; several matches still report one success.
        listener.onPushMessageUpdated(rows > 0);
    }

    void deleteMessage(NotiboxMessage message) {
        int rows = helper.getWritableDatabase().delete(TABLE, "status_id = ? AND created = ?",
                new String[]{String.valueOf(message.m_MessageSatusID), String.valueOf(message.m_MessageStatusCreatedTimestamp)});
        // The raw count is passed on: 0 when nothing matched, more than 1 when several rows shared
        // the key.
        listener.onPushMessageDeleted(rows);
    }

    /**
     * Counts the messages not yet read (neither read, opened nor removed); an empty or null user
     * name counts every user's.
     */
    void requestUnreadCount(String userName) {
        // Exclusion rather than inclusion: every status id other than these three counts as
        // unread.
        String selection = "status NOT IN (?, ?, ?)";
        String[] args = new String[]{String.valueOf(IUserAccount.OutboxStatus.Read.getId()),
                String.valueOf(IUserAccount.OutboxStatus.Opened.getId()),
                String.valueOf(IUserAccount.OutboxStatus.Removed.getId())};
        if (userName != null && !userName.isEmpty()) {
            selection = selection + " AND user = ?";
            args = new String[]{args[0], args[1], args[2], userName.toLowerCase()};
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"COUNT(*)"}, selection, args,
                null, null, null);
        int count = 0;
        try {
            // COUNT(*) yields one row even on an empty table, so the count is then 0.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        listener.onUnreadPushCount(count);
    }
}
