package com.miraria.globalmessenger;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's own request options type (Glide's generated-API GlideOptions): ImageRequestManager keeps
 * every applied option set as one of these. Cloning and apply() keep the runtime class.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
}
