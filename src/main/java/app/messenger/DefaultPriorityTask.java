/*
 * Default scheduling state for a task that has none of its own: a synchronized list of dependency
 * tasks, an atomic running flag, an atomic last error and a fixed DEFAULT priority.
 * areDependenciesMet checks each dependency's Future state or running flag. compareTo orders tasks
 * by priority. isDelegate tells whether an object fills all three roles itself.
 */
package app.messenger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The dependency, priority and running state of a task that brings none of its own. Its
 * dependencies are met once each has finished: a Future when it is done, any other task when it is
 * not running.
 */
public class DefaultPriorityTask implements DependencyHolder<Task>, Prioritized, Task {
    /**
     * Wrapped with Collections.synchronizedList, so single adds and reads lock the list.
     */
    private final List<Task> dependencies = Collections.synchronizedList(new ArrayList<Task>());
    private final AtomicBoolean executing = new AtomicBoolean(false);
    private final AtomicReference<Throwable> error = new AtomicReference<>(null);

    /** True when the object carries all three roles itself and can be its own delegate. */
    public static boolean isDelegate(Object o) {
        return o instanceof DependencyHolder && o instanceof Prioritized && o instanceof Task;
    }

    @Override
    public synchronized Collection<Task> getDependencies() {
        return Collections.unmodifiableCollection(dependencies);
    }

    @Override
    public synchronized void addDependency(Task task) {
        dependencies.add(task);
    }

    @Override
    public boolean areDependenciesMet() {
        // Example: with dependency A, a Future not yet done, and dependency B, a plain task not
        // executing, the loop returns false at A. With no dependencies the result is true.
        for (Task task : getDependencies()) {
            // A plain task that was never started also counts as finished, because only its
            // running flag is checked.
            boolean finished = task instanceof Future ? ((Future<?>) task).isDone() : !task.isExecuting();
            if (!finished) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void setExecuting(boolean executing) {
        this.executing.set(executing);
    }

    @Override
    public boolean isExecuting() {
        return executing.get();
    }

    @Override
    public void setError(Throwable throwable) {
        error.set(throwable);
    }

    public Throwable getError() {
        return error.get();
    }

    @Override
    public Priority getPriority() {
        // Constant DEFAULT here; a subclass that overrides getPriority changes how compareTo
        // places it.
        return Priority.DEFAULT;
    }

    /**
     * Equal priorities order alike; a task at the default priority goes after one at another.
     */
    @Override
    public int compareTo(Object other) {
        // other must implement Prioritized, or the cast throws ClassCastException. Example:
        // DEFAULT against any other priority P gives 1, P against DEFAULT gives -1, and two
        // different non-default priorities give 0.
        Priority mine = getPriority();
        Priority theirs = ((Prioritized) other).getPriority();
        if (mine == theirs) {
            return 0;
        }
        if (mine == Priority.DEFAULT) {
            return 1;
        }
        if (theirs == Priority.DEFAULT) {
            return -1;
        }
        return 0;
    }
}
