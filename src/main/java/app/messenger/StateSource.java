package app.messenger;

/**
 * Reports whether the source is active and whether it has started.
 */
public interface StateSource {
  boolean isActive();

  boolean isStarted();
}
