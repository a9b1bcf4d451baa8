/*
 * Binder-capable callback: extending IInterface lets it be passed between processes, and each
 * delivery may fail with RemoteException.
 */
package app.messenger;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The maps IOnLocationChangeListener: receives the locations a location source reports.
 */
public interface OnLocationChangeListener extends IInterface {
    void onLocationChanged(Location location) throws RemoteException;
}
