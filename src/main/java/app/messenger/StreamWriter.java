/*
 * A Closeable and Flushable type that holds an okio Buffer field. Its flush and close do nothing.
 */
package app.messenger;

import java.io.Closeable;
import java.io.Flushable;

public final class StreamWriter implements Closeable, Flushable {
    okio.Buffer buffer;

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
