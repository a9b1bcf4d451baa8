package app.messenger;

import android.os.Bundle;
import android.os.IInterface;

import com.miraria.globalmessenger.client.packetver2.ResultInfo;

/**
 * Each outcome carries a ResultInfo; onSuccess, onError and onCancelled are separate terminal
 * notifications. Deferred service calls report through onResult instead.
 */
public interface ResultListener extends IInterface {
    public void onSuccess(ResultInfo result);

    public void onError(ResultInfo result);

    public void onCancelled(ResultInfo result);

    /**
     * A deferred service call's outcome as a bundle; null when the call could not be made.
     */
    public void onResult(Bundle result);
}
