package app.messenger;

import android.os.IInterface;

/**
 * Each outcome carries a ResultInfo; onSuccess, onError and onCancelled are separate terminal
 * notifications.
 */
public interface ResultListener extends IInterface {
    public void onSuccess(ResultInfo result);

    public void onError(ResultInfo result);

    public void onCancelled(ResultInfo result);
}
