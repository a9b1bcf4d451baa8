/*
 * Maps a provider name to a push provider: "provider_fcm" yields a ResultCheckTask, and any other
 * name, null included, yields a C2dmPushProvider.
 */
package app.messenger;

import android.content.Context;

public final class PushProviderFactory {
    public static PushProvider createProvider(String provider, Context context, PushProvider.PushCallback callback) {
        if ("provider_fcm".equals(provider)) {
            return new ResultCheckTask(context, callback);
        }
        if ("provider_c2dm".equals(provider)) {
            return new C2dmPushProvider(context, callback);
        }
        return new C2dmPushProvider(context, callback);
    }
}
