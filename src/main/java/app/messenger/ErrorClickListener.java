/*
 * Click listener for a Play services error button that starts the stored resolution intent from
 * the stored context.
 */
package app.messenger;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Starts the resolution intent of a Play services error when its button is clicked.
 */
final class ErrorClickListener implements View.OnClickListener {
    private final Context context;
    private final Intent intent;

    ErrorClickListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        try {
            this.context.startActivity(this.intent);
        } catch (ActivityNotFoundException e) {
            Log.e("ResultHolder", "Failed to start resolution intent", e);
        }
    }
}
