/*
 * Binder client proxy for a remote camera update factory: it marshals the arguments into a request
 * parcel, runs a numbered transaction and unwraps the reply.
 */
package app.messenger;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactoryProxy extends BaseProxy implements RemoteState {
	CameraUpdateFactoryProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
	}

	/**
	 * Parcel fields are read in the order they were written, so the position must go before the
	 * zoom. Transaction 9 replies with a binder that is wrapped, and the reply is then recycled.
	 */
	public final ObjectWrapper newLatLngZoom(LatLng latLng, float f) throws RemoteException {
		Parcel obtainRequest = obtainRequest();
		ParcelUtils2.writeParcelable(obtainRequest, latLng);
		obtainRequest.writeFloat(f);
		Parcel reply = transactForReply(9, obtainRequest);
		ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(reply.readStrongBinder());
		reply.recycle();
		return wrapper;
	}
}
