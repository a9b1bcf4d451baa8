/*
 * Binds the activity to MessengerCenterService while it is started and exposes the bound service
 * to subclasses. The binding is requested in onStart and released in onStop, and the connection
 * callback stores the service and the bound flag, so getService returns null before connection and
 * after stop, and isConnected then reports false.
 */
package app.messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miraria.globalmessenger.service.MessengerCenterService;

public abstract class ServiceBoundActivity extends ConnectionAwareActivity {

    boolean bound = false;

    private ServiceConnection connection;
    private MessengerCenterService service;

    public ServiceBoundActivity() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast expects the binder of a service in this process; a binder of another
                // type would throw ClassCastException.
                MessengerCenterService.LocalBinder localBinder = (MessengerCenterService.LocalBinder) binder;
                service = localBinder.getService();
                bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
                service = null;
            }
        };
    }

    @Override
    protected boolean isConnected() {
        if (service != null) {
            return service.isCallActive();
        }
        return false;
    }

    public MessengerCenterService getService() {
        return service;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this,
                MessengerCenterService.class);
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(connection);
            // Cleared here as well because onServiceDisconnected is not called after a deliberate
            // unbind.
            bound = false;
            service = null;
        }
    }
}
