/*
 * Supplies the caller-specific parts of a SIP call notification to NotificationProvider. The
 * notification tag is treated as a user key to look up the contact for the title and large icon,
 * and the small icon depends on whether the stored call is a video call.
 */
package com.miraria.globalmessenger.ui.screen.sip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.lib.pjsipclient.util.CallStateStore;

import app.messenger.ContactProviderHelper;
import app.messenger.NotificationProvider;
import app.messenger.PhotoLoader;

public class SipNotificationProvider extends NotificationProvider {
    @Override
    protected Bitmap loadLargeIcon(Context context, String notificationTag) {
        String userKey = notificationTag;
        RosterUser user = ContactProviderHelper.getInstance().queryContactByUserKey(context, userKey);

        if (user != null) {
            // Decodes the cached photo as a circle at 24dp. When the contact is unknown or the
            // photo cannot be decoded, the default large icon is returned.
            Bitmap avt = BitmapUtils.decodeCircleFile(PhotoLoader.getCachedPath(context, user.getUserKey()), 0, 0,
                    context.getResources().getDimensionPixelSize(R.dimen.size_24_dp));
            if (avt == null) {
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_large);
            }
            return avt;
        }
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_large);
    }

    @Override
    protected int getSmallIcon(Context context) {
        return CallStateStore.isSipVideoCall(context) ? R.drawable.ic_notify_sip_video_call_gray : R.drawable.ic_notify_sip_voice_call_gray;
    }

    @Override
    protected String getTitle(Context context, String notificationTag) {
        String userKey = notificationTag;
        RosterUser user = ContactProviderHelper.getInstance().queryContactByUserKey(context, userKey);
        // Falls back to the raw user key when the contact is unknown or has an empty display name.
        if (user == null || TextUtils.isEmpty(user.getDisplayName(context))) {
            return userKey;
        }
        return user.getDisplayName(context);
    }
}
