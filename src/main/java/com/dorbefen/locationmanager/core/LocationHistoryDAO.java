package com.dorbefen.locationmanager.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * LocationHistoryDAO — Lightweight single-table SQLite store of recently recorded locations.
 *
 * DB name:  transistor_location_history.db
 * Max rows: 50  (enforced via DELETE on every insert — no background compaction)
 * Throttle: minimum 10 s AND minimum 20 m between records.
 */
public class LocationHistoryDAO {

    public static final String DB_NAME        = "transistor_location_history.db";
    public static final String TABLE_NAME     = "location_history";
    public static final int    MAX_RECORDS    = 50;
    public static final long   MIN_INTERVAL_MS = 10_000L;
    public static final float  MIN_DISTANCE_M  = 20.0f;

    public static LocationHistoryDAO instance;

    public final DatabaseHelper dbHelper;

    /** Throttle state — only touched inside synchronized blocks. */
    public Location lastLocation;

    // -------------------------------------------------------------------------
    //  Database helper
    // -------------------------------------------------------------------------

    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Schema version 1. Raising it routes through onUpgrade, which only creates the table
            // if it is missing.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // The table is also created on every open with IF NOT EXISTS, so an existing database
            // file that lacks it still works.
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Single-version table — nothing to migrate; create it if missing.
            createTable(db);
        }

        public final void createTable(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "time INTEGER NOT NULL, " +
                            "provider TEXT, " +
                            "latitude REAL NOT NULL, " +
                            "longitude REAL NOT NULL, " +
                            "accuracy REAL NOT NULL, " +
                            "speed REAL, " +
                            "speed_accuracy REAL, " +
                            "bearing REAL, " +
                            "bearing_accuracy REAL, " +
                            "altitude REAL, " +
                            "vertical_accuracy REAL, " +
                            "mock INTEGER NOT NULL DEFAULT 0" +
                            ")"
            );
        }
    }

    // -------------------------------------------------------------------------
    //  Singleton
    // -------------------------------------------------------------------------

    /**
     * Obtain the shared instance.
     *
     * @param context Any context; its application context is used.
     * @return LocationHistoryDAO instance.
     */
    public static LocationHistoryDAO getInstance(Context context) {
        // The first check runs outside the lock. createInstance repeats it while synchronized, so
        // only one instance is ever assigned.
        if (instance == null) {
            // The application context is passed in, so the helper does not hold on to an activity
            // or service context.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized LocationHistoryDAO createInstance(Context context) {
        if (instance == null) {
            instance = new LocationHistoryDAO(context);
        }
        return instance;
    }

    public LocationHistoryDAO(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    // -------------------------------------------------------------------------
    //  Write
    // -------------------------------------------------------------------------

    /**
     * Record a location into the history.
     *
     * A location is only stored if at least 10 seconds AND at least 20 meters
     * separate it from the last recorded location. Enforces a hard cap of 50
     * rows — oldest rows are deleted on every insert that would exceed the limit.
     *
     * @param location Location to record. Ignored if within MIN_INTERVAL_MS
     *                 OR MIN_DISTANCE_M of the last recorded location.
     */
    public synchronized void record(Location location) {
        // The anchor is loaded from the database on first use, so throttling continues across
        // process restarts. If the table is empty it stays null and the first location is stored
        // without any check.
        if (lastLocation == null) {
            lastLocation = getLastLocation();
        }
        if (lastLocation != null) {
            long dt = location.getTime() - lastLocation.getTime();
            float dm = location.distanceTo(lastLocation);
            // A location must pass both thresholds to be stored. Arriving 30 s later but only 15 m
            // away is skipped, and so is 25 m away but only 4 s later. A location older than the
            // anchor gives a negative dt and is always skipped.
            if (dt < MIN_INTERVAL_MS || dm < MIN_DISTANCE_M) {
                return;
            }
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("time",             location.getTime());
            values.put("provider",         location.getProvider());
            values.put("latitude",         location.getLatitude());
            values.put("longitude",        location.getLongitude());
            values.put("accuracy",         location.getAccuracy());
            if (location.hasSpeed())           values.put("speed",    location.getSpeed());
            if (location.hasBearing())         values.put("bearing",  location.getBearing());
            if (location.hasAltitude())        values.put("altitude", location.getAltitude());
            // The speed, bearing and vertical accuracy accessors exist from API 26. Below that,
            // these columns stay NULL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasSpeedAccuracy()) {
                    values.put("speed_accuracy", location.getSpeedAccuracyMetersPerSecond());
                }
                if (location.hasBearingAccuracy()) {
                    values.put("bearing_accuracy", location.getBearingAccuracyDegrees());
                }
                if (location.hasVerticalAccuracy()) {
                    values.put("vertical_accuracy", location.getVerticalAccuracyMeters());
                }
            }
            // The flag is stored as 1 or 0, and fromCursor treats only 1 as mock.
            values.put("mock", location.isFromMockProvider() ? 1 : 0);
            db.insertOrThrow(TABLE_NAME, null, values);
            // Enforce max 50 records — delete oldest overflow rows
            db.execSQL(
                "DELETE FROM " + TABLE_NAME + " WHERE id NOT IN " +
                "(SELECT id FROM " + TABLE_NAME + " ORDER BY id DESC LIMIT " + MAX_RECORDS + ")"
            );
            // The anchor advances only after the insert and trim succeed. After a failure, the
            // next location is still compared against the previous stored one. A copy is kept, so
            // later changes to the caller's object cannot move the anchor.
            lastLocation = new Location(location);
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("LocationHistoryDAO.record failed: " + e.getMessage()));
        }
    }

    // -------------------------------------------------------------------------
    //  Read
    // -------------------------------------------------------------------------

    /**
     * Load the most recently recorded location from the DB, so the throttle
     * check in {@link #record} works when the in-memory anchor is empty.
     *
     * @return the most recent location, or null if the table is empty.
     */
    public final Location getLastLocation() {
        // Long.MAX_VALUE / 2 keeps currentTimeMillis() - maxAgeMs from overflowing while pushing
        // the cutoff far below any stored time, so the age filter passes every row and limit 1
        // returns the row with the highest id.
        List<Location> result = getRecent(Long.MAX_VALUE / 2, 1);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Return the total number of records in the table.
     *
     * @return row count, or 0 on error.
     */
    public synchronized int getCount() {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            try {
                if (cursor.moveToFirst()) return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        } catch (Exception e) { /* ignore */ }
        // Returns 0 both for an empty table and when the query fails.
        return 0;
    }

    /**
     * Return recent location history filtered by maximum age and limited to
     * the most recent N entries.
     *
     * @param maxAgeMs Maximum age in milliseconds
     * @param limit    Maximum number of records to return (most recent first)
     * @return All matching locations (most-recent first). Empty list on error.
     */
    public synchronized List<Location> getRecent(long maxAgeMs, int limit) {
        List<Location> locations = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The cutoff uses wall-clock time, which is compared against each location's own time.
            // A clock change on the device shifts which rows count as recent.
            long cutoffTime = System.currentTimeMillis() - maxAgeMs;
            // Rows are ordered by id, which is insertion order, rather than by location time.
            Cursor cursor = db.query(
                TABLE_NAME,
                null,
                "time >= ?",
                new String[]{ String.valueOf(cutoffTime) },
                null, null,
                "id DESC",
                String.valueOf(limit)
            );
            try {
                while (cursor.moveToNext()) {
                    locations.add(fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("LocationHistoryDAO.recent failed: " + e.getMessage()));
        }
        return locations;
    }

    // -------------------------------------------------------------------------
    //  Maintenance
    // -------------------------------------------------------------------------

    /**
     * Delete all records and reset the throttle anchor.
     */
    public synchronized void clear() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE_NAME, null, null);
            // The anchor is cleared only if the delete succeeded. Once cleared, the next recorded
            // location is stored without throttling.
            lastLocation = null;
        } catch (Exception e) { /* ignore */ }
    }

    // -------------------------------------------------------------------------
    //  Cursor → Location
    // -------------------------------------------------------------------------

    public static Location fromCursor(Cursor c) {
        // The provider column may hold NULL, in which case the Location is built with a null
        // provider.
        Location l = new Location(c.getString(c.getColumnIndexOrThrow("provider")));
        long time = c.getLong(c.getColumnIndexOrThrow("time"));
        l.setTime(time);
        l.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
        l.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
        l.setAccuracy(c.getFloat(c.getColumnIndexOrThrow("accuracy")));
        int speedIdx = c.getColumnIndexOrThrow("speed");
        // The optional columns are applied only when non-NULL, so hasSpeed(), hasBearing() and the
        // other has-checks match what was recorded.
        if (!c.isNull(speedIdx)) l.setSpeed(c.getFloat(speedIdx));
        int bearingIdx = c.getColumnIndexOrThrow("bearing");
        if (!c.isNull(bearingIdx)) l.setBearing(c.getFloat(bearingIdx));
        int altIdx = c.getColumnIndexOrThrow("altitude");
        if (!c.isNull(altIdx)) l.setAltitude(c.getDouble(altIdx));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int speedAccIdx = c.getColumnIndexOrThrow("speed_accuracy");
            if (!c.isNull(speedAccIdx)) l.setSpeedAccuracyMetersPerSecond(c.getFloat(speedAccIdx));
            int bearingAccIdx = c.getColumnIndexOrThrow("bearing_accuracy");
            if (!c.isNull(bearingAccIdx)) l.setBearingAccuracyDegrees(c.getFloat(bearingAccIdx));
            int vertAccIdx = c.getColumnIndexOrThrow("vertical_accuracy");
            if (!c.isNull(vertAccIdx)) l.setVerticalAccuracyMeters(c.getFloat(vertAccIdx));
        }
        // setMock exists from API 31. On older devices the stored mock flag is read but not
        // restored onto the Location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (c.getInt(c.getColumnIndexOrThrow("mock")) == 1) {
                l.setMock(true);
            }
        }
        // Restore elapsedRealtimeNanos using the wall-clock age of this record.
        long ageMs = Math.max(0, System.currentTimeMillis() - time);
        // The stored wall-clock time is turned into an elapsed-realtime stamp by subtracting the
        // record's age from the current boot clock. For a record 5 s old, that is now minus
        // 5_000_000_000 ns.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
        return l;
    }
}
