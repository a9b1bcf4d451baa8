/*
 * Glide request manager whose builders are all Logger2 instances. as() creates them directly, and
 * the asBitmap, asDrawable and load overrides only narrow the return type, relying on the
 * inherited RequestManager path through as(). Any request options set on the manager are first
 * made into an AppRequestOptions, so builders start from that type.
 */
package com.miraria.globalmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Request manager that hands out {@link Logger2} builders and makes sure every applied
 * option set is an {@link AppRequestOptions}.
 */
public class ImageRequestManager extends RequestManager {

	/**
	 * Takes the same collaborators as RequestManager and passes them straight up; it adds no state
	 * of its own.
	 */
	public ImageRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@NonNull
	@CheckResult
	@Override
	public Logger2<Bitmap> asBitmap() {
		return (Logger2<Bitmap>) super.asBitmap();
	}


	@NonNull
	@CheckResult
	@Override
	public Logger2<Drawable> asDrawable() {
		return (Logger2<Drawable>) super.asDrawable();
	}

	@Override
	@CheckResult
	@NonNull
	public <ResourceType> Logger2<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
		// Every typed builder the manager hands out is created here, which is why the casts in the
		// other overrides hold; glide and context are fields inherited from the superclass.
		return new Logger2<>(glide, this, resourceClass, context);
	}

	@NonNull
	@CheckResult
	@Override
	public Logger2<Drawable> load(@Nullable String url) {
		return (Logger2<Drawable>) super.load(url);
	}

	@NonNull
	@CheckResult
	@Override
	public Logger2<Drawable> load(@Nullable Uri uri) {
		return (Logger2<Drawable>) super.load(uri);
	}

	@NonNull
	@CheckResult
	@Override
	public Logger2<Drawable> load(@Nullable File file) {
		return (Logger2<Drawable>) super.load(file);
	}


	@Override
	@CheckResult
	@NonNull
	public Logger2<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
		return (Logger2<Drawable>) super.load(resourceId);
	}

	@Override
	@CheckResult
	@NonNull
	public Logger2<Drawable> load(@Nullable byte[] bytes) {
		return (Logger2<Drawable>) super.load(bytes);
	}

	@Override
	@CheckResult
	@NonNull
	public Logger2<Drawable> load(@Nullable Object model) {
		return (Logger2<Drawable>) super.load(model);
	}

	@Override
	protected void setRequestOptions(@NonNull RequestOptions overrides) {
		// Options that are already an AppRequestOptions are stored as given; any other
		// RequestOptions is copied onto a fresh AppRequestOptions through apply, so the stored
		// value is of that type in both branches.
		if (overrides instanceof AppRequestOptions) {
			super.setRequestOptions(overrides);

		} else {
			super.setRequestOptions(new AppRequestOptions().apply(overrides));
		}
	}
}
