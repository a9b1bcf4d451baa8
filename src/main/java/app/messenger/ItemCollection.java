/*
 * Contract for a collection that can show loading, be cleared, take items in bulk and be redrawn.
 */
package app.messenger;

import java.util.Collection;

public interface ItemCollection<T>
{
    void setLoading(boolean flag);

    void clear();

    void addAll(Collection<T> items);

    void refresh();
}
