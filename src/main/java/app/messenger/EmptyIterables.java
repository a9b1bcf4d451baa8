/*
 * Shares one iterator and one iterable instance, handing the iterable out under any element type
 * through an unchecked cast.
 */
package app.messenger;

import java.util.Iterator;

final class EmptyIterables {
  static final Iterator<Object> EMPTY_ITERATOR = new EmptyIterator();
  private static final Iterable<Object> EMPTY_ITERABLE = new EmptyIterable();

  @SuppressWarnings("unchecked")
  static <T> Iterable<T> emptyIterable() {
    return (Iterable<T>) EMPTY_ITERABLE;
  }
}
