/*
 * Takes side-channel tasks on a thread of its own. The app has no side-channel listener to bind
 * to, so the handler takes message 0 with its SideChannelTask and drops it.
 */
package compat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public final class SideChannelManager implements Handler.Callback {
    public final Handler handler;

    public SideChannelManager(Context context) {
        HandlerThread thread = new HandlerThread("SideChannelManager");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return msg.what == 0;
    }
}
