/*
 * A binder interface with one callback; the int reason is passed on exactly as received.
 */
package app.messenger;

import android.os.IInterface;

/**
 * The maps IOnCameraMoveStartedListener: told when the camera starts moving, with the reason
 * (gesture, API animation or developer animation).
 */
public interface CameraMoveStartedListener extends IInterface {
    void onCameraMoveStarted(int reason);
}
