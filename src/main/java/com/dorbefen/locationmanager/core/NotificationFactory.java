package com.dorbefen.locationmanager.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Builds the one notification the library's foreground services and expedited jobs show: the
 * app's label and icon on a low-importance channel, ongoing.
 */
public final class NotificationFactory {

    /**
     * User settings for the channel are tied to this ID; a new ID makes a new channel with default
     * settings.
     */
    public static final String CHANNEL_ID = "TSLocationManager";

    private NotificationFactory() {
    }

    public static Notification build(Context context) {
        Context appContext = context.getApplicationContext();
        String appName = appContext.getPackageManager()
            .getApplicationLabel(appContext.getApplicationInfo()).toString();

        // Notification channels exist only from Android 8 (API 26); earlier versions use the
        // priority below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating an existing channel again changes nothing, so this runs on every build.
            nm.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
        }

        // The small icon is the app's launcher icon from its ApplicationInfo.
        return new NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setContentTitle(appName)
            .setSmallIcon(appContext.getApplicationInfo().icon)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }
}
