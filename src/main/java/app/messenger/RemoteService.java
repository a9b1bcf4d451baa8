/*
 * Binder-style interface for sending wrapped requests, reading state and status, and notifying
 * listeners; every call can throw RemoteException.
 */
package app.messenger;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
	RemoteResponse sendRequest(ObjectWrapper wrapper) throws RemoteException;

	RemoteState getRemoteState() throws RemoteException;
	
	RemoteStatus getRemoteStatus() throws RemoteException;

	void notifyListener(ObjectWrapper wrapper, int action) throws RemoteException;
}
