package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The library's log: {@link #logger} writes to {@code android.util.Log} under {@link #TAG}; the
 * static formatters only build strings (a marker before a message, or the rows of a box whose
 * bottom line the caller appends). Nothing is stored.
 */
public final class TSLog {

    /**
     * Tag of every line the logger writes; filtering logcat by it shows only this library's lines.
     */
    public static final String TAG = "TSLocationManager";

    /** Width of the box's top and middle rules, the same as the bottom line callers append. */
    private static final String RULE =
        "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
        + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
        + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";

    /**
     * The one writer every class shares; it holds no state, so sharing it needs no locking.
     */
    public static final Logger logger = new Logger();

    /** Writes each message to {@code android.util.Log} under {@link #TAG} at its level. */
    public static final class Logger {
        public void debug(String message) {
            Log.d(TAG, message);
        }

        public void info(String message) {
            Log.i(TAG, message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
        }

        public void error(String message) {
            Log.e(TAG, message);
        }

        public void error(String message, Throwable t) {
            Log.e(TAG, message, t);
        }
    }

    /**
     * Only static members; never instantiated.
     */
    private TSLog() {
    }

    /** Top of a box with {@code title}: "╔═══", "║ title", "╠═══". */
    public static String header(String title) {
        // The leading newline puts the top rule on a line of its own, below the log prefix. The
        // caller closes the box with its own bottom line.
        return "\n\u2554" + RULE + "\n\u2551 " + title + "\n\u2560" + RULE + "\n";
    }

    /** One row of a box: "║ text". */
    public static String boxRow(String text) {
        return "\u2551 " + text + "\n";
    }

    public static String info(String message) {
        // Every marker is followed by two spaces, then the message.
        return "\u2139\uFE0F  " + message;
    }

    public static String warn(String message) {
        return "\u26A0\uFE0F  " + message;
    }

    public static String error(String message) {
        return "\u203C\uFE0F  " + message;
    }

    public static String notice(String message) {
        return "\uD83D\uDD35  " + message;
    }

    public static String on(String message) {
        return "\uD83D\uDFE2  " + message;
    }

    public static String off(String message) {
        return "\uD83D\uDD34  " + message;
    }

    public static String cancel(String message) {
        return "\uD83D\uDEAB  " + message;
    }

    /**
     * Logs at error level with the stack trace; this message gets no marker.
     */
    public static void e(String message, Throwable t) {
        logger.error(message, t);
    }
}
