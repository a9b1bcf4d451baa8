/*
 * Countable implementation whose constructor takes an int initial value.
 */
package app.messenger;

public class CountedBase implements Countable {

    public CountedBase(int initialValue) {
    }
}
