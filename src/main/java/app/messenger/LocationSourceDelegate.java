/*
 * Binder interface for a location source that remote callers activate with a location-change
 * listener or deactivate. The stub decodes each incoming transaction by its code and calls the
 * matching abstract method on the local implementation.
 */
package app.messenger;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface LocationSourceDelegate extends IInterface {

    public static abstract class LocationSourceStub extends InterfaceBinder implements LocationSourceDelegate {
        public LocationSourceStub() {
            super("com.google.android.gms.maps.internal.ILocationSourceDelegate");
        }

        @Override
        protected final boolean onTransactInternal(int i, Parcel parcel, Parcel parcel2, int i2) {
            // Code 1 activates and code 2 deactivates; any other code returns false, so it is not
            // handled here.
            if (i != 1) {
                if (i != 2) {
                    return false;
                }
                deactivate();
            } else {
                IBinder binder = parcel.readStrongBinder();
                OnLocationChangeListener listener;
                if (binder == null) {
                    listener = null;
                } else {
                    // A listener in the same process is used directly, and a remote binder is
                    // wrapped in a proxy; a null binder activates with a null listener.
                    IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnLocationChangeListener");
                    listener = queryLocalInterface instanceof OnLocationChangeListener
                            ? (OnLocationChangeListener) queryLocalInterface
                            : new OnLocationChangeListenerProxy(binder);
                }
                activate(listener);
            }
            // Both handled codes write a no-exception reply before returning true.
            parcel2.writeNoException();
            return true;
        }
    }

    void activate(OnLocationChangeListener listener);

    void deactivate();
}
