/*
 * Builds the command protocol's session state from the app's private data directory and the server
 * address's host, ports, SSL flag and zip flag, then copies the address IP into it.
 */
package app.messenger;

import android.content.Context;

public class AppStorageConfig extends CommandProtocol {
    public AppStorageConfig(Context context, ServerAddress address) {

        super(new SessionState(context.getApplicationInfo().dataDir,
                address.getHost(),
                address.getPort(),
                address.getSslPort(),
                address.hasSsl(),
                address.hasZip()));

        // The IP can only be set after super() has created the session, so this step must follow
        // the constructor call.
        session.setIp(address.getIp());
    }

}
