/*
 * Adapts a FirebaseInstanceIdFlags instance to FeatureSet, forwarding isEnabled to isActive and
 * isVerbose to isDisabled, asked anew on every call.
 */
package app.messenger;

/**
 * User feature set over the instance-id integration flag: applies while active; its detail is whether the integration is disabled.
 */
final class UserFeatureSource implements FeatureSet {
    private final FirebaseInstanceIdFlags flag = new FirebaseInstanceIdFlags();

    @Override
    public boolean isEnabled() {
        return flag.isActive();
    }

    @Override
    public boolean isVerbose() {
        return flag.isDisabled();
    }
}
