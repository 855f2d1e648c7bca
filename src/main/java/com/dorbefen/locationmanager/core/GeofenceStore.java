/*
 * Keeps geofences in one SQLite table keyed by identifier, through a lazily opened
 * SQLiteOpenHelper shared by a process-wide instance. add upserts a batch inside a transaction.
 * Each method that reads or writes goes through query or a direct update, and query rebuilds
 * TSGeofence objects row by row. Circle geofences store NULL vertices, while polygons store their
 * vertex list as JSON text, converted by verticesToJson and verticesFromJson. Public methods that
 * touch the database are synchronized on the store, except query, which the synchronized readers
 * call.
 */
package com.dorbefen.locationmanager.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the app's geofences and their entry states.
 */
public class GeofenceStore {

    /**
     * The database file name in the app's database directory; a different name would start with an
     * empty table.
     */
    public static final String DB_NAME    = "tslocationmanager_geofences.db";
    public static final String TABLE_NAME = "geofences";

    public static volatile GeofenceStore instance;

    public final Context context;
    /**
     * SQLiteOpenHelper opens or creates the database only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public final DatabaseHelper dbHelper;

    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade on an existing
            // database.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // vertices: a JSON array of [latitude, longitude] pairs, NULL for a circle.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    "identifier TEXT PRIMARY KEY, " +
                    "latitude REAL NOT NULL, " +
                    "longitude REAL NOT NULL, " +
                    "radius REAL NOT NULL, " +
                    "notify_on_entry INTEGER NOT NULL, " +
                    "notify_on_exit INTEGER NOT NULL, " +
                    "notify_on_dwell INTEGER NOT NULL, " +
                    "vertices TEXT, " +
                    "entry_state INTEGER NOT NULL DEFAULT 0, " +
                    "state_updated_at REAL NOT NULL DEFAULT 0" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Because the CREATE uses IF NOT EXISTS, an existing table keeps its columns and rows
            // here.
            onCreate(db);
        }
    }

    /**
     * Double-checked singleton on the volatile instance, built from the application context.
     */
    public static GeofenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (GeofenceStore.class) {
                if (instance == null) {
                    instance = new GeofenceStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public GeofenceStore(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /** Stores the geofences, replacing any of the same identifier. */
    public synchronized void add(List<TSGeofence> geofences) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If any insert throws, endTransaction runs without setTransactionSuccessful and the whole
        // batch is rolled back.
        db.beginTransaction();
        try {
            for (TSGeofence g : geofences) {
                ContentValues values = new ContentValues();
                values.put("identifier", g.identifier);
                values.put("latitude", g.latitude);
                values.put("longitude", g.longitude);
                values.put("radius", g.radius);
                values.put("notify_on_entry", g.notifyOnEntry ? 1 : 0);
                values.put("notify_on_exit", g.notifyOnExit ? 1 : 0);
                values.put("notify_on_dwell", g.notifyOnDwell ? 1 : 0);
                // The vertices column holds JSON text for a polygon and NULL for a circle,
                // matching how query decides which to rebuild.
                values.put("vertices", g.isPolygon() ? verticesToJson(g.vertices) : null);
                values.put("entry_state", g.entryState);
                values.put("state_updated_at", g.stateUpdatedAt);
                // CONFLICT_REPLACE replaces the whole row, so re-adding an identifier also
                // overwrites its stored entry_state and state_updated_at with the object's values.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** @return the stored geofence, or null when unknown */
    public synchronized TSGeofence getGeofence(String identifier) {
        // identifier is the primary key, so at most one row can match.
        List<TSGeofence> found = query("identifier = ?", new String[] { identifier });
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized List<TSGeofence> getAll() {
        return query(null, null);
    }

    public synchronized long count() {
        // Runs a COUNT(*) over the table without loading rows.
        return DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), TABLE_NAME);
    }

    /** Persists a geofence's entry state and its update time (epoch seconds). */
    public synchronized void setState(String identifier, int entryState, double stateUpdatedAt) {
        ContentValues values = new ContentValues();
        values.put("entry_state", entryState);
        values.put("state_updated_at", stateUpdatedAt);
        // An unknown identifier updates zero rows and is not reported.
        dbHelper.getWritableDatabase().update(TABLE_NAME, values, "identifier = ?", new String[] { identifier });
    }

    public final List<TSGeofence> query(String selection, String[] selectionArgs) {
        List<TSGeofence> result = new ArrayList<>();
        // Null columns select every column; try-with-resources closes the cursor even when a row
        // fails to read.
        try (Cursor c = dbHelper.getReadableDatabase().query(TABLE_NAME, null, selection, selectionArgs,
                null, null, null)) {
            while (c.moveToNext()) {
                // A NULL vertices column marks a circle, so it is passed on as null rather than as
                // an empty list.
                String vertices = c.getString(c.getColumnIndexOrThrow("vertices"));
                result.add(new TSGeofence(
                        c.getString(c.getColumnIndexOrThrow("identifier")),
                        c.getDouble(c.getColumnIndexOrThrow("latitude")),
                        c.getDouble(c.getColumnIndexOrThrow("longitude")),
                        c.getFloat(c.getColumnIndexOrThrow("radius")),
                        c.getInt(c.getColumnIndexOrThrow("notify_on_entry")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("notify_on_exit")) == 1,
                        c.getInt(c.getColumnIndexOrThrow("notify_on_dwell")) == 1,
                        vertices == null ? null : verticesFromJson(vertices),
                        c.getInt(c.getColumnIndexOrThrow("entry_state")),
                        c.getDouble(c.getColumnIndexOrThrow("state_updated_at"))));
            }
        }
        return result;
    }

    public static String verticesToJson(List<double[]> vertices) {
        JSONArray json = new JSONArray();
        try {
            for (double[] v : vertices) {
                // Each vertex becomes a two-element array, for example [[1.0,2.0],[3.0,4.0]] for
                // two vertices, using v[0] then v[1].
                json.put(new JSONArray().put(v[0]).put(v[1]));
            }
        } catch (JSONException e) {
            // Only a NaN or infinite coordinate gets here.
            TSLog.logger.error(TSLog.error("GeofenceStore: invalid vertex " + e.getMessage()));
        }
        // After an exception, the text still holds the vertices added before the one that failed.
        return json.toString();
    }

    public static List<double[]> verticesFromJson(String text) {
        List<double[]> vertices = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(text);
            for (int i = 0; i < json.length(); i++) {
                JSONArray v = json.getJSONArray(i);
                vertices.add(new double[] { v.getDouble(0), v.getDouble(1) });
            }
        } catch (JSONException e) {
            // An unreadable entry ends the loop; the vertices parsed before it are still returned.
            TSLog.logger.error(TSLog.error("GeofenceStore: unreadable vertices " + e.getMessage()));
        }
        return vertices;
    }
}
