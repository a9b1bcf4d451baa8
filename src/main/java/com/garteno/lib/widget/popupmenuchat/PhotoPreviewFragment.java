/*
 * Shows a swipeable, zoomable full-screen pager of photos taken from the fragment arguments.
 * newInstance packs the list, start position and a status-bar overlap flag into a Bundle.
 * onCreateView reads the list and position to fill the adapter and set a "current / total" toolbar
 * title. onActivityCreated then pads the already-built main container when the overlap flag is
 * set. Tapping any photo toggles the toolbar through a weak reference from the adapter back to the
 * fragment.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.ui.component.ExtendedViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.messenger.ImageOptions;
import app.messenger.PlaceSuggestion;
import app.messenger.WarningOverlayBase;

public class PhotoPreviewFragment extends WarningOverlayBase {

    private PhotoPagerAdapter adapter;
    private ExtendedViewPager viewPager;
    private Toolbar toolbar;
    private ViewGroup mainParent;
    private boolean toolbarShown;
    private int currentPosition;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be present. The public newInstance always supplies them.
        boolean isOverlapStatusBar = getArguments().getBoolean("BUNDLE_OVERLAP_STATUS", false);
        if (isOverlapStatusBar) {
            HangulViewUtils.applyStatusBarPadding(getActivity(), mainParent);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_preview_board_list_photos, container, false);

        toolbar = root.findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(getContext(), R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow leaves by popping the back stack at once instead of finishing the
                // activity.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        mainParent = (ViewGroup) root.findViewById(R.id.vg_main_parent_photo);
        TextView tvPreviewPhoto = root.findViewById(R.id.tv_preview);

        viewPager = root.findViewById(R.id.view_pager);
        adapter = new PhotoPagerAdapter(this, GlideHelper.getGlideRequests(this));

        viewPager.setAdapter(adapter);

        final ArrayList<PlaceSuggestion> uris = getArguments().getParcelableArrayList("BUNDLE_EXTRA_URI");
        currentPosition = getArguments().getInt("BUNDLE_EXTRA_POSITION", 0);
        // Items are loaded before setCurrentItem so the requested page exists. The pager clamps
        // positions past the last page.
        adapter.setItems(uris);
        viewPager.setCurrentItem(currentPosition);
        // The list argument must be present, since its size is read here. Position 0 of 5 items
        // gives the title "1 / 5".
        toolbar.setTitle(String.format(Locale.ENGLISH, "%d / %s", (currentPosition + 1), uris.size()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the title and currentPosition in step with swipes.
                toolbar.setTitle(String.format(Locale.ENGLISH, "%d / %s", (position + 1), uris.size()));
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The toolbar starts visible every time the view is created.
        toolbarShown = true;
        setToolbarVisible(toolbarShown);

        return root;
    }

    public void setToolbarVisible(boolean isShown) {
        if (isShown)
            toolbar.setVisibility(View.VISIBLE);
        else
            toolbar.setVisibility(View.GONE);
    }

    public static PhotoPreviewFragment newInstance(@NonNull ArrayList<PlaceSuggestion> items, int position, boolean overlapStatusBar) {
        final Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("BUNDLE_EXTRA_URI", items);
        arguments.putInt("BUNDLE_EXTRA_POSITION", position);
        arguments.putBoolean("BUNDLE_OVERLAP_STATUS", overlapStatusBar);
        return newInstance(arguments);
    }

    /**
     * With a null bundle, no arguments are set.
     */
    private static PhotoPreviewFragment newInstance(Bundle arg) {
        final PhotoPreviewFragment fragment = new PhotoPreviewFragment();
        if (arg != null)
            fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Builds one PhotoView per item. The adapter holds the fragment only weakly, so pages do not
     * keep it reachable.
     */
    static class PhotoPagerAdapter extends PagerAdapter {

        private com.bumptech.glide.RequestManager requestManager;
        private List<PlaceSuggestion> items;
        private WeakReference<PhotoPreviewFragment> activityRef;

        PhotoPagerAdapter(PhotoPreviewFragment activity, com.bumptech.glide.RequestManager requestManager) {
            this.requestManager = requestManager;
            this.activityRef = new WeakReference<>(activity);
            items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the page key, so identity is enough.
            return (view == object);
        }

        /**
         * Copies into the adapter's own list. A null argument simply empties it.
         */
        public void setItems(List<PlaceSuggestion> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the PhotoView that instantiateItem returned for this page.
            container.removeView((View) object);
        }

        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, int position) {

            PlaceSuggestion uri = items.get(position);

            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setMaximumScale(10);
            // A null entry gets a blank PhotoView that is neither loaded nor added to the
            // container, though it is still returned.
            if (uri != null) {
                // The image address comes from the item's description. Failures show the error
                // drawable, and the image is fitted inside the view with no fade.
                requestManager
                        .load(uri.getDescription())
                        .apply(new ImageOptions()
                                .error(R.drawable.tc_bg_error_1)
                                .fitCenter().dontAnimate())
                        .into(photoView);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhotoPreviewFragment fragment = activityRef.get();
                    if (fragment != null) {
                        // The visibility flag is kept on the fragment, so every page toggles the
                        // same toolbar.
                        fragment.toolbarShown = !fragment.toolbarShown;
                        fragment.setToolbarVisible(fragment.toolbarShown);
                    }
                }
            });

            return photoView;
        }
    }

}
