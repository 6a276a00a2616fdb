/*
 * Permission checks for this process.
 */
package compat;

import android.content.Context;
import android.os.Process;

public final class Permissions {
    // PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
