/*
 * Binder callback interface that delivers one zzad result and may throw RemoteException.
 */
package app.messenger;

import android.os.IInterface;
import android.os.RemoteException;

public interface LocationCallback extends IInterface {
    void onResult(com.google.android.gms.internal.location.zzad result) throws RemoteException;
}
