/*
 * The system NotificationManager for a context, and the process-wide side-channel manager, created
 * under lock the first time a notification needs it.
 */
package compat;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
    public static final Object lock = new Object();
    public static SideChannelManager sideChannel;

    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
