/*
 * Binder-capable long-press callback; unlike the location listener, its method declares no
 * RemoteException.
 */
package app.messenger;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

/**
 * The maps IOnMapLongClickListener: told of a long press on the map at a position.
 */
public interface OnMapLongClickListener extends IInterface {
    void onMapLongClick(LatLng latLng);
}
