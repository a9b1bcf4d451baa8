/*
 * Creates a ClientSession whose state uses the application's data directory and the server
 * address's host, ports, SSL and zip flags.
 */
package app.messenger;

import android.content.Context;

public class DataDirSession extends ClientSession {

	public DataDirSession(Context context, ServerAddress address) {
		super(new SessionState(context.getApplicationInfo().dataDir,
				address.getHost(), address.getPort(), address.getSslPort(),
				address.hasSsl(), address.hasZip()));
		sessionState.setIp(address.getIp());
	}

	// no-op
	public static void init() {
	}

}
