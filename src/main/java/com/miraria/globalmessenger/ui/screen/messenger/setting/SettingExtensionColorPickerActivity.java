/*
 * Shows a grid of colour swatches from an integer-array resource and lets the user pick the main
 * background colour of one chat theme, identified by a theme id passed in the launch intent.
 * onCreate reads that id, builds a grid with 3 or 5 columns, and hands the id to ColorAdapter.
 * Each time a cell is bound, the adapter reads the theme's stored values from ChatThemeManager. A
 * tap writes the chosen colour back through ChatThemeManager.saveThemeToDisk and rebinds every
 * cell, so the highlight follows the stored value rather than any state kept in the adapter.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.ui.component.GridSpacingItemDecoration;
import com.miraria.lib.pjsipclient.util.DeviceUtils;

import app.messenger.ChatThemeManager;
import app.messenger.ConnectionAwareActivity;

public class SettingExtensionColorPickerActivity extends ConnectionAwareActivity {

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private ColorAdapter adapter;

    /**
     * Read from the "bundle_theme_id" extra in onCreate and passed to the adapter; it is null when
     * the activity is started through launch() without that extra.
     */
    private String themeId;

    /**
     * Puts the theme id under the same key that onCreate reads back, then goes through launch so
     * both entry points build the intent the same way.
     */
    public static void launchWithThemeId(Context context, String themeId) {
        Bundle args = new Bundle();
        args.putString("bundle_theme_id", themeId);
        launch(context, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_color_picker);
        setTitle(getString(R.string.setting_extension_title_display_color));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow takes the same path as the system back button.
                onBackPressed();
            }
        });

        themeId = getIntent().getStringExtra("bundle_theme_id");

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);

        // Tablets show more colors per row
        int spanCount = DeviceUtils.isTabletScreen(this) ? 5 : 3;

        layoutManager = new GridLayoutManager(this, spanCount);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_view_space);
        // The decoration gets the same span count as the layout manager so its spacing matches the
        // real column count; for example, 12 colours on a phone fill 4 rows of 3, and on a tablet
        // they fill 3 rows of 5 with the last row short.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spacingInPixels, spanCount));
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ColorAdapter(this, themeId);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static void launch(Context context, Bundle args) {
        Intent intent = new Intent(context, SettingExtensionColorPickerActivity.class);
        if (args != null) {
            // Extras are copied only when args is non-null; otherwise the activity starts with no
            // extras and themeId ends up null.
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {

    }

    /**
     * Holds the swatch image and the highlight overlay, looked up once per inflated cell so
     * binding does not search the view tree again.
     */
    private static class ColorCellHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ViewGroup highlightView;

        public ColorCellHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imv_photo);
            highlightView = (ViewGroup) itemView.findViewById(R.id.vg_highlight);
        }
    }

    private static class ColorAdapter extends RecyclerView.Adapter<ColorCellHolder> {

        private Context context;
        private String themeId;
        private int[] colors;

        public ColorAdapter(Context context, String themeId) {
            this.themeId = themeId;
            this.context = context;

            // The palette is loaded once from resources and stays fixed for the adapter's
            // lifetime; each entry is a colour int used directly as a background.
            colors = context.getResources().getIntArray(R.array.array_theme_colors);
        }

        @Override
        public int getItemCount() {
            // A missing array gives an empty grid rather than a crash.
            return colors == null ? 0 : colors.length;
        }

        @Override
        public void onBindViewHolder(ColorCellHolder holder, final int position) {
            // The theme is re-read on every bind instead of being cached, so after a tap saves a
            // new colour the rebound cells reflect the stored value.
            ThemeItemValue themeItemValue = ChatThemeManager.getInstance().getChatThemeItemValue(context, themeId);
            int mainColor = themeItemValue.getMainColorBackground();
            final int color = colors[position];
            holder.imageView.setBackgroundColor(color);
            // A cell is highlighted only when the stored main colour equals this cell's colour and
            // the theme reports a background colour; if the palette held the same colour twice,
            // both cells would be highlighted.
            boolean isSelected = mainColor == color && ChatThemeManager.getInstance().getChatThemeItemValue(context, themeId).isBackgroundColor();
            holder.highlightView.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The theme is fetched again at click time so the save starts from the current
                    // stored values, with only the main colour replaced.
                    ThemeItemValue themeItemValue = ChatThemeManager.getInstance().getChatThemeItemValue(context, themeId);
                    themeItemValue.setMainColorBackground(color);
                    ChatThemeManager.getInstance().saveThemeToDisk(context, themeId, themeItemValue);
                    // Rebinds all cells so the highlight moves off the old colour; notifying only
                    // the tapped item would leave the previous highlight showing.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public ColorCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because RecyclerView attaches the cell itself; the parent is
            // passed only to supply layout params.
            View itemView = inflater.inflate(R.layout.cell_extension_setting_image_item, parent, false);
            return new ColorCellHolder(itemView);
        }
    }
}
