/*
 * Waits in a background thread for a ReaderBase to finish an exchange. run polls
 * protocol.getState() until it reads 0, the timeout passes or stopThread clears the loop flags. On
 * timeout it sets status "-32" and calls updateState(0, current state) so the protocol learns the
 * wait failed. A zero timeout picks 250 ms for a SerProtocol and 5000 ms otherwise.
 */
package co.kr.veldazo.sled;

import android.os.SystemClock;

//------------------------------------------------------------------------------
// CLASS: SDResponseThread
//------------------------------------------------------------------------------

/**
 * Class for the response thread for barcode communication
 */
class SDResponseThread extends Thread {

    private static final String TAG = SDResponseThread.class.getSimpleName();

    /**
     * Stays null when the constructor gets null, and run then returns at once.
     */
    private ReaderBase protocol;
    private volatile boolean stopRequested;
    private volatile boolean running;
    private long timeout;

    /**
     * Constructor
     *
     * @param protocol ReaderBase object for comm and rsp data
     * @param aTimeout timeout value
     */
    public SDResponseThread(final ReaderBase protocol, final long aTimeout) {
        Log2.log(3, true, TAG, "SDResponseThread");

        if (protocol == null) {
            Log2.log(0, true, TAG, "protocol is null");
        } else {
            this.protocol = protocol;
        }
        stopRequested = false;

        Log2.log(3, true, TAG, "setTimeout");
        // Zero means use the default for the connection type; any other value is taken as
        // milliseconds.
        if (aTimeout == 0) {
            Log2.log(3, true, TAG, "setTimeoutDefault");
            if (protocol != null && protocol instanceof SerProtocol)
                timeout = 250L;
            else
                timeout = 5000L;
        } else {
            // can set asynchronous response wait time
            timeout = aTimeout;
        }
    }

    /**
     * To get timeout value
     *
     * @return long timeout value
     */
    public final long getTimeout() {
        Log2.log(3, true, TAG, "getTimeout");
        return timeout;
    }

    /**
     * To stop response thread
     */
    public final void stopThread() {
        stopRequested = true;
        running = false;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        Log2.log(3, true, TAG, "SDResponseThread::run...");

        if (protocol == null) {
            Log2.log(0, true, TAG, "mProtocol is null");
            return;
        }

        Log2.log(3, true, TAG, "Enter SDResponseThread loop");

        boolean timedOut = false;
        running = true;
        // Start of the wait, from the monotonic elapsedRealtime clock, which wall-clock changes do
        // not move.
        final long startTime = SystemClock.elapsedRealtime();

        while (running && !stopRequested) {
            if (protocol.getState() != 0) {
                // Timed out once the state stays nonzero for more than timeout ms, e.g. a reading
                // at 251 ms with timeout 250.
                if (SystemClock.elapsedRealtime() - startTime > timeout) {
                    timedOut = true;
                    protocol.setStatus(Integer
                            .toString(-32));
                    running = false;
                    break;
                }
            } else {
                // State 0 means the exchange finished, so the loop ends without touching status.
                running = false;
                break;
            }
        }

        // notify the protocol of the timed-out state
        if (timedOut) {
            // Runs only after a timeout, not after stopThread or a normal finish.
            protocol.updateState(0,
                    protocol.getState());
        }
        Log2.log(3, true, TAG, "Escape SDResponseThread loop");
    }
}
