/*
 * Records one throwable as suppressed by another in a SuppressedMap, and rejects self-suppression
 * and a null suppressed throwable.
 */
package app.messenger;

/** Implements the exception suppression logic. */
final class SuppressingStrategy extends BaseSuppressionStrategy
{
    private final SuppressedMap suppressedMap = new SuppressedMap();

    @Override
    public final void addSuppressed(final Throwable fromThrowable, final Throwable toThrowable)
    {
        // The self check runs first, so passing null for both arguments throws
        // IllegalArgumentException rather than NullPointerException.
        if (toThrowable == fromThrowable)
        {
            throw new IllegalArgumentException("Self suppression is not allowed.", toThrowable);
        }
        else if (toThrowable != null)
        {
            this.suppressedMap.get(fromThrowable, true).add(toThrowable);
        }
        else
        {
            throw new NullPointerException("The suppressed exception cannot be null.");
        }
    }
}
