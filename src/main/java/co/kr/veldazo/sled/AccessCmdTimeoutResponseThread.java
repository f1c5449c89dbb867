/*
 * Calls protocol.onAccessCmdTimeout once a time limit passes, unless cancel is called first. Its
 * loop does not check whether an access command is running, so the callback fires after the limit
 * every time the thread is not cancelled.
 */
package co.kr.veldazo.sled;

import android.os.SystemClock;

class AccessCmdTimeoutResponseThread extends Thread {
    private static final String TAG = AccessCmdTimeoutResponseThread.class.getSimpleName();
    private volatile boolean cancelled;
    private ReaderBase protocol;
    private volatile boolean running;
    private long timeout;

    public AccessCmdTimeoutResponseThread(ReaderBase protocol, long timeout) {
        Log2.log(3, false, TAG, "AccessCmdTimeoutResponseThread");
        if (protocol == null) {
            Log2.log(0, true, TAG, "protocol is null");
        }
        this.protocol = protocol;
        this.cancelled = false;
        Log2.log(3, false, TAG, "setTimeout");
        // Zero selects a default of 300 ms for a SerProtocol and 5000 ms otherwise; any other
        // value is kept. A negative value makes run time out on its first check, since elapsed
        // time is never below zero.
        if (timeout == 0) {
            Log2.log(3, false, TAG, "setTimeoutDefault");
            if (this.protocol == null || !(this.protocol instanceof SerProtocol)) {
                this.timeout = 5000;
                return;
            } else {
                this.timeout = 300;
                return;
            }
        }
        this.timeout = timeout;
    }

    /**
     * If called before run starts, this still prevents the callback, because run sets running but
     * leaves cancelled unchanged.
     */
    public final void cancel() {
        Log2.log(3, false, TAG, "cancel");
        this.cancelled = true;
        this.running = false;
    }

    public final long getTimeout() {
        Log2.log(3, false, TAG, "getTimeout");
        return this.timeout;
    }

    public void run() {
        Log2.log(3, false, TAG, "AccessCmdTimeoutResponseThread::run...");
        if (this.protocol == null) {
            Log2.log(0, true, TAG, "mProtocol is null");
            return;
        }
        Log2.log(3, false, TAG, "Enter AccessCmdTimeoutResponseThread loop");
        this.running = true;
        boolean isTimeout = false;
        long startTime = SystemClock.elapsedRealtime();
        // Polls elapsedRealtime with no sleep. The limit must be strictly exceeded, so a 300 ms
        // limit fires only after 301 ms have passed.
        while (this.running && !this.cancelled) {
            if (SystemClock.elapsedRealtime() - startTime > this.timeout) {
                isTimeout = true;
                break;
            }
        }
        if (isTimeout) {
            // A NullPointerException thrown from the callback is logged instead of ending the
            // thread.
            try {
                this.protocol.onAccessCmdTimeout();
            } catch (NullPointerException e) {
                Log2.log(0, true, TAG, "exception mProtocol is null");
            }
        }
        Log2.log(3, false, TAG, "Escape AccessCmdTimeoutResponseThread loop");
    }
}
