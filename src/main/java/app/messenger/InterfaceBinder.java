/*
 * Binder base that attaches itself as the local interface for the given descriptor and dispatches
 * incoming transactions. Codes above 0x00FFFFFF go to the platform Binder first, and reach
 * onTransactInternal only if it does not handle them; lower codes must carry the matching
 * interface token and then go straight to onTransactInternal.
 */
package app.messenger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceBinder extends Binder implements IInterface {
    protected InterfaceBinder(final String name) {
        attachInterface(this, name);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        {
            boolean andContinue;

            if (code > 0x00FFFFFF) {
                andContinue = super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(getInterfaceDescriptor());
                andContinue = false;
            }

            if (andContinue) {
                return true;
            }
        }

        return onTransactInternal(code, data, reply, flags);
    }

    protected boolean onTransactInternal(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
