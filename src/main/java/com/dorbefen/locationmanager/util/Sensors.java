/*
 * Keeps one instance per process, holding the application context. print asks SensorManager, on
 * every call, for the default sensor of six motion types and reports each one as yes or no.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Reports which motion sensors the device has, for the log when the Motion API is unavailable.
 */
public final class Sensors {

    public static volatile Sensors instance;

    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton is not
            // tied to whichever component asked first.
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    public final Context context;

    private Sensors(Context context) {
        this.context = context;
    }

    /** For example "\n  Sensors: accelerometer: yes, gyroscope: no, ...". */
    public String print() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return "\n  Sensors: "
            + "accelerometer: " + has(sm, Sensor.TYPE_ACCELEROMETER)
            + ", gyroscope: " + has(sm, Sensor.TYPE_GYROSCOPE)
            + ", magnetometer: " + has(sm, Sensor.TYPE_MAGNETIC_FIELD)
            + ", significant motion: " + has(sm, Sensor.TYPE_SIGNIFICANT_MOTION)
            + ", step detector: " + has(sm, Sensor.TYPE_STEP_DETECTOR)
            + ", step counter: " + has(sm, Sensor.TYPE_STEP_COUNTER);
    }

    private static String has(SensorManager sm, int type) {
        // A missing SensorManager reports every sensor as no rather than throwing; any other
        // sensor reports yes only when a default sensor of that type exists.
        return (sm != null && sm.getDefaultSensor(type) != null) ? "yes" : "no";
    }
}
