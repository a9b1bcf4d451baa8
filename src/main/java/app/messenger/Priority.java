/*
 * Three fixed instances built through a private constructor; only DEFAULT is reachable outside the
 * class.
 */
package app.messenger;

public class Priority {
    public static final Priority DEFAULT = new Priority(1);
    private static final Priority INTERACTIVE = new Priority(2);
    private static final Priority DATA_LOADING = new Priority(3);

    private Priority(int i) {
    }
}
