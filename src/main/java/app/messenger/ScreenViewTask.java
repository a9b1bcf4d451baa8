/*
 * Activity callback bound to an owning Activities instance: reportScreen asks owner.api for the
 * current screen class through the callback, and onFinished gives that same callback null.
 */
package app.messenger;

final class ScreenViewTask extends Activities.ActivityCallback {

    private final Activities owner;
    private final ResultCallback callback;

    ScreenViewTask(Activities owner, ResultCallback callback) {
        owner.super();
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    final void reportScreen() {
        owner.api.getCurrentScreenClass(callback);
    }

    @Override
    protected final void onFinished() {
        callback.onResult(null);
    }
}
