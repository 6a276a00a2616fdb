/*
 * A notification to be handed to a side-channel listener, with the package that posts it.
 */
package compat;

import android.app.Notification;

public final class SideChannelTask {
    public final String packageName;
    public final Notification notification;

    public SideChannelTask(String packageName, Notification notification) {
        this.packageName = packageName;
        this.notification = notification;
    }
}
