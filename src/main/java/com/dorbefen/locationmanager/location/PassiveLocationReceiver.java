/*
 * Handles fused-location broadcasts from PassiveLocationProvider's PendingIntent: it takes the
 * last location of the batch, logs it with its age, drops it if the provider rejects it, and
 * otherwise emits a locationUpdate event and lets SlcLocationProvider recenter its moving geofence
 * on it.
 */
package com.dorbefen.locationmanager.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.TSEventBus;

/**
 * Receiver for notifications from {@link PassiveLocationProvider}.
 */
public class PassiveLocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LocationResult.hasResult(intent)) return;
        LocationResult result = TSLocationManager.extractResult(intent);
        if (result == null) return;

        // Only the newest fix of a batched result is used; earlier ones are dropped.
        Location location = result.getLastLocation();
        if (location == null) return;

        // Wall-clock age in whole seconds; for example, 12,500 ms gives 12 s.
        long ageSeconds = (System.currentTimeMillis() - location.getTime()) / 1000L;
        TSLog.logger.debug(TSLog.info("Passive location: "
                + location.getLatitude() + ", " + location.getLongitude()
                + ", acy: " + location.getAccuracy() + "m, age: " + ageSeconds + "s"));

        // The shared provider holds the filter state; when it has not been started in this
        // process, its filter is null and every fix passes.
        PassiveLocationProvider provider = PassiveLocationProvider.getInstance(context);
        if (!provider.evaluateLocation(location)) return;

        // The event carries the moving flag from config, not from the location.
        TSEventBus.get().emit("locationUpdate", new LocationUpdate(location, TSConfig.getInstance(context).getIsMoving()));

        // Extend SLC moving geofence coverage to this new position.
        SlcLocationProvider.getInstance(context).maybeRecenterMovingGeofence(location);
    }
}
