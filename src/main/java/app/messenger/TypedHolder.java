package app.messenger;

public interface TypedHolder<T extends UnhashableValue> {
}
