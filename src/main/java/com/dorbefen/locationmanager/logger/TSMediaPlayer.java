package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.config.TSConfig;

/**
 * Debug sounds: when the logger's {@code debug} option is on, plays the app's raw resource of the
 * given name (a short tone in res/raw) so a tester hears what the library is doing.
 */
public final class TSMediaPlayer {

    public static volatile TSMediaPlayer instance;

    /**
     * Synchronized, so concurrent first calls still make a single instance.
     */
    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    private TSMediaPlayer() {
    }

    public void debug(Context context, String soundName) {
        Context appContext = context.getApplicationContext();
        // Read on every call, so turning debug off silences sounds at once.
        if (!TSConfig.getInstance(appContext).logger().debug) return;

        // getIdentifier returns 0 when the app has no raw resource of that name.
        int resId = appContext.getResources().getIdentifier(soundName, "raw", appContext.getPackageName());
        if (resId == 0) {
            TSLog.logger.warn(TSLog.warn("TSMediaPlayer: unknown sound: " + soundName));
            return;
        }
        // A debug sound must never disturb the caller, so a player that cannot be made or started
        // is only logged.
        try {
            MediaPlayer player = MediaPlayer.create(appContext, resId);
            if (player == null) {
                TSLog.logger.warn(TSLog.warn("TSMediaPlayer: cannot play sound: " + soundName));
                return;
            }
            // Each sound gets its own player, released once it finishes playing.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (RuntimeException e) {
            TSLog.logger.warn(TSLog.warn("TSMediaPlayer: failed to play " + soundName + ": " + e.getMessage()));
        }
    }
}
