package app.messenger;

/**
 * An immutable retry state: the number of retries so far, the delay provider that turns it into a
 * wait in milliseconds, and the retry limit. next() and initial() give new states.
 */
class RetryPolicy2 {
    private final int retryCount;
    private final DelayProvider delay;
    private final Countable limit;

    RetryPolicy2(DelayProvider delay, Countable limit) {
        this(0, delay, limit);
    }

    RetryPolicy2(int retryCount, DelayProvider delay, Countable limit) {
        this.retryCount = retryCount;
        this.delay = delay;
        this.limit = limit;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public long getDelay() {
        return this.delay.delayFor(this.retryCount);
    }

    public RetryPolicy2 next() {
        return new RetryPolicy2(this.retryCount + 1, this.delay, this.limit);
    }

    public RetryPolicy2 initial() {
        return new RetryPolicy2(this.delay, this.limit);
    }
}
