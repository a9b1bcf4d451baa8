/*
 * Extends Glide's RequestOptions so that chained option calls keep returning ImageOptions. Each
 * override calls the superclass and casts the result back. That lets the app's short aliases
 * (size, circle, setDefault, build and others) follow any standard option in the same chain. A
 * chain is finished with build, which turns on auto-cloning.
 */
package app.messenger;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide request options as the app builds them: the options of RequestOptions returning this type so
 * calls chain, and the short names the app's image code uses (size, circle, build, ...).
 */
public class ImageOptions extends RequestOptions {

    /**
     * The overrides only narrow the return type; Glide itself records the option.
     */
    @NonNull
    @Override
    public ImageOptions placeholder(int resourceId) {
        return (ImageOptions) super.placeholder(resourceId);
    }

    @NonNull
    @Override
    public ImageOptions placeholder(Drawable drawable) {
        return (ImageOptions) super.placeholder(drawable);
    }

    @NonNull
    @Override
    public ImageOptions error(int resourceId) {
        return (ImageOptions) super.error(resourceId);
    }

    @NonNull
    @Override
    public ImageOptions fallback(int resourceId) {
        return (ImageOptions) super.fallback(resourceId);
    }

    @NonNull
    @Override
    public ImageOptions override(int size) {
        return (ImageOptions) super.override(size);
    }

    @NonNull
    @Override
    public ImageOptions override(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }

    @NonNull
    @Override
    public ImageOptions centerCrop() {
        return (ImageOptions) super.centerCrop();
    }

    @NonNull
    @Override
    public ImageOptions fitCenter() {
        return (ImageOptions) super.fitCenter();
    }

    @NonNull
    @Override
    public ImageOptions circleCrop() {
        return (ImageOptions) super.circleCrop();
    }

    @NonNull
    @Override
    public ImageOptions dontAnimate() {
        return (ImageOptions) super.dontAnimate();
    }

    @NonNull
    @Override
    public ImageOptions skipMemoryCache(boolean skip) {
        return (ImageOptions) super.skipMemoryCache(skip);
    }

    @NonNull
    @Override
    public ImageOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (ImageOptions) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @Override
    public ImageOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (ImageOptions) super.transform(transformation);
    }

    @NonNull
    @Override
    public ImageOptions autoClone() {
        return (ImageOptions) super.autoClone();
    }

    /** Square target size in pixels. */
    public ImageOptions size(int size) {
        // One value sets both width and height, so size(96) asks for a 96 by 96 target.
        return override(size);
    }

    public ImageOptions setSize(int size) {
        return override(size);
    }

    public ImageOptions setWidth(int width) {
        // As with size, override with one value sets both dimensions, so the height also becomes
        // width.
        return override(width);
    }

    public ImageOptions circle() {
        // circleCrop crops the image to a circle inside the target size.
        return circleCrop();
    }

    public ImageOptions setPlaceholder(int resourceId) {
        return placeholder(resourceId);
    }

    /** The image shown while loading and when the source is missing. */
    public ImageOptions setDefault(int resourceId) {
        // The placeholder covers loading and the fallback covers a null model. A load that fails
        // is not covered by this call.
        return placeholder(resourceId).fallback(resourceId);
    }

    public ImageOptions withDefault(int resourceId) {
        // Adds the error image as well, so loading, a null model and a failure all show the same
        // resource.
        return setDefault(resourceId).error(resourceId);
    }

    public ImageOptions setErrorRes(int resourceId) {
        return error(resourceId);
    }

    public ImageOptions errorDrawable(int resourceId) {
        // errorDrawable, withErrorImage, setErrorRes and setErrorResource all set the same error
        // resource; only their names differ.
        return error(resourceId);
    }

    public ImageOptions withErrorImage(int resourceId) {
        return error(resourceId);
    }

    public ImageOptions skipCache(boolean skip) {
        return skipMemoryCache(skip);
    }

    public ImageOptions skipCache() {
        // Only the memory cache is skipped; disk caching still follows diskCacheStrategy.
        return skipMemoryCache(true);
    }

    @NonNull
    @Override
    public ImageOptions dontTransform() {
        return (ImageOptions) super.dontTransform();
    }

    @NonNull
    @Override
    public ImageOptions signature(@NonNull com.bumptech.glide.load.Key signature) {
        return (ImageOptions) super.signature(signature);
    }

    /** Target width and height in pixels. */
    public ImageOptions setSize(int width, int height) {
        return override(width, height);
    }

    /** No transformation: the image is shown as decoded. */
    public ImageOptions noTransform() {
        // dontTransform removes transformations set earlier in the chain, such as a circle crop.
        return dontTransform();
    }

    @NonNull
    @Override
    public ImageOptions encodeQuality(int quality) {
        return (ImageOptions) super.encodeQuality(quality);
    }

    /** Compression quality (0-100) of the cached bitmaps. */
    public ImageOptions setQuality(int quality) {
        return encodeQuality(quality);
    }

    public ImageOptions setErrorResource(int resourceId) {
        return error(resourceId);
    }

    /** Ends the chain: later changes work on a copy, so the options can be shared. */
    public ImageOptions build() {
        return autoClone();
    }
}
