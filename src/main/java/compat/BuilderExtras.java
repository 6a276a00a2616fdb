/*
 * Category, colour, visibility, sound and people setters of Notification.Builder.
 */
package compat;

import android.app.Notification;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * This covers the deprecated setters in this class, such as setSound with AudioAttributes and
 * addPerson with a String URI.
 */
@SuppressWarnings("deprecation")
public final class BuilderExtras {
    public static void setCategory(Notification.Builder b, String category) {
        b.setCategory(category);
    }

    /**
     * argb is a packed colour int, with alpha in the top byte.
     */
    public static void setColor(Notification.Builder b, int argb) {
        b.setColor(argb);
    }

    /**
     * The value is one of Notification's VISIBILITY_PUBLIC, VISIBILITY_PRIVATE or
     * VISIBILITY_SECRET.
     */
    public static void setVisibility(Notification.Builder b, int visibility) {
        b.setVisibility(visibility);
    }

    /**
     * n is the redacted form shown on a secure lock screen when visibility is private.
     */
    public static void setPublicVersion(Notification.Builder b, Notification n) {
        b.setPublicVersion(n);
    }

    public static void setSound(Notification.Builder b, Uri sound, AudioAttributes audioAttributes) {
        b.setSound(sound, audioAttributes);
    }

    public static void addPerson(Notification.Builder b, String uri) {
        b.addPerson(uri);
    }
}
