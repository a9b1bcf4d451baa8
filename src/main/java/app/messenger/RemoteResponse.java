/*
 * Remote IInterface contract for driving a map view. It has lifecycle calls in the order of a
 * fragment's, plus inflation with GoogleMapOptions, view creation with objects passed as
 * ObjectWrapper, and getMapAsync. Every method can throw RemoteException when the remote call
 * fails.
 */
package app.messenger;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;

public interface RemoteResponse extends IInterface {
    void getMapAsync(OnMapReadyCallback callback) throws RemoteException;

    void onCreate(Bundle bundle) throws RemoteException;

    ObjectWrapper onCreateView(ObjectWrapper objectWrapper, ObjectWrapper objectWrapper2, Bundle bundle) throws RemoteException;

    void onDestroy() throws RemoteException;

    void onDestroyView() throws RemoteException;

    void onInflate(ObjectWrapper objectWrapper, GoogleMapOptions googleMapOptions, Bundle bundle) throws RemoteException;

    void onLowMemory() throws RemoteException;

    void onPause() throws RemoteException;

    void onResume() throws RemoteException;

    void onSaveInstanceState(Bundle bundle) throws RemoteException;

    void onStart() throws RemoteException;

    void onStop() throws RemoteException;
}
