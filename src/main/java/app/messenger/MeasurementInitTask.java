/*
 * Initializes a measurement client for its owning Activities instance when executed. It resets the
 * owner's event queue, keeps the app and instance ids only when Activities accepts the origin,
 * decides whether to prefer a remote implementation, creates the client, picks a version and
 * whether to use the local one, and passes all of it to the client's initialize call. Any
 * exception is handed to Activities.reportError.
 */
package app.messenger;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

final class MeasurementInitTask extends Activities.ActivityCallback {

    private final Activities owner;
    private final String appId;
    private final String appInstanceId;
    private final Context appContext;
    private final Bundle extras;

    MeasurementInitTask(Activities owner, String appId, String appInstanceId, Context appContext, Bundle extras) {
        // ActivityCallback is an inner class of Activities, so the owner is passed as the
        // enclosing instance.
        owner.super();
        this.owner = owner;
        this.appId = appId;
        this.appInstanceId = appInstanceId;
        this.appContext = appContext;
        this.extras = extras;
    }

    @Override
    public final void execute() {
        try {
            this.owner.eventQueue = new ArrayList<>();
            String tag;
            String id;
            String instanceId;
            if (Activities.isValidOrigin(this.owner, this.appId, this.appInstanceId)) {
                instanceId = this.appInstanceId;
                tag = this.owner.logTag;
                id = this.appId;
            } else {
                id = null;
                instanceId = null;
                tag = null;
            }

            Activities.ensureInitialized(this.appContext);
            boolean preferRemote;
            // Remote is preferred in developer mode or whenever a valid id was kept.
            if (!Activities.isDeveloperMode() && id == null) {
                preferRemote = false;
            } else {
                preferRemote = true;
            }

            this.owner.client = this.owner.createClient(this.appContext, preferRemote);
            // Without a client nothing is initialized; the task logs a warning and returns.
            if (this.owner.client == null) {
                Log.w(this.owner.logTag, "Failed to connect to measurement client.");
                return;
            }

            int localVersion = Activities.getLocalVersion(this.appContext);
            int remoteVersion = Activities.getRemoteVersion(this.appContext);
            int version;
            boolean useLocal;
            // When preferring remote, the higher version wins and local is used only if newer:
            // local 5, remote 3 gives 5 with local. Otherwise any positive local version is used
            // as is: local 0, remote 7 gives 7 without local.
            if (preferRemote) {
                version = Math.max(localVersion, remoteVersion);
                if (remoteVersion < localVersion) {
                    useLocal = true;
                } else {
                    useLocal = false;
                }
            } else {
                if (localVersion > 0) {
                    version = localVersion;
                } else {
                    version = remoteVersion;
                }

                if (localVersion <= 0) {
                    useLocal = false;
                } else {
                    useLocal = true;
                }
            }

            InitParams params = new InitParams(19000L, version, useLocal, tag, id, instanceId, this.extras);
            this.owner.client.initialize(ObjectWrapper.wrap(this.appContext), params, this.callback);
            return;
        } catch (Exception e) {
            Activities.reportError(this.owner, e, true, false);
        }
    }
}
