/*
 * Icon setters of Notification.Builder.
 */
package compat;

import android.app.Notification;
import android.graphics.Bitmap;

public final class BuilderIcons {
    /**
     * Sets the large image shown beside the notification's text.
     */
    public static void setLargeIcon(Notification.Builder b, Bitmap icon) {
        b.setLargeIcon(icon);
    }
}
