/*
 * Creates threads through the default factory, wraps each task with default process priority, and
 * names each thread after a prefix plus a per-factory counter.
 */
package app.messenger;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger threadCounter = new AtomicInteger();
  private final ThreadFactory delegate = Executors.defaultThreadFactory();
  private final String name;

  public NamedThreadFactory(String name) {
    com.google.android.gms.common.internal.Preconditions.checkNotNull((Object) name, "Name must not be null");
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = delegate.newThread(new PriorityRunnable(runnable, Process.THREAD_PRIORITY_DEFAULT));

    String name = this.name;
    // The counter starts at 0 and is atomic, so a factory named "io" yields "io[0]", "io[1]" and
    // so on even when called concurrently.
    int threadId = threadCounter.getAndIncrement();

    // The extra 13 covers the two brackets plus the 11 characters of the longest int,
    // "-2147483648".
    String finalName = new StringBuilder(String.valueOf(name).length() + 13)
        .append(name)
        .append("[")
        .append(threadId)
        .append("]")
        .toString();

    thread.setName(finalName);
    return thread;
  }
}
