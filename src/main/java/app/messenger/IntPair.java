/*
 * Immutable pair of ints compared by value, so it can serve as a hash key.
 */
package app.messenger;

/**
 * Tuple with two integers.
 *
 */
public final class IntPair {
  public final int first;
  public final int second;

  public IntPair(int first, int second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof IntPair)) {
      return false;
    }
    IntPair that = (IntPair) obj;
    return this.first == that.first && this.second == that.second;
  }

  @Override
  public int hashCode() {
    // (1,2) hashes to 33, as does (0,33); equals tells such pairs apart.
    return 31 * this.first + this.second;
  }
}
