package app.messenger;

import android.view.View;

import com.miraria.bravotalk.R;

/**
 * Base screen with a warning overlay that can be shown or hidden.
 */
public abstract class WarningOverlayBase extends PlaceholderFragment {

    /**
     * Stays null until bindWarningView runs; until then setWarningVisible does nothing.
     */
    private View warningView;

    protected void bindWarningView(View rootView) {
        warningView = rootView.findViewById(R.id.vg_overlay_warning_container);
    }

    /** Called by the host activity before it handles its back navigation; nothing to do here. */
    public void onBackPressed() {
    }

    protected void setWarningVisible(boolean visible) {
        if (warningView != null) {
            // Hiding uses GONE, so the overlay takes up no layout space.
            warningView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
