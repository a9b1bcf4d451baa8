/*
 * A binder-style interface (IInterface) with one callback that takes the reply Bundle.
 */
package app.messenger;

import android.os.Bundle;
import android.os.IInterface;

/**
 * Takes the Bundle a measurement service call answers with.
 */
public interface BundleReceiver extends IInterface {
    void onBundle(Bundle bundle);
}
