/*
 * Read-only boolean switches for a place search, one getter per option.
 */
package app.messenger;

public interface SearchOptions {
    boolean isNearbyOnly();

    boolean isOpenNow();

    boolean isKeywordSearch();

    boolean isStrictBounds();

    boolean isSessionToken();

    boolean isTypeRestricted();

    boolean isBiasEnabled();

    boolean isAutocompleteEnabled();

    boolean isDetailsRequested();
}
