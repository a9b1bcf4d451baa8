/*
 * Holds whether data collection is on, read once at construction. A stored preference under the
 * per-name key wins, then the matching meta-data flag in the app manifest, and otherwise
 * collection is on.
 */
package app.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.events.Publisher;

import java.util.concurrent.atomic.AtomicBoolean;

public class DataCollectionState {
    private final Context appContext;
    private final AtomicBoolean enabled;
    private final SharedPreferences preferences;

    public DataCollectionState(Context context, String str, Publisher options2) {
        this.appContext = deviceContext(context);
        this.preferences = context.getSharedPreferences("com.google.firebase.common.prefs:" + str, 0);
        // The value is taken once here; isEnabled returns this snapshot.
        this.enabled = new AtomicBoolean(getPersistedValue());
    }

    private static Context deviceContext(Context context) {
        // From API 24 on, a context that is not yet device-protected is swapped for its
        // device-protected storage context.
        return (Build.VERSION.SDK_INT < 24 || ContextCompat.isDeviceProtectedStorage(context)) ? context : ContextCompat.createDeviceProtectedStorageContext(context);
    }

    private boolean getPersistedValue() {
        ApplicationInfo applicationInfo;
        if (this.preferences.contains("firebase_data_collection_default_enabled")) {
            return this.preferences.getBoolean("firebase_data_collection_default_enabled", true);
        }
        try {
            PackageManager packageManager = this.appContext.getPackageManager();
            // 128 is PackageManager.GET_META_DATA; without it metaData is null.
            if (packageManager != null && (applicationInfo = packageManager.getApplicationInfo(this.appContext.getPackageName(), 128)) != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey("firebase_data_collection_default_enabled")) {
                return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Used when neither source holds the key or the package cannot be found.
        return true;
    }

    public boolean isEnabled() {
        return this.enabled.get();
    }
}
