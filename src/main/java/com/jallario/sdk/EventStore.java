/*
 * Keeps the SDK's pending events in a process-wide SQLite helper with three tables: two queues of
 * JSON strings, events and identifys, with growing ids, and a key/value table. Queue rows are read
 * oldest first. getEvents and getEvent parse each stored string into a JSONObject and add its row
 * id as event_id, and removeEvents or removeIdentifies then delete everything up to a given id, so
 * a batch can be dropped by its last id. Every package-level method is synchronized on the single
 * instance, so calls from different threads run one at a time.
 */
package com.jallario.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件的SQLite存储, id递增; 应用线程, logThread和httpThread同时调用, 所以方法都同步
 */
class EventStore extends SQLiteOpenHelper {
    private static final String EVENT_TABLE = "events";
    private static final String IDENTIFY_TABLE = "identifys";
    private static final String STORE_TABLE = "store";

    private static EventStore instance;

    /**
     * Lazily creates the one instance from the application context, so the singleton keeps no
     * reference to whichever Activity or other context was passed first.
     */
    static synchronized EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context.getApplicationContext());
        }
        return instance;
    }

    private EventStore(Context context) {
        // The database name comes from SdkConstants.SDK_TAG and the schema version is 1; onCreate
        // runs only when that database doesn't exist yet.
        super(context, SdkConstants.SDK_TAG, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so ids only grow and an
        // "id <=" delete never reaches a row added later.
        db.execSQL("CREATE TABLE " + EVENT_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT)");
        db.execSQL("CREATE TABLE " + IDENTIFY_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT)");
        db.execSQL("CREATE TABLE " + STORE_TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized long addEvent(String event) {
        return insert(EVENT_TABLE, event);
    }

    synchronized long addIdentify(String event) {
        return insert(IDENTIFY_TABLE, event);
    }

    private long insert(String table, String event) {
        ContentValues values = new ContentValues();
        values.put("event", event);
        // Returns the new row id, or -1 when SQLite fails to insert, as SQLiteDatabase.insert
        // does.
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * @return 事件, 带event_id; 已删除时返回null
     */
    synchronized JSONObject getEvent(long id) throws JSONException {
        List<JSONObject> events = query("id = ?", new String[]{String.valueOf(id)}, 1);
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * @return id不大于upToId的最早的至多limit个事件, 带event_id
     */
    synchronized List<JSONObject> getEvents(long upToId, int limit) throws JSONException {
        return query("id <= ?", new String[]{String.valueOf(upToId)}, limit);
    }

    private List<JSONObject> query(String selection, String[] args, int limit) throws JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor cursor = getReadableDatabase().query(EVENT_TABLE, new String[]{"id", "event"},
                selection, args, null, null, "id ASC", String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                // A stored string that isn't valid JSON throws JSONException out of the read; the
                // cursor still closes in finally.
                JSONObject event = new JSONObject(cursor.getString(1));
                event.put("event_id", cursor.getLong(0));
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    synchronized long getEventCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), EVENT_TABLE);
    }

    synchronized long getIdentifyCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), IDENTIFY_TABLE);
    }

    synchronized long getTotalEventCount() {
        // Both counts take the same monitor, which this thread already holds and may re-enter.
        return getEventCount() + getIdentifyCount();
    }

    synchronized long getNthEventId(int n) {
        return getNthId(EVENT_TABLE, n);
    }

    synchronized long getNthIdentifyId(int n) {
        return getNthId(IDENTIFY_TABLE, n);
    }

    /**
     * @return 第n旧的记录id, 不足n条时返回-1
     */
    private long getNthId(String table, int n) {
        Cursor cursor = getReadableDatabase().query(table, new String[]{"id"}, null, null,
                null, null, "id ASC", (n - 1) + ",1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    synchronized void removeEvent(long id) {
        getWritableDatabase().delete(EVENT_TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    synchronized void removeEvents(long maxId) {
        getWritableDatabase().delete(EVENT_TABLE, "id <= ?", new String[]{String.valueOf(maxId)});
    }

    synchronized void removeIdentifies(long maxId) {
        getWritableDatabase().delete(IDENTIFY_TABLE, "id <= ?", new String[]{String.valueOf(maxId)});
    }

    synchronized String getValue(String key) {
        Cursor cursor = getReadableDatabase().query(STORE_TABLE, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    synchronized void putValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE overwrites the row for an existing key, so putValue acts as an upsert.
        getWritableDatabase().insertWithOnConflict(STORE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized Long getLongValue(String key) {
        String value = getValue(key);
        // A stored value that isn't a decimal long makes Long.valueOf throw NumberFormatException;
        // a missing key gives null rather than 0.
        return value == null ? null : Long.valueOf(value);
    }

    synchronized void putLongValue(String key, long value) {
        putValue(key, String.valueOf(value));
    }
}
