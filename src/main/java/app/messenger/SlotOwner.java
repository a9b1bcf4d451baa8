package app.messenger;

/**
 * The pool or cache a {@link Slot} belongs to.
 */
interface SlotOwner {
}
