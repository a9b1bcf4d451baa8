/*
 * Asks the client's service for the GMP app id, giving null to the same listener on failure.
 */
package app.messenger;

final class GetGmpAppIdTask extends Activities.ActivityCallback {
  private final Activities client;
  private final ResultListener callback;

  GetGmpAppIdTask(Activities client, ResultListener callback) {
    // The superclass is an inner class of Activities, so it needs this enclosing instance.
    client.super();
    this.client = client;
    this.callback = callback;
  }

  @Override
  protected final void onFailure() {
    callback.onResult(null);
  }

  @Override
  final void execute() {
    client.service.getGmpAppId(callback);
  }
}
