/*
 * Glide request builder whose overrides re-declare inherited option, listener and load methods so
 * each returns Logger2, keeping chained calls typed. The option overrides cast the superclass
 * result, which is this same builder. listener, thumbnail and the load overloads for Object,
 * String, Uri and File instead call the superclass and return this. Instances come from the
 * package-private constructor, as ImageRequestManager.as does, and are configured step by step
 * before being run.
 */
package com.miraria.globalmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Typed request builder handed out by {@link ImageRequestManager}.
 */
public class Logger2<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable
{
	/**
	 * Package-private, so only code in this package can create one; the arguments go unchanged to
	 * RequestBuilder.
	 */
	Logger2(@NonNull Glide glide, @NonNull RequestManager requestManager,
				  @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context)
	{
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * The option methods from centerCrop on can cast because the inherited calls give back this
	 * builder, whose runtime class is Logger2.
	 */
	@CheckResult @Override @NonNull public Logger2<TranscodeType> centerCrop() { return (Logger2<TranscodeType>) super.centerCrop(); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> error(@DrawableRes int resourceId) { return (Logger2<TranscodeType>) super.error(resourceId); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> dontAnimate() { return (Logger2<TranscodeType>) super.dontAnimate(); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> fitCenter() { return (Logger2<TranscodeType>) super.fitCenter();}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> circleCrop() { return (Logger2<TranscodeType>) super.circleCrop(); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> onlyRetrieveFromCache(boolean enabled) {return (Logger2<TranscodeType>) super.onlyRetrieveFromCache(enabled); }

	@CheckResult
	@Override
	public Logger2<TranscodeType> clone()
	{
		// Unlike the option methods this yields a new builder, still of class Logger2 because
		// cloning keeps the runtime class, so the copy can be changed without touching this one.
		return (Logger2<TranscodeType>) super.clone();
	}

	/**
	 * Byte-array load keeps the inherited result and casts it, while several load overloads below
	 * return this directly.
	 */
	@CheckResult @Override @NonNull public Logger2<TranscodeType> load(@Nullable byte[] bytes) {return (Logger2<TranscodeType>)super.load(bytes);}

	@NonNull
	@CheckResult
	@Override
	public Logger2<TranscodeType> addListener(@Nullable RequestListener<TranscodeType> listener)
	{
		// Adds to the listeners already set, whereas listener below replaces them with the one
		// given.
		return (Logger2<TranscodeType>) super.addListener(listener);
	}

	/**
	 * The annotation limits the multiplier to the range 0.0 to 1.0.
	 */
	@CheckResult @Override @NonNull public Logger2<TranscodeType> sizeMultiplier( @FloatRange(from = 0.0, to = 1.0) float multiplier)
	{
		return (Logger2<TranscodeType>) super.sizeMultiplier(multiplier);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> diskCacheStrategy( @NonNull DiskCacheStrategy strategy)
	{
		return (Logger2<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> priority( @NonNull Priority priority)  {
		return (Logger2<TranscodeType>) super.priority(priority);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> placeholder( @DrawableRes int resourceId)
	{return (Logger2<TranscodeType>) super.placeholder(resourceId);}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> skipMemoryCache( boolean enabled) {
		return (Logger2<TranscodeType>) super.skipMemoryCache(enabled);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> override( int width, int height)
	{
		return (Logger2<TranscodeType>) super.override(width, height);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> signature( @NonNull Key key)
	{
		return (Logger2<TranscodeType>) super.signature(key);
	}

	/**
	 * The option and its value share the type Y, so a value of the wrong type is rejected at
	 * compile time.
	 */
	@CheckResult @Override @NonNull public <Y> Logger2<TranscodeType> set( @NonNull Option<Y> option, @NonNull Y value) {
		return (Logger2<TranscodeType>) super.set(option, value);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> decode( @NonNull Class<?> resourceClass)
	{
		return (Logger2<TranscodeType>) super.decode(resourceClass);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> downsample( @NonNull DownsampleStrategy strategy)
	{
		return (Logger2<TranscodeType>) super.downsample(strategy);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> transform( @NonNull Transformation<Bitmap> transformation) {
		return (Logger2<TranscodeType>) super.transform(transformation);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> apply( @NonNull BaseRequestOptions<?> options)
	{
		// Merges the given options into this builder's own through the inherited apply and keeps
		// the Logger2 type for further chaining.
		return (Logger2<TranscodeType>) super.apply(options);
	}

	@CheckResult
	@Override
	@NonNull
	public Logger2<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
		// The superclass result is not used; returning this gives the same builder the casting
		// overrides yield.
		super.listener(listener);
		return this;
	}

	@NonNull
	@Override
	public Logger2<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
		// The superclass call stores the thumbnail request on this builder, and the receiver is
		// returned in place of its result.
		super.thumbnail(thumbnailRequest);
		return this;
	}

	/**
	 * The receiver is returned, as with listener and thumbnail above, so callers keep configuring this same instance.
	 */
	@CheckResult
	@Override
	@NonNull
	public Logger2<TranscodeType> load(@Nullable Object model) {
		super.load(model);
		return this;
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> load( @Nullable Bitmap bitmap)
	{
		return (Logger2<TranscodeType>) super.load(bitmap);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> load( @Nullable String model)
	{
		// As with load(Object), the inherited call updates this builder and its result is dropped
		// in favour of this.
		super.load(model);
		return this;
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> load( @Nullable Uri uri)
	{
		super.load(uri);
		return this;
	}
	@CheckResult @Override @NonNull public Logger2<TranscodeType> load( @Nullable File file)
	{
		super.load(file);
		return this;
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> load( @DrawableRes @Nullable @RawRes Integer resourceId)
	{
		// Resource IDs take the cast path; the annotations allow a drawable or a raw resource ID,
		// or null.
		return (Logger2<TranscodeType>) super.load(resourceId);
	}
}
