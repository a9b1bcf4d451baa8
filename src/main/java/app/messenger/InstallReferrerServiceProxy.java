/*
 * Binder client for the install referrer service: it sends one Bundle through transaction code 1
 * and reads a Bundle back.
 */
package app.messenger;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class InstallReferrerServiceProxy extends BinderStub implements IBundleService {
    InstallReferrerServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    /**
     * The argument variable is reused to hold the reply's Bundle, and the reply parcel is recycled
     * only after it has been read.
     */
    public final Bundle sendBundle(Bundle bundle) {
        Parcel obtainRequestParcel = obtainRequestParcel();
        ParcelUtils2.writeParcelable(obtainRequestParcel, bundle);
        Parcel transactForResult = transactForResult(1, obtainRequestParcel);
        bundle = ParcelUtils2.readParcelable(transactForResult, Bundle.CREATOR);
        transactForResult.recycle();
        return bundle;
    }
}
