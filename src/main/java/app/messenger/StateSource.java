package app.messenger;

/**
 * Reports whether the source is active and whether it is disabled.
 */
public interface StateSource {
  boolean isActive();

  boolean isDisabled();
}
