/*
 * Immutable bundle of view settings: a label, size, padding, margin and five flags, all set once
 * in the constructor.
 */
package app.messenger;

public class ViewConfig {
    public final String label;
    public final int width;
    public final int height;
    public final int padding;
    public final int margin;
    public final boolean enabled;
    public final boolean selected;
    public final boolean visible;
    public final boolean focusable;
    public final boolean clickable;


    /**
     * Padding takes the spacing value; the background argument is not stored.
     */
    public ViewConfig(String label, int width, int height, int spacing, int margin, boolean enabled, boolean selected, boolean visible, boolean focusable, int background, boolean clickable) {
        this.label=label;
        this.width=width;
        this.height=height;
        this.margin=margin;
        this.enabled = enabled;
        this.selected = selected;
        this.visible = visible;
        this.focusable = focusable;
        this.padding = spacing;
        // clickable is the last argument, after the int background. Callers must follow this exact
        // order, since the adjacent int and boolean positions are easy to swap.
        this.clickable = clickable;
    }
}
