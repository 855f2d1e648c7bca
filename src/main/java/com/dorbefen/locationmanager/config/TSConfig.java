/*
 * Holds a fixed set of options defined in the constructor, each an OptionValue with a kind that
 * decides how it is read from SharedPreferences, written back and converted from caller JSON.
 * read, write and fromJson all switch on that kind, and the Java type of each default must match
 * it, because the getters and write cast to that type. Doubles have no SharedPreferences type, so
 * they are stored as the long holding their bits. Public methods that touch option values are
 * synchronized on the instance, so a snapshot from geo() or a batch from updateWithJSONObject
 * never mixes old and new values.
 */
package com.dorbefen.locationmanager.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.config.state.ActivityState;
import com.dorbefen.locationmanager.config.state.AppState;
import com.dorbefen.locationmanager.config.state.GeoState;
import com.dorbefen.locationmanager.config.state.LocationFilterState;
import com.dorbefen.locationmanager.config.state.LoggerState;
import com.dorbefen.locationmanager.core.OptionValue;
import com.dorbefen.locationmanager.location.Odometer;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static com.dorbefen.locationmanager.core.OptionValue.KIND_BOOLEAN;
import static com.dorbefen.locationmanager.core.OptionValue.KIND_DOUBLE;
import static com.dorbefen.locationmanager.core.OptionValue.KIND_FLOAT;
import static com.dorbefen.locationmanager.core.OptionValue.KIND_INT;
import static com.dorbefen.locationmanager.core.OptionValue.KIND_LONG;
import static com.dorbefen.locationmanager.core.OptionValue.KIND_STRING;

/**
 * The plugin's configuration: one {@link OptionValue} per option, loaded from SharedPreferences
 * when the instance is built and written back whenever a value changes, so a new process sees the
 * last values set. The caller's configuration is applied with {@link #updateWithJSONObject}. The
 * state objects ({@link #geo()}, {@link #activity()}, {@link #app()}, {@link #logger()}) are
 * snapshots built from the current option values on each call.
 */
public class TSConfig {

    /**
     * The SharedPreferences file holding every saved option; a different name would start again
     * from the defaults.
     */
    public static final String PREFS_NAME = "tslocationmanager_config";

    public static final String ENABLED                       = "enabled";
    public static final String IS_MOVING                     = "isMoving";
    /** 1 = location tracking, 0 = geofences only. */
    public static final String TRACKING_MODE                 = "trackingMode";
    public static final String DISTANCE_FILTER               = "distanceFilter";
    public static final String STATIONARY_RADIUS             = "stationaryRadius";
    /** Minutes. */
    public static final String STOP_TIMEOUT                  = "stopTimeout";
    public static final String DESIRED_ACCURACY              = "desiredAccuracy";
    public static final String GEOFENCE_MODE_HIGH_ACCURACY   = "geofenceModeHighAccuracy";
    public static final String GEOFENCE_INITIAL_TRIGGER_ENTRY = "geofenceInitialTriggerEntry";
    public static final String DISABLE_MOTION_ACTIVITY_UPDATES = "disableMotionActivityUpdates";
    public static final String TRIGGER_ACTIVITIES            = "triggerActivities";
    /** Milliseconds. */
    public static final String SERVICE_LAUNCH_DELAY          = "serviceLaunchDelay";
    public static final String DEBUG                         = "debug";
    public static final String URL                           = "url";
    public static final String POLICY                        = "policy";
    /** Metres per second. */
    public static final String MAX_IMPLIED_SPEED             = "maxImpliedSpeed";
    /** Metres. */
    public static final String ODOMETER_ACCURACY_THRESHOLD   = "odometerAccuracyThreshold";
    /** Metres. */
    public static final String TRACKING_ACCURACY_THRESHOLD   = "trackingAccuracyThreshold";
    public static final String FILTER_DEBUG                  = "filterDebug";

    /**
     * Shared instance. Volatile so the double-checked read in getInstance sees a fully built
     * object.
     */
    public static volatile TSConfig instance;

    /**
     * Private-mode preferences of the application context; load reads them and set and
     * updateWithJSONObject write them.
     */
    public final SharedPreferences prefs;

    /** Every option by key, in definition order. */
    public final Map<String, OptionValue> options = new LinkedHashMap<>();

