/*
 * Base for Binder client proxies: subclasses take a request parcel stamped with the interface
 * descriptor, fill it, and send it synchronously by transaction code. They then either discard the
 * reply or receive it for reading.
 */
package app.messenger;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class BinderStub implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderStub(IBinder binder, String str) {
        this.remote = binder;
        this.descriptor = str;
    }

    protected final void transact(int i, Parcel parcel) {
        try {
            // The request parcel is consumed: both parcels are recycled in finally, so callers
            // must not touch it after this call.
            Parcel obtain = Parcel.obtain();
            try {
                this.remote.transact(i, parcel, obtain, 0);
                // readException rethrows any exception that the remote side wrote into the reply.
                obtain.readException();
            } finally {
                parcel.recycle();
                obtain.recycle();
            }
        } catch (Throwable th) {
            // throw rethrow(...) lets checked exceptions such as RemoteException escape without a
            // throws clause; rethrow never returns normally.
            throw rethrow(th);
        }
    }

    protected final Parcel obtainRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    protected final Parcel transactForResult(int i, Parcel parcel) {
        try {
            Parcel obtain = Parcel.obtain();
            try {
                this.remote.transact(i, parcel, obtain, 0);
                obtain.readException();
                // The caller now owns the reply and must recycle it after reading; the request
                // parcel is still recycled in finally.
                return obtain;
            } catch (RuntimeException e) {
                obtain.recycle();
                throw e;
            } finally {
                parcel.recycle();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
