/*
 * Client side of a Binder interface. Subclasses get a request Parcel stamped with the interface
 * descriptor, write their arguments into it, and pass it to transact with a code. transact sends
 * the call and returns the reply after rethrowing any exception the remote side wrote. The caller
 * reads the results from the reply and then recycles it.
 */
package app.messenger;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteServiceProxy implements IInterface {
    private final IBinder remote;

    private final String descriptor;

    protected RemoteServiceProxy(IBinder iBinder, String descriptor) {
        this.remote = iBinder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    /**
     * The descriptor token is written first so the receiving side can check it before it reads any
     * arguments.
     */
    protected final Parcel createRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    /**
     * Takes ownership of parcel and recycles it in the finally block. The returned reply belongs
     * to the caller, who must recycle it. Flag 0 makes a two-way call that waits for the reply.
     */
    protected final Parcel transact(int n, Parcel parcel) throws RemoteException {
        Parcel parcel2 = Parcel.obtain();
        try {
            this.remote.transact(n, parcel, parcel2, 0);
            // Rethrows an exception the service wrote into the reply, so the caller never reads
            // results from a failed call.
            parcel2.readException();
            return parcel2;
        } catch (RuntimeException runtimeException) {
            // The reply is recycled here because it will never be returned to a caller.
            parcel2.recycle();
            throw runtimeException;
        } finally {
            parcel.recycle();
        }
    }
}
