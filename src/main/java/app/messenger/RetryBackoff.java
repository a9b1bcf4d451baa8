/*
 * Tracks when the last attempt happened and whether the current policy delay has passed since
 * then; markAttempt records the time and advances the policy, and reset restores the initial
 * policy.
 */
package app.messenger;

class RetryBackoff {
    long lastAttemptMillis;

    private RetryPolicy2 policy;

    public RetryBackoff(RetryPolicy2 policy) {
        if (policy == null) {
            throw new NullPointerException("retryState must not be null");
        }
        this.policy = policy;
    }

    public void markAttempt(long currentNanos) {
        lastAttemptMillis = currentNanos;
        policy = policy.next();
    }

    public boolean isRetryDue(long currentNanos) {
        // The policy delay is in milliseconds; timestamps are in nanoseconds
        long retryNanos = policy.getDelay() * 1000000L;
        // Example: a 200 ms delay gives 200,000,000 ns, so an attempt at 1,000,000,000 is due from
        // 1,200,000,000 onward.
        return currentNanos - lastAttemptMillis >= retryNanos;
    }

    public void reset() {
        lastAttemptMillis = 0L;
        policy = policy.initial();
    }
}
