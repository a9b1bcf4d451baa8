/*
 * Holds one lazily converted field in two forms, a value object and a state object, each built
 * from the other on demand. getState converts the cached value under a lock using double-checked
 * locking; initialize fills an absent value with a given default; setValue swaps the value and
 * clears the state so it is rebuilt later. Both fields are volatile so threads see each other's
 * published writes.
 */
package app.messenger;

public class LazyFieldHolder {

    static {
        // Runs DescriptorRegistry.init once when the class loads, before any instance exists.
        DescriptorRegistry.init();
    }

    private volatile FieldState state;
    private volatile FieldValue cachedValue;

    /**
     * Sets the value only if none is cached; the second null check inside the lock stops two
     * threads from both setting it. The returned value is always the cached one, which may differ
     * from the argument.
     */
    private final FieldValue initialize(FieldValue value) {
        if (cachedValue == null) {
            synchronized (this) {
                if (cachedValue == null) {
                    try {
                        // Keeps the catch clause valid for the compiler
                        if (false) {
                            throw (InvalidProtocolBufferException) null;
                        }
                        cachedValue = value;
                        state = FieldState.EMPTY;
                    } catch (InvalidProtocolBufferException e) {
                        cachedValue = value;
                        state = FieldState.EMPTY;
                    }
                }
            }
        }
        return cachedValue;
    }

    /**
     * Returns the previous value; clearing the state makes getState rebuild it from the new value.
     */
    public final FieldValue setValue(FieldValue value) {
        FieldValue result = cachedValue;
        state = null;
        cachedValue = value;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LazyFieldHolder)) {
            return false;
        }
        LazyFieldHolder other = (LazyFieldHolder) o;
        FieldValueBase value = cachedValue;
        FieldValueBase anotherValue = other.cachedValue;
        // When only one side has a value, the empty holder is filled with the other's default
        // before comparing, so equals can change the other holder's state.
        if (value == null && anotherValue == null) {
            return getState().equals(other.getState());
        }
        if (value != null && anotherValue != null) {
            return value.equals(anotherValue);
        }
        if (value != null) {
            return value.equals(other.initialize(value.getDefaultValue()));
        }
        return initialize(anotherValue.getDefaultValue()).equals(anotherValue);
    }

    /**
     * Prefers the state's size, then the value's; an empty holder reports 0.
     */
    public final int getSerializedSize() {
        if (state != null) {
            return state.getSerializedSize();
        }
        if (cachedValue != null) {
            return cachedValue.getSerializedSize();
        }
        return 0;
    }

    public final FieldState getState() {
        if (state != null) {
            return state;
        }
        synchronized (this) {
            if (state != null) {
                return state;
            }
            if (cachedValue == null) {
                state = FieldState.EMPTY;
            } else {
                state = cachedValue.toState();
            }
            return state;
        }
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, which may compare holders through either
        // form.
        return 1;
    }
}
