package app.messenger;

/**
 * Marks the drawing/memo models that are stored as JSON (shapes, labels, strokes).
 */
public interface JsonModel {
}
