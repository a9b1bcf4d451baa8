/*
 * A full-screen, swipeable photo viewer driven entirely by its arguments: a list of URI strings, a
 * starting index and a flag for status bar padding. onCreateView fills a PagerAdapter that creates
 * a zoomable PhotoView per page and loads it through Glide. It opens the pager at the start index
 * and keeps the toolbar title at "n / total" as pages change. Tapping any photo flips
 * controlsVisible and shows or hides the toolbar. The adapter reaches the fragment through a weak
 * reference.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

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

import com.bumptech.glide.RequestManager;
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
import app.messenger.WarningOverlayBase;

public class PhotoPreviewFragment extends WarningOverlayBase {

    private Toolbar toolbar;
    /**
     * Zero-based index of the shown page, taken from the arguments and updated on each page
     * selection.
     */
    private int currentPosition;
    private ExtendedViewPager viewPager;
    /**
     * Toolbar visibility state, set to true in onCreateView and flipped by each photo tap.
     */
    private boolean controlsVisible;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Kept from onCreateView because the status bar padding is applied later, in
     * onActivityCreated.
     */
    private ViewGroup parentView;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag defaults to false; the public factory always sets arguments, so getArguments()
        // is non-null for instances it builds.
        if (getArguments().getBoolean("BUNDLE_OVERLAP_STATUS", false)) {
            HangulViewUtils.applyStatusBarPadding(getActivity(), parentView);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.preview_list_photos_fragment, container, false);
        toolbar = rootView.findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(HangulViewUtils.getThemedDrawable(getContext(), R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the viewer by popping the back stack at once; the host adds this fragment
                // with addToBackStack.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        parentView = rootView.findViewById(R.id.vg_main_parent_photo);
        TextView tvPreview = rootView.findViewById(R.id.tv_preview);
        viewPager = rootView.findViewById(R.id.view_pager);
        pagerAdapter = new PhotoPagerAdapter(this, GlideHelper.getGlideRequests(this));
        viewPager.setAdapter(pagerAdapter);
        // Final so the page listener below can read its size for the title.
        final ArrayList<String> uris = getArguments().getStringArrayList("BUNDLE_EXTRA_URI");
        currentPosition = getArguments().getInt("BUNDLE_EXTRA_POSITION", 0);
        // The pages are filled before setCurrentItem so the requested page exists in the adapter.
        pagerAdapter.setUris(uris);
        viewPager.setCurrentItem(currentPosition);
        // The title is one-based; index 2 in a list of 5 shows "3 / 5".
        toolbar.setTitle(String.format(Locale.ENGLISH,"%d / %s", currentPosition + 1, uris.size()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                toolbar.setTitle(String.format(Locale.ENGLISH,"%d / %s", position + 1, uris.size()));
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Controls start visible on every view creation.
        controlsVisible = true;
        setToolbarVisible(controlsVisible);
        return rootView;
    }

    /**
     * A static nested class, so it has no implicit fragment reference; the weak reference lets
     * photo click listeners avoid holding the fragment strongly.
     */
    static class PhotoPagerAdapter extends PagerAdapter {

        private List<String> uris;
        private WeakReference<PhotoPreviewFragment> fragment;
        private RequestManager glideRequests;

        PhotoPagerAdapter(PhotoPreviewFragment fragment, RequestManager glideRequests) {
            this.glideRequests = glideRequests;
            this.fragment = new WeakReference<>(fragment);
            uris = new ArrayList<>();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return uris.size();
        }

        /**
         * Copies the given list into the adapter's own list; a null list leaves the pager empty.
         * notifyDataSetChanged makes the pager re-read the count.
         */
        public void setUris(List<String> uris) {
            this.uris.clear();
            if (uris != null) {
                this.uris.addAll(uris);
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, int position) {
            // A null URI skips loading and adding the view, but the PhotoView is still returned as
            // the page object.
            String uri = uris.get(position);
            PhotoView photoView = new PhotoView(container.getContext());
            // Allows pinch zoom up to ten times the fitted size.
            photoView.setMaximumScale(10.0f);
            if (uri != null) {
                // Shows the error drawable when loading fails and scales the image to fit inside
                // the page.
                glideRequests.load(uri).apply(new ImageOptions().error(R.drawable.tc_bg_error_1).fitCenter().autoClone()).into(photoView);
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Tapping a photo toggles the toolbar
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoPreviewFragment instance = fragment.get();
                    if (instance != null) {
                        instance.controlsVisible = !instance.controlsVisible;
                        instance.setToolbarVisible(instance.controlsVisible);
                    }
                }
            });
            return photoView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // The page object is the PhotoView itself, matching what instantiateItem returns and
            // destroyItem removes.
            return view == o;
        }
    }

    /**
     * GONE instead of INVISIBLE, so the hidden toolbar takes no layout space.
     */
    public void setToolbarVisible(boolean visible) {
        if (visible) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Packs the URI list, start index and padding flag under the keys that onCreateView and
     * onActivityCreated read.
     */
    public static PhotoPreviewFragment newInstance(ArrayList<String> uriList, int position, boolean overlapStatus) {
        Bundle args = new Bundle();
        args.putStringArrayList("BUNDLE_EXTRA_URI", uriList);
        args.putInt("BUNDLE_EXTRA_POSITION", position);
        args.putBoolean("BUNDLE_OVERLAP_STATUS", overlapStatus);
        return newInstance(args);
    }

    /**
     * With null arguments no bundle is set at all.
     */
    private static PhotoPreviewFragment newInstance(Bundle arguments) {
        PhotoPreviewFragment f = new PhotoPreviewFragment();
        if (arguments != null) {
            f.setArguments(arguments);
        }
        return f;
    }
}
