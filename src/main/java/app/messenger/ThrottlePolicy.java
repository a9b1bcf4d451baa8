/*
 * Decorates a DelayProvider. Each call asks the wrapped provider for the base delay of that retry
 * and scales it by a fresh random factor.
 */
package app.messenger;

import java.util.Random;

/**
 * Spreads the delays of another DelayProvider at random by up to the given fraction either way,
 * so retries of many clients do not line up.
 */
class ThrottlePolicy implements DelayProvider {
    private final DelayProvider delay;
    private final double jitter;
    private final Random random;

    ThrottlePolicy(DelayProvider delay, double jitter) {
        this(delay, jitter, new Random());
    }

    ThrottlePolicy(DelayProvider delay, double jitter, Random random) {
        // Bounds: jitter 0 returns the base delay unchanged, while jitter 1 can give anything from
        // 0 up to just under twice the base.
        if (jitter < 0.0D || jitter > 1.0D) {
            throw new IllegalArgumentException("jitter must be between 0 and 1");
        }
        if (delay == null) {
            throw new NullPointerException("delay must not be null");
        }
        if (random == null) {
            throw new NullPointerException("random must not be null");
        }
        this.delay = delay;
        this.jitter = jitter;
        this.random = random;
    }

    @Override
    public long delayFor(int retries) {
        double lowest = 1.0D - this.jitter;
        // factor is uniform in [1 − jitter, 1 + jitter). With jitter 0.25 and a base of 1000 ms,
        // it lies in [0.75, 1.25), so the result is 750 to 1249 after the cast truncates.
        double factor = lowest + (1.0D + this.jitter - lowest) * this.random.nextDouble();
        return (long) (factor * this.delay.delayFor(retries));
    }
}
