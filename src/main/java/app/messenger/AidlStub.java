package app.messenger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base binder stub that checks the interface descriptor before handing a transaction to
 * {@link #onTransactCustom}.
 */
public class AidlStub extends Binder implements IInterface {

    protected AidlStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    protected boolean onTransactCustom(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        boolean handled = false;

        // For call codes, enforceInterface throws SecurityException when the descriptor does not
        // match, so such calls never reach onTransactCustom. handled stays false here, so matching
        // calls always go there.
        if (code <= IBinder.LAST_CALL_TRANSACTION) {
            // verify the interface descriptor of the caller
            data.enforceInterface(getInterfaceDescriptor());

        } else {
            // codes above the last call transaction go to the default handler
            handled = super.onTransact(code, data, reply, flags);
        }

        // hand transactions that were not handled above to the subclass
        return handled || onTransactCustom(code, data, reply, flags);
    }

}
