/*
 * Returns a Notification.Builder bound to the given channel id, through the two-argument
 * constructor that API 26 added.
 */
package compat;

import android.app.Notification;
import android.content.Context;

/** A notification builder on a channel (API 26 and up; callers check the level). */
public final class NotificationChannels {
    public static Notification.Builder builderFor(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
