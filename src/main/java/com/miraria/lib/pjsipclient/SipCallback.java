/*
 * Carries video frame callbacks across a Binder: each call sends an int, an optional Bitmap and
 * two more ints. The receiving side extends Stub, whose onTransact unpacks a Parcel and calls
 * onVideoFrame. The sending side gets a SipCallback from asInterface: either the local object
 * directly, or a Proxy that packs the arguments into a Parcel and transacts. The wire layout is
 * the interface token, the first int, a presence flag, the Bitmap if the flag is nonzero, and then
 * the last two ints.
 */
package com.miraria.lib.pjsipclient;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SipCallback extends IInterface
{
    void onVideoFrame(int i, Bitmap bitmap, int i1, int i2) throws RemoteException;

    abstract class Stub extends Binder implements SipCallback
    {
        /**
         * Proxy writes this same string as its interface token, and enforceInterface in onTransact
         * checks it.
         */
        private static final String DESCRIPTOR = "com.miraria.lib.pjsipclient.ISipServiceCallBack";
        static final int TRANSACTION_onVideoFrame = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder belongs to this process, the local object is returned, so calls skip
         * parceling; otherwise the binder is wrapped in a new Proxy.
         */
        public static SipCallback asInterface(IBinder iBinder) {
            if (iBinder == null) return null;

            IInterface anInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if ((anInterface != null) && (anInterface instanceof SipCallback)) {
                return (SipCallback) anInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Only the onVideoFrame code and INTERFACE_TRANSACTION are handled here;
         * INTERFACE_TRANSACTION replies with the descriptor, and any other code goes to the Binder
         * default.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int i1) throws RemoteException {
            if (i != TRANSACTION_onVideoFrame) {
                if (i != INTERFACE_TRANSACTION) {
                    return super.onTransact(i, parcel, parcel1, i1);
                } else {
                    parcel1.writeString(DESCRIPTOR);
                    return true;
                }
            } else {
                parcel.enforceInterface(DESCRIPTOR);
                int arg0 = parcel.readInt();
                Bitmap bitmap;
                int arg2, arg3;
                // Both branches read the two trailing ints after the optional Bitmap, which keeps
                // the read order the same as the order Proxy writes.
                if (0 != parcel.readInt()) {
                    bitmap = (Bitmap) Bitmap.CREATOR.createFromParcel(parcel);
                    arg2 = parcel.readInt();
                    arg3 = parcel.readInt();
                } else {
                    bitmap = null;
                    arg2 = parcel.readInt();
                    arg3 = parcel.readInt();
                }
                this.onVideoFrame(arg0, bitmap, arg2, arg3);
                // Writing no exception lets the caller's readException return normally.
                parcel1.writeNoException();
                return true;
            }
        }

        public static SipCallback getDefaultImpl() {
            return SipCallback.Stub.Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements SipCallback {
            public static SipCallback sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onVideoFrame(int i, Bitmap bitmap, int i1, int i2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.miraria.lib.pjsipclient.ISipServiceCallBack");
                    data.writeInt(i);
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    data.writeInt(i1);
                    data.writeInt(i2);
                    // Code 1 equals TRANSACTION_onVideoFrame, and flags 0 make the call
                    // synchronous so a reply comes back. If transact returns false and a default
                    // implementation is set, the frame goes to it instead.
                    boolean sent = this.remote.transact(1, data, reply, 0);
                    if (!sent && SipCallback.Stub.getDefaultImpl() != null) {
                        SipCallback.Stub.getDefaultImpl().onVideoFrame(i, bitmap, i1, i2);
                        return;
                    }

                    reply.readException();
                }finally {
                    // The finally block recycles both parcels even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
