/*
 * Callback for events named by a type and an event string, carrying either an object or a Bundle
 * payload.
 */
package app.messenger;

import android.os.Bundle;

import androidx.annotation.NonNull;

public interface EventListener2 {

	void onObjectEvent(@NonNull String type, @NonNull String event, Object value);
	
	void onBundleEvent(@NonNull String type, @NonNull String event, Bundle value);
	
}
