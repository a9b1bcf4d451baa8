/*
 * A queued callback on an Activities instance that, when executed, sets one user property on the
 * owner's measurement object, passing the name, value, wrapped object, overwrite flag and
 * inherited timestamp.
 */
package app.messenger;

final class UserPropertySetter extends Activities.ActivityCallback {

  private final String name;

  private final String value;

  private final Object objectValue;

  private final boolean overwrite;

  final private Activities owner;

  UserPropertySetter(Activities activities, String name, String value, Object objectValue, boolean overwrite) {
    activities.super();
    this.owner = activities;
    this.name = name;
    this.value = value;
    this.objectValue = objectValue;
    this.overwrite = overwrite;
  }

  @Override
  final void execute() {
    owner.measurement.setUserProperty(this.name, this.value, ObjectWrapper.wrap(this.objectValue), this.overwrite, timestamp);
  }
}
