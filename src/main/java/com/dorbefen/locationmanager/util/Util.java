package com.dorbefen.locationmanager.util;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Small platform helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * {@code flags} plus {@link PendingIntent#FLAG_MUTABLE} on API 31+, where a PendingIntent must
     * declare its mutability; mutable because Play services fills in these intents' extras.
     * Below API 31, {@code flags} unchanged.
     */
    public static int getPendingIntentFlags(int flags) {
        // VERSION_CODES.S is API 31, where FLAG_MUTABLE was added, so older devices get their
        // flags untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }
}
