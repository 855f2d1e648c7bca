/*
 * Fetches current locations in a WorkManager job for a SingleLocationRequest looked up by the
 * integer id in its input Data. startWork stores the future's completer and calls requestLocation,
 * which asks the fused provider (or the test fetcher) for a fix. Each new fix is delivered through
 * LocationRequestProcessor, and the job keeps fetching while delivery reports DELIVERED. Null
 * fixes and provider failures retry every retryDelayMs on the main-looper handler. The completed
 * flag, the cancellation source and the handler are shared by these paths and by onStopped, and
 * finish lets only the first result reach the completer.
 */
package com.dorbefen.locationmanager.workers;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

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
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.dorbefen.locationmanager.core.NotificationFactory;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.location.LocationAuthorization;
import com.dorbefen.locationmanager.location.LocationRequestProcessor;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.AbstractService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Expedited WorkManager job that fetches locations for a {@link SingleLocationRequest}
 * staged in {@link TSLocationManager}.
 *
 * Lifecycle:
 *   - {@link #startWork()} issues {@code FusedLocationProviderClient.getCurrentLocation(request)}
 *   - On success: dispatch via {@link LocationRequestProcessor#deliver}; if delivered, fetch
 *     again, otherwise finish success. A repeat of the last delivered fix finishes the request
 *     with the best collected location.
 *   - On failure or null location: retry after a short delay via Handler.postDelayed, until
 *     the WorkRequest is stopped.
 *   - {@link #onStopped()} cancels the fused client and exits.
 */
public class LocationRequestJob extends ListenableWorker {
    public static final String KEY_REQUEST_ID = "requestId";

    /**
     * Delay between attempts after a null fix or a failed fetch; locationTimeoutMs bounds each
     * single getCurrentLocation call through setDurationMillis.
     */
    public static final long retryDelayMs = 2000L;
    public static final long locationTimeoutMs = 30000L;

    /**
     * Test seam for {@code getCurrentLocation}. When non-null, {@link #fetchLocation} routes
     * through it instead of the real Fused client.
     */
    public interface LocationFetcher {
        Task<Location> fetch(Context context, CurrentLocationRequest request,
                             CancellationToken token);
    }
    /**
     * fetchLocation reads this once into a local, so a concurrent reset cannot switch fetchers
     * partway through a call.
     */
    public static volatile LocationFetcher sFetcherForTest = null;

    /**
     * Flips to true on the first finish call; any later success or failure result is dropped.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * One source for the whole job: its token is passed to every fetch, so the cancel in onStopped
     * also aborts a fetch started by a retry.
     */
    public final CancellationTokenSource cancellationSource = new CancellationTokenSource();
    /**
     * Main-looper handler that runs delayed retries; onStopped clears all its pending callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    public CallbackToFutureAdapter.Completer<Result> completer;

    /**
     * elapsedRealtimeNanos of the last fix received. {@code Long.MIN_VALUE} = none yet.
     * If a new fix carries the same value, the request is finished with the best collected
     * location instead of emitting a repeat.
     */
    public volatile long lastElapsedRealtimeNanos = Long.MIN_VALUE;

    public LocationRequestJob(@NonNull Context context,
                              @NonNull WorkerParameters params) {
        super(context, params);
    }

    // ============================================================
    // Public static entry points
    // ============================================================

    /**
     * Enqueue an expedited WorkRequest for the location request staged under {@code requestId}.
     *
     * Uses {@link ExistingWorkPolicy#REPLACE} so a new request for the same id supersedes any
     * in-flight one.
     */
    public static void enqueue(@NonNull Context context, int requestId) {
        // For example, requestId 7 uses the unique name location-request:7, and enqueueing it
        // again cancels and replaces any queued or running job with that name.
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueName(requestId),
                ExistingWorkPolicy.REPLACE,
                buildWorkRequest(context, requestId));
    }

    @NonNull
    public static String uniqueName(int requestId) {
        return "location-request:" + requestId;
    }

    // ============================================================
    // ListenableWorker
    // ============================================================

    @Override
    @NonNull
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // The completer is stored before requestLocation runs, because that call can finish
            // synchronously, for example when the request is already gone.
            this.completer = completer;
            requestLocation();
            return "[LocationRequestJob requestId=" + getInputData().getInt(KEY_REQUEST_ID, 0)
                    + " workId=" + getId() + "]";
        });
    }

    @Override
    @NonNull
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        // Built on the calling thread before the future is created; the job reuses the service's
        // notification id, so it shows under that same notification.
        Notification notification = NotificationFactory.build(getApplicationContext());
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ForegroundInfo(AbstractService.NOTIFICATION_ID, notification));
            return "LocationRequestJob.getForegroundInfoAsync";
        });
    }

    @Override
    public void onStopped() {
        super.onStopped();

        // Cancelling the token and dropping queued retries keeps a stopped job from starting
        // another fetch; finish then reports failure unless a result was already set.
        cancellationSource.cancel();
        handler.removeCallbacksAndMessages(null);
        finish(Result.failure());
    }

    // ============================================================
    // Internals
    // ============================================================

    public final void requestLocation() {
        // Checked on every pass, including retries posted by scheduleRetry and the immediate
        // re-fetch after a delivery.
        if (isStopped()) {
            finish(Result.failure());
            return;
        }
        Context context = getApplicationContext();
        int requestId = getInputData().getInt(KEY_REQUEST_ID, 0);

        SingleLocationRequest request = TSLocationManager.getInstance(context).getRequest(requestId);
        // A missing or finished request ends the work as success rather than failure.
        if (request == null || request.isFinished()) {
            // Request is gone or already finished.
            finish(Result.success());
            return;
        }

        // Max update age 0 demands a freshly computed fix rather than a cached one, and
        // granularity follows the location permission level the app holds; the priority comes from
        // LocationRequestProcessor.
        CurrentLocationRequest fusedRequest = new CurrentLocationRequest.Builder()
                .setPriority(LocationRequestProcessor.resolvePriority(context))
                .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(locationTimeoutMs)
                .build();

        try {
            // Both listeners run on the shared thread pool, so delivery and the next fetch happen
            // there; only retries hop back to the main looper.
            fetchLocation(context, fusedRequest).addOnSuccessListener(
                    BackgroundGeolocation.getThreadPool(), location -> {
                if (location == null) {
                    scheduleRetry();
                    return;
                }
                TSLocationManager.materializeExtras(location);

                // Dedupe check: the same fix as last time finishes the request.
                long fixNanos = location.getElapsedRealtimeNanos();
                // For example, if the previous fix had elapsedRealtimeNanos 5000000000 and this
                // one reports the same value, the provider returned the same fix again. The
                // request is then closed with its best location instead of delivering a duplicate.
                if (fixNanos == lastElapsedRealtimeNanos) {
                    request.finishWithBestCollected();
                    finish(Result.success());
                    return;
                }
                lastElapsedRealtimeNanos = fixNanos;

                LocationRequestProcessor.Outcome outcome = LocationRequestProcessor.deliver(
                        context, request.getAction(), requestId, location);
                // DELIVERED loops straight into another fetch with no delay; any other outcome
                // ends the job as success.
                if (outcome == LocationRequestProcessor.Outcome.DELIVERED) {
                    requestLocation();
                } else {
                    finish(Result.success());
                }
            }).addOnFailureListener(BackgroundGeolocation.getThreadPool(), exception -> {
                TSLog.logger.warn(TSLog.warn("LocationRequestJob: getCurrentLocation failure: "
                        + exception.getMessage()));
                scheduleRetry();
            });
        } catch (SecurityException e) {
            // A permission loss is posted once on the EventBus with the request's action, and the
            // job ends as failure without retrying.
            TSLog.logger.error(TSLog.error("SecurityException while attempting to fetch location: "
                    + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, request.getAction()));
            finish(Result.failure());
        }
    }

    @NonNull
    public final Task<Location> fetchLocation(@NonNull Context context,
                                              @NonNull CurrentLocationRequest fusedRequest) {
        LocationFetcher fetcher = sFetcherForTest;
        if (fetcher != null) {
            return fetcher.fetch(context, fusedRequest, cancellationSource.getToken());
        }
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        return client.getCurrentLocation(fusedRequest, cancellationSource.getToken());
    }

    public final void scheduleRetry() {
        if (isStopped()) {
            finish(Result.failure());
            return;
        }
        // The retry runs requestLocation again on the main looper, which rechecks isStopped and
        // re-reads the request before fetching.
        handler.postDelayed(this::requestLocation, retryDelayMs);
    }

    public final void finish(@NonNull Result result) {
        // compareAndSet makes finish idempotent across the success, failure, retry and onStopped
        // paths, which may race on different threads.
        if (!completed.compareAndSet(false, true)) return;

        CallbackToFutureAdapter.Completer<Result> c = completer;
        // Even without a stored completer the job is already marked completed, so later finish
        // calls do nothing.
        if (c == null) return;
        try {
            c.set(result);
        } catch (Throwable ignored) {
            // Ignored.
        }
    }

    @NonNull
    public static OneTimeWorkRequest buildWorkRequest(@NonNull Context context, int requestId) {
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(LocationRequestJob.class)
                        .setInputData(new Data.Builder()
                                .putInt(KEY_REQUEST_ID, requestId)
                                .build());
        // Expedited only when LocationAuthorization allows it; once the expedited quota is
        // exhausted, WorkManager runs it as ordinary work instead.
        if (LocationAuthorization.canRunExpeditedWork(context)) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        return builder.build();
    }
}
