/*
 * Stores analytics event rows, received push message payloads and in-app message records in one
 * SQLite database, using the tables moeints, moemsgs and moeinappmsgs. Callers share one helper
 * through getHelper. Each public method opens the writable database, catches exceptions, logs them
 * and returns a fallback such as an empty list, null, 0 or nothing. Events are read in batches of
 * up to 100 and then deleted by id. Messages are compared with System.currentTimeMillis() against
 * their msgttl expiry, and addInAppMsg first looks up the id to choose between an update and an
 * insert.
 */
package com.moe.pushlibrary.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.models.MoEMessage;
import com.moe.pushlibrary.models.MoEevent;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MOESqliteHelper extends SQLiteOpenHelper {

    private final static String TAG = "MoE:MOESqliteHelper";
    /**
     * Copied from MoEHelper.APP_DEBUG when the class loads; it gates most log calls, but failures
     * to open the database are logged with Log.e regardless.
     */
    private static final boolean DEBUG = MoEHelper.APP_DEBUG;

    /**
     * Lazily created by getHelper and then shared by every caller of that method.
     */
    private static MOESqliteHelper instance;

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade on the first open of the database file, based
     * on MoEConstants.DATABASE_VERSION; the constructor stays public, so other instances can exist
     * beside the shared one.
     */
    public MOESqliteHelper(final Context con) {
        super(con, "MOEInteractions", null, MoEConstants.DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances; only
     * the context from the first call is kept, and later context arguments are ignored.
     */
    public static synchronized MOESqliteHelper getHelper(Context context) {
        if (instance == null)
            instance = new MOESqliteHelper(context);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no IF NOT EXISTS here, so this statement throws if moeints already exists,
        // which is why onUpgrade drops the table before calling onCreate. The index comments match
        // the cursor positions that getAllViews reads after SELECT *, with ltime at index 4.
        String CREATE_INTS_TABLE = "CREATE TABLE moeints ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 0
                "action TEXT, " + //1
                "attrs TEXT, " + // 2
                "gtime TEXT, " + // 3
                "ltime TEXT )";
        db.execSQL(CREATE_INTS_TABLE);

        // gtime holds the receive time in milliseconds and also acts as the row key for
        // setMSGClicked; msgttl is an absolute expiry time compared with
        // System.currentTimeMillis().
        String CREATE_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moemsgs ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 0
                "msg TEXT, " +  // 1
                "msgclicked BOOL DEFAULT 0, " +  // 2
                "msgttl INTEGER, " +  // 3
                "gtime INTEGER )";  // 4
        db.execSQL(CREATE_MSGS_TABLE);

        // id has no primary key or unique constraint, so only the find-then-update path in
        // addInAppMsg keeps one row per id.
        String CREATE_IN_APP_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moeinappmsgs ( " +
                "id TEXT, " + // 0
                "msg TEXT, " + // 1
                "msgclicked BOOL DEFAULT FALSE, " + // 2
                "msgttl INTEGER, " + // 3
                "gtime INTEGER, " + // 4
                "msg_max_times INTEGER, " + // 5
                "msg_shown_count INTEGER, " + // 6
                "msg_delay_in_secs INTEGER )"; // 7
        db.execSQL(CREATE_IN_APP_MSGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade whose target is version 2 creates the message tables here, and IF NOT
        // EXISTS keeps any existing message rows.
        if (newVersion == 2) {
            String CREATE_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moemsgs ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 0
                    "msg TEXT, " +  // 1
                    "msgclicked BOOL DEFAULT FALSE, " +  // 2
                    "msgttl INTEGER, " +  // 3
                    "gtime INTEGER )";  // 4
            db.execSQL(CREATE_MSGS_TABLE);

            String CREATE_IN_APP_MSGS_TABLE = "CREATE TABLE IF NOT EXISTS moeinappmsgs ( " +
                    "id TEXT, " + // 0
                    "msg TEXT, " + // 1
                    "msgclicked BOOL DEFAULT FALSE, " + // 2
                    "msgttl INTEGER, " + // 3
                    "gtime INTEGER, " + // 4
                    "msg_max_times INTEGER, " + // 5
                    "msg_shown_count INTEGER, " + // 6
                    "msg_delay_in_secs INTEGER )"; // 7
            db.execSQL(CREATE_IN_APP_MSGS_TABLE);
        }
        // Runs on every upgrade, so stored event rows are lost; the message tables survive because
        // onCreate creates them with IF NOT EXISTS.
        db.execSQL("DROP TABLE IF EXISTS moeints");
        onCreate(db);
    }

    /**
     * A null event is ignored, and insert failures are only logged, so the caller gets no signal
     * that a row was not stored.
     */
    public void addEvent(MoEevent event) {

        if (event == null) {
            if (DEBUG)
                Log.d(TAG, "Null event passes");
            return;
        }

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "addEvent", e);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("action", event.getAction());
        values.put("attrs", event.getAttrs());
        values.put("gtime", event.getGTime());
        values.put("ltime", event.getLTime());

        try {
            db.insert("moeints", null, values);
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while inserting", e);
        }

    }

    /**
     * Returns at most 100 rows, and with no ORDER BY the query does not fix their order. The
     * result is an empty list if the database cannot be opened, but null if the query fails or
     * yields no cursor, so callers must handle both.
     */
    public List<MoEevent> getAllViews() {
        List<MoEevent> events = new LinkedList<MoEevent>();

        String query = "SELECT  * FROM moeints LIMIT 100";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getAllViews", e);
            return events;
        }
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "exception while querying in getallviews ", e);
            }
            return null;
        }


        MoEevent event = null;
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            do {
                try {
                    // A NULL attrs column gives an event with null attributes; otherwise the
                    // stored text is parsed back into a JSONObject.
                    if (cursor.getString(2) == null) {
                        event = new MoEevent(cursor.getInt(0), cursor.getString(1), null, cursor.getString(3), cursor.getString(4));
                    } else {
                        JSONObject newJson = new JSONObject(cursor.getString(2));
                        event = new MoEevent(cursor.getInt(0), cursor.getString(1), newJson, cursor.getString(3), cursor.getString(4));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "getAllViews", e);
                }
                events.add(event);
            } while (cursor.moveToNext());

        }
        // The cursor is closed only on this normal path after the loop.
        cursor.close();

        return events;
    }


    /**
     * Deletes event rows by id, typically those returned by getAllViews, once they have been
     * handled elsewhere.
     */
    public void deleteAllViews(String[] values) {

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "deleteAllViews", e);
            return;
        }
        try {
            // Builds one placeholder per id, for example values {"3","7","9"} gives " id  in
            // (?,?,?)" with the three strings bound in order. A null array throws at values.length
            // inside this try and is only logged.
            String where = String.format(" id  in (%s)", TextUtils.join(",", Collections.nCopies(values.length, "?")));
            db.delete(
                    "moeints",
                    where,
                    values);
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while deleting all views ", e);
        }
    }

    /**
     * The whole bundle is stored as one JSON string. A null bundle is ignored.
     */
    public void addMSG(Bundle extras) {

        if (extras == null)
            return;
        String msgDetails = MoEUtils.convertBundletoJSONString(extras);


        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "addMSG", e);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msg", msgDetails);
        // Bundle.getLong returns 0 when MOE_MSG_RECEIVED_TIME is absent, so such rows get gtime 0.
        values.put("gtime", extras.getLong("MOE_MSG_RECEIVED_TIME"));
        values.put("msgclicked", 0);
        if (extras.containsKey("msgttl")) {
            // The msgttl extra is read as a string and parsed to a long expiry in milliseconds.
            values.put("msgttl", Long.valueOf(extras.getString("msgttl")));
        } else {
            // No TTL given: use an expiry far in the future
            values.put("msgttl", MoEConstants.DEFAULT_EXPIRY_DATE_FOR_MESSAGES);
        }
        try {
            db.insert("moemsgs", null, values);
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while adding message to db ", e);
        }

    }

    /**
     * Rows come back newest first by gtime. Expired rows are skipped here but stay in the table
     * until deleteAllExpired runs.
     */
    public List<MoEMessage> getAllMsgs() {
        List<MoEMessage> msgs = new LinkedList<MoEMessage>();

        String query = "SELECT  * FROM moemsgs ORDER BY gtime DESC";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getAllMsgs", e);
            return msgs;
        }
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while querying for all messages  ", e);
            return msgs;
        }

        if (cursor == null) {
            return msgs;
        }

        String msg_details = null;
        MoEMessage newMsgObject;

        if (cursor.moveToFirst()) {
            do {

                newMsgObject = new MoEMessage();


                try {
                    msg_details = cursor.getString(1);

                    newMsgObject.setMsg_details(new JSONObject(msg_details));
                    newMsgObject.setReceivedTime(cursor.getLong(4));
                    newMsgObject.setClicked((cursor.getInt(2) != 0));
                    newMsgObject.setTtl(cursor.getLong(3));
                } catch (JSONException e) {
                    Log.e(TAG, "msg exception getting messages", e);
                }

                // Keeps only messages whose expiry is still ahead, for example a ttl 1000 ms after
                // now is kept, while a ttl equal to or before now is dropped.
                if (newMsgObject.getTtl() > System.currentTimeMillis()) {
                    msgs.add(newMsgObject);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return msgs;
    }

    /**
     * Matches rows by receive time, so every message stored with that same gtime is marked
     * clicked.
     */
    public void setMSGClicked(long receivedTime) {


        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "setMSGClicked", e);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msgclicked", 1);
        try {
            db.update("moemsgs", values, " gtime = ? ", new String[]{Long.toString(receivedTime)});

            return;
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while set message clicked", e);
            return;
        }
    }

    /**
     * Counts rows by loading every unclicked row and reading getCount. Unlike getAllMsgs, it does
     * not filter by msgttl, so expired but undeleted messages are counted.
     */
    public int getUnreadMessagesCount() {

        String query = "SELECT  * FROM moemsgs WHERE msgclicked = 0";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getUreadMessageCount", e);
            return 0;
        }
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while getting unread message count", e);
            return 0;
        }

        if (cursor == null) {
            return 0;
        }

        int cursor_count = cursor.getCount();

        cursor.close();
        return cursor_count;
    }

    /**
     * Returns unclicked in-app messages, newest first, and does not filter by msgttl or by shown
     * count. It returns null, never an empty list, when there are no rows or when the database or
     * query fails.
     */
    public List<MoEInappMessage> getInappMsg() {

        List<MoEInappMessage> msgs = new LinkedList<MoEInappMessage>();

        String query = "SELECT  * FROM moeinappmsgs WHERE msgclicked = 0 ORDER BY gtime DESC";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getInAppMsg", e);
            return null;
        }
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while getting in app message", e);
            return null;
        }

        if (cursor == null) {
            return null;
        }


        MoEInappMessage newMsgObject;

        if (cursor.moveToFirst()) {
            do {

                newMsgObject = new MoEInappMessage();

                try {
                    // Column 4 (gtime) is not read; the other positions follow the table layout in
                    // onCreate.
                    newMsgObject.setCid(cursor.getString(0));
                    newMsgObject.setParams(new JSONObject(cursor.getString(1)));
                    newMsgObject.setClicked((cursor.getInt(2) != 0));
                    newMsgObject.setTtl(cursor.getLong(3));
                    // id TEXT, msg TEXT, msgclicked BOOL, msgttl INTEGER, gtime INTEGER, msg_max_times INTEGER, msg_shown_count INTEGER, msg_delay_in_secs
                    newMsgObject.setMax_times(cursor.getInt(5));
                    newMsgObject.setShown_count(cursor.getInt(6));
                    newMsgObject.setDelay_in_secs(cursor.getInt(7));

                } catch (JSONException e) {
                    Log.e(TAG, "getInappMsg: parsing JSON", e);
                }

                msgs.add(newMsgObject);
            } while (cursor.moveToNext());
        }

        cursor.close();

        if (msgs.size() > 0)
            return msgs;
        return null;
    }

    /**
     * Returns how many rows carry this id. A failure also yields 0, which makes addInAppMsg fall
     * through to an insert.
     */
    private int findInapp(final String cid) {
        String query = "SELECT  * FROM moeinappmsgs WHERE id  = ?";

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "findInApp", e);
            return 0;
        }
        Cursor cursor;
        try {
            cursor = db.rawQuery(query, new String[]{cid});
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while finding in app message exists", e);
            return 0;
        }


        if (cursor == null) {
            return 0;
        }

        int count = cursor.getCount();

        cursor.close();

        return count;
    }


    /**
     * Overwrites the payload, expiry and limits and resets gtime to now, but leaves msgclicked and
     * msg_shown_count as they were, so click and display state survive re-delivery of the same id.
     */
    private void updateInAppMsg(MoEInappMessage inappMessage) {
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "updateInAppMsg", e);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("msg", inappMessage.getParams().toString());
        // gtime is written as numeric text; SQLite's INTEGER column affinity stores it as an
        // integer, so ORDER BY gtime stays numeric.
        values.put("gtime", Long.toString(System.currentTimeMillis()));
        values.put("msgttl", inappMessage.getTtl());
        values.put("msg_max_times", inappMessage.getMax_times());
        values.put("msg_delay_in_secs", inappMessage.getDelay_in_secs());
        try {
            db.update("moeinappmsgs", values, " id  = ? ", new String[]{inappMessage.getCid()});

            return;
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while updating in app message", e);
            return;
        }
    }

    /**
     * A message without params is rejected. An id that already has a row is updated in place;
     * otherwise a new row is inserted with msgclicked 0 and no msg_shown_count value.
     */
    public void addInAppMsg(MoEInappMessage inappMessage) {

        if (inappMessage == null || inappMessage.getParams() == null) {
            if (DEBUG)
                Log.e(TAG, "InAppMessage is null cannot add it");
            return;
        }

        if (findInapp(inappMessage.getCid()) > 0) {
            updateInAppMsg(inappMessage);
            return;
        }

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "addInAppMsg", e);
            return;
        }

        ContentValues values = new ContentValues();

        if (inappMessage.getParams() == null) {
            Log.d(TAG, "Skipping addition of in app message with empty params");
            return;
        }
        values.put("msg", inappMessage.getParams().toString());
        values.put("id", inappMessage.getCid());
        values.put("gtime", Long.toString(System.currentTimeMillis()));
        values.put("msgclicked", 0);
        values.put("msgttl", inappMessage.getTtl());
        values.put("msg_max_times", inappMessage.getMax_times());
        values.put("msg_delay_in_secs", inappMessage.getDelay_in_secs());

        try {
            db.insert("moeinappmsgs", null, values);
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "exception while adding in app message", e);
            }
            return;
        }

    }


    /**
     * Removes rows from both message tables whose expiry is before the current time, for example a
     * msgttl of 1000 when the current time is 2000. If the first delete throws, the method returns
     * before the in-app table is cleaned.
     */
    public void deleteAllExpired() {

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "deleteAllExpired", e);
            return;
        }
        try {
            db.delete(
                    "moemsgs",
                    " msgttl < ? ",
                    new String[]{Long.toString(System.currentTimeMillis())});
        } catch (Exception e) {
            if (DEBUG)
                Log.i("exception while deleting from db ", e.toString());
            return;
        }

        try {
            db.delete(
                    "moeinappmsgs",
                    " msgttl < ? ",
                    new String[]{Long.toString(System.currentTimeMillis())});
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while deleting from db ", e);
        }

    }

    /**
     * Returns the number of rows updated, which is 0 for a null id or on failure. Rows marked
     * clicked no longer appear in getInappMsg.
     */
    public int setInappClicked(String new_cid) {

        if (new_cid == null)
            return 0;

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "setInappClicked", e);
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("msgclicked", 1);

        try {
            return db.update("moeinappmsgs", values, " id  = ? ", new String[]{new_cid});
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while setting in app message clicked", e);
            return 0;
        }
    }

    /**
     * The stored count comes from the caller's value, not from the table: passing shown_count 2
     * writes 3. Two calls with the same stale count therefore both write the same value.
     */
    public int setInappShown(String new_cid, int shown_count) {

        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "setInappShown", e);
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("msg_shown_count", shown_count + 1);
        try {
            return db.update("moeinappmsgs", values, " id  = ? ", new String[]{new_cid});
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "exception while setting in app message shown", e);
            return 0;
        }
    }

}
