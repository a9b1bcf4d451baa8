/*
 * Lets one kit expose the kits it contains, whatever result type each of them has.
 */
package app.messenger;

import java.util.Collection;

/**
 * A kit made of other kits, which are started with it.
 */
public interface KitGroup {
    Collection<? extends Kit> getKits();
}
