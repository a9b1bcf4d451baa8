/*
 * FutureTask that forwards its dependency, priority, comparison and execution-state calls to a
 * delegate chosen once at construction. If the wrapped Callable or Runnable passes
 * DefaultPriorityTask.isDelegate, it becomes the delegate. Otherwise a new DefaultPriorityTask
 * takes that role, so every task carries dependency and priority state.
 */
package app.messenger;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PriorityFutureTask<V> extends FutureTask<V> implements DependencyHolder<Task>, Prioritized, Task, DelegateProvider
{
    /**
     * Set once by resolveDelegate in each constructor and never replaced. Each interface method
     * casts it to the type that method needs.
     */
    final Object delegate;

    public PriorityFutureTask(final Callable<V> callable) {
        super(callable);
        this.delegate = this.resolveDelegate(callable);
    }

    @Override
    public boolean areDependenciesMet() {
        return ((DependencyHolder)this.getDelegate()).areDependenciesMet();
    }

    public <T extends DependencyHolder<Task> & Prioritized & Task> T getDelegate() {
        return (T)this.delegate;
    }

    @Override
    public Collection<Task> getDependencies() {
        return ((DependencyHolder)this.getDelegate()).getDependencies();
    }

    @Override
    public int compareTo(final Object another) {
        // The delegate's compareTo decides the ordering, and the other object is passed on
        // unchanged.
        return ((Prioritized)this.getDelegate()).compareTo(another);
    }

    @Override
    public Priority getPriority() {
        return ((Prioritized)this.getDelegate()).getPriority();
    }

    /**
     * Called from the constructors, so a subclass that overrides it runs before its own fields are
     * initialised.
     */
    protected <T extends DependencyHolder<Task> & Prioritized & Task> T resolveDelegate(final Object o) {
        if (DefaultPriorityTask.isDelegate(o)) {
            return (T)o;
        }
        return (T)new DefaultPriorityTask();
    }

    @Override
    public void addDependency(final Task dependency) {
        ((DependencyHolder)this.getDelegate()).addDependency(dependency);
    }

    public PriorityFutureTask(final Runnable runnable, final V v) {
        super(runnable, v);
        this.delegate = this.resolveDelegate(runnable);
    }

    @Override
    public void setExecuting(final boolean b) {
        ((Task)this.getDelegate()).setExecuting(b);
    }

    @Override
    public boolean isExecuting() {
        return ((Task)this.getDelegate()).isExecuting();
    }

    @Override
    public void setError(final Throwable t) {
        ((Task)this.getDelegate()).setError(t);
    }
}
