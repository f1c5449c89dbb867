/*
 * Watches an access command on a background thread and reports failure if the command is still
 * running after a time limit. run polls protocol.isAccessCmdRunning until the command ends, cancel
 * is called or the limit is exceeded. Only the last case, with the command still running, calls
 * onAccessCmdFailed.
 */
package co.kr.veldazo.sled;

import android.os.SystemClock;

class AccessCmdResponseThread extends Thread {
    private static final String TAG = AccessCmdResponseThread.class.getSimpleName();
    private volatile boolean cancelled;
    private ReaderBase protocol;
    private volatile boolean running;
    private long timeout;

    public AccessCmdResponseThread(ReaderBase protocol) {
        Log2.log(3, true, TAG, "AccessCmdResponseThread");
        if (protocol == null) {
            Log2.log(0, true, TAG, "protocol is null");
        }
        this.protocol = protocol;
        this.cancelled = false;
        Log2.log(3, true, TAG, "setTimeout");
        Log2.log(3, true, TAG, "setTimeoutDefault");
        // A SerProtocol gets 300 ms; any other protocol, or null, gets 5000 ms.
        if (this.protocol == null || !(this.protocol instanceof SerProtocol)) {
            this.timeout = 5000;
        } else {
            this.timeout = 300;
        }
    }

    public final long getTimeout() {
        Log2.log(3, true, TAG, "getTimeout");
        return this.timeout;
    }

    /**
     * If called before run starts, the loop still ends at once, because run resets running but not
     * cancelled, and no failure is reported.
     */
    public final void cancel() {
        Log2.log(3, true, TAG, "cancel");
        this.cancelled = true;
        this.running = false;
    }

    public void run() {
        Log2.log(3, true, TAG, "AccessCmdResponseThread::run...");
        if (this.protocol == null) {
            Log2.log(0, true, TAG, "mProtocol is null");
            return;
        }
        Log2.log(3, true, TAG, "Enter AccessCmdResponseThread loop");
        this.running = true;
        boolean isTimeout = false;
        // elapsedRealtime is monotonic, so wall-clock changes do not shorten or stretch the limit.
        long startTime = SystemClock.elapsedRealtime();
        while (this.running && !this.cancelled && this.protocol.isAccessCmdRunning()) {
            if (SystemClock.elapsedRealtime() - startTime > this.timeout) {
                isTimeout = true;
                break;
            }
        }
        try {
            // The command is checked again here, so one that ended after the timeout break is not
            // reported as failed.
            if (isTimeout && this.protocol.isAccessCmdRunning()) {
                this.protocol.onAccessCmdFailed();
            }
        } catch (NullPointerException e) {
            Log2.log(0, true, TAG, "exception mProtocol is null");
        }
        Log2.log(3, true, TAG, "Escape AccessCmdResponseThread loop");
    }
}
