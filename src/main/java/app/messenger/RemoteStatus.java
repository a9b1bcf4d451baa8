package app.messenger;

import android.os.IInterface;

/**
 * The maps bitmap-descriptor factory delegate that RemoteService hands out; no call of it is made
 * here, only its binder is passed on.
 */
public interface RemoteStatus extends IInterface {
}
