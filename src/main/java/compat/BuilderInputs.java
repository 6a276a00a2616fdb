/*
 * Remote-input setters of Notification.Builder.
 */
package compat;

import android.app.Notification;

public final class BuilderInputs {
    /**
     * Sets the recent replies shown with a remote-input notification; the first element is the
     * newest.
     */
    public static void setRemoteInputHistory(Notification.Builder b, CharSequence[] text) {
        b.setRemoteInputHistory(text);
    }
}
