package com.dorbefen.locationmanager.event;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An event delivered while the app is headless (no activity alive): its name and payload, posted
 * by {@link HeadlessEventTx} for the app's headless task.
 */
public class HeadlessEvent {

    /**
     * The event names delivered while headless: those {@link EventManager} routes ({@code location},
     * {@code schedule} and its sticky state events) plus {@code motionchange} and {@code geofence},
     * which the bootstrap's subscriber hands to it. Diagnostics such as {@code locationfilter} and
     * {@code locationerror} are for a client only.
     */
    public static final Set<String> HEADLESS_EVENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "location",
        "motionchange",
        "geofence",
        "schedule",
        "providerchange",
        "enabledchange",
        "connectivitychange",
        "authorization"
    )));

    public static boolean isHeadlessEvent(String eventName) {
        // A null name is not a headless event; matching is exact and case-sensitive.
        return eventName != null && HEADLESS_EVENTS.contains(eventName);
    }

    private final Context context;
    private final String eventName;
    private final Object payload;

    public HeadlessEvent(Context context, String eventName, Object payload) {
        // The application context is kept so a queued event never holds an activity.
        this.context = context.getApplicationContext();
        this.eventName = eventName;
        this.payload = payload;
    }

    public Context getContext() {
        return context;
    }

    public String getEventName() {
        return eventName;
    }

    public Object getPayload() {
        return payload;
    }
}
