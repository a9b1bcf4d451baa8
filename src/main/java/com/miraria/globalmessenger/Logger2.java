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
import com.bumptech.glide.load.HNxI;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import java.io.File;

import app.messenger.BQFa;
import app.messenger.CBxA;
import app.messenger.IJJa;
import app.messenger.UVXq;

/**
 * Typed request builder handed out by {@link ImageRequestManager}.
 */
public class Logger2<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable
{
	/**
	 * Package-private, so instances come only from ImageRequestManager.as, which every typed entry
	 * point there goes through.
	 */
	Logger2(@NonNull Glide glide, @NonNull RequestManager requestManager,
				  @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context)
	{
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * Each override only narrows the return type to Logger2 so that chained calls keep this class.
	 * The cast holds only while the superclass returns this builder or a copy with the same
	 * runtime class; anything else throws ClassCastException.
	 */
	@CheckResult @Override @NonNull public Logger2<TranscodeType> Laal() { return (Logger2<TranscodeType>) super.Laal(); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> SgLZ(@DrawableRes int resourceId) { return (Logger2<TranscodeType>) super.SgLZ(resourceId); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> TOsU() { return (Logger2<TranscodeType>) super.TOsU(); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> fhTk() { return (Logger2<TranscodeType>) super.fhTk();}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> jSTq() { return (Logger2<TranscodeType>) super.jSTq(); }

	@CheckResult @Override @NonNull public Logger2<TranscodeType> CGIN(boolean enabled) {return (Logger2<TranscodeType>) super.CGIN(enabled); }

	/**
	 * Cloning keeps the runtime class, so the copy is a Logger2 as well.
	 */
	@CheckResult
	@Override
	public Logger2<TranscodeType> clone()
	{
		return (Logger2<TranscodeType>) super.clone();
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> load(@Nullable byte[] bytes) {return (Logger2<TranscodeType>)super.load(bytes);}

	@NonNull
	@CheckResult
	@Override
	public Logger2<TranscodeType> CGIN(@Nullable BQFa<TranscodeType> listener)
	{
		return (Logger2<TranscodeType>) super.CGIN(listener);
	}

	/**
	 * The multiplier is declared to lie within 0.0 to 1.0 inclusive.
	 */
	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( @FloatRange(from = 0.0, to = 1.0) float multiplier)
	{
		return (Logger2<TranscodeType>) super.NUL(multiplier);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( @NonNull UVXq strategy)
	{
		return (Logger2<TranscodeType>) super.NUL(strategy);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> priority( @NonNull Priority priority)  {
		return (Logger2<TranscodeType>) super.priority(priority);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( @DrawableRes int resourceId)
	{return (Logger2<TranscodeType>) super.NUL(resourceId);}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( boolean enabled) {
		return (Logger2<TranscodeType>) super.NUL(enabled);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> override( int width, int height)
	{
		return (Logger2<TranscodeType>) super.override(width, height);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( @NonNull HNxI key)
	{
		return (Logger2<TranscodeType>) super.NUL(key);
	}

	@CheckResult @Override @NonNull public <Y> Logger2<TranscodeType> set( @NonNull Option<Y> option, @NonNull Y value) {
		return (Logger2<TranscodeType>) super.set(option, value);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> decode( @NonNull Class<?> resourceClass)
	{
		return (Logger2<TranscodeType>) super.decode(resourceClass);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( @NonNull IJJa strategy)
	{
		return (Logger2<TranscodeType>) super.NUL(strategy);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( @NonNull Transformation<Bitmap> transformation) {
		return (Logger2<TranscodeType>) super.NUL(transformation);
	}

	@CheckResult @Override @NonNull public Logger2<TranscodeType> NUL( @NonNull CBxA<?> options)
	{
		return (Logger2<TranscodeType>) super.NUL(options);
	}

	/**
	 * Unlike the casting overrides, this returns the receiver itself and drops whatever the
	 * superclass call returned.
	 */
	@CheckResult
	@Override
	@NonNull
	public Logger2<TranscodeType> NUL(@Nullable BQFa<TranscodeType> listener) {
		super.NUL(listener);
		return this;
	}

	@NonNull
	@Override
	public Logger2<TranscodeType> NUL(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
		super.NUL(thumbnailRequest);
		return this;
	}

	/**
	 * The receiver is returned, as with NUL above, so callers keep configuring this same instance.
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
		return (Logger2<TranscodeType>) super.load(resourceId);
	}
}
