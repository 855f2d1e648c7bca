package com.dorbefen.locationmanager.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.core.ServiceLaunchInfo;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receiver that launches foreground services behind a service-launch gate.
 *
 * <h3>Cold start path (first broadcast, app not interactive)</h3>
 * <ul>
 *   <li>The gate closes and the service intent is queued.</li>
 *   <li>If {@code app.serviceLaunchDelay > 0}: sets the delay-window guard and uses
 *       {@link BroadcastReceiver#goAsync()} + a main-Looper
 *       {@link android.os.Handler#postDelayed} to drain the queue after the delay. While the
 *       guard is set, {@link #handleWarmLaunch} queues intents instead of launching them.</li>
 *   <li>If {@code app.serviceLaunchDelay == 0}: the queue drains synchronously.</li>
 * </ul>
 *
 * <h3>Warm path</h3>
 * <ul>
 *   <li>Closes the gate if it is open and starts the service directly.</li>
 *   <li>If a delay window ({@code sDelayWindowActive}) is in progress, the intent is queued
 *       instead and launched by the delayed drain.</li>
 * </ul>
 *
 * <p>The gate reopens once every service started in the burst has reported ready or failed,
 * or when the watchdog times out.
 */
public class FgsLaunchGate extends BroadcastReceiver {

    public static final String EVENT_DELIVERY_PAUSE = "tslm:event_delivery:pause";
    public static final String EVENT_DELIVERY_RESUME = "tslm:event_delivery:resume";
    public static final String EVENT_FGS_LAUNCHED = "tslm:fgs:launched";
    public static final String EVENT_FGS_LAUNCH_FAILED = "tslm:fgs:launch_failed";
    private static final String LOG_TAG = "\uD83D\uDEC3";
    private static volatile boolean sDebug = false;

    private static volatile String sFgsLaunchedToken = "";
    private static volatile String sFgsFailedToken = "";

    private static final AtomicBoolean sIsFirstLaunch = new AtomicBoolean(true);
    private static long sFirstServiceLaunchedAt = 0;

    // True between the delay Handler.postDelayed call and the end of the subsequent queue drain.
    // Set BEFORE the delay starts so no warm event handler can bypass the queue during the window.
    private static final AtomicBoolean sDelayWindowActive = new AtomicBoolean(false);

    private static final AtomicBoolean sColdBurstActive = new AtomicBoolean(false);
    private static final AtomicBoolean sServiceLaunchGateClosed = new AtomicBoolean(false);
    private static final AtomicInteger sServiceLaunchGateEpoch = new AtomicInteger(0);
    private static final AtomicInteger sServiceLaunchGateResumedEpoch = new AtomicInteger(0);

    // Fires after GATE_FORCE_REOPEN_TIMEOUT_MS if the gate is still stuck closed.
    private static final long GATE_FORCE_REOPEN_TIMEOUT_MS = 30_000L;
    private static final Handler sWatchdogHandler = new Handler(Looper.getMainLooper());
    private static Runnable sWatchdogRunnable = null;

    private static final AtomicBoolean sAllServicesReady = new AtomicBoolean(false);
    private static CountDownLatch sAllServicesLatch = new CountDownLatch(1);
    private static final AtomicInteger sExpectedServiceCount = new AtomicInteger(0);
    private static final AtomicInteger sReadyServiceCount = new AtomicInteger(0);
    private static final AtomicBoolean sLaunchQueueDrained = new AtomicBoolean(false);
    private static CountDownLatch sLaunchQueueDrainedLatch = new CountDownLatch(1);

    private static final Set<String> sEarlyReadyServices =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    // Services that reported EVENT_FGS_LAUNCH_FAILED before the queue drained; the failure is
    // applied to the burst state once the drain completes.
    private static final Set<String> sEarlyFailedServices =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private static final Set<String> sReadyServices =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Set<String> sExpectedServiceNames =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private static final Queue<Intent> sPendingServiceIntents = new ConcurrentLinkedQueue<>();
    private static final Object sQueueLock = new Object();
    // Process start time in the elapsed-realtime clock.
    private static final long sProcessStartElapsed = android.os.Process.getStartElapsedRealtime();

    /**
     * Build a fresh {@link Intent} targeted at {@code targetClass}, carrying over the incoming
     * intent's action, filtered extras, and data URI.
     */
    private static Intent buildServiceIntent(Context context, Intent source, Class<?> targetClass) {
        Intent serviceIntent = new Intent(context, targetClass);
        serviceIntent.setComponent(new ComponentName(context, targetClass));
        if (source.getAction() != null) {
            serviceIntent.setAction(source.getAction());
        }
        if (source.getExtras() != null) {
            serviceIntent.putExtras(filterExtras(source.getExtras()));
        }
        if (source.getData() != null) {
            serviceIntent.setData(source.getData());
        }
        return serviceIntent;
    }

    private static void cancelGateWatchdog() {
        if (sWatchdogRunnable != null) {
            sWatchdogHandler.removeCallbacks(sWatchdogRunnable);
            sWatchdogRunnable = null;
        }
    }

    private static void dbg(String message) {
        if (sDebug) TSLog.logger.debug(message);
    }

    private static void ensureFgsLaunchedListener(Context context) {
        boolean debug = TSConfig.getInstance(context.getApplicationContext()).logger().debug;
        FgsLaunchGate.setDebug(debug);
        EventManager.setDebug(debug);
        EventManager.getInstance(context.getApplicationContext());

        // Checked outside the lock first and again inside it, so the bus listeners are registered
        // only once however many broadcasts arrive.
        if (sFgsLaunchedToken != null && !sFgsLaunchedToken.isEmpty()) return;

        synchronized (FgsLaunchGate.class) {
            if (sFgsLaunchedToken != null && !sFgsLaunchedToken.isEmpty()) return;
            sFgsLaunchedToken = TSEventBus.get().on(FgsLaunchGate.EVENT_FGS_LAUNCHED, o -> {
                notifyServiceReadyInternal(ServiceLaunchInfo.from(o));
            });
            sFgsFailedToken = TSEventBus.get().on(EVENT_FGS_LAUNCH_FAILED, o -> {
                // Only a String payload carries the service name.
                String serviceKey = (o instanceof String) ? (String) o : null;
                notifyServiceLaunchFailedInternal(serviceKey);
            });
        }
    }

    public static void ensureFgsLaunchedListenerForTests(Context context) {
        ensureFgsLaunchedListener(context.getApplicationContext());
    }

    private static void ensureServiceLaunchGateClosed(Context context) {
        // Only the open-to-closed transition resets the burst; a warm launch into an already
        // closed gate adds to the current burst, keeping its ready and expected services.
        if (!sServiceLaunchGateClosed.compareAndSet(false, true)) return;

        // Each close gets a new epoch; maybeEmitServiceLaunchGateOpen() and the watchdog compare
        // against it so the resume event is sent at most once per close and a stale watchdog does
        // nothing.
        int epoch = sServiceLaunchGateEpoch.incrementAndGet();
        dbg(LOG_TAG + " GATE CLOSE epoch=" + epoch
            + " coldBurst=" + sColdBurstActive.get()
            + " delayWindow=" + sDelayWindowActive.get()
            + " expected=" + sExpectedServiceCount.get() + " ready=" + sReadyServiceCount.get());

        sReadyServices.clear();
        sReadyServiceCount.set(0);
        sExpectedServiceCount.set(0);
        sExpectedServiceNames.clear();
        sEarlyReadyServices.clear();
        sEarlyFailedServices.clear();
        // Mark the drain as done only after resetting the burst state, so live callbacks
        // are applied directly from here on.
        sLaunchQueueDrained.set(true);

        sAllServicesReady.set(false);
        // A new latch per close, so a count-down from an earlier burst cannot leave this burst
        // marked ready.
        sAllServicesLatch = new CountDownLatch(1);

        // Pause event delivery while the gate is closed; resumed in maybeEmitServiceLaunchGateOpen().
        TSEventBus.get().emit(EVENT_DELIVERY_PAUSE, null);

        scheduleGateWatchdog();
    }

    /**
     * Copies only the listed value types; a null value is skipped, another type is dropped, and a
     * put that throws is logged and skipped, so one bad extra does not stop the launch.
     */
    private static Bundle filterExtras(Bundle original) {
        Bundle filtered = new Bundle();
        for (String key : original.keySet()) {
            Object value = original.get(key);
            if (value == null) continue;
            try {
                if (value instanceof String) filtered.putString(key, (String) value);
                else if (value instanceof Integer) filtered.putInt(key, (Integer) value);
                else if (value instanceof Long) filtered.putLong(key, (Long) value);
                else if (value instanceof Boolean) filtered.putBoolean(key, (Boolean) value);
                else if (value instanceof Double) filtered.putDouble(key, (Double) value);
                else if (value instanceof Float) filtered.putFloat(key, (Float) value);
                else if (value instanceof Parcelable) filtered.putParcelable(key, (Parcelable) value);
                else if (value instanceof ArrayList) filtered.putParcelableArrayList(key, (ArrayList) value);
                else if (value instanceof Serializable) filtered.putSerializable(key, (Serializable) value);
            } catch (Exception e) {
                TSLog.logger.warn(TSLog.warn("Failed to copy extra: " + key));
            }
        }
        return filtered;
    }

    public static long getFirstServiceLaunchedAt() {
        return sFirstServiceLaunchedAt;
    }

    public static long getProcessStartElapsed() {
        return sProcessStartElapsed;
    }

    private void handleColdLaunch(Context context, Intent serviceIntent, Class<?> clazz) {
        synchronized (sQueueLock) {
            ensureServiceLaunchGateClosed(context);
            sColdBurstActive.set(true);
            // Keep callbacks buffered until launchQueuedServices() has started every queued
            // service, so the gate cannot reopen before the pending services are launched.
            sLaunchQueueDrained.set(false);
            sPendingServiceIntents.add(serviceIntent);

            TSConfig config = TSConfig.getInstance(context);
            BackgroundGeolocation.getInstance(context);
            long serviceLaunchDelay = config.app().serviceLaunchDelay;

            TSLog.logger.debug("\n  ⚙️ [FgsLaunchReceiver] startService: "
                + clazz.getSimpleName() + " (serviceLaunchDelay: " + serviceLaunchDelay + "ms)");

            if (serviceLaunchDelay > 0) {
                // Set the delay-window guard before posting so handleWarmLaunch queues
                // rather than starting directly.
                sDelayWindowActive.set(true);
                // goAsync() keeps the broadcast alive past onReceive(); finish() in the finally
                // block releases it even if the drain throws.
                PendingResult pr = goAsync();
                Handler delayHandler = new Handler(Looper.getMainLooper());
                delayHandler.postDelayed(() -> {
                    try {
                        launchQueuedServices(context);
                    } finally {
                        sDelayWindowActive.set(false);
                        if (pr != null) pr.finish();
                    }
                }, serviceLaunchDelay);
            } else {
                sDelayWindowActive.set(false);
                launchQueuedServices(context);
            }
        }
    }

    private void handleWarmLaunch(Context context, Intent serviceIntent, Class<?> clazz) {
        // All gate, queue and burst-state changes happen under sQueueLock, so a drain, a warm
        // launch and a READY/FAILED callback never interleave their updates to the expected and
        // ready sets.
        synchronized (sQueueLock) {
            // If the cold-start delay window is still in progress, queue the intent for the
            // delayed drain.
            boolean delayWindowActive = sDelayWindowActive.get();

            // Close the gate if it is currently open.
            ensureServiceLaunchGateClosed(context);

            if (delayWindowActive) {
                sPendingServiceIntents.add(serviceIntent);
                return;
            }

            // Buffer READY/FAILED callbacks while the service is being started.
            // With the drain flag false, a READY or FAILED posted synchronously from inside
            // startForegroundService is buffered; without this the callback could be judged
            // against an expected set that does not yet hold the service and be ignored.
            sLaunchQueueDrained.set(false);
            startService(context, serviceIntent);
            // Set back to true before the buffered callbacks are applied, so
            // maybeReopenIfBurstComplete() below is allowed to reopen the gate.
            sLaunchQueueDrained.set(true);

            // Apply the callbacks buffered during the start, as launchQueuedServices() does.
            for (String svc : sEarlyReadyServices) {
                if (sExpectedServiceNames.contains(svc)) sReadyServices.add(svc);
            }
            sEarlyReadyServices.clear();
            for (String svc : sEarlyFailedServices) {
                sExpectedServiceNames.remove(svc);
                sReadyServices.remove(svc);
            }
            sEarlyFailedServices.clear();
            sReadyServiceCount.set(sReadyServices.size());
            sExpectedServiceCount.set(sExpectedServiceNames.size());
            // If the start was deferred or failed, the expected set may be empty here, and the
            // gate reopens at once.
            maybeReopenIfBurstComplete();
        }
    }

    public static boolean isReady() {
        return sAllServicesReady.get();
    }

    public static boolean isServiceLaunchGateClosed() {
        return sServiceLaunchGateClosed.get();
    }

    private void launchQueuedServices(Context context) {
        synchronized (sQueueLock) {
            // Reset the burst state and buffer callbacks until every queued service has been started.
            sLaunchQueueDrained.set(false);
            sLaunchQueueDrainedLatch = new CountDownLatch(1);
            sExpectedServiceNames.clear();
            sReadyServices.clear();
            sReadyServiceCount.set(0);
            sEarlyReadyServices.clear();
            sEarlyFailedServices.clear();
            sAllServicesReady.set(false);
            sAllServicesLatch = new CountDownLatch(1);

            int queueSize = sPendingServiceIntents.size();
            dbg(LOG_TAG + " QUEUE DRAIN epoch=" + sServiceLaunchGateEpoch.get()
                + " queueSize=" + queueSize + " delayWindow=" + sDelayWindowActive.get());
            Intent intent;
            // Intents that arrive while this method holds the lock wait for it; a warm launch
            // queues only while the delay window is set, and that flag is cleared only at the end
            // of this method, so such an intent can miss this drain and be reported as stranded at
            // reopen.
            while ((intent = sPendingServiceIntents.poll()) != null) {
                // Skip queued intents whose request is no longer active.
                if (!AbstractService.isRequestActive(context, intent)) {
                    TSLog.logger.info(TSLog.info("Skipping stale queued launch (request no longer active): " + intent));
                    continue;
                }
                startService(context, intent);
            }

            // The expected count reflects only services whose start returned STARTED; skipped and
            // deferred intents never hold the gate closed.
            sExpectedServiceCount.set(sExpectedServiceNames.size());

            // All services for this burst have been started; callbacks are applied directly from now on.
            if (sLaunchQueueDrained.compareAndSet(false, true)) {
                sLaunchQueueDrainedLatch.countDown();
            }

            // Apply READY callbacks that were buffered during the drain.
            for (String svc : sEarlyReadyServices) {
                if (sExpectedServiceNames.contains(svc)) {
                    sReadyServices.add(svc);
                }
            }
            sEarlyReadyServices.clear();

            // Apply EVENT_FGS_LAUNCH_FAILED signals that were buffered during the drain.
            for (String failed : sEarlyFailedServices) {
                sExpectedServiceNames.remove(failed);
                sReadyServices.remove(failed);
            }
            sEarlyFailedServices.clear();
            sExpectedServiceCount.set(sExpectedServiceNames.size());

            sReadyServiceCount.set(sReadyServices.size());
            maybeReopenIfBurstComplete();
            // Also cleared in the delayed runnable's finally block; clearing it here covers the
            // synchronous zero-delay path.
            sDelayWindowActive.set(false);
        }
    }

    private static void maybeEmitServiceLaunchGateOpen() {
        int epoch = sServiceLaunchGateEpoch.get();
        // Returns early if the gate is already open or this epoch was already resumed, so
        // EVENT_DELIVERY_RESUME is emitted at most once per close.
        if (!sServiceLaunchGateClosed.get() || sServiceLaunchGateResumedEpoch.get() == epoch) return;

        sServiceLaunchGateResumedEpoch.set(epoch);
        sServiceLaunchGateClosed.set(false);
        sColdBurstActive.set(false);
        cancelGateWatchdog();

        // Pending intents at reopen with no delayed drain still to come would never be launched by
        // this burst, so they are logged as an error.
        if (!sPendingServiceIntents.isEmpty() && !sDelayWindowActive.get()) {
            TSLog.logger.error(TSLog.warn(LOG_TAG + " STRANDED " + sPendingServiceIntents.size()
                + " queued launch(es) at gate reopen epoch=" + epoch));
        }
        dbg(LOG_TAG + " GATE OPEN  epoch=" + epoch + " ready=" + sReadyServiceCount.get()
            + " expected=" + sExpectedServiceCount.get() + " coldBurstEnd=true");

        TSEventBus.get().emit(EVENT_DELIVERY_RESUME, null);
    }

    private static void maybeReopenIfBurstComplete() {
        // Never reopens while a drain is in progress, even if every service known so far is ready.
        if (!sServiceLaunchGateClosed.get() || !sLaunchQueueDrained.get()) return;
        // An empty burst opens immediately.
        if (!sExpectedServiceNames.isEmpty() && !sReadyServices.containsAll(sExpectedServiceNames)) return;

        if (sAllServicesReady.compareAndSet(false, true)) {
            sAllServicesLatch.countDown();
        }
        maybeEmitServiceLaunchGateOpen();
    }

    private static void notifyServiceLaunchFailedInternal(String serviceName) {
        // Empty names and "unknown" cannot be matched to a started service, so they are ignored
        // instead of buffered.
        if (serviceName == null || serviceName.isEmpty() || "unknown".equals(serviceName)) return;
        synchronized (sQueueLock) {
            if (!sLaunchQueueDrained.get()) {
                // Buffered until the queue drain applies it.
                sEarlyFailedServices.add(serviceName);
                dbg(LOG_TAG + " FGS FAILED (buffered) epoch=" + sServiceLaunchGateEpoch.get() + " svc=" + serviceName);
                return;
            }
            boolean wasExpected = sExpectedServiceNames.remove(serviceName);
            sReadyServices.remove(serviceName);
            sExpectedServiceCount.set(sExpectedServiceNames.size());
            sReadyServiceCount.set(sReadyServices.size());
            dbg(LOG_TAG + (wasExpected ? " FGS FAILED (dropped)" : " FGS FAILED (not in burst)")
                + " epoch=" + sServiceLaunchGateEpoch.get() + " svc=" + serviceName
                + " ready=" + sReadyServices.size() + "/" + sExpectedServiceNames.size());
            maybeReopenIfBurstComplete();
        }
    }

    private static void notifyServiceReadyInternal(ServiceLaunchInfo info) {
        String serviceName = (info != null) ? info.serviceName : null;
        // A null info or a missing name is treated the same as "unknown" and ignored.
        if (serviceName == null || "unknown".equals(serviceName)) return;

        synchronized (sQueueLock) {
            if (!sLaunchQueueDrained.get()) {
                sEarlyReadyServices.add(serviceName);
                dbg(LOG_TAG + " FGS READY (buffered) epoch=" + sServiceLaunchGateEpoch.get() + " svc=" + serviceName);
                return;
            }
            if (sExpectedServiceNames.contains(serviceName)) {
                sReadyServices.add(serviceName);
                sReadyServiceCount.set(sReadyServices.size());
                dbg(LOG_TAG + " FGS READY epoch=" + sServiceLaunchGateEpoch.get() + " svc=" + serviceName
                    + " ready=" + sReadyServices.size() + "/" + sExpectedServiceNames.size());
            } else {
                // READY from a service that was not started in this burst.
                dbg(LOG_TAG + " FGS READY (ignored, not in burst) epoch=" + sServiceLaunchGateEpoch.get()
                    + " svc=" + serviceName);
            }
            maybeReopenIfBurstComplete();
        }
    }

    public static void resetForTests() {
        sIsFirstLaunch.set(true);
        sFirstServiceLaunchedAt = 0;
        sDelayWindowActive.set(false);
        sColdBurstActive.set(false);
        sAllServicesReady.set(false);
        sAllServicesLatch = new CountDownLatch(1);
        sExpectedServiceCount.set(0);
        sReadyServiceCount.set(0);
        sReadyServices.clear();
        sExpectedServiceNames.clear();
        sLaunchQueueDrained.set(false);
        sLaunchQueueDrainedLatch = new CountDownLatch(1);
        sEarlyReadyServices.clear();
        sEarlyFailedServices.clear();
        sServiceLaunchGateClosed.set(false);
        sServiceLaunchGateEpoch.set(0);
        sServiceLaunchGateResumedEpoch.set(0);
        cancelGateWatchdog();
        if (sFgsLaunchedToken != null && !sFgsLaunchedToken.isEmpty()) {
            TSEventBus.get().off(EVENT_FGS_LAUNCHED, sFgsLaunchedToken);
            sFgsLaunchedToken = "";
        }
        if (sFgsFailedToken != null && !sFgsFailedToken.isEmpty()) {
            TSEventBus.get().off(EVENT_FGS_LAUNCH_FAILED, sFgsFailedToken);
            sFgsFailedToken = "";
        }
        synchronized (sQueueLock) {
            sPendingServiceIntents.clear();
        }
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Mirrors ensureServiceLaunchGateClosed() and maybeEmitServiceLaunchGateOpen() but schedules
     * and cancels no watchdog.
     */
    public static void setServiceLaunchGateClosedForTests(boolean closed) {
        if (closed) {
            if (sServiceLaunchGateClosed.compareAndSet(false, true)) {
                sServiceLaunchGateEpoch.incrementAndGet();
                sReadyServices.clear();
                sReadyServiceCount.set(0);
                sExpectedServiceCount.set(0);
                sExpectedServiceNames.clear();
                sEarlyReadyServices.clear();
                sEarlyFailedServices.clear();
                sLaunchQueueDrained.set(true);
                sAllServicesReady.set(false);
                sAllServicesLatch = new CountDownLatch(1);

                // Pause event delivery, as ensureServiceLaunchGateClosed() does.
                TSEventBus.get().emit(EVENT_DELIVERY_PAUSE, null);
            }
            return;
        }

        int epoch = sServiceLaunchGateEpoch.get();
        // Opening an already open or already resumed gate only clears the flag and sends no resume
        // event.
        if (!sServiceLaunchGateClosed.get() || sServiceLaunchGateResumedEpoch.get() == epoch) {
            sServiceLaunchGateClosed.set(false);
            return;
        }

        sServiceLaunchGateResumedEpoch.set(epoch);
        sServiceLaunchGateClosed.set(false);
        sColdBurstActive.set(false);
        TSEventBus.get().emit(EVENT_DELIVERY_RESUME, null);
    }

    /**
     * For example, a component class "a.b.TrackingService" gives "TrackingService", the key used
     * in the expected and ready sets.
     */
    private static String simpleServiceName(Intent intent) {
        if (intent == null || intent.getComponent() == null) return null;
        String className = intent.getComponent().getClassName();
        int dot = className.lastIndexOf('.');
        return dot >= 0 ? className.substring(dot + 1) : className;
    }

    private boolean startService(Context context, Intent serviceIntent) {
        // Records only the first start in the process lifetime; resetForTests() sets it back to 0.
        if (sFirstServiceLaunchedAt == 0) sFirstServiceLaunchedAt = SystemClock.elapsedRealtime();

        String svcName = simpleServiceName(serviceIntent);
        dbg(LOG_TAG + " SVC START  epoch=" + sServiceLaunchGateEpoch.get() + " svc=" + svcName
            + " firstLaunch=" + sIsFirstLaunch.get()
            + " coldBurst=" + sColdBurstActive.get()
            + " delayWindow=" + sDelayWindowActive.get());

        // Only a STARTED service is expected to report back in this burst; a deferred or
        // failed start is not added to the expected set.
        AbstractService.StartResult result =
            AbstractService.startForegroundService(context, serviceIntent);
        if (result == AbstractService.StartResult.STARTED) {
            // A null name, when the intent has no component, is started but never expected, so it
            // cannot hold the gate closed.
            if (svcName != null) sExpectedServiceNames.add(svcName);
            return true;
        } else {
            dbg(LOG_TAG + " SVC START  result=" + result + " svc=" + svcName
                + " (deferred/failed — no promotion this burst)");
            return false;
        }
    }

    /**
     * Receives the GMS PendingIntent broadcast and dispatches to the correct FGS service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ensureFgsLaunchedListener(context);

        Class<?> serviceClass = resolveServiceClass(intent);
        if (serviceClass == null) return;

        Intent serviceIntent = buildServiceIntent(context, intent, serviceClass);

        LifecycleManager lm = LifecycleManager.getInstance(context);
        // Interactive means started, in the foreground and not headless; anything else sends the
        // first broadcast to the cold path.
        boolean isWarmInteractive = lm.isStarted() && !lm.isBackground() && !lm.isHeadless();

        // Only the first broadcast in the process can take the cold path; every later one is warm
        // even when the app is in the background.
        if (sIsFirstLaunch.compareAndSet(true, false)) {
            dbg(LOG_TAG + " isWarmInteractive: " + isWarmInteractive);
            if (isWarmInteractive) {
                handleWarmLaunch(context, serviceIntent, serviceClass);
            } else {
                handleColdLaunch(context, serviceIntent, serviceClass);
            }
        } else {
            handleWarmLaunch(context, serviceIntent, serviceClass);
        }
    }

    /**
     * A data URI takes precedence: an unknown last path segment returns null here and does not
     * fall through to the activity and geofence checks.
     */
    private static Class<?> resolveServiceClass(Intent intent) {
        // Route by the last path segment of the intent's data URI.
        Uri data = intent.getData();
        if (data != null) {
            String path = data.getLastPathSegment();
            if ("geofencing".equals(path))          return GeofencingService.class;
            if ("tracking".equals(path))            return TrackingService.class;
            if ("activityrecognition".equals(path)) return ActivityRecognitionService.class;
            if ("polygongeofencing".equals(path))   return PolygonGeofencingService.class;
            if ("locationrequest".equals(path))     return LocationRequestService.class;
            if ("schedule".equals(path))            return ScheduleService.class;
            TSLog.logger.warn(TSLog.warn("\n[FgsLaunchReceiver] ⚙️Unknown data URI path: " + path));
            return null;
        }

        // Activity recognition / transition results.
        if (ActivityTransitionResult.hasResult(intent))
            return ActivityRecognitionService.class;
        if (ActivityRecognitionResult.hasResult(intent))
            return ActivityRecognitionService.class;

        // Fallback for geofencing events delivered without a data URI.
        if (GeofencingEvent.fromIntent(intent) != null)
            return GeofencingService.class;

        TSLog.logger.warn(TSLog.warn("\n[FgsLaunchReceiver] ⚙️Unknown intent type - no valid event data found"));
        return null;
    }

    private static void scheduleGateWatchdog() {
        cancelGateWatchdog();
        final int epoch = sServiceLaunchGateEpoch.get();
        sWatchdogRunnable = () -> {
            synchronized (sQueueLock) {
                // Does nothing if the gate reopened or was closed again under a newer epoch after
                // this runnable was posted.
                if (!sServiceLaunchGateClosed.get() || sServiceLaunchGateEpoch.get() != epoch) {
                    sWatchdogRunnable = null;
                    return;
                }
                Set<String> missing = new HashSet<>(sExpectedServiceNames);
                missing.removeAll(sReadyServices);
                TSLog.logger.error(TSLog.warn(LOG_TAG + " GATE WATCHDOG force-reopen"
                    + " epoch=" + epoch
                    + " ready=" + sReadyServices.size() + "/" + sExpectedServiceNames.size()
                    + " missing=" + missing));
                // Forces the gate open without setting sAllServicesReady, so isReady() stays false
                // after a timed-out burst.
                maybeEmitServiceLaunchGateOpen();
            }
            sWatchdogRunnable = null;
        };
        sWatchdogHandler.postDelayed(sWatchdogRunnable, GATE_FORCE_REOPEN_TIMEOUT_MS);
    }
}
