/*
 * Watches the screen for SerProtocol while the SLED is in use. Once started it listens for the
 * screen going off and then posts message 2 to the protocol's handler, which stops the running RF
 * operation and reports code 46 with -12. init rebinds it to a new context and handler; stop
 * unregisters the receiver.
 */
package co.kr.veldazo.sled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

class AccessTracker {
    private static final String TAG = AccessTracker.class.getSimpleName();
    private Context context;
    private Handler handler;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.log(3, true, TAG, "onReceive " + intent.getAction());
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && handler != null) {
                handler.sendEmptyMessage(2);
            }
        }
    };

    public AccessTracker(Context context, Handler handler) {
        this.init(context, handler);
    }

    /**
     * A running tracker is stopped first, so it is registered on one context at a time.
     */
    public final void init(Context context, Handler handler) {
        Log2.log(3, true, TAG, "init");
        this.stop();
        this.context = context;
        this.handler = handler;
    }

    public final void start() {
        Log2.log(3, true, TAG, "start");
        if (this.context == null || this.registered) {
            return;
        }
        this.context.registerReceiver(this.receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        this.registered = true;
    }

    public final void stop() {
        Log2.log(3, true, TAG, "stop");
        if (this.context != null && this.registered) {
            try {
                this.context.unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException e) {
                Log2.log(0, true, TAG, "receiver not registered");
            }
        }
        this.registered = false;
    }
}
