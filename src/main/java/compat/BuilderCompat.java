/*
 * Makes a Notification.Builder for a channel, and the Builder setters that JsBridge.badge calls
 * through this class; each hands on to the Builder method of the same name.
 */
package compat;

import android.app.Notification;
import android.content.Context;

public final class BuilderCompat {
    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void setBadgeIconType(Notification.Builder b, int icon) {
        b.setBadgeIconType(icon);
    }

    public static void setSettingsText(Notification.Builder b, CharSequence text) {
        b.setSettingsText(text);
    }

    public static void setShortcutId(Notification.Builder b, String shortcutId) {
        b.setShortcutId(shortcutId);
    }

    public static void setTimeoutAfter(Notification.Builder b, long durationMs) {
        b.setTimeoutAfter(durationMs);
    }

    public static void setGroupAlertBehavior(Notification.Builder b, int groupAlertBehavior) {
        b.setGroupAlertBehavior(groupAlertBehavior);
    }
}
