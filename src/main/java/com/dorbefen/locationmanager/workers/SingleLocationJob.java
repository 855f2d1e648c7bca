/*
 * Fetches one location per WorkManager run and publishes it as a SingleLocationResult on
 * TSEventBus under the singleLocation key. requestLocation builds a CurrentLocationRequest from
 * the input Data, using the default constants for any missing key. A null fix, a failed call or a
 * SecurityException all route to fallbackToLastLocation, which accepts the provider's last known
 * location only if it is no older than fallbackMaxAgeMs and otherwise emits null. Every fetch path
 * ends in emitLocation, which posts the result and finishes the job as success. onStopped cancels
 * the fetch and reports failure if nothing was emitted yet.
 */
package com.dorbefen.locationmanager.workers;

import android.app.Notification;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorbefen.locationmanager.core.NotificationFactory;
import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Expedited WorkManager job that fetches a single location on demand.
 *
 * Every input travels as WorkManager {@link Data}: the action code and the
 * (priority, granularity, maxUpdateAgeMs, durationMs, fallbackMaxAgeMs) configuration.
 *
 * Flow per WorkManager invocation:
 *   FusedLocationProviderClient.getCurrentLocation (CurrentLocationRequest with
 *   input-Data configuration)
 *     → on null/failure, fall back to getLastLocation if it is not older than fallbackMaxAgeMs
 *     → emit a SingleLocationResult via TSEventBus.
 */
public class SingleLocationJob extends ListenableWorker {

    // ============================================================
    // Input Data keys
    // ============================================================

    public static final String KEY_ACTION = "action";
    /**
     * Keys read by requestLocation; a caller sets them through the extras Data passed to enqueue,
     * and any it omits fall back to the defaults below.
     */
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_GRANULARITY = "granularity";
    public static final String KEY_MAX_UPDATE_AGE_MS = "maxUpdateAgeMs";
    public static final String KEY_DURATION_MS = "durationMs";
    public static final String KEY_FALLBACK_MAX_AGE_MS = "fallbackMaxAgeMs";

    // ============================================================
    // Defaults
    // ============================================================

    public static final int defaultPriority = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int defaultGranularity = Granularity.GRANULARITY_FINE;
    /**
     * 0 requires a freshly computed fix; a positive value lets the provider return a cached fix no
     * older than that.
     */
    public static final long defaultMaxUpdateAgeMs = 0L;
    public static final long defaultDurationMs = 30000L;
    /**
     * Sixty seconds; a value of 0 or less disables the last-location fallback entirely.
     */
    public static final long defaultFallbackMaxAgeMs = 60000L;

    // ============================================================
    // State
    // ============================================================

    public final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * completed flips on the first finish call so only one result reaches the completer; this
     * source's token goes to getCurrentLocation, and onStopped cancels it to abort an in-flight
     * fetch.
     */
    public final CancellationTokenSource cancellationSource = new CancellationTokenSource();

    @Nullable
    public CallbackToFutureAdapter.Completer<Result> completer;

    // ============================================================

    public SingleLocationJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    // ============================================================
    // Public static entry points
    // ============================================================

