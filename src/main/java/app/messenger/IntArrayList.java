/*
 * A growable list of primitive ints, backed by an array plus a count of used slots, with the boxed
 * List methods built on the primitive ones. EMPTY is made immutable in the static initializer, and
 * every mutating method first calls ensureMutable. When the array is full, capacity grows by half
 * plus one. modCount is incremented on each insert or removal but not on set.
 */
package app.messenger;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

final class IntArrayList extends BaseModifiableList implements IntHolder, PrimitiveCollection, RandomAccess {
  /**
   * A zero-capacity shared instance, returned by empty().
   */
  private static final IntArrayList EMPTY = new IntArrayList(new int[0], 0);

  private int[] elements;
  /**
   * Number of slots in elements that hold values; slots at or past count are unused.
   */
  private int count;

  static {
    EMPTY.makeImmutable();
  }

  IntArrayList() {
    // The default capacity is 10.
    this(new int[10], 0);
  }

  public static IntArrayList empty() {
    return EMPTY;
  }

  private final String indexErrorMessage(int index) {
    int size = count;
    return new StringBuilder(35).append("Index:").append(index).append(", Size:").append(size)
        .toString();
  }

  /**
   * Copies into an array of exactly i slots with the same count, giving a separate list. Asking
   * for fewer slots than count is rejected.
   */
  @Override public final IntHolder copyWithCapacity(int i) {
    if (i < count) {
      throw new IllegalArgumentException();
    }
    return new IntArrayList(Arrays.copyOf(elements, i), count);
  }

  public final void append(int element) {
    ensureMutable();
    int i = count;
    int[] iArr = elements;
    if (i == iArr.length) {
      // A full list of 10 grows to 10*3/2+1 = 16 slots. The +1 lets a zero-capacity list grow to
      // 1.
      int[] iArr2 = new int[(((i * 3) / 2) + 1)];
      System.arraycopy(iArr, 0, iArr2, 0, i);
      elements = iArr2;
    }
    elements[count++] = element;
  }

  @Override public final ValueHolder mutableCopy(int i) {
    return copyWithCapacity(i);
  }

  public final int getInt(int i) {
    checkIndex(i);
    return elements[i];
  }

   @Override public final void add(int index, Integer element) {
    int intValue = (Integer) element;
    ensureMutable();
    // index may equal count, which appends at the end.
    if (index < 0 || index > count) {
      throw new IndexOutOfBoundsException(indexErrorMessage(index));
    }
    int[] iArr = elements;
    if (count < iArr.length) {
      System.arraycopy(iArr, index, iArr, index + 1, count - index);
    } else {
      // When the array is full, one pass copies the elements before and after index into the
      // larger array, leaving a one-slot gap at index.
      int[] iArr2 = new int[(((count * 3) / 2) + 1)];
      System.arraycopy(iArr, 0, iArr2, 0, index);
      System.arraycopy(elements, index, iArr2, index + 1, count - index);
      elements = iArr2;
    }
    elements[index] = intValue;
    int i = this.count;
    this.count = 1 + i;
    modCount++;
  }

  @Override public final boolean addAll(Collection c) {
    ensureMutable();
    NullChecks.checkNotNull(c);
    if (!(c instanceof IntArrayList)) {
      return super.addAll(c);
    }
    IntArrayList intArrayList = (IntArrayList) c;
    int otherSize = intArrayList.count;
    if (otherSize == 0) {
      return false;
    }
    // Guards against int overflow of the combined size before it is used as an array length.
    if (Integer.MAX_VALUE - count < otherSize) {
      throw new OutOfMemoryError();
    }
    int size = count + otherSize;
    if (size > elements.length) {
      // Grows to exactly the needed size rather than by the 3/2 rule.
      elements = Arrays.copyOf(elements, size);
    }
    System.arraycopy(intArrayList.elements, 0, elements, count, intArrayList.count);
    count = size;
    modCount++;
    return true;
  }

  @Override public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Other lists fall back to the base class comparison. Two IntArrayLists compare only their
    // first count values, ignoring spare capacity.
    if (!(o instanceof IntArrayList)) {
      return super.equals(o);
    }
    IntArrayList intArrayList = (IntArrayList) o;
    if (count != intArrayList.count) {
      return false;
    }
    int[] iArr = intArrayList.elements;
    for (int i = 0; i < count; i++) {
      if (elements[i] != iArr[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final Integer get(int i) {
    return Integer.valueOf(getInt(i));
  }

  /**
   * Uses the same 31-based scheme as List.hashCode, and Integer.hashCode is the value itself, so
   * equal lists of either kind hash alike. For example, [1, 2] gives (31+1)*31+2 = 994.
   */
  @Override public final int hashCode() {
    int hashCode = 1;
    for (int i = 0; i < count; i++) {
      hashCode = (hashCode * 31) + elements[i];
    }
    return hashCode;
  }

  /**
   * Removes only the first matching element. Each int is boxed before the equals call, so an
   * Integer argument matches by value.
   */
  @Override public final boolean remove(Object obj) {
    ensureMutable();
    for (int i = 0; i < count; i++) {
      if (obj.equals(elements[i])) {
        int[] iArr = elements;
        System.arraycopy(iArr, i + 1, iArr, i, (count - i) - 1);
        count--;
        modCount++;
        return true;
      }
    }
    return false;
  }

  /**
   * Shifts the tail down over [fromIndex, toIndex) and shrinks count by the range length. With
   * count 5, the range 1 to 3 leaves the elements at 0, 3 and 4.
   */
  @Override protected final void removeRange(int fromIndex, int toIndex) {
    ensureMutable();
    if (toIndex < fromIndex) {
      throw new IndexOutOfBoundsException("toIndex < fromIndex");
    }
    int[] iArr = elements;
    System.arraycopy(iArr, toIndex, iArr, fromIndex, count - toIndex);
    count -= toIndex - fromIndex;
    modCount++;
  }

  /**
   * Replaces the value in place and returns the old one; modCount is unchanged because the size
   * does not change.
   */
  @Override public final Integer set(int i, Integer obj) {
    int intValue = (Integer) obj;
    ensureMutable();
    checkIndex(i);
    int[] iArr = elements;
    int i2 = iArr[i];
    iArr[i] = intValue;
    return Integer.valueOf(i2);
  }

  @Override public final int size() {
    return count;
  }

  private IntArrayList(int[] iArr, int i) {
    elements = iArr;
    count = i;
  }

  private final void checkIndex(int i) {
    if (i < 0 || i >= count) {
      throw new IndexOutOfBoundsException(indexErrorMessage(i));
    }
  }

  @Override public final Integer remove(int index) {
    ensureMutable();
    checkIndex(index);
    int[] iArr = elements;
    int i = iArr[index];
    // No shift is needed when the last element is removed.
    if (index < count - 1) {
      System.arraycopy(iArr, index + 1, iArr, index, count - index - 1);
    }
    this.count--;
    modCount++;
    return Integer.valueOf(i);
  }

  @Override public final boolean add(Integer obj) {
    append(((Integer) obj).intValue());
    return true;
  }
}
