package app.messenger;

/**
 * Location operation that asks the connected client for updates when it runs.
 */
final class LocationSettingsTask extends ApiOperation {

  private final com.google.android.gms.location.jvEk locationClient;

  LocationSettingsTask(
      LocationApiImpl impl, com.google.android.gms.common.api.Qrbb GoogleApiClientTask,
      com.google.android.gms.location.jvEk client) {
    super(GoogleApiClientTask);
    locationClient = client;
  }

  @Override
  protected final void execute(com.google.android.gms.common.api.NUL.XWIp client) {
    LocationClient locationClient =
        (LocationClient) client;
    // The listener key is tagged with the class's simple name, and results come back through
    // LocationResultCallback bound to this operation.
    locationClient.requestUpdates(
        com.google.android.gms.common.api.internal.KlKQ.NUL(
            this.locationClient, com.google.android.gms.location.jvEk.class.getSimpleName()),
        new LocationResultCallback(this));
  }
}
