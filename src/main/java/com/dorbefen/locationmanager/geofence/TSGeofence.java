package com.dorbefen.locationmanager.geofence;

import com.dorbefen.locationmanager.core.GeofenceStore;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

/**
 * One geofence: identifier, centre, radius, which transitions notify, optional polygon vertices,
 * and its entry state with the time (epoch seconds) that state was set. State changes persist
 * through {@link GeofenceStore}.
 */
public class TSGeofence {

    public enum EntryState {
        OUTSIDE(0),
        INSIDE(1),
        PENDING_EXIT(2);

        public final int value;

        EntryState(int value) {
            this.value = value;
        }

        /** An unknown value reads as OUTSIDE. */
        public static EntryState fromInt(int value) {
            for (EntryState state : values()) {
                if (state.value == value) return state;
            }
            return OUTSIDE;
        }
    }

    public final String identifier;
    public final double latitude;
    public final double longitude;
    /** Metres. */
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    /** Polygon vertices as [latitude, longitude] pairs; null or empty for a circle. */
    public final List<double[]> vertices;
    /** An {@link EntryState#value}. */
    public volatile int entryState;
    /** Epoch seconds. */
    public volatile double stateUpdatedAt;

    public TSGeofence(String identifier, double latitude, double longitude, float radius,
                      boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell,
                      List<double[]> vertices, int entryState, double stateUpdatedAt) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        // Stored as passed, so later changes to the caller's list change this geofence's vertices.
        this.vertices = vertices;
        this.entryState = entryState;
        this.stateUpdatedAt = stateUpdatedAt;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getEntryState() { return entryState; }
    public double getStateUpdatedAt() { return stateUpdatedAt; }

    public boolean isPolygon() {
        return vertices != null && !vertices.isEmpty();
    }

    /** Sets and persists the entry state. */
    public void setState(EntryState state, boolean notify, GeofenceStore store) {
        entryState = state.value;
        // Seconds with a fraction: 12,345 ms becomes 12.345.
        stateUpdatedAt = System.currentTimeMillis() / 1000.0;
        // The store receives the same time held in memory, so the stored state and its age agree.
        store.setState(identifier, entryState, stateUpdatedAt);
        String message = "Geofence " + identifier + " entryState=" + state;
        // notify only chooses the log level; the state is persisted either way.
        if (notify) {
            TSLog.logger.info(TSLog.notice(message));
        } else {
            TSLog.logger.debug(TSLog.info(message));
        }
    }

    /** A PENDING_EXIT left too long becomes OUTSIDE. */
    public void normalizePendingExitIfStale(GeofenceStore store, String source) {
        if (EntryState.fromInt(entryState) != EntryState.PENDING_EXIT) return;
        // Whole seconds, with the fraction of stateUpdatedAt dropped. With a 300 s timeout, a
        // state set 400 s ago turns OUTSIDE, while one exactly 300 s old stays PENDING_EXIT.
        long ageSeconds = System.currentTimeMillis() / 1000L - (long) stateUpdatedAt;
        // The same rule as the trigger gate: an update time of 0 or less never goes stale.
        if (stateUpdatedAt <= 0 || ageSeconds <= GeofenceTriggerGate.pendingExitTimeoutSeconds) return;
        TSLog.logger.info(TSLog.notice(source + ": stale PENDING_EXIT of " + identifier
                + " (" + ageSeconds + "s) -> OUTSIDE"));
        // Persisted with notify false, so only a debug line records the change.
        setState(EntryState.OUTSIDE, false, store);
    }
}
