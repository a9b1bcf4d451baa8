/*
 * Binder stub for map long-click callbacks that decodes transaction code 1 into a LatLng and
 * passes it to onMapLongClick. Every other code returns false.
 */
package app.messenger;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

public abstract class OnMapLongClickStub extends InterfaceBinder implements OnMapLongClickListener {

	public OnMapLongClickStub() {
		super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
	}

	@Override
	protected final boolean onTransactInternal(int code, Parcel data, Parcel reply, int flags) {
		switch (code) {
			default:
				return false;
			// Case 1 falls out of the switch to the decoding below.
			case 1:
		}

		onMapLongClick(ParcelUtils2.<LatLng>readParcelable(data, LatLng.CREATOR));
		reply.writeNoException();
		return true;

	}

}
