/*
 * Client-side binder proxy base class. Subclasses build a request with obtainRequest, which writes
 * the interface token first, then send it with transact or transactForReply. Both call the stored
 * IBinder synchronously and rethrow any exception the remote side wrote into the reply.
 */
package app.messenger;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
    private final IBinder remote;

    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * The request is recycled in every case. The reply goes back to the caller, who must recycle
     * it, except when a RuntimeException escapes, in which case it is recycled here before
     * rethrowing.
     */
    protected final Parcel transactForReply(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, request, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        }  finally {
            request.recycle();
        }
        return reply;
    }

    /**
     * Use this for calls with no result. Both parcels are recycled whatever happens, so the caller
     * must not touch the request afterwards.
     */
    protected final void transact(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, request, reply, 0);
            reply.readException();
        }  finally {
            request.recycle();
            reply.recycle();
        }
    }

    protected final Parcel obtainRequest() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }
}
