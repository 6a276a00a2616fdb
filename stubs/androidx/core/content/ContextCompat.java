/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member the
 * app calls, handing on to the platform's own Context.getColor.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
