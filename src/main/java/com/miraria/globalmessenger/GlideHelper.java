/*
 * Static shortcuts into Glide. The getGlideRequests overloads pass a context, activity, fragment
 * or view to Glide.with, so each request manager follows that owner's lifecycle, and cast the
 * result to the generated GlideRequests type. getRequestManager returns the Glide singleton, which
 * the application uses to clear or trim memory.
 */
package com.miraria.globalmessenger;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    @NonNull
    public static GlideRequests getGlideRequests(@NonNull Context context) {
        // The cast holds only while Glide's generated API is active, which the AppGlideModule in
        // this package turns on.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static Glide getRequestManager(@NonNull Context context) {
        return Glide.get(context);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @NonNull
    public static GlideRequests getGlideRequests(@NonNull View view) {
        return (GlideRequests) Glide.with(view);
    }
}
