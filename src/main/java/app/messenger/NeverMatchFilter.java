package app.messenger;

/**
 * An {@link ItemFilter} that never matches anything.
 */
class NeverMatchFilter implements ItemFilter {
    @Override
    public boolean matches(Candidate item) {
        return false;
    }
}
