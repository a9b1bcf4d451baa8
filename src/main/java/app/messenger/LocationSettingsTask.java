/*
 * An API operation that, when run against a client, registers the stored location listener for
 * updates, keyed by that listener, with a LocationResultCallback tied to this task.
 */
package app.messenger;

final class LocationSettingsTask extends ApiOperation {

  private final com.google.android.gms.location.LocationListener locationClient;

  LocationSettingsTask(
      LocationApiImpl impl, com.google.android.gms.common.api.GoogleApiClient GoogleApiClientTask,
      com.google.android.gms.location.LocationListener client) {
    super(GoogleApiClientTask);
    locationClient = client;
  }

  @Override
  protected final void execute(com.google.android.gms.common.api.Api.AnyClient client) {
    // This local shadows the field; this.locationClient below is the stored listener.
    LocationClient locationClient =
        (LocationClient) client;
    locationClient.requestUpdates(
        com.google.android.gms.common.api.internal.ListenerHolders.createListenerKey(
            this.locationClient, com.google.android.gms.location.LocationListener.class.getSimpleName()),
        new LocationResultCallback(this));
  }
}
