/*
 * Sends a user id, category and system flag to the client's service for a user-properties lookup,
 * giving the result, or null on failure, to one listener.
 */
package app.messenger;

final class GetUserPropertiesTask extends Activities.ActivityCallback {
  private final Activities client;

  private final String userId;
  private final String category;
  private final boolean includeSystem;

  private final ResultListener callback;

  GetUserPropertiesTask(Activities client,
      String userId, String category, boolean includeSystem,
      ResultListener callback) {
    // Qualified super call: the inner superclass needs the Activities instance.
    client.super();
    this.client = client;

    this.userId = userId;
    this.category = category;
    this.includeSystem = includeSystem;

    this.callback = callback;
  }

  @Override
  protected final void onFailure() {
    callback.onResult(null);
  }

  @Override
  final void execute() {
    client.service.getUserProperties(userId, category, includeSystem, callback);
  }
}
