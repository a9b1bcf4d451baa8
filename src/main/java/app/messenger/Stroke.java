/*
 * Holds one drawn stroke: its points, the Paint to draw it with and a width.
 */
package app.messenger;

import android.graphics.Paint;
import android.graphics.PointF;

import java.util.Vector;

public class Stroke implements JsonModel {
    public Vector<PointF> points = new Vector<>();
    public Paint paint;
    public int width;
}
