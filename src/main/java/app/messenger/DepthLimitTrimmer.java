/*
 * Shortens stack traces longer than maxDepth by keeping the first and last frames and dropping the
 * middle ones.
 */
package app.messenger;

/**
 * Cuts a stack trace down to a maximum depth by dropping frames from the middle, keeping the
 * outermost and innermost calls.
 */
final class DepthLimitTrimmer {
    private final int maxDepth;

    DepthLimitTrimmer(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    StackTraceElement[] trim(StackTraceElement[] elements) {
        // An array no longer than maxDepth is returned as the same instance, not a copy.
        if (elements.length <= maxDepth) {
            return elements;
        }
        // Example: maxDepth 5 on 10 frames gives backHalf 2 and frontHalf 3, keeping frames 0–2
        // and 8–9. An odd depth gives the extra frame to the front.
        int backHalf = maxDepth / 2;
        int frontHalf = maxDepth - backHalf;
        StackTraceElement[] trimmed = new StackTraceElement[maxDepth];
        System.arraycopy(elements, 0, trimmed, 0, frontHalf);
        System.arraycopy(elements, elements.length - backHalf, trimmed, frontHalf, backHalf);
        return trimmed;
    }
}