    /**
     * Double-checked singleton on the volatile instance; the application context avoids retaining
     * an Activity.
     */
    public static TSConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (TSConfig.class) {
                if (instance == null) {
                    instance = new TSConfig(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public TSConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The order of these calls is the iteration order of options, which load and
        // updateWithJSONObject follow.
        define(ENABLED, KIND_BOOLEAN, false);
        define(IS_MOVING, KIND_BOOLEAN, false);
        define(TRACKING_MODE, KIND_INT, 1);
        define(DISTANCE_FILTER, KIND_FLOAT, 10f);
        define(STATIONARY_RADIUS, KIND_FLOAT, 25f);
        define(STOP_TIMEOUT, KIND_LONG, 5L);
        define(DESIRED_ACCURACY, KIND_INT, 0);
        define(GEOFENCE_MODE_HIGH_ACCURACY, KIND_BOOLEAN, false);
        define(GEOFENCE_INITIAL_TRIGGER_ENTRY, KIND_BOOLEAN, true);
        define(DISABLE_MOTION_ACTIVITY_UPDATES, KIND_BOOLEAN, false);
        // Parsed by ActivityState.hasTriggerActivity, which splits on commas and trims and
        // lower-cases each name.
        define(TRIGGER_ACTIVITIES, KIND_STRING, "in_vehicle, on_bicycle, on_foot, running, walking");
        define(SERVICE_LAUNCH_DELAY, KIND_LONG, 0L);
        define(DEBUG, KIND_BOOLEAN, false);
        define(URL, KIND_STRING, "");
        define(POLICY, KIND_STRING, "Conservative");
        define(MAX_IMPLIED_SPEED, KIND_DOUBLE, 60.0);
        define(ODOMETER_ACCURACY_THRESHOLD, KIND_DOUBLE, 100.0);
        define(TRACKING_ACCURACY_THRESHOLD, KIND_DOUBLE, 100.0);
        define(FILTER_DEBUG, KIND_BOOLEAN, false);

        // Must come after all the defines, because load only visits options already in the map.
        load();
    }

    // ── Setting options ───────────────────────────────────────────────────────

    /**
     * Applies the caller's configuration. Only the keys present change; unknown keys are ignored,
     * and so are null values and values of the wrong type (logged). The changed values are saved.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        // Collects "key=value" strings for the single debug log line at the end.
        List<String> changed = new ArrayList<>();
        // One editor for the whole batch, so every changed value is committed by a single apply.
        SharedPreferences.Editor editor = prefs.edit();
        for (OptionValue option : options.values()) {
            // Keys absent from config are left untouched, so a partial object changes only what it
            // names.
            if (!config.has(option.key)) continue;
            // An explicit JSON null is logged and skipped rather than clearing the option or
            // restoring its default.
            if (config.isNull(option.key)) {
                TSLog.logger.warn(TSLog.warn("TSConfig: null value for '" + option.key + "' ignored"));
                continue;
            }
            Object value;
            try {
                // org.json coerces where it can, so {"stopTimeout": "7"} becomes 7L and
                // {"desiredAccuracy": 5.7} becomes 5. Only values it cannot convert throw.
                value = fromJson(config, option);
            } catch (JSONException e) {
                TSLog.logger.warn(TSLog.warn("TSConfig: invalid value for '" + option.key + "' ignored: "
                        + e.getMessage()));
                continue;
            }
            // The comparison works because fromJson returns the same boxed type the option holds.
            // For example, {"distanceFilter": 10} gives 10f, equal to the default Float 10f, so
            // nothing is saved or logged.
            if (Objects.equals(option.getValue(), value)) continue;
            option.setValue(value);
            write(editor, option);
            changed.add(option.key + "=" + value);
        }
        // With nothing changed, the editor is dropped without apply and nothing is logged.
        if (!changed.isEmpty()) {
            // apply() updates the in-memory preferences at once and writes the file in the
            // background.
            editor.apply();
            TSLog.logger.debug(TSLog.info("TSConfig updated: " + changed));
        }
    }

    /**
     * Synchronized with the getters, so getIsMoving never sees a value between set and the
     * odometer update.
     */
    public synchronized void setIsMoving(boolean isMoving) {
        set(IS_MOVING, isMoving);
        // The odometer follows the pace; one not yet built reads it when configured.
        Odometer odometer = Odometer.instance;
        // Odometer.instance is read once into a local, so the null test and the call use the same
        // object.
        if (odometer != null) odometer.onMotionChange(isMoving);
    }

    // ── Reading options ───────────────────────────────────────────────────────

    public synchronized boolean getEnabled() {
        return (Boolean) options.get(ENABLED).getValue();
    }

    public synchronized boolean getIsMoving() {
        return (Boolean) options.get(IS_MOVING).getValue();
    }

    /** True in location-tracking mode (trackingMode 1), false in geofences-only mode (0). */
    public synchronized boolean isLocationTrackingMode() {
        // Only exactly 1 counts as tracking mode; any other stored value, such as 2, is treated as
        // geofences-only.
        return (Integer) options.get(TRACKING_MODE).getValue() == 1;
    }

    /** The upload url; empty when none is configured. */
    public synchronized String getUrl() {
        return (String) options.get(URL).getValue();
    }

    /**
     * A fresh object is built on each call while the lock is held, so all its fields come from one
     * consistent set of values.
     */
    public synchronized GeoState geo() {
        LocationFilterState filter = new LocationFilterState(
                (String) options.get(POLICY).getValue(),
                (Double) options.get(MAX_IMPLIED_SPEED).getValue(),
                (Double) options.get(ODOMETER_ACCURACY_THRESHOLD).getValue(),
                (Double) options.get(TRACKING_ACCURACY_THRESHOLD).getValue(),
                (Boolean) options.get(FILTER_DEBUG).getValue());
        return new GeoState(
                (Boolean) options.get(GEOFENCE_MODE_HIGH_ACCURACY).getValue(),
                (Boolean) options.get(GEOFENCE_INITIAL_TRIGGER_ENTRY).getValue(),
                (Float) options.get(STATIONARY_RADIUS).getValue(),
                (Float) options.get(DISTANCE_FILTER).getValue(),
                (Long) options.get(STOP_TIMEOUT).getValue(),
                (Integer) options.get(DESIRED_ACCURACY).getValue(),
                filter);
    }

    public synchronized ActivityState activity() {
        return new ActivityState(
                (Boolean) options.get(DISABLE_MOTION_ACTIVITY_UPDATES).getValue(),
                (String) options.get(TRIGGER_ACTIVITIES).getValue());
    }

    public synchronized AppState app() {
        return new AppState((Long) options.get(SERVICE_LAUNCH_DELAY).getValue());
    }

    public synchronized LoggerState logger() {
        return new LoggerState((Boolean) options.get(DEBUG).getValue());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public final void define(String key, int kind, Object defaultValue) {
        // A key defined twice replaces the earlier option, but LinkedHashMap keeps the key's
        // original position in the order.
        options.put(key, new OptionValue(key, kind, defaultValue));
    }

    /** Sets one option and saves it when the value changed. */
    public final void set(String key, Object value) {
        // The key must be one defined in the constructor; an unknown key gives null here and fails
        // on getValue.
        OptionValue option = options.get(key);
        if (Objects.equals(option.getValue(), value)) return;
        option.setValue(value);
        // A single option gets its own editor and apply, unlike the batch in updateWithJSONObject.
        SharedPreferences.Editor editor = prefs.edit();
        write(editor, option);
        editor.apply();
    }

    /** Reads every stored option; options never stored keep their defaults. */
    public final void load() {
        for (OptionValue option : options.values()) {
            // Skipping absent keys keeps the define default, because read would otherwise return
            // 0, false or 0.0 instead.
            if (!prefs.contains(option.key)) continue;
            try {
                option.setValue(read(option));
            } catch (ClassCastException e) {
                TSLog.logger.warn(TSLog.warn("TSConfig: stored '" + option.key
                        + "' has the wrong type; default kept"));
            }
        }
    }

    public final Object read(OptionValue option) {
        switch (option.type) {
            // The fallbacks below are not reached from load, which first checks contains.
            case KIND_BOOLEAN: return prefs.getBoolean(option.key, false);
            case KIND_INT:     return prefs.getInt(option.key, 0);
            case KIND_LONG:    return prefs.getLong(option.key, 0L);
            case KIND_FLOAT:   return prefs.getFloat(option.key, 0f);
            // Reverses write. For example, 60.0 is stored as the long 0x404E000000000000 and
            // decoded back to exactly 60.0.
            case KIND_DOUBLE:  return Double.longBitsToDouble(prefs.getLong(option.key, 0L));
            default:           return prefs.getString(option.key, (String) option.defaultValue);
        }
    }

    public static void write(SharedPreferences.Editor editor, OptionValue option) {
        Object value = option.getValue();
        switch (option.type) {
            case KIND_BOOLEAN: editor.putBoolean(option.key, (Boolean) value); break;
            case KIND_INT:     editor.putInt(option.key, (Integer) value); break;
            case KIND_LONG:    editor.putLong(option.key, (Long) value); break;
            case KIND_FLOAT:   editor.putFloat(option.key, (Float) value); break;
            // The raw bits round-trip exactly through longBitsToDouble in read, including NaN.
            case KIND_DOUBLE:  editor.putLong(option.key, Double.doubleToRawLongBits((Double) value)); break;
            default:           editor.putString(option.key, (String) value); break;
        }
    }

    /** The JSON value converted to the option's kind; throws when it cannot be. */
    public static Object fromJson(JSONObject config, OptionValue option) throws JSONException {
        switch (option.type) {
            // The JSON getter matches the option's kind, so the returned object is already of the
            // type write and the getters cast to.
            case KIND_BOOLEAN: return config.getBoolean(option.key);
            case KIND_INT:     return config.getInt(option.key);
            case KIND_LONG:    return config.getLong(option.key);
            // Narrowed to float like the stored value; 0.1 becomes 0.1f, and later comparisons use
            // that narrowed Float.
            case KIND_FLOAT:   return (float) config.getDouble(option.key);
            case KIND_DOUBLE:  return config.getDouble(option.key);
            default:           return config.getString(option.key);
        }
    }
}
