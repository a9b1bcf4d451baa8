/*
 * Subclasses supply execute, which doExecute calls once the client is connected; doExecute is
 * final, so every operation goes through execute. When the call cannot run, createFailedResult
 * hands back the failure Status itself, so callers read success and failure from the same Status
 * result.
 */
package app.messenger;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.LocationServices;

/**
 * A fused-location operation queued on a GoogleApiClient: once the client's location connection
 * is there, execute runs with it, and the operation's result is the Status the service reports.
 */
abstract class ApiOperation extends BaseImplementation.ApiMethodImpl<Status, Api.AnyClient> {

    ApiOperation(GoogleApiClient client) {
        super(LocationServices.API, client);
    }

    protected abstract void execute(Api.AnyClient client) throws RemoteException;

    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        execute(client);
    }

    @Override
    protected Status createFailedResult(Status status) {
        return status;
    }
}
