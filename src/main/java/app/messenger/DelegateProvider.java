package app.messenger;

/**
 * Hands out the object that holds its dependency, priority and running state.
 */
public interface DelegateProvider {
    <T extends DependencyHolder<Task> & Prioritized & Task> T getDelegate();
}
