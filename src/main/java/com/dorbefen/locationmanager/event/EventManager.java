package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Central event router.
 *
 * <p>Every event emitted by the SDK funnels through {@link #emit(String, Object)},
 * which decides between three modes:
 * <ul>
 *   <li><b>Client mode</b> &mdash; dispatched to listeners on the main thread.</li>
 *   <li><b>Headless mode</b> &mdash; headless event types are fired as a {@link HeadlessEvent}
 *       through {@link HeadlessEventTx}.</li>
 *   <li><b>Buffered</b> &mdash; enqueued while delivery is not possible.</li>
 * </ul>
 *
 * <h3>Delivery gate</h3>
 * Delivery is paused and resumed by signals on {@link TSEventBus}. While the gate is paused,
 * or while the client has not signalled {@link #ready()} in the current headless epoch,
 * {@link #emit} buffers instead of dispatching. Once delivery is possible again, the
 * buffer is drained in FIFO order under the current mode.
 *
 * <h3>Buffered drain (chunked)</h3>
 * The drain runs on the main thread in chunks of {@link #MAX_DRAIN_BATCH} items per
 * iteration, yielding between chunks by re-posting to the main looper.
 *
 * <h3>Sticky events</h3>
 * A small set of "state-like" events ({@code providerchange},
 * {@code connectivitychange}, etc.) are coalesced in the buffer: a newer
 * instance replaces the payload of any older pending instance rather than accumulating.
 */
public final class EventManager {

    /**
     * Enable verbose debug logging.
     */
    public static volatile boolean debug = false;

    /**
     * Max events routed per main-looper iteration of the drain.
     */
    public static final int MAX_DRAIN_BATCH = 25;

    /**
     * Log prefix for debug messages.
     */
    public static final String LOG_PREFIX = "   \uD83D\uDEDC";

    /**
     * Events that should coalesce in the drain buffer (newest payload wins).
     * They carry "current state" semantics &mdash; knowing the latest value
     * is more useful than knowing the full sequence.
     */
    public static final Set<String> STICKY_EVENTS;
    static {
        // Membership here drives both payload coalescing in enqueue and the stale-entry removal in
        // emit.
        Set<String> s = new HashSet<String>();
        s.add("providerchange");
        s.add("enabledchange");
        s.add("authorization");
        s.add("connectivitychange");
        STICKY_EVENTS = s;
    }

    public static EventManager instance;


    // =========================================================================
    // Internal static types
    // =========================================================================

    /**
     * Thread-safe listener list supporting frequent reads and infrequent writes via
     * copy-on-write. Reads take a snapshot of the underlying list without locking.
     * @param <T> the listener type
     */
    public static final class ListenerList<T> {
        /**
         * Always replaced as a whole and never mutated, so a reader iterating a snapshot is
         * unaffected by a concurrent add or remove.
         */
        public volatile List<T> listeners = Collections.emptyList();

        public synchronized void add(T listener) {
            List<T> newListeners = new ArrayList<>(listeners);
            newListeners.add(listener);
            listeners = Collections.unmodifiableList(newListeners);
        }

        public synchronized void remove(T listener) {
            // Skips copying when there is nothing to remove.
            if (listeners.isEmpty()) {
                return;
            }
            List<T> newListeners = new ArrayList<>(listeners);
            // Removes only the first equal occurrence, so a listener added twice stays registered
            // once.
            newListeners.remove(listener);
            listeners = Collections.unmodifiableList(newListeners);
        }

        public synchronized void clear() {
            listeners = Collections.emptyList();
        }

        public List<T> snapshot() {
            return listeners;
        }

        public boolean isEmpty() {
            return listeners.isEmpty();
        }
    }

    /**
     * A buffered event awaiting delivery.
     */
    public static final class PendingEvent {
        public final String eventName;
        /**
         * enqueue may swap this payload under the pending lock while drain reads it outside the
         * lock. Volatile makes the latest value visible to that read.
         */
        public volatile Object data;

        public PendingEvent(String eventName, Object data) {
            this.eventName = eventName;
            this.data = data;
        }
    }

    /**
     * Receives the data of emitted events.
     * @param <T> The event data type.
     */
    public interface EventListener<T> {
        void onEvent(T data) throws JSONException;
    }

    // =========================================================================
    // Non-static fields
    // =========================================================================

    /**
     * Last headless state reported by {@link LifecycleManager}.
     */
    public volatile boolean headless = false;
    public final ConcurrentHashMap<String, ListenerList<EventListener<?>>> listenersByEvent = new ConcurrentHashMap<>();
    public final ArrayDeque<PendingEvent> pending = new ArrayDeque<>();

    /**
     * Index into {@link #pending}: one live entry per sticky event name
     * (maps name &rarr; entry). Kept so {@link #enqueue} can coalesce
     * sticky duplicates without scanning {@link #pending}.
     * Guarded by the same {@code pending} monitor.
     */
    public final Map<String, PendingEvent> stickyByName = new HashMap<>();

    /**
     *  Registry of active {@link EventListener}s.
     */
    public final Map<EventListener<?>, Boolean> listenerRegistry =
            Collections.synchronizedMap(new IdentityHashMap<EventListener<?>, Boolean>());

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards against scheduling duplicate drain callbacks. When true, a drain
     * has already been posted (or is running); additional triggers (e.g.
     * repeated gate-resume signals) are no-ops.
     */
    public final AtomicBoolean draining = new AtomicBoolean(false);

    public final Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            drainManager(EventManager.this);
        }
    };

    /**
     * Monotonic counter bumped on every headless-exit. Together with
     * {@link #clientReadyEpoch} this lets {@link #canDeliver} assert
     * "a JS client has confirmed readiness in the CURRENT headless cycle."
     */
    public final AtomicInteger headlessEpoch = new AtomicInteger(0);

    /**
     * Stores the {@link #headlessEpoch} value that was current when {@link #ready()}
     * was called; {@link #canDeliver} compares against the CURRENT epoch.
     * Seeded to {@code -1} (with {@code headlessEpoch=0}, so no match at construction).
     * Reset to {@code -1} by {@link #reset()}.
     */
    public final AtomicInteger clientReadyEpoch = new AtomicInteger(-1);

    /**
     * Gate-pause flag, flipped by the event-delivery pause/resume signals on
     * {@link TSEventBus}. Paused = buffer; running = emit normally.
     */
    public volatile boolean gatePaused = false;

    /** Subscription id of the pause signal; see {@link #subscribeToBus()}. */
    public volatile String pauseSubscription = "";

    /** Subscription id of the resume signal; see {@link #subscribeToBus()}. */
    public volatile String resumeSubscription = "";

    public final Context context;

    // =========================================================================
    // Static lifecycle
    // =========================================================================

    public static void resetInstance(Context context) {
        // Drops the singleton, so the next getInstance builds a fresh one with no listeners and an
        // empty buffer. The dropped one stops hearing the pause and resume signals.
        EventManager old = getInstance(context);
        TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_PAUSE, old.pauseSubscription);
        TSEventBus.get().off(FgsLaunchGate.EVENT_DELIVERY_RESUME, old.resumeSubscription);
        instance = null;
    }

    public static EventManager getInstance(Context context) {
        if (instance == null) {
            // The unsynchronized check is only a fast path. createInstance is synchronized and
            // checks again.
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }


    // =========================================================================
    // Construction
    // =========================================================================

    public EventManager(Context context) {
        this.context = context.getApplicationContext();
        // Subscribes before reading the gate so a pause or resume arriving during construction is
        // not lost.
        this.subscribeToBus();
        // Seeds the pause flag from the launch gate's current state instead of waiting for a
        // signal.
        gatePaused = FgsLaunchGate.isServiceLaunchGateClosed();
        final LifecycleManager lifecycleManager = LifecycleManager.getInstance(this.context);
        this.headless = lifecycleManager.isHeadlessConfirmed();

        /* When entering headless, kick the drain. When exiting headless, bump the
         * epoch so a stale prior readiness signal cannot be misread as a
         * current-cycle signal. */
        lifecycleManager.onHeadlessChange(state -> {
            // An exit counts only after a real headless period, so repeated false notifications do
            // not bump the epoch.
            final boolean prev = headless;
            headless = state;
            if (state) {
                logState("onHeadlessChange:enter");
                scheduleDrain();
            } else if (prev) {
                logState("onHeadlessChange:exit");
                logState("onHeadlessChange:exit(before++)");
                // Invalidates the prior ready(). With epoch 0 and readiness 0, exiting makes the
                // epoch 1, and client-mode delivery buffers until ready() records 1.
                headlessEpoch.incrementAndGet();
                logState("onHeadlessChange:exit(after++)");
            }
        });
    }

    // =========================================================================
    // Listener lifecycle
    // =========================================================================

    public <T> void addListener(String eventName, EventListener<T> listener) {
        // putIfAbsent makes concurrent adders for one name share a single list.
        listenersByEvent.putIfAbsent(eventName, new ListenerList<EventListener<?>>());
        ListenerList<EventListener<?>> l = listenersByEvent.get(eventName);
        if (l != null) {
            l.add(listener);
        }
        listenerRegistry.put(listener, true);
    }

    public static synchronized EventManager createInstance(Context context) {
        if (instance == null) {
            instance = new EventManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Clears all listeners, the buffer and the readiness/drain state.
     */
    public void reset() {
        this.clearAll();
        // After reset the client must call ready() again before client-mode events flow.
        clientReadyEpoch.set(-1);
        headlessEpoch.set(0);
        gatePaused = false;
        draining.set(false);
        // Removes only queued drainRunnable continuations. Lambdas already posted by scheduleDrain
        // still run, but they recheck canDeliver.
        mainHandler.removeCallbacks(drainRunnable);
        synchronized (pending) {
            pending.clear();
            stickyByName.clear();
        }
    }

    @Deprecated
    public void clearListeners(String eventName){
        removeListeners(eventName);
    }

    /**
     * Removes every listener registered for {@code eventName}.
     */
    public void removeListeners(String eventName) {
        ListenerList<EventListener<?>> l = listenersByEvent.get(eventName);
        if (l == null || l.isEmpty()) {
            return;
        }
        for (EventListener<?> listener : l.snapshot()) {
            listenerRegistry.remove(listener);
        }
        l.clear();
    }

    public void clearAll() {
        listenersByEvent.clear();
        listenerRegistry.clear();
    }

    /**
     * Logs a state dump tagged with {@code tag} when debug logging is enabled.
     */
    public final void logState(String tag) {
        if (debug) {
            debugLog(describeState(tag));
        }
    }

    public final void onDeliveryPause(Object ignored) {
        gatePaused = true;
        debugLog(LOG_PREFIX + " \u23F8\uFE0F " + describeState("EVENT_DELIVERY_PAUSE"));
    }

    public final void onDeliveryResume(Object ignored) {
        gatePaused = false;
        debugLog(LOG_PREFIX + " \u25B6\uFE0F " + describeState("EVENT_DELIVERY_RESUME"));
        scheduleDrain();
    }

    /**
     * Idempotent: subscribes to the pause/resume signals once, using double-checked locking.
     */
    public final void subscribeToBus() {
        // Lock-free fast path over the volatile ids. An empty or null id means that signal is not
        // yet subscribed.
        if (pauseSubscription != null &&
                !pauseSubscription.isEmpty() &&
                    resumeSubscription != null &&
                        !resumeSubscription.isEmpty()) {
            return;
        }

        synchronized (this) {
            if (pauseSubscription == null || pauseSubscription.isEmpty()) {
                pauseSubscription = TSEventBus.get().on(FgsLaunchGate.EVENT_DELIVERY_PAUSE, sender -> {
                    onDeliveryPause(sender);
                });
            }

            if (resumeSubscription == null || resumeSubscription.isEmpty()) {
                resumeSubscription = TSEventBus.get().on(FgsLaunchGate.EVENT_DELIVERY_RESUME, sender -> {
                    onDeliveryResume(sender);
                });
            }
        }
    }

    /**
     * Emit an event.
     *
     * <p>Buffers the event while delivery is not possible. Otherwise, in headless mode,
     * routes to {@code HeadlessEventTx}; in client mode, dispatches to main-thread listeners.</p>
     */
    public <T> void emit(String eventName, T data) {
        // Location errors reach listeners and the buffer as their Integer error code, not as the
        // event object.
        if ("locationerror".equals(eventName) && data instanceof LocationErrorEvent) {
            data = (T) Integer.valueOf(((LocationErrorEvent) data).errorCode);
        }

        /* Ensure subscription exists regardless of caller. */
        subscribeToBus();

        /* The gate reopened without a resume signal: buffer this event and drain. */
        if (recoverGateIfReopened()) {
            enqueue(eventName, data);
            scheduleDrain();
            return;
        }

        if (!canDeliver()) {
            debugLog(LOG_PREFIX + " BUF " + describeState("buffer:" + eventName));
            enqueue(eventName, data);
            return;
        }

        // Without this, an older buffered instance delivered by a later drain would arrive after
        // this newer value and override it.
        if (STICKY_EVENTS.contains(eventName)) {
            /* Sticky fast-path: drop any stale pending instance of this
             * event so the live dispatch is this event's newest value.
             * No-op when there's no pending entry. */
            synchronized (pending) {
                PendingEvent prevSticky = stickyByName.remove(eventName);
                if (prevSticky != null) {
                    pending.remove(prevSticky);
                }
            }
        }
        routeEvent(eventName, data);
    }

    public <T> void emitLocationError(T data) {
        emit("locationerror", data);
    }

    public <T> void emitLocationSuccess(T data) {
        emit("location", data);
    }

    public final int pendingCount() {
        synchronized (pending) {
            return pending.size();
        }
    }

    /**
     * Event delivery is possible IFF the gate is not paused and either:
     * <ul>
     *   <li>headless is confirmed, or</li>
     *   <li>in client mode, the current headless cycle has signaled
     *       readiness via {@link #ready()}.</li>
     * </ul>
     */
    public final boolean canDeliver() {
        if (LifecycleManager.getInstance(context).isHeadlessConfirmed()) {
            // While headless, client readiness is not consulted. Only the pause flag matters.
            return !gatePaused;
        }
        // A stale ready() from an earlier cycle no longer matches after an exit bumps
        // headlessEpoch.
        return clientReadyEpoch.get() == headlessEpoch.get() && !gatePaused;
    }

    /**
     * If delivery is paused but the service launch gate is no longer closed, the resume
     * signal was missed: clear the pause flag.
     *
     * @return {@code true} if the gate was recovered; caller should enqueue the event.
     */
    public final boolean recoverGateIfReopened() {
        if (!gatePaused) {
            return false;
        }
        // The gate is still closed, so the pause is current and the event is buffered normally.
        if (FgsLaunchGate.isServiceLaunchGateClosed()) {
            return false;
        }
        debugLog(LOG_PREFIX + " \u26A0\uFE0F gate reopened but EVENT_DELIVERY_RESUME missed \u2014 recovering (clearing gatePaused)");
        gatePaused = false;
        return true;
    }

    /**
     * Client-mode readiness signal. Ignored while headless. Records the
     * current headless epoch so {@link #canDeliver} can match it against
     * later headless transitions, then schedules a drain.
     */
    public void ready() {
        debugLog(describeState("ready:called"));
        if (LifecycleManager.getInstance(context).isHeadlessConfirmed()) {
            debugLog(describeState("ready:ignored(headless)"));
            return;
        }
        final int epoch = headlessEpoch.get();
        // A second ready() in the same cycle returns without scheduling a drain.
        if (clientReadyEpoch.get() == epoch) {
            return;
        }
        clientReadyEpoch.set(epoch);
        debugLog(describeState("ready:set"));
        scheduleDrain();
    }

    /**
     * Delivers an event to the listeners registered for {@code eventName},
     * on the main thread.
     */
    public final <T> void dispatch(String eventName, T data) {
        TSLog.logger.debug("  \uD83D\uDEDC \u26A1\uFE0F " + eventName);

        ListenerList<EventListener<?>> l = listenersByEvent.get(eventName);
        if (l == null || l.isEmpty()) {
            return;
        }

        // On the main thread listeners run synchronously, before dispatch returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverToListeners(l, data);
        } else {
            // The list is captured, not a snapshot. Listeners are read when the post runs, so one
            // removed in between is not called.
            mainHandler.post(() -> deliverToListeners(l, data));
        }
    }

    public <T> void removeListener(String eventName, EventListener<T> listener) {
        ListenerList<EventListener<?>> l = listenersByEvent.get(eventName);
        if (l != null) {
            l.remove(listener);
        }
        listenerRegistry.remove(listener);
    }

    public final <T> void deliverToListeners(
        ListenerList<EventListener<?>> listeners,
        T data
    ) {
        for (EventListener<?> next : listeners.snapshot()) {
            // Each listener is isolated. A Throwable from one is logged and the remaining
            // listeners still run.
            try {
                @SuppressWarnings("unchecked")
                final EventListener<T> listener = (EventListener<T>) next;
                listener.onEvent(data);
            } catch (Throwable e) {
                TSLog.e(TSLog.error("EventManager: listener threw exception"), e);
            }
        }
    }

    /**
     * Posts a drain to the main thread; it does nothing when delivery is not possible
     * or a drain is already running.
     */
    public final void scheduleDrain() {
        // The check and the flag swap run on the main thread. The compareAndSet lets only one
        // drain chain start, however many resume or ready triggers arrive.
        mainHandler.post(() -> {
            if (!canDeliver()) {
                return;
            }
            if (!draining.compareAndSet(false, true)) {
                return;
            }
            drain();
        });
    }

    /**
     * Drains up to {@link #MAX_DRAIN_BATCH} buffered events, then re-posts
     * a continuation via {@link #drainRunnable} if more remain.
     *
     * <p>The per-iteration gate re-check means aborting mid-drain (gate
     * closed again, client disappeared) stops the chain and returns the
     * batch's unrouted events to the front of the buffer.</p>
     */
    public final void drain() {
        // Also reached from drainRunnable continuations and from drainNow on any thread, neither
        // of which passes through scheduleDrain's checks.
        if (!canDeliver()) {
            draining.set(false);
            return;
        }

        // drainNow enters without the compareAndSet, so the flag is raised here.
        if (!draining.get()) {
            draining.set(true);
        }

        /* Extract a chunk under the pending lock so the deque isn't mutated
         * concurrently; routing happens outside the lock. */
        ArrayList<PendingEvent> batch = new ArrayList<PendingEvent>(MAX_DRAIN_BATCH);
        boolean moreRemaining;
        synchronized (pending) {
            // An empty buffer ends the chain and clears the flag, so the next scheduleDrain can
            // start a new one.
            if (pending.isEmpty()) {
                draining.set(false);
                return;
            }
            /* Only emit drain logs when we're actually about to process a batch. */
            debugLog(LOG_PREFIX + " DRAIN begin " + describeState("drainBegin"));

            int taken = 0;
            while (taken < MAX_DRAIN_BATCH && !pending.isEmpty()) {
                PendingEvent next = pending.removeFirst();
                /* If this entry was the live-indexed sticky, drop the
                 * index so a future sticky coalesces fresh rather than
                 * mutating a batch entry that's already dispatched. */
                if (STICKY_EVENTS.contains(next.eventName)) {
                    // Dropping the index as the entry leaves the deque means a later enqueue
                    // appends a fresh entry instead of rewriting one already taken.
                    stickyByName.remove(next.eventName);
                }
                batch.add(next);
                taken++;
            }
            // Computed under the lock, because other threads may enqueue once it is released.
            moreRemaining = !pending.isEmpty();
        }

        for (PendingEvent e : batch) {
            // Rechecked per event because a listener or a bus signal can pause delivery partway
            // through a batch.
            if (!canDeliver()) {
                /* Gate closed mid-drain &mdash; put the unrouted rest back at the front of the
                 * buffer in its order, stop routing, clear the flag. A sticky entry enqueued
                 * meanwhile replaces the older one. */
                synchronized (pending) {
                    for (int i = batch.size() - 1, first = batch.indexOf(e); i >= first; i--) {
                        PendingEvent back = batch.get(i);
                        if (!STICKY_EVENTS.contains(back.eventName)
                                || stickyByName.putIfAbsent(back.eventName, back) == null) {
                            pending.addFirst(back);
                        }
                    }
                }
                draining.set(false);
                return;
            }
            routeEvent(e.eventName, e.data);
        }

        if (moreRemaining && canDeliver()) {
            debugLog(LOG_PREFIX + " DRAIN yield " + describeState("drainYield"));
            // The draining flag stays true across the yield, so scheduleDrain calls in between are
            // no-ops. For example, 60 buffered events run as 25, 25 and 10 over three looper
            // iterations.
            mainHandler.post(drainRunnable);
        } else {
            debugLog(LOG_PREFIX + " DRAIN end   " + describeState("drainEnd"));
            draining.set(false);
        }
    }

    public static void drainManager(EventManager eventManager) {
        eventManager.drain();
    }

    /**
     * Logs {@code message} at debug level when debug logging is enabled.
     */
    public static void debugLog(String message) {
        if (debug) {
            TSLog.logger.debug(message);
        }
    }

    /**
     * Diagnostic summary of the delivery state, tagged with {@code tag}.
     */
    public final String describeState(String tag) {
        boolean headlessConfirmed = LifecycleManager.getInstance(context).isHeadlessConfirmed();
        int epoch = headlessEpoch.get();
        int readyEpoch = clientReadyEpoch.get();
        int buffered;
        // drain calls this while already holding the pending monitor. Java monitors are reentrant.
        synchronized (pending) {
            buffered = pending.size();
        }
        return "EventManager{" + tag + "} headlessConfirmed=" + headlessConfirmed + " gatePaused=" + gatePaused
                + " headlessEpoch=" + epoch + " clientReadyEpoch=" + readyEpoch + " buffered=" + buffered;
    }

    /**
     * Appends an event to the buffer, coalescing sticky events.
     */
    public final void enqueue(String eventName, Object payload) {
        synchronized (pending) {
            // For example, pending [A, providerchange(p1), B] followed by providerchange(p2)
            // becomes [A, providerchange(p2), B].
            if (STICKY_EVENTS.contains(eventName)) {
                PendingEvent existing = stickyByName.get(eventName);
                if (existing != null) {
                    /* Swap the payload on the existing entry; it keeps its
                     * original FIFO position. */
                    existing.data = payload;
                    return;
                }
            }
            PendingEvent entry = new PendingEvent(eventName, payload);
            pending.addLast(entry);
            if (STICKY_EVENTS.contains(eventName)) {
                stickyByName.put(eventName, entry);
            }
        }
    }

    /**
     * Runs a drain immediately on the calling thread.
     */
    public final void drainNow() {
        drain();
    }

    /**
     * Routes an event to headless delivery or to client listeners, depending on the current mode.
     */
    public final void routeEvent(String eventName, Object payload) {
        LifecycleManager lifecycleManager = LifecycleManager.getInstance(this.context);
        boolean isHeadless = lifecycleManager.isHeadlessConfirmed();

        if (isHeadless) {
            /* Only supported headless event types are delivered. */
            if (!HeadlessEvent.isHeadlessEvent(eventName)) {
                return;
            }
            Object broadcastEventValue = payload;
            if ("schedule".equals(eventName) && broadcastEventValue instanceof ScheduleEvent) {
                /* Schedule events are delivered as their state. */
                broadcastEventValue = ((ScheduleEvent) broadcastEventValue).getState();
            }
            HeadlessEventTx.fire(new HeadlessEvent(this.context, eventName, broadcastEventValue));
        } else {
            dispatch(eventName, payload);
        }
    }
}
