/*
 * Card view that shows one photo thumbnail and reports taps on it. setImvLatestPhoto stores the
 * url, reshapes the image view to the photo's aspect ratio through a ConstraintSet, and then loads
 * the photo with Glide using options built once in the constructor. A click anywhere on the card
 * passes the stored url to the delegate.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.RequestManager;
import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.ImageHelper;
import com.makeramen.roundedimageview.RoundedImageView;

import app.messenger.ImageOptions;

public class RemindLatestPhoto extends CardView {

    public interface OnPhotoClickListener {
        void onPhotoClick(String photoUrl);
    }

    private View root;
    /**
     * Null until a non-empty url is set, so a click before then delivers null to the delegate.
     */
    private String imageUrl;
    private RoundedImageView imageView;
    /**
     * Reused on every call; clone() replaces its contents with the parent's current constraints
     * each time.
     */
    private ConstraintSet constraintSet = new ConstraintSet();
    private ConstraintLayout container;
    private ImageOptions imageOptions;
    private OnPhotoClickListener delegate;

    private RequestManager requestManager;

    public void setDelegate(OnPhotoClickListener delegate) {
        this.delegate = delegate;
    }

    public RemindLatestPhoto(@NonNull Context context) {
        this(context, null);
    }

    public RemindLatestPhoto(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemindLatestPhoto(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        requestManager = GlideHelper.getGlideRequests(getContext());
        // Inflating with attachToRoot true returns this card itself, so root is the card and the
        // click listener covers all of it.
        root = ((LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.remind_latest_photo, this, true);
        imageView = findViewById(R.id.imv_latest_photo);
        container = findViewById(R.id.constraint);
        // Image requests are sized to the chat preview width, with a placeholder shown while
        // loading.
        int scaleWith = ImageHelper.getChatPreviewWidth(context);
        imageOptions = new ImageOptions().
                setPlaceholder(R.drawable.fl_placeholder_bg).
                centerCrop().
                fitCenter().
                setSize(scaleWith);
        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onPhotoClick(imageUrl);
                }
            }
        });
    }

    public void setImvLatestPhoto(String photoUrl) {
        // A null or empty url is ignored, leaving the previous photo and stored url in place.
        if (!TextUtils.isEmpty(photoUrl)) {
            this.imageUrl = photoUrl;
            // The ratio is applied before the load starts, so the view has its final shape before
            // the bitmap arrives.
            applyAspectRatio(container, imageView, imageUrl);
            requestManager.
                    load(imageUrl).
                    apply(imageOptions).
                    into(imageView);
        }
    }

    private void applyAspectRatio(ConstraintLayout viewParent, ImageView imageView, String path) {
        // The ratio string from BitmapUtils is set on the image view's id within a fresh copy of
        // the parent's constraints, and then written back to the parent.
        String ratio = BitmapUtils.getImageAspectRatio(path, false);
        constraintSet.clone(viewParent);
        constraintSet.setDimensionRatio(imageView.getId(), ratio);
        constraintSet.applyTo(viewParent);
    }
}
