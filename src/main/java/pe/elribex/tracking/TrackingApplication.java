package pe.elribex.tracking;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Initialises WorkManager on demand (the library's location jobs run on it).
 */
public class TrackingApplication extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default settings, which WorkManager asks the Application for when it is first used.
        return new Configuration.Builder().build();
    }
}
