package app.messenger;

import android.os.IInterface;

public interface LocationCallback extends IInterface {
    void onResult(com.google.android.gms.location.bGvi result);
}
