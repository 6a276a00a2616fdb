/*
 * Flag and grouping setters of Notification.Builder.
 */
package compat;

import android.app.Notification;

/**
 * Each method hands its argument to the Builder setter of the same name.
 */
public final class BuilderFlags {
    public static void setLocalOnly(Notification.Builder b, boolean localOnly) {
        // true keeps the notification off bridged devices such as watches.
        b.setLocalOnly(localOnly);
    }

    public static void setGroup(Notification.Builder b, String groupKey) {
        b.setGroup(groupKey);
    }

    /**
     * Notifications in one group are ordered by the string order of this key.
     */
    public static void setSortKey(Notification.Builder b, String sortKey) {
        b.setSortKey(sortKey);
    }

    public static void setGroupSummary(Notification.Builder b, boolean isGroupSummary) {
        b.setGroupSummary(isGroupSummary);
    }
}
