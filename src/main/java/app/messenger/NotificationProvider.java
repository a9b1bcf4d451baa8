/*
 * Builds the ongoing call notification from three hooks that a subclass supplies: the small icon,
 * and the large icon and title, which are both looked up by notification tag. The class can also
 * create that subclass from its class name through reflection. buildNotification asks the hooks
 * again on every call, so a changed picture or title shows in the next notification built.
 */
package app.messenger;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

/**
 * Builds the ongoing notification of a call. The subclass named by
 * CallStateStore.setNotificationCallClass gives the icons and the title for the notification
 * tag (for SIP calls, the other party's user key).
 */
public abstract class NotificationProvider {

    protected abstract Bitmap loadLargeIcon(Context context, String notificationTag);

    protected abstract int getSmallIcon(Context context);

    protected abstract String getTitle(Context context, String notificationTag);

    public Notification buildNotification(Context context, String channelId, String notificationTag,
                                          String text, PendingIntent contentIntent) {
        // Ongoing keeps the notification until the code that posted it cancels it, and the call
        // category lets the system rank it as a call.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getSmallIcon(context))
                .setLargeIcon(loadLargeIcon(context, notificationTag))
                .setContentTitle(getTitle(context, notificationTag))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true);
        return builder.build();
    }

    /**
     * Creates the provider of the given class name; null when the class is missing or is not a
     * NotificationProvider.
     */
    public static NotificationProvider create(String className) {
        if (className == null) {
            return null;
        }
        try {
            // Needs a no-argument constructor. A missing class, an inaccessible constructor or a
            // constructor that throws ends in a ReflectiveOperationException and so in null. An
            // object of another type is built and then dropped.
            Object provider = Class.forName(className).getDeclaredConstructor().newInstance();
            return provider instanceof NotificationProvider ? (NotificationProvider) provider : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
