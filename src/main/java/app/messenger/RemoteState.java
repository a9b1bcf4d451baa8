package app.messenger;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

/**
 * The maps camera-update factory delegate (ICameraUpdateFactoryDelegate) as the remote side
 * serves it; CameraUpdateFactoryProxy reaches it over a binder.
 */
public interface RemoteState extends IInterface {
    ObjectWrapper newLatLngZoom(LatLng latLng, float zoom) throws RemoteException;
}
