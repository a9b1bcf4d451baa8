/*
 * Retry delay that grows geometrically with the retry number.
 */
package app.messenger;

public class ExponentialDelay implements DelayProvider {

    private final long initialDelay;
    private final int factor;

    public ExponentialDelay(long initialDelay, int factor) {
        this.initialDelay = initialDelay;
        this.factor = factor;
    }

    @Override
    public long delayFor(int retry) {
        // An initial 500 with factor 2 gives 500, 1000 and 2000 for retries 0, 1 and 2. The double
        // is truncated to long.
        return (long) (initialDelay * Math.pow(factor, retry));
    }
}
