/*
 * Creates a NotificationChannel from its id, display name and importance, so the API 26
 * constructor is reached only through this one method.
 */
package compat;

import android.app.NotificationChannel;

/** A notification channel (API 26 and up; callers check the level). */
public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
