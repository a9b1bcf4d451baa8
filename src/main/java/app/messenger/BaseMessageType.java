/*
 * The constructor refuses null, so equals, hashCode and toString never meet a null value.
 */
package app.messenger;

/**
 * A message type named by a string; two types are equal when their names are.
 */
public abstract class BaseMessageType {
    private final String value;

    protected BaseMessageType(String value) {
        if (value == null) {
            throw new NullPointerException("value == null");
        }
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // Classes must match exactly, so two different subclasses with the same name string are
        // not equal.
        return other != null && other.getClass() == getClass()
                && value.equals(((BaseMessageType) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
