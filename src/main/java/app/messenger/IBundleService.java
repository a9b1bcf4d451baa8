/*
 * Binder interface that sends one Bundle and returns a Bundle in reply.
 */
package app.messenger;

import android.os.Bundle;
import android.os.IInterface;

public interface IBundleService extends IInterface {

    Bundle sendBundle(Bundle bundle);
}
