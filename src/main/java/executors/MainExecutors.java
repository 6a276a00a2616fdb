/*
 * The Executor that runs on a context's main thread.
 */
package executors;

import android.content.Context;

import java.util.concurrent.Executor;

public final class MainExecutors {
    public static Executor mainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
