/*
 * Declares one abstract method that each concrete strategy implements to link the two throwables
 * it is given.
 */
package app.messenger;

/**
 * How throwables record the ones suppressed while handling them (Throwable.addSuppressed where
 * the platform lacks it).
 */
abstract class BaseSuppressionStrategy {
    public abstract void addSuppressed(Throwable fromThrowable, Throwable toThrowable);
}
