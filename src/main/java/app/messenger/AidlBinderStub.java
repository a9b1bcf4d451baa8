/*
 * Base Binder that registers itself as the local interface for a descriptor and routes each
 * incoming transaction: system codes go to Binder's own handling, and all other codes are checked
 * against the descriptor and then passed to onTransactInternal.
 */
package app.messenger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class AidlBinderStub extends Binder implements IInterface {
    protected AidlBinderStub(String descriptor)  {
        attachInterface(this, descriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean r;
        // Codes above 0xFFFFFF lie past the last user call code and go to Binder's default
        // handling. User codes must carry the matching interface token, or enforceInterface throws
        // before dispatch.
        if (code > 0xFFFFFF) {
            r = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            r = false;
        }
        if (r) {
            return true;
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
