package com.dorbefen.locationmanager.util;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process bus of named events. {@link #on} subscribes a listener to one event name and returns
 * a unique token that {@link #off} takes back; {@link #emit} calls that name's listeners
 * synchronously, on the caller's thread, in subscription order. Safe to use from any thread.
 */
public final class TSEventBus {

    /** Receives the payload of an emitted event (may be null). */
    @FunctionalInterface
    public interface Listener {
        void onEvent(Object payload);
    }

    /**
     * The token, not the listener, identifies a subscription. One listener subscribed twice gets
     * two tokens and is called twice per emit.
     */
    private static final class Subscription {
        final String token;
        final Listener listener;

        Subscription(String token, Listener listener) {
            this.token = token;
            this.listener = listener;
        }
    }

    private static final TSEventBus INSTANCE = new TSEventBus();

    public static TSEventBus get() {
        return INSTANCE;
    }

    private final ConcurrentHashMap<String, List<Subscription>> subscriptions = new ConcurrentHashMap<>();

    private TSEventBus() {
    }

    /**
     * computeIfAbsent creates the list atomically, so two threads subscribing to a new name at
     * once share one list and neither subscription is lost.
     */
    public String on(String event, Listener listener) {
        String token = UUID.randomUUID().toString();
        subscriptions.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>())
            .add(new Subscription(token, listener));
        return token;
    }

    /**
     * An unknown name or token does nothing. An emptied list stays in the map.
     */
    public void off(String event, String token) {
        List<Subscription> list = subscriptions.get(event);
        if (list != null) {
            list.removeIf(s -> s.token.equals(token));
        }
    }

    public void emit(String event, Object payload) {
        List<Subscription> list = subscriptions.get(event);
        if (list == null) return;
        // Iterates a snapshot: a listener added or removed during the emit does not change this
        // delivery.
        for (Subscription s : list) {
            // One failing listener is logged and the rest still run.
            try {
                s.listener.onEvent(payload);
            } catch (Exception e) {
                // Only Exception is caught. An Error from a listener ends the emit and reaches the
                // caller.
                TSLog.e(TSLog.error("TSEventBus: listener for \"" + event + "\" threw"), e);
            }
        }
    }
}
