/*
 * Pages full-screen through a list of patient photos, with the title showing the current position
 * and total. start packs the photo paths and starting index into the intent, and onCreate reads
 * them back into PreviewPhotoAdapter and moves the pager to that index. The adapter builds each
 * image address from the session's last domain plus the photo path and loads it with Glide.
 * Tapping a photo toggles the action bar through the adapter's reference to this activity. The bar
 * starts hidden.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.github.chrisbanes.photoview.PhotoView;
import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.ui.component.ExtendedViewPager;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.RecyclingPagerAdapter;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.messenger.ConnectionAwareActivity;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import app.messenger.ImageOptions;
import com.bumptech.glide.request.target.Target;

public class PatientPreviewListPhotosActivity extends ConnectionAwareActivity {
  private ExtendedViewPager viewPager;
  private PreviewPhotoAdapter pagerAdapter;
  private int currentPosition;
  private Toolbar toolbar;
  /**
   * Holds the action bar state; photo taps flip it, and it starts false in onCreate.
   */
  private boolean toolbarVisible;

  /**
   * Shows the action bar when score is true and hides it otherwise. It does nothing if the
   * activity has no action bar.
   */
  public void setActionBarVisible(boolean score) {
    if (score) {
      if (getSupportActionBar() != null) {
        getSupportActionBar().show();
      }
    } else {
      if (getSupportActionBar() != null) {
        getSupportActionBar().hide();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_preview_patient_photos);
    HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));

    TextView tvPreview = (TextView) findViewById(R.id.tv_preview);
    toolbar = (Toolbar) findViewById(R.id.toolBar);
    // Installing the toolbar as the action bar is what makes getSupportActionBar non-null on the
    // next lines.
    setSupportActionBar(toolbar);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    Drawable drawable = HangulViewUtils.getThemeDrawable(PatientPreviewListPhotosActivity.this, R.attr.ht_ic_action_back);
    toolbar.setNavigationIcon(drawable);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PatientPreviewListPhotosActivity.this.onBackPressed();
      }
    });

    viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
    pagerAdapter = new PreviewPhotoAdapter(this, GlideHelper.getGlideRequests(this), viewPager, FileTypeUtil.getDoubleMinDisplaySize(this));
    viewPager.setAdapter(pagerAdapter);

    Intent intent = getIntent();
    // start always supplies this list. The title lines below call size on it, so launching without
    // it would throw.
    ArrayList<String> attachments = intent.getStringArrayListExtra("BUNDLE_EXTRA_ATTACHMENTS");
    // Defaults to the first photo when no position was passed.
    currentPosition = intent.getIntExtra("BUNDLE_EXTRA_POSITION", 0);
    String roomKey = intent.getStringExtra("BUNDLE_EXTRA_ROOM_KEY");

    pagerAdapter.setPhotos(attachments);
    viewPager.setCurrentItem(currentPosition);
    // Positions are shown counting from 1. For example, index 2 of five photos gives "3 / 5".
    setTitle(String.format(Locale.ENGLISH, "%d / %s", currentPosition + 1, attachments.size()));

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the title and currentPosition in step with swipes, using the same 1-based format
        // as onCreate.
        setTitle(String.format(Locale.ENGLISH, "%d / %s", position + 1, attachments.size()));
        currentPosition = position;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // The preview opens with the bar hidden, so the first tap on a photo shows it.
    toolbarVisible = false;
    setActionBarVisible(toolbarVisible);
  }

  public static void start(Context context, List<String> photos, int position) {
    // Copied into an ArrayList because the Bundle stores only ArrayList string lists.
    ArrayList<String> photoList = new ArrayList<>(photos);
    Bundle bundle = new Bundle();
    bundle.putStringArrayList("BUNDLE_EXTRA_ATTACHMENTS", photoList);
    bundle.putInt("BUNDLE_EXTRA_POSITION", position);
    start(context, bundle);
  }

  private static void start(Context context, Bundle bundle) {
    Intent intent = new Intent(context, PatientPreviewListPhotosActivity.class);
    // A null bundle starts the activity with no extras.
    if (bundle != null) {
      intent.putExtras(bundle);
    }
    context.startActivity(intent);
  }

  /**
   * Left empty, so a restored connection does not reload the pager.
   */
  @Override
  protected void onConnected() {

  }

  /**
   * Adapter for the ViewPager that recycles one holder type. It holds the photo paths and loads
   * each page's image with Glide.
   */
  static class PreviewPhotoAdapter extends RecyclingPagerAdapter<PreviewPhotoAdapter.PhotoViewHolder> {

    private final LayoutInflater inflater;
    private List<String> photos;
    private RequestManager glideRequests;
    private Context context;

    /**
     * Holds the zoomable image and a loading indicator, which this holder hides when it is
     * created.
     */
    static class PhotoViewHolder extends RecyclingPagerAdapter.PagerViewHolder {
      final PhotoView photoView;
      final ColorProgressBar loadingIndicator;

      PhotoViewHolder(View view) {
        super(view);
        photoView = (PhotoView) itemView.findViewById(R.id.imv_gesture_whisper_item);
        loadingIndicator = (ColorProgressBar) itemView.findViewById(R.id.imv_loading_circle);
        loadingIndicator.setVisibility(View.GONE);
        // Lets the user zoom up to ten times the fitted size.
        photoView.setMaximumScale(10.0f);
      }
    }

    /**
     * The context is kept so that photo taps can reach the hosting activity. The list starts
     * empty, so getCount is 0 until setPhotos runs.
     */
    PreviewPhotoAdapter(final Context context, RequestManager glideRequests, ViewPager pager, int columnCount) {
      this.glideRequests = glideRequests;
      this.context = context;

      photos = new ArrayList<>();
      String domain = SessionUtil.getLastDomain(context);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return photos.size();
    }

    @Override
    public void onViewRecycled(@NonNull PhotoViewHolder holder) {
      super.onViewRecycled(holder);
      // Clears the Glide load on this view, so a recycled page does not show or receive the
      // previous photo.
      glideRequests.clear(holder.photoView);
    }

    @Override
    public PhotoViewHolder createViewHolder(@NonNull ViewGroup parent) {
      View v = inflater.inflate(R.layout.cell_whisper_preview_photo, parent, false);
      return new PhotoViewHolder(v);
    }

    /**
     * Binds one page: it sets the tap toggle, builds the image URL and starts the Glide load.
     */
    @Override
    public void bindViewHolder(@NonNull PhotoViewHolder holder, int position) {
      String thumbPath = photos.get(position);

      holder.photoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The toggle works only when the context is this activity; any other context makes taps
          // do nothing.
          if (context instanceof PatientPreviewListPhotosActivity) {
            ((PatientPreviewListPhotosActivity) context).toolbarVisible = !((PatientPreviewListPhotosActivity) context).toolbarVisible;
            ((PatientPreviewListPhotosActivity) context).setActionBarVisible(((PatientPreviewListPhotosActivity) context).toolbarVisible);
          }
        }
      });
      String thumbUrl = String.format(Locale.ENGLISH, "%s%s/ngw%s", "https://", SessionUtil.getLastDomain(context), thumbPath);
      // Both listener methods return false, so Glide goes on with its own handling of the target
      // for success and failure. The placeholder shows while loading, and the image is
      // center-cropped.
      glideRequests.load(thumbUrl).apply(new ImageOptions().placeholder(R.drawable.tc_bg_error_1).centerCrop().build()).listener(new RequestListener<Drawable>() {
        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
          return false;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
          return false;
        }
      }).into(holder.photoView);

    }

    /**
     * Keeps the caller's list rather than a copy, then redraws the pager.
     */
    public void setPhotos(List<String> photos) {
      this.photos = photos;
      notifyDataSetChanged();
    }

  }
}
