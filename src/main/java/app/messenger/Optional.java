/*
 * Abstract present-or-absent holder; absent() gives every caller the same shared instance.
 */
package app.messenger;

/**
 * A value that may be absent. The absent case is the single AbsentOptional instance.
 */
abstract class Optional<T> {
    Optional() {
    }

    public abstract boolean isPresent();

    /** The value; throws IllegalStateException when absent. */
    public abstract T get();

    @SuppressWarnings("unchecked")
    static <T> Optional<T> absent() {
        // One instance serves every type T because it carries no value.
        return (Optional<T>) AbsentOptional.absent;
    }
}
