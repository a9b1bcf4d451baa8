/*
 * Copies three layout ids from the app's generated R class as constants of this package.
 */
package app.messenger;

import com.miraria.bravotalk.R;

/** Layouts of the media chooser. */
public final class LayoutIds {
    public static final int view_list_bucket_media_chooser = R.layout.view_list_bucket_media_chooser;
    public static final int cell_list_gallery_media_chooser = R.layout.cell_list_gallery_media_chooser;
    public static final int view_grid_item_media_chooser = R.layout.view_grid_item_media_chooser;

    private LayoutIds() {
    }
}
