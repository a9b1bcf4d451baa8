/*
 * Immutable holder of a single id string naming the referenced target.
 */
package app.messenger;

/**
 * The target a ReferencedCommand refers to, identified by its id.
 */
public final class ProductDetails {
    public final String id;

    public ProductDetails(String id) {
        this.id = id;
    }
}
