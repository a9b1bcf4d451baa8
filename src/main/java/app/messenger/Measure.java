/*
 * An immutable holder of a count, a scale and an offset, all set once in the constructor.
 */
package app.messenger;

public class Measure {
    public final int count;
    public final float offset;
    public final float scale;

    public Measure(int count, float scale, float offset) {
        this.count = count;
        this.scale = scale;
        this.offset = offset;
    }
}
