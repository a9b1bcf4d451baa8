/*
 * Wraps an InputStream in a reusable object whose read and skip calls catch IOException, store it,
 * and return -1 or 0 instead of throwing. Instances come from a static pool shared by all threads:
 * obtain takes one from the pool or makes one, then binds the stream, and release clears it and
 * puts it back. Callers must check getException after reading. They must not use an instance after
 * release, because its stream is then null.
 */
package app.messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class PooledInputStream extends InputStream {

  private static final Queue<PooledInputStream> pool = com.bumptech.glide.util.Util.createQueue(0);
  private InputStream stream;
  private IOException exception;

  PooledInputStream() {
  }

  @NonNull
  public static PooledInputStream obtain(@NonNull InputStream stream) {
    PooledInputStream result;
    synchronized (pool) {
      result = pool.poll();
    }
    if (result == null) {
      result = new PooledInputStream();
    }

    result.setStream(stream);
    return result;
  }

  void setStream(@NonNull InputStream stream) {
    this.stream = stream;
  }

  @Override
  public int available() throws IOException {
    return stream.available();
  }

  @Override
  public void close() throws IOException {
    stream.close();
  }

  @Override
  public void mark(int readlimit) {
    stream.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return stream.markSupported();
  }

  @Override
  public int read(byte[] buffer) {
    try {
      return stream.read(buffer);
    } catch (IOException e) {
      exception = e;
      // A stored error looks like end of stream here, and only getException tells the two apart.
      return -1;
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    stream.reset();
  }

  @Override
  public long skip(long byteCount) {
    try {
      return stream.skip(byteCount);
    } catch (IOException e) {
      exception = e;
      // Zero bytes skipped stands for a failure here, and the error is kept for getException.
      return 0;
    }
  }

  @Nullable
  public IOException getException() {
    return exception;
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) {
    try {
      return stream.read(buffer, byteOffset, byteCount);
    } catch (IOException e) {
      exception = e;
      return -1;
    }
  }

  @Override
  public int read() {
    try {
      return stream.read();
    } catch (IOException e) {
      exception = e;
      return -1;
    }
  }

  public void release() {
    exception = null;
    stream = null;
    synchronized (pool) {
      pool.offer(this);
    }
  }
}