    /**
     * Enqueue an expedited one-shot location request for {@code action}; {@code extras} are
     * merged into the job's input Data.
     *
     * Uses {@link ExistingWorkPolicy#REPLACE} so a new request for the same action supersedes
     * any in-flight one.
     */
    public static void enqueue(@NonNull Context context, int action, @Nullable Data extras) {
        // For example, action 3 uses the unique name single-location:3, so a second request with
        // the same action cancels and replaces the queued or running one.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "single-location:" + action,
                ExistingWorkPolicy.REPLACE,
                buildWorkRequest(context, action, extras));
    }

    // ============================================================
    // ListenableWorker
    // ============================================================

    @Override
    @NonNull
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // Stored before requestLocation runs, because a disabled fallback after a
            // SecurityException emits synchronously and must still complete this future.
            this.completer = completer;
            requestLocation();
            return "[SingleLocationJob action=" + getInputData().getInt(KEY_ACTION, 0)
                    + " workId=" + getId() + "]";
        });
    }

    @Override
    @NonNull
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        Notification notification = NotificationFactory.build(getApplicationContext());
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ForegroundInfo(AbstractService.NOTIFICATION_ID, notification));
            return "SingleLocationJob.getForegroundInfoAsync";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Cancelling the token stops the current-location call; finish then reports failure unless
        // emitLocation already completed the job.
        cancellationSource.cancel();
        finish(Result.failure());
    }

    // ============================================================
    // Internals
    // ============================================================

    public final void requestLocation() {
        Data input = getInputData();
        int action = input.getInt(KEY_ACTION, 0);
        // Read before the request is built, so all three fallback paths below share the same
        // limit.
        long fallbackMaxAgeMs = input.getLong(KEY_FALLBACK_MAX_AGE_MS, defaultFallbackMaxAgeMs);

        CurrentLocationRequest fusedRequest = new CurrentLocationRequest.Builder()
                .setPriority(input.getInt(KEY_PRIORITY, defaultPriority))
                .setGranularity(input.getInt(KEY_GRANULARITY, defaultGranularity))
                .setMaxUpdateAgeMillis(input.getLong(KEY_MAX_UPDATE_AGE_MS, defaultMaxUpdateAgeMs))
                .setDurationMillis(input.getLong(KEY_DURATION_MS, defaultDurationMs))
                .build();

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        try {
            client.getCurrentLocation(fusedRequest, cancellationSource.getToken())
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            emitLocation(action, location, input);
                            return;
                        }
                        fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
                    })
                    .addOnFailureListener(exception -> {
                        TSLog.logger.warn(TSLog.warn("SingleLocationJob: getCurrentLocation failure: "
                                + exception.getMessage()));
                        fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
                    });
        } catch (SecurityException e) {
            // A permission failure on the current-location call still tries the last known
            // location, which can fail the same way and then emits null.
            TSLog.logger.error(TSLog.error("SingleLocationJob SecurityException: " + e.getMessage()));
            fallbackToLastLocation(client, action, fallbackMaxAgeMs, input);
        }
    }

    @SuppressWarnings("MissingPermission")
    public final void fallbackToLastLocation(@NonNull FusedLocationProviderClient client,
                                             int action,
                                             long fallbackMaxAgeMs,
                                             @NonNull Data input) {
        // With the fallback disabled, the job emits a null location at once and still finishes as
        // success.
        if (fallbackMaxAgeMs <= 0) {
            TSLog.logger.warn(TSLog.warn("SingleLocationJob: fallback disabled; emitting null location"));
            emitLocation(action, null, input);
            return;
        }
        try {
            client.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location == null) {
                            TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation null"));
                            emitLocation(action, null, input);
                            return;
                        }

                        // Age is wall-clock now minus the fix's UTC time. For example, with the
                        // 60000 ms default, a fix taken 75000 ms ago is rejected and logged as
                        // age=75s > 60s, while one taken 45000 ms ago is emitted.
                        long ageMs = System.currentTimeMillis() - location.getTime();
                        if (ageMs > fallbackMaxAgeMs) {
                            TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation stale (age="
                                    + (ageMs / 1000) + "s > " + (fallbackMaxAgeMs / 1000) + "s)"));
                            emitLocation(action, null, input);
                            return;
                        }

                        emitLocation(action, location, input);
                    })
                    .addOnFailureListener(exception -> {
                        TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation failure: "
                                + exception.getMessage()));
                        emitLocation(action, null, input);
                    });
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation SecurityException: " + e.getMessage()));
            emitLocation(action, null, input);
        }
    }

    /**
     * Hand the result off via the in-process {@link TSEventBus} and complete the work.
     */
    public final void emitLocation(int action, @Nullable Location location, @NonNull Data input) {
        TSLocationManager.materializeExtras(location);
        // A null location is still posted and the job still ends as success, so the result itself,
        // not the WorkManager status, shows that no fix was found.
        TSEventBus.get().emit("singleLocation",
                new SingleLocationResult(action, location, input));
        finish(Result.success());
    }

    public final void finish(@NonNull Result result) {
        // compareAndSet lets only the first of emitLocation or onStopped set the result; any later
        // call returns without effect.
        if (!completed.compareAndSet(false, true)) return;

        CallbackToFutureAdapter.Completer<Result> c = completer;
        // Without a stored completer the job is still marked completed, so later calls are
        // ignored.
        if (c == null) return;
        try { c.set(result); } catch (Throwable ignored) { /* ignored */ }
    }

    @NonNull
    public static OneTimeWorkRequest buildWorkRequest(@NonNull Context context,
                                                       int action,
                                                       @Nullable Data extras) {
        // The action is written first, so an extras entry under the action key would overwrite it;
        // extras otherwise supply tuning keys such as priority or durationMs.
        Data.Builder dataBuilder = new Data.Builder().putInt(KEY_ACTION, action);
        if (extras != null) {
            dataBuilder.putAll(extras);
        }

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(SingleLocationJob.class).setInputData(dataBuilder.build());
        // Expedited only when permitted; once the expedited quota runs out, WorkManager runs it as
        // regular work instead.
        if (LocationAuthorization.canRunExpeditedWork(context)) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        return builder.build();
    }
}
