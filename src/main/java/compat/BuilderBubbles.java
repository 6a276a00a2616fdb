/*
 * Bubble and contextual-action setters of Notification.Builder.
 */
package compat;

import android.app.Notification;

/**
 * Each method passes its arguments straight to the Builder setter of the same name and returns
 * nothing, so calls do not chain.
 */
public final class BuilderBubbles {
    public static void setAllowSystemGeneratedContextualActions(Notification.Builder b, boolean allowed) {
        b.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder b, Notification.BubbleMetadata data) {
        b.setBubbleMetadata(data);
    }
}
