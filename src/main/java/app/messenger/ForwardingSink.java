/*
 * The wrapped sink is fixed at construction and shared by every forwarded call. A subclass that
 * overrides write must still pass data on to the delegate, or nothing reaches the underlying sink.
 */
package app.messenger;

import java.io.IOException;

import okio.Buffer;
import okio.Sink;
import okio.Timeout;

/**
 * A {@link Sink} which forwards calls to another. Useful for subclasses
 * which wish to decorate another {@link Sink}.
 */
public abstract class ForwardingSink implements Sink {
    private final Sink delegate;

    public ForwardingSink(Sink delegate) {
        // Rejecting null here means no forwarded call needs to check the delegate.
        if (delegate == null) throw new IllegalArgumentException("delegate == null");
        this.delegate = delegate;
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        delegate.write(source, byteCount);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public String toString() {
        // Wraps the delegate's text in the subclass name, e.g. a subclass Counting around sink S
        // prints Counting(S).
        return getClass().getSimpleName() + "(" + delegate.toString() + ")";
    }
}
