package app.messenger;

/**
 * Marks the retry limit a {@link RetryPolicy2} carries along (see {@link CountedBase}).
 */
public interface Countable {
}
