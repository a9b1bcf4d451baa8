/*
 * Implements a hand-written binder interface. On the service side, the stub's onTransact decodes
 * each transaction into one of the four methods; on the caller's side, the Proxy encodes the
 * arguments. Every transaction begins with the interface token, followed by its fields in a fixed
 * order that Proxy and onTransact must keep identical. Transaction codes 1 to 4 are part of that
 * same contract. Calls wait for the reply, and an exception the service writes is rethrown in the
 * caller.
 */
package com.miraria.lib.pjsipclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder interface of SipService for the call screens, which may run in another process: they
 * register a SipCallback for video frames and hand the service their preview surface and the
 * display rotation of a call.
 */
public interface ISipService extends IInterface {

    void registerCallback(SipCallback callback) throws RemoteException;

    void unregisterCallback(SipCallback callback) throws RemoteException;

    /** The preview surface of the call (account name and call id); ready is false when it goes away. */
    void updatePreviewSurface(String accountName, int callId, Surface surface, boolean ready) throws RemoteException;

    /** The display rotation (a Surface.ROTATION_* value) of the call's screen. */
    void setCallOption(String accountName, int callId, int rotation) throws RemoteException;

    abstract class ISipServiceStub extends Binder implements ISipService {
        private static final String DESCRIPTOR = "com.miraria.lib.pjsipclient.ISipService";
        /**
         * These codes are the wire contract between Proxy and onTransact; renumbering one side
         * alone breaks the calls.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_updatePreviewSurface = 3;
        static final int TRANSACTION_setCallOption = 4;

        public ISipServiceStub() {
            // Attaching the interface lets queryLocalInterface return this object, so callers in
            // the same process skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when caller and service share a process, else a Proxy; null for null. */
        public static ISipService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISipService) {
                return (ISipService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The descriptor query carries no interface token, so nothing is enforced here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    // enforceInterface throws when the token written by the sender does not match
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is wrapped again as a SipCallback.
                    registerCallback(SipCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(SipCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updatePreviewSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    int callId = data.readInt();
                    // The int written by the Proxy tells whether a Surface follows; with 0,
                    // nothing more is read for it and the surface is null.
                    Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    boolean ready = data.readInt() != 0;
                    updatePreviewSurface(name, callId, surface, ready);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCallOption: {
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    int callId = data.readInt();
                    // The rotation is the third field, after the name and the call id.
                    setCallOption(name, callId, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes, including system ones, fall through to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISipService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The Proxy's binder is the remote one it wraps, not itself.
                return remote;
            }

            /**
             * Flags 0 make the transaction wait for the reply, and readException rethrows what the
             * service reported. Both parcels are recycled in finally, so the data parcel must not
             * be used after this call.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                // The token must come first so that enforceInterface on the service side accepts
                // the parcel.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void registerCallback(SipCallback callback) throws RemoteException {
                Parcel data = start();
                // A null callback goes out as a null binder.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data);
            }

            @Override
            public void unregisterCallback(SipCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_unregisterCallback, data);
            }

            @Override
            public void updatePreviewSurface(String accountName, int callId, Surface surface, boolean ready)
                    throws RemoteException {
                Parcel data = start();
                data.writeString(accountName);
                data.writeInt(callId);
                // The 1 or 0 presence flag matches the check in onTransact, so a null surface
                // writes no surface data.
                if (surface != null) {
                    data.writeInt(1);
                    surface.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // The boolean travels as the int 1 or 0.
                data.writeInt(ready ? 1 : 0);
                call(TRANSACTION_updatePreviewSurface, data);
            }

            @Override
            public void setCallOption(String accountName, int callId, int rotation) throws RemoteException {
                Parcel data = start();
                data.writeString(accountName);
                data.writeInt(callId);
                data.writeInt(rotation);
                call(TRANSACTION_setCallOption, data);
            }
        }
    }
}
