/*
 * Represents an Optional with no value: isPresent is always false and get always throws
 * IllegalStateException.
 */
package app.messenger;

final class AbsentOptional<T> extends Optional<T> {

    /**
     * A single shared instance serves every type parameter, since it holds no value.
     */
    static final AbsentOptional<Object> absent = new AbsentOptional<Object>();

    private AbsentOptional() {}

    @Override public final boolean isPresent() {
        return false;
    }

    @Override public final T get() {
        throw new IllegalStateException(
            "Optional.get() cannot be called on an absent value");
    }

    @Override
    public final boolean equals(Object object) {
        // Equality is identity, so only the shared instance equals itself.
        return object == this;
    }

    @Override
    public final int hashCode() {
        return 0x79a31aac;
    }

    @Override
    public final String toString() {
        return "Optional.absent()";
    }

}
