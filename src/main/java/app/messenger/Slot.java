/*
 * Mutable record that ties a value to its owner, with a last-access time and a count.
 */
package app.messenger;

final class Slot {
    public long lastAccess;
    public int count;
    public Object value;
    public final SlotOwner owner;

    /**
     * A null owner is rejected at once, so owner is never null.
     */
    Slot(SlotOwner slotOwner) {
        if (slotOwner == null) {
            throw new NullPointerException();
        }
        this.owner = slotOwner;
    }
}
