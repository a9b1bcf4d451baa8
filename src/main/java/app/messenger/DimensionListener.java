/*
 * Callback that receives a new width and height.
 */
package app.messenger;

public interface DimensionListener {
	void onDimensionsChanged(int w, int h);
}
