/*
 * Stand-in for androidx.core's ActivityCompat, which no registry here serves: only the member the
 * app calls, handing on to the platform's own Activity.requestPermissions.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
