/*
 * Holder of two long ids plus a title and a subtitle, all final and set once in the constructor.
 */
package app.messenger;

class IdNamePair {
    public final long itemId;
    public final long otherId;
    public final String title;
    public final String subtitle;

    public IdNamePair(long itemId, long otherId, String title, String subtitle) {
        this.itemId = itemId;
        this.otherId = otherId;
        this.title = title;
        this.subtitle = subtitle;
    }
}
