package app.messenger;

import java.util.Map;

/**
 * A source of key/value pairs keyed by KitInfoKeys.Key.
 */
public interface ValueSource {
    /**
     * Returns the values of this source by key.
     */
    Map<KitInfoKeys.Key, String> getValues();

}
