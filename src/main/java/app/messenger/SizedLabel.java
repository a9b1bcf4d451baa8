/*
 * A JSON model holding a label text with float width and height.
 */
package app.messenger;

public class SizedLabel implements JsonModel {

    public float width;
    public float height;
    public String label;
}
