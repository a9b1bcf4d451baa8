/*
 * Shortens stack traces longer than maxDepth by running the filters in order until one result
 * fits, then cutting any remaining excess with a depth-limit trimmer.
 */
package app.messenger;

class StackTraceTrimmer implements StackTraceFilter {

    private final int maxDepth;
    private final StackTraceFilter[] filters;
    private final DepthLimitTrimmer trimmer;

    public StackTraceTrimmer(int depth, StackTraceFilter... filters) {
        maxDepth = depth;
        this.filters = filters;
        trimmer = new DepthLimitTrimmer(depth);
    }

    @Override
    public StackTraceElement[] filter(StackTraceElement[] elements) {

        if (elements.length <= maxDepth) return elements;
        StackTraceElement[] filtered = elements;

        for (StackTraceFilter filter : filters) {

            if (filtered.length <= maxDepth) break;
            // Each filter receives the original array: with depth 10 and 50 frames, a first filter
            // returning 30 and a second returning 8 stops at 8.
            filtered = filter.filter(elements);
        }
        if (filtered.length > maxDepth) {
            filtered = trimmer.trim(filtered);
        }
        return filtered;
    }
}
