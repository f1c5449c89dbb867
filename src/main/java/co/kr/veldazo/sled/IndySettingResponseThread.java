/*
 * Waits in a background thread for the RFID module's reply to a settings or update command. run
 * polls protocol.getState() until it reads 0, the timeout passes or cancel clears the loop flags.
 * On timeout it sets status "-32" and calls updateState(0, current state), so the waiting command
 * reads a failure. The timeout is 1000 ms for a SerProtocol and 5000 ms otherwise.
 */
package co.kr.veldazo.sled;

import android.os.SystemClock;

class IndySettingResponseThread extends Thread {
    private static final String TAG = IndySettingResponseThread.class.getSimpleName();
    private boolean cancelled;
    private ReaderBase protocol;
    private boolean running;
    private long timeout;

    public IndySettingResponseThread(ReaderBase protocol) {
        Log2.log(3, true, TAG, "IndySettingResponseThread");
        if (protocol == null) {
            Log2.log(0, true, TAG, "protocol is null");
        }
        this.protocol = protocol;
        this.cancelled = false;
        Log2.log(3, true, TAG, "setTimeoutDefault");
        if (this.protocol == null || !(this.protocol instanceof SerProtocol)) {
            this.timeout = 5000;
        } else {
            this.timeout = 1000;
        }
    }

    public final long getTimeout() {
        Log2.log(3, true, TAG, "getTimeout");
        return this.timeout;
    }

    public final void cancel() {
        Log2.log(3, true, TAG, "cancel");
        this.cancelled = true;
        this.running = false;
    }

    public void run() {
        Log2.log(3, true, TAG, "IndySettingResponseThread::run...");
        if (this.protocol == null) {
            Log2.log(0, true, TAG, "mProtocol is null");
            return;
        }
        Log2.log(3, true, TAG, "Enter IndySettingResponseThread loop");
        this.running = true;
        boolean isTimeout = false;
        long startTime = SystemClock.elapsedRealtime();
        // State 0 means the reply has been handled.
        while (this.running && !this.cancelled && this.protocol.getState() != 0) {
            if (SystemClock.elapsedRealtime() - startTime > this.timeout) {
                isTimeout = true;
                break;
            }
        }
        if (isTimeout) {
            this.protocol.setStatus(Integer.toString(-32));
            this.protocol.updateState(0, this.protocol.getState());
        }
        Log2.log(3, true, TAG, "Escape IndySettingResponseThread loop");
    }
}
