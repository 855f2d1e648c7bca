package com.dorbefen.locationmanager.location;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * The location request that confirms a deferred geofence transition.
 */
public class TSGeofenceTriggerRequest extends SingleLocationRequest {

    /**
     * The request type {@link LocationRequestProcessor#deliver} gets for a geofence-trigger
     * request (1 is motionchange, 5 watch-position): a single request that collects its samples
     * whether or not tracking is enabled.
     */
    public static final int ACTION = 6;

    /**
     * Builder fields are used as they stand; unset ones stay 0, false or null.
     */
    public TSGeofenceTriggerRequest(Builder builder) {
        super(builder.context, ACTION, builder.samples, builder.persist, builder.maximumAge,
                builder.desiredAccuracy, builder.timeout, builder.callback);
    }

    public static class Builder {
        public final Context context;
        /**
         * Left at 0, the first sample already reaches the count, so the request finishes on its
         * first sample.
         */
        public int samples;
        public boolean persist;
        /**
         * Left at 0, the last good location is never taken as a first sample.
         */
        public long maximumAge;
        public double desiredAccuracy;
        /**
         * Left at 0, no timeout is posted, so only samples can finish the request.
         */
        public int timeout;
        /**
         * Must be set: finishing with a sample or a timeout always calls it.
         */
        public TSLocationCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSamples(int samples) {
            this.samples = samples;
            return this;
        }

        public Builder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        /** @param maximumAge milliseconds */
        public Builder setMaximumAge(long maximumAge) {
            this.maximumAge = maximumAge;
            return this;
        }

        /** @param desiredAccuracy metres */
        public Builder setDesiredAccuracy(double desiredAccuracy) {
            this.desiredAccuracy = desiredAccuracy;
            return this;
        }

        /** @param timeout seconds */
        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setCallback(TSLocationCallback callback) {
            this.callback = callback;
            return this;
        }

        public TSGeofenceTriggerRequest build() {
            return new TSGeofenceTriggerRequest(this);
        }
    }
}
