/*
 * Stores recorded locations in one SQLite table as rows of uuid, timestamp and JSON text, through
 * a process-wide singleton. New fixes come in through persist, which calls insertLocation;
 * insertLocation turns the location into JSON text with toJsonString and then calls insert. Every
 * read goes through queryLocations. For a sync, lock claims the rows not already in the in-memory
 * locked set. Deleting or clearing rows, or calling unlock, takes uuids back out of that set. The
 * locked set and each database write are handled in methods synchronized on the store, so they
 * share one monitor.
 */
package com.dorbefen.locationmanager.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.LocationQuery;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SQLite store of recorded locations ({@link LocationStore}). Records are ordered by their
 * insertion (row id). A sync locks the records it uploads (in memory, so a lock never outlives the
 * process) until they are deleted or {@link #unlock}ed.
 */
public class SQLiteLocationStore implements LocationStore {

    public static final String DB_NAME    = "locationmanager_locations.db";
    public static final String TABLE_NAME = "locations";

    /**
     * Volatile so that the double-checked locking in getInstance never sees a half-built store.
     */
    public static volatile SQLiteLocationStore instance;

    public final Context context;
    /**
     * SQLiteOpenHelper opens the database lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public final DatabaseHelper dbHelper;
    /** Uuids of the records a sync is uploading. */
    public final Set<String> locked = new HashSet<>();

    /**
     * Schema version 1. The UNIQUE uuid column makes a second insert of the same uuid fail instead
     * of duplicating the record.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets onUpgrade run this same statement against a database that already
            // has the table.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "uuid TEXT NOT NULL UNIQUE, " +
                            "timestamp INTEGER NOT NULL, " +
                            "json TEXT NOT NULL" +
                            ")"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Because onCreate uses IF NOT EXISTS, an upgrade leaves an existing table and its
            // rows exactly as they were.
            onCreate(db);
        }
    }

    public static SQLiteLocationStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SQLiteLocationStore.class) {
                if (instance == null) {
                    // The application context is kept, so the singleton holds no reference to an
                    // activity or service.
                    instance = new SQLiteLocationStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public SQLiteLocationStore(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Inserts the location; when {@code recordHistory} is true it also goes to
     * {@link LocationHistoryDAO#record}, the path history.
     */
    public void persist(TSLocation location, boolean recordHistory) {
        // The store insert runs first. History is recorded whether or not that insert succeeded.
        insertLocation(location);
        if (recordHistory) {
            LocationHistoryDAO.getInstance(context).record(location.getLocation());
        }
    }

    /** Locks and returns the records no sync holds yet. */
    public synchronized List<LocationModel> lock() {
        List<LocationModel> records = new ArrayList<>();
        // getAllLocations re-enters synchronized queryLocations on the same monitor, which Java's
        // reentrant locks allow.
        for (LocationModel record : getAllLocations()) {
            // Set.add returns false for a uuid already held. For example, with rows A and B, where
            // A was locked by an earlier call, only B is returned and locked.
            if (locked.add(record.uuid)) {
                records.add(record);
            }
        }
        return records;
    }

    /** Releases every lock; true when some record was locked. */
    @Override
    public synchronized boolean unlock() {
        boolean wasLocked = !locked.isEmpty();
        locked.clear();
        return wasLocked;
    }

    /** The oldest record, or null. */
    @Override
    public LocationModel first() {
        // A limit of 1 under the default ascending id order gives the row with the lowest id.
        List<LocationModel> records = queryLocations(LocationQuery.create().setLimit(1));
        return records.isEmpty() ? null : records.get(0);
    }

    @Override
    public List<LocationModel> getAllLocations() {
        return queryLocations(LocationQuery.create());
    }

    /** Records in insertion order (or reversed for DESC), windowed by the query's limit clause. */
    @Override
    public synchronized List<LocationModel> queryLocations(LocationQuery query) {
        // ASC is passed to getOrderDirection. getRecentLocations sets ORDER_DESC to get newest
        // first.
        String sql = "SELECT uuid, timestamp, json FROM " + TABLE_NAME
                + " ORDER BY id " + query.getOrderDirection("ASC");
        // The clause is "count" or "offset,count": each number becomes a parameter.
        String limit = query.getLimitClause();
        String[] args = null;
        if (limit != null) {
            // For example, "10,20" gives args {"10","20"} and SQLite's "LIMIT offset, count", so
            // 20 rows are returned after skipping 10. "5" gives one arg and "LIMIT 5".
            args = limit.split(",");
            sql += (args.length == 2) ? " LIMIT ?, ?" : " LIMIT ?";
        }
        List<LocationModel> records = new ArrayList<>();
        // Column indexes 0, 1 and 2 follow the SELECT list: uuid, timestamp, json.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                records.add(new LocationModel(cursor.getString(0), cursor.getLong(1), cursor.getString(2)));
            }
        } finally {
            // The cursor is closed even if building a LocationModel throws.
            cursor.close();
        }
        return records;
    }

    /** The newest {@code max} records, newest first. */
    @Override
    public List<LocationModel> getRecentLocations(Integer max) {
        // Descending id order with the limit returns the last max rows inserted, newest first.
        return queryLocations(LocationQuery.create().setLimit(max).setOrder(LocationQuery.ORDER_DESC));
    }

    /** Deletes the oldest records beyond {@code max}. */
    @Override
    public synchronized void pruneToCount(int max) {
        // Keeps only the max highest ids. For example, ids 1 to 10 with max 3 keep 8, 9 and 10.
        dbHelper.getWritableDatabase().execSQL(
                "DELETE FROM " + TABLE_NAME + " WHERE id NOT IN " +
                "(SELECT id FROM " + TABLE_NAME + " ORDER BY id DESC LIMIT ?)",
                new Object[]{ max });
    }

    @Override
    public synchronized void insertAll(List<LocationModel> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // getWritableDatabase returns the same database, so each insert below joins this
        // transaction. A failed insert returns false without aborting the batch.
        db.beginTransaction();
        try {
            for (LocationModel record : list) {
                insert(record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized boolean insert(LocationModel location) {
        ContentValues values = new ContentValues();
        values.put("uuid", location.uuid);
        values.put("timestamp", location.timestamp);
        values.put("json", location.json);
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate uuid, so this returns
        // false and nothing is stored.
        return dbHelper.getWritableDatabase().insert(TABLE_NAME, null, values) != -1;
    }

    @Override
    public boolean insertLocation(TSLocation location) {
        try {
            // toJson may throw JSONException. In that case nothing is inserted and false is
            // returned.
            boolean inserted = insert(new LocationModel(location.uuid, location.timestamp,
                    toJsonString(location.toJson())));
            TSLog.logger.debug(TSLog.info("Persisted location " + location.uuid + ": " + inserted));
            return inserted;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("SQLiteLocationStore.insertLocation failed: " + e.getMessage()));
            return false;
        }
    }

    /** Deletes the records (by uuid) and releases their locks; true when any was deleted. */
    @Override
    public synchronized boolean deleteAll(List<LocationModel> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean deleted = false;
        db.beginTransaction();
        try {
            for (LocationModel record : list) {
                // Every record is attempted. The |= makes the result true if any one delete
                // removed a row.
                deleted |= delete(record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return deleted;
    }

    @Override
    public synchronized boolean delete(LocationModel location) {
        // The lock is released even when no row matches the uuid.
        locked.remove(location.uuid);
        return dbHelper.getWritableDatabase()
                .delete(TABLE_NAME, "uuid = ?", new String[]{ location.uuid }) > 0;
    }

    @Override
    public synchronized boolean clear() {
        // A null where clause deletes every row and returns how many there were.
        int deleted = dbHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
        locked.clear();
        TSLog.logger.info(TSLog.info("Destroyed " + deleted + " locations"));
        // Returns true even when the table was already empty.
        return true;
    }

    @Override
    public synchronized void close() {
        dbHelper.close();
    }

    @Override
    public synchronized int count() {
        // queryNumEntries runs a COUNT over the whole table, so locked rows are counted too.
        return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), TABLE_NAME);
    }

    /** The text a record stores for the JSON. */
    @Override
    public String toJsonString(JSONObject json) {
        // JSONObject.toString gives the compact form, with no whitespace between tokens.
        return json.toString();
    }
}
