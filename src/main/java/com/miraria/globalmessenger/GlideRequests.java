/*
 * Glide's generated-API request manager type for the app; all loading behaviour comes from
 * ImageRequestManager, and this class adds only its constructor.
 */
package com.miraria.globalmessenger;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The app's RequestManager, as Glide's generated API names it. Glide builds it through the
 * factory of com.bumptech.glide.GeneratedAppGlideModuleImpl, so Glide.with(...) can be cast to
 * it (see GlideHelper). Its builders are Logger2 requests (see ImageRequestManager).
 */
public class GlideRequests extends ImageRequestManager {
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Hands all four collaborators to ImageRequestManager unchanged; no state is added here.
        super(glide, lifecycle, treeNode, context);
    }
}
