/*
 * Binder stub for the bundle receiver interface descriptor: transaction code 1 reads a Bundle,
 * passes it to onBundle and writes an empty reply, and any other code returns false.
 */
package app.messenger;

import android.os.Bundle;
import android.os.Parcel;

public abstract class BundleReceiverStub extends AidlStub implements BundleReceiver {
  public BundleReceiverStub() {
    super("com.google.android.gms.measurement.api.internal.IBundleReceiver");
  }

  @Override
  protected final boolean onTransactCustom(int code, Parcel data, Parcel reply, int flags) {
    if (code == 1) {
      onBundle(ParcelReader.readParcelable(data, Bundle.CREATOR));
      reply.writeNoException();
      return true;
    }
    return false;
  }
}
