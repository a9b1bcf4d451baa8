/*
 * Multiplies two ints in long arithmetic and clamps the product to the int range.
 */
package app.messenger;

/**
 * Integer arithmetic that saturates instead of overflowing.
 */
final class MathUtils {
    private MathUtils() {
    }

    /** a * b, or Integer.MAX_VALUE / MIN_VALUE when the product does not fit in an int. */
    static int saturatedMultiply(int a, int b) {
        // A long holds any product of two ints exactly. For example 65536 * 65536 = 4294967296,
        // which clamps to Integer.MAX_VALUE.
        long product = (long) a * b;
        if (product > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (product < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) product;
    }
}
