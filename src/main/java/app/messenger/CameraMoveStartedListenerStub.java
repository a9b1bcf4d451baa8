/*
 * Receives binder transactions for a camera-move-started callback: code 1 reads one int from the
 * parcel, passes it to onCameraMoveStarted and writes a no-exception reply, while other codes
 * return false as unhandled.
 */
package app.messenger;

import android.os.Parcel;

public abstract class CameraMoveStartedListenerStub extends InterfaceBinder implements CameraMoveStartedListener {
    public CameraMoveStartedListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveStartedListener");
    }

    @Override
    protected final boolean onTransactInternal(int code, Parcel source, Parcel reply, int flags) {
        if (code == 1) {
            onCameraMoveStarted(source.readInt());
            reply.writeNoException();
            return true;
        }
        return false;
    }
}
