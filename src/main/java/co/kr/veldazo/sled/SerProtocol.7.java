/*
 * Drives a serial device through one-byte commands. Each command method checks that the device is
 * available, selects the command and records a state naming the reply it expects. It then sends
 * the bytes, blocks on a response thread and converts the inherited response field with
 * HexUtils.parseDecimal. isValidCommand maps each such state back to the one reply byte it
 * accepts, so the cases in the command methods and in isValidCommand must stay paired. Any old
 * worker thread is cancelled before a new one is made, and the reply waiters start only when the
 * state is not 0 and are joined for their timeout plus 100 ms. Messages go to the inherited
 * handler, and barcode calls pass through to a barcode object when one exists.
 */
package co.kr.veldazo.sled;

import com.veldazo.sled.SledManager;

/**
 * Uses state, response, barcode, handler, indySettingThread and inventoryStopThread, none of which
 * are declared in this class. Every command method keeps the same order: availability check,
 * selector reset and select, expected state, send, wait.
 */
class SerProtocol extends BaseProtocol {
    static final String TAG = SerProtocol.class.getSimpleName();

    /**
     * Background reader created by startReadThread; it stays non-null until stopReadThread cancels
     * it, joins it and clears its collections.
     */
    private SerialReadThread inventoryControl;
    /**
     * Reply waiter for the command methods, replaced on each call to startSdResponseThread and
     * nulled by stopSdResponseThread.
     */
    private SDResponseThread dataHolder;
    private AccessCmdResponseThread accessCmdResponseThread;
    /**
     * Created only while the access-command flag is set; it is cancelled and joined before it is
     * replaced or dropped.
     */
    private AccessCmdTimeoutResponseThread accessCmdTimeoutThread;
    private SledManager mSledService;
    private int ackCounter;
    private int customBank;
    private int customLength;
    private String customMask;
    private String frequency = null;
    /**
     * Created once per instance and bound to this protocol object.
     */
    protected final SerialHandler mHandler = new SerialHandler(this);

    /**
     * Sends a one-byte command and returns the reply converted to an int. It returns -1 when the
     * device is unavailable, the byte is not listed, sending fails or no reply was captured. Each
     * listed byte sets its own state, which isValidCommand pairs with the same byte: for example 7
     * sets 65680, and only a reply byte 7 matches that state.
     */
    protected final int processSdCmd1(byte b) {
        Logger.log(3, true, TAG, "processSDCmd 1::cmd = " + (int) b);
        if (!isAvailable()) {
            return -1;
        }
        // The selector is reset and given the byte before any state change, even for bytes the
        // switch below then rejects.
        CommandSelector.reset();
        CommandSelector.select(b);

        // -128 is handled apart because four extra bytes from getCurrentTimeBytes follow the
        // command, so that array must hold at least four entries.
        if (b == -128) {
            updateState(65792, 0);
            byte[] byteTime = getCurrentTimeBytes();
            if (sendData(new byte[]{b, byteTime[0], byteTime[1], byteTime[2], byteTime[3]}) <= 0) {
                // On a failed send the state goes back to 0, with the current state passed along,
                // and no response thread is started.
                updateState(0, getState());
                return -1;
            }
            // Uses a timeout of 0 here, the same value most commands in the switch below keep.
            startSdResponseThread(0L);
            if (response == null) {
                return -1;
            }
            return HexUtils.parseDecimal(response);
        }

        // Stays 0 unless a case sets it. For example -124 waits with 10000, -96 with 1000 and -31
        // through -27 with 2500.
        long timeout = 0L;
        switch (b) {
            case -124:
                updateState(65808, 0);
                timeout = 10000L;
                break;
            case -111:
                updateState(66048, 0);
                break;
            case -96:
                timeout = 1000L;
                updateState(66448, 0);
                break;
            // -77 does not wait for a reply: it posts message 4 with arg1 89, sets the state,
            // sends the byte and returns 0 whatever sendCommand returns.
            case -77:
                sendMessage(4, 89, 0, (Object) null);
                updateState(66640, 0);
                sendCommand((byte) -77);
                return 0;
            case -75:
                updateState(66672, 0);
                break;
            case -73:
                updateState(66704, 0);
                break;
            case 25:
                updateState(66944, 0);
                break;
            case 27:
                updateState(66592, 0);
                break;
            case 1:
                updateState(65632, 0);
                break;
            case 2:
                updateState(65648, 0);
                break;
            case 7:
                updateState(65680, 0);
                break;
            case 8:
                updateState(65584, 0);
                break;
            case 112:
                updateState(65552, 0);
                break;
            case 113:
                updateState(65568, 0);
                break;
            case -31:
                updateState(66160, 0);
                timeout = 2500L;
                break;
            case -30:
                updateState(66176, 0);
                timeout = 2500L;
                break;
            case -29:
                updateState(66192, 0);
                timeout = 2500L;
                break;
            case -28:
                updateState(66304, 0);
                timeout = 2500L;
                break;
            case -27:
                updateState(66320, 0);
                timeout = 2500L;
                break;
            case 17:
                updateState(65920, 0);
                break;
            case 18:
                updateState(65936, 0);
                break;
            case 19:
                updateState(65904, 0);
                break;
            case 20:
                updateState(66064, 0);
                break;
            case 21:
                updateState(66368, 0);
                break;
            case 22:
                updateState(66384, 0);
                break;
            // Any byte not listed is rejected after clearing the state, so a new command needs a
            // case here and a matching state in isValidCommand.
            default:
                updateState(0, getState());
                return -1;
        }

        if (sendCommand(b) <= 0) {
            updateState(0, getState());
            return -1;
        }

        // Blocks the caller until the response thread ends or its timeout plus 100 ms has passed.
        startSdResponseThread(timeout);

        Logger.log(3, true, TAG, "end processSDCmd 1");
        // A null response means no reply was captured during the wait.
        if (response == null) {
            return -1;
        } else {
            int result = HexUtils.parseDecimal(response);
            // Only when command 112 returns 0 does this wait 200 ms and then reload the settings.
            // Any other result is returned without reloading.
            if (b == 112 && result == 0) {
                HexUtils.sleepMillis(200L);
                loadSettings();
            }
            return result;
        }
    }

    /**
     * Works like processSdCmd1 but returns the reply text itself. Failures return the string "-1",
     * and a null response is passed through unchanged.
     */
    protected final String processSdCmdString(byte b) {
        Logger.log(3, true, TAG, "processSDCmdString 1");
        if (!isAvailable()) {
            return Integer.toString(-1);
        }

        CommandSelector.reset();
        CommandSelector.select(b);
        // Only these nine bytes are accepted, each setting a state that isValidCommand pairs with
        // the same byte; for example 16 goes with 65856.
        switch (b) {
            case -71:
                updateState(66832, 0);
                break;
            case -69:
                updateState(66864, 0);
                break;
            case -67:
                updateState(66896, 0);
                break;
            case -65:
                updateState(66928, 0);
                break;
            case 0:
                updateState(65616, 0);
                break;
            case 9:
                updateState(66080, 0);
                break;
            case 16:
                updateState(65856, 0);
                break;
            case 23:
                updateState(66400, 0);
                break;
            case 24:
                updateState(66560, 0);
                break;
            default:
                updateState(0, getState());
                return Integer.toString(-1);
        }

        if (sendCommand(b) <= 0) {
            updateState(0, getState());
            return Integer.toString(-1);
        }

        // The wait here always uses timeout 0, and response is read only after the wait ends.
        startSdResponseThread(0L);
        Logger.log(3, true, TAG, "end processSDCmdString 1");
        return response;
    }

    /**
     * Sends a command byte with one argument byte and returns the converted reply, or -1 on the
     * same failures as processSdCmd1.
     */
    protected final int processSdCmd2(byte b1, byte b2) {
        Logger.log(3, true, TAG, "processSDCmd 2");
        if (!isAvailable()) {
            return -1;
        }
        CommandSelector.reset();
        CommandSelector.select(b1);
        switch (b1) {
            case -123:
                updateState(65824, 0);
                break;
            case -122:
                updateState(65840, 0);
                break;
            case -119:
                updateState(65888, 0);
                break;
            case -112:
                updateState(65872, 0);
                break;
            // For -106 the argument is stored with HexUtils.storeOption and the reader options are
            // reset before anything is sent, so both change even if the send then fails.
            case -106:
                updateState(66576, 0);
                HexUtils.storeOption(b2);
                SerialReadThread.resetOptions();
                break;
            case -76:
                updateState(66656, 0);
                break;
            case -74:
                updateState(66688, 0);
                break;
            case -109:
                updateState(66336, 0);
                break;
            case -108:
                updateState(66352, 0);
                break;
            default:
                updateState(0, getState());
                return -1;
        }

        // The packet is exactly two bytes: the command, then the argument.
        if (sendData(new byte[]{b1, b2}) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startSdResponseThread(0L);
        Logger.log(3, true, TAG, "end processSDCmd 2");
        if (response == null) {
            return -1;
        } else {
            return HexUtils.parseDecimal(response);
        }
    }

    /**
     * Sends a command byte followed by a payload of any length, accepting only -72, -70, -68 and
     * -66, and returns the converted reply or -1.
     */
    protected final int processSdCmd3(byte b, byte[] data) {
        Logger.log(3, true, TAG, "processSDCmd 3");
        if (!isAvailable()) {
            return -1;
        }
        CommandSelector.reset();
        CommandSelector.select(b);
        switch (b) {
            case -72:
                updateState(66816, 0);
                break;
            case -70:
                updateState(66848, 0);
                break;
            case -68:
                updateState(66880, 0);
                break;
            case -66:
                updateState(66912, 0);
                break;
            default:
                updateState(0, getState());
                return -1;
        }

        // command byte followed by the payload
        byte[] p;
        // Offset of the payload in the packet. For b = -72 and data {5, 6}, the packet becomes
        // {-72, 5, 6} with length 3.
        int index = 1;
        if (data != null) {
            p = new byte[data.length + index];
            p[0] = b;
            for (int i = 0; i < data.length; i++) {
                p[i + 1] = data[i];
            }
        } else {
            // With null data only the command byte is sent. An empty array gives the same one-byte
            // packet through the branch above.
            p = new byte[]{b};
        }

        if (sendData(p) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startSdResponseThread(0L);
        Logger.log(3, true, TAG, "end processSDCmd 3");
        if (response != null) {
            return HexUtils.parseDecimal(response);
        } else {
            return -1;
        }
    }

    /**
     * Replaces any running settings waiter. Only when the state is not 0 does it run a new one,
     * then block up to that thread's timeout plus 100 ms.
     */
    private synchronized void startIndySettingResponseThread() {
        Logger.log(3, true, TAG, "startIndySettingResponseThread");

        stopIndySettingResponseThread();
        // State 0 means no reply is expected, so no waiter is started.
        if (getState() != 0) {
            indySettingThread = new IndySettingResponseThread(this);
            indySettingThread.setName("IndySettingResponseThread");
            indySettingThread.start();
            // An interrupt ends the wait early and is only printed.
            try {
                if (indySettingThread.isAlive())
                    indySettingThread.join(indySettingThread.getTimeout() + 100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels and drops the settings waiter; does nothing when none exists.
     */
    private synchronized void stopIndySettingResponseThread() {
        Logger.log(3, true, TAG, "stopIndySettingResponseThread");
        if (indySettingThread != null) {
            indySettingThread.cancel();
            indySettingThread = null;
        }
    }

    /**
     * Same pattern as the settings waiter but for command replies. The timeout chosen by the
     * command methods is handed to the new thread.
     */
    private synchronized void startSdResponseThread(long timeout) {
        Logger.log(3, true, TAG, "startSDResponseThread");

        stopSdResponseThread();
        if (getState() != 0) {
            dataHolder = new SDResponseThread(this, timeout);
            dataHolder.setName("SDResponseThread");
            dataHolder.start();
            try {
                if (dataHolder.isAlive())
                    dataHolder.join(dataHolder.getTimeout() + 100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void stopSdResponseThread() {
        Logger.log(3, true, TAG, "stopSDResponseThread");
        if (dataHolder != null) {
            dataHolder.cancel();
            dataHolder = null;
        }
    }

    /**
     * Waits for the inventory-stop reply with a fixed 4500 ms thread timeout, so the caller blocks
     * for at most about 4600 ms.
     */
    private synchronized void startInventoryResponseThread() {
        Logger.log(3, true, TAG, "startINVResponseThread");
        stopInventoryResponseThread();
        if (getState() != 0) {
            inventoryStopThread = new InventoryStopResponseThread(this, 4500L);
            inventoryStopThread.setName("InventoryStopResponseThread");
            inventoryStopThread.start();
            try {
                if (inventoryStopThread.isAlive())
                    inventoryStopThread.join(inventoryStopThread.getTimeout() + 100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void stopInventoryResponseThread() {
        Logger.log(3, true, TAG, "stopINVResponseThread");
        if (inventoryStopThread != null) {
            inventoryStopThread.cancel();
            inventoryStopThread = null;
        }
    }

    /**
     * Fully stops any earlier reader, then starts the new one at maximum priority without waiting
     * for it.
     */
    private synchronized void startReadThread() {
        Logger.log(3, true, TAG, "startReadThread");
        stopReadThread();

        inventoryControl = new SerialReadThread(this);
        inventoryControl.setName("SerialReadThread");
        inventoryControl.setPriority(Thread.MAX_PRIORITY);
        inventoryControl.start();
    }

    /**
     * Unlike the reply waiters, this join has no time limit, so it returns only when the reader
     * thread ends; its collections are cleared afterwards.
     */
    private synchronized void stopReadThread() {
        Logger.log(3, true, TAG, "stopReadThread");
        if (inventoryControl != null) {
            try {
                inventoryControl.cancel();
                if (inventoryControl.isAlive())
                    inventoryControl.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            inventoryControl.clearCollections();
            inventoryControl = null;
        }
    }

    /**
     * Sets the access flag first so the check at the end can pass. The old thread is cancelled and
     * given up to its timeout plus 100 ms to end before a new one starts.
     */
    private synchronized void startAccessCmdResponseThread() {
        setAccessCmdRunning(true);
        Logger.log(3, true, TAG, "startAccessCmdResponseThread");

        if (accessCmdResponseThread != null) {
            accessCmdResponseThread.cancel();
            if (accessCmdResponseThread.isAlive()) {
                try {
                    accessCmdResponseThread.join(accessCmdResponseThread.getTimeout() + 100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            accessCmdResponseThread = null;
        }

        // The new thread is started but not joined, so access replies are handled while the caller
        // carries on.
        if (getState() != 0 && isAccessCmdRunning()) {
            accessCmdResponseThread = new AccessCmdResponseThread(this);
            accessCmdResponseThread.setName("AccessCmdResponseThread");
            accessCmdResponseThread.start();
        }
    }

    /**
     * Clears the access flag before stopping, which also keeps startAccessCmdTimeoutResponseThread
     * from starting a timer afterwards.
     */
    private synchronized void stopAccessCmdResponseThread() {
        setAccessCmdRunning(false);
        Logger.log(3, true, TAG, "stopAccessCmdResponseThread");
        if (accessCmdResponseThread != null) {
            accessCmdResponseThread.cancel();
            if (accessCmdResponseThread.isAlive()) {
                try {
                    accessCmdResponseThread.join(accessCmdResponseThread.getTimeout() + 100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            accessCmdResponseThread = null;
        }
    }

    /**
     * Runs only while the access flag is set, so it must follow startAccessCmdResponseThread; the
     * timer thread is started but not joined.
     */
    private synchronized void startAccessCmdTimeoutResponseThread(long timeout) {
        Logger.log(3, true, TAG, "startAccessCmdTimeoutResponseThread");

        stopAccessCmdTimeoutResponseThread();
        if (getState() != 0 && isAccessCmdRunning()) {
            accessCmdTimeoutThread = new AccessCmdTimeoutResponseThread(this, timeout);
            accessCmdTimeoutThread.setName("AccessCmdTimeoutResponseThread");
            accessCmdTimeoutThread.start();
        }
    }

    private synchronized void stopAccessCmdTimeoutResponseThread() {
        Logger.log(3, true, TAG, "stopAccessCmdTimeoutResponseThread");
        if (accessCmdTimeoutThread != null) {
            accessCmdTimeoutThread.cancel();
            if (accessCmdTimeoutThread.isAlive()) {
                try {
                    accessCmdTimeoutThread.join(accessCmdTimeoutThread.getTimeout() + 100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            accessCmdTimeoutThread = null;
        }
    }

    /**
     * Reads the field once into a local, so the null check and the clear act on the same object
     * even if the field changes meanwhile. The thread itself keeps running.
     */
    protected final void releaseReadThread() {
        SerialReadThread thread = inventoryControl;
        if (thread != null) {
            thread.clearCollections();
        }
    }

    /**
     * Posts a message to the handler. A String argument that is empty is sent as null: obj ""
     * arrives as null, while "A" is kept.
     */
    @Override
    protected final void sendMessage(int what, int arg1, int arg2, Object obj) {
        String szMsg = "";
        try {
            if (obj != null) {
                szMsg = (String) obj;
                if (szMsg.isEmpty()) {
                    obj = null;
                }
            }
            // With no handler the message is dropped without an error.
            if (handler != null) handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        } catch (NullPointerException e) {
            Logger.log(0, true, TAG, "mHandler is null");
        }
    }

    /**
     * Posts obj to the handler with what 0 and arg1 17.
     */
    @Override
    protected final void sendObjectMessage(Object obj) {
        try {
            if (handler != null)
                handler.obtainMessage(0, 17, 0, obj).sendToTarget();
        } catch (NullPointerException e) {
            Logger.log(0, true, TAG, "mHandler is null");
        }
    }

    /**
     * Posts a message with a null object after msTime milliseconds.
     */
    protected final void sendDelayedMessage(int id, int sendarg, int msgid, long msTime) {
        Logger.log(3, true, TAG, "sendMessage");
        try {
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(id, sendarg, msgid, null), msTime);
            }
        } catch (NullPointerException e) {
            Logger.log(0, true, TAG, "mHandler is null");
        }
    }

    /**
     * Barcode calls are forwarded only when a barcode object exists; otherwise they log and report
     * failure, here as false.
     */
    protected final boolean pressBarcode() {
        Logger.log(3, true, TAG, "barcodePressed");

        if (barcode != null) {
            barcode.press();
            return true;
        } else {
            Logger.log(2, true, TAG, "Barcode is not active state");
            return false;
        }
    }

    protected final boolean releaseBarcode(boolean off) {
        Logger.log(3, true, TAG, "barcodeReleased");

        if (barcode != null) {
            barcode.release(off);
            return true;
        } else {
            Logger.log(2, true, TAG, "Barcode is not active state");
            return false;
        }
    }

    /**
     * Returns -35 when no barcode object exists, so callers must tell that apart from a real
     * parameter value.
     */
    protected final int getBarcodeIntParam(int groupNum, String settingsTitle) {
        Logger.log(3, true, TAG, "barcodeGetParamInt");
        if (barcode != null) {
            return barcode.getParamInt(groupNum, settingsTitle);
        } else {
            Logger.log(2, true, TAG, "Barcode is not active state");
            return -35;
        }
    }

    protected final int setBarcodeStrParam(int groupNum, String settingsTitle,
                                           String settingsValue) {
        Logger.log(3, true, TAG, "barcodeSetParamStr");
        if (barcode != null) {
            return barcode.setParamStr(groupNum, settingsTitle, settingsValue);
        } else {
            Logger.log(2, true, TAG, "Barcode is not active state");
            return -35;
        }
    }

    /**
     * Same fallback as the int getter, but as the string "-35".
     */
    protected final String getBarcodeStrParam(int groupNum, String settingsTitle) {
        Logger.log(3, true, TAG, "barcodeGetParamStr");
        if (barcode != null) {
            return barcode.getParamStr(groupNum, settingsTitle);
        } else {
            Logger.log(2, true, TAG, "Barcode is not active state");
            return Integer.toString(-35);
        }
    }

    // Checks that a received command byte matches the command expected in the given state
    private static boolean isValidCommand(int state, byte cmd) {
        // Each listed state accepts exactly one reply byte, the byte whose command set it. For
        // example, state 66448 is set by command -96 and accepts only -96.
        boolean result;
        switch (state) {
            case 65552:
                result = cmd == 112;
                break;
            case 65568:
                result = cmd == 113;
                break;
            case 65584:
                result = cmd == 8;
                break;
            case 65616:
                result = cmd == 0;
                break;
            case 65632:
                result = cmd == 1;
                break;
            case 65648:
                result = cmd == 2;
                break;
            case 65664:
                result = cmd == 3;
                break;
            case 65680:
                result = cmd == 7;
                break;
            case 65792:
                result = cmd == -128;
                break;
            case 65808:
                result = cmd == -124;
                break;
            case 65824:
                result = cmd == -123;
                break;
            case 65840:
                result = cmd == -122;
                break;
            case 65856:
                result = cmd == 16;
                break;
            case 65872:
                result = cmd == -112;
                break;
            case 65888:
                result = cmd == -119;
                break;
            case 65904:
                result = cmd == 19;
                break;
            case 65920:
                result = cmd == 17;
                break;
            case 65936:
                result = cmd == 18;
                break;
            case 66048:
                result = cmd == -111;
                break;
            case 66064:
                result = cmd == 20;
                break;
            case 66080:
                result = cmd == 9;
                break;
            case 66112:
                result = cmd == -15;
                break;
            case 66128:
                result = cmd == -14;
                break;
            case 66144:
                result = cmd == -13;
                break;
            case 66160:
                result = cmd == -31;
                break;
            case 66176:
                result = cmd == -30;
                break;
            case 66192:
                result = cmd == -29;
                break;
            case 66304:
                result = cmd == -28;
                break;
            case 66320:
                result = cmd == -27;
                break;
            case 66336:
                result = cmd == -109;
                break;
            case 66352:
                result = cmd == -108;
                break;
            case 66368:
                result = cmd == 21;
                break;
            case 66384:
                result = cmd == 22;
                break;
            case 66400:
                result = cmd == 23;
                break;
            case 66416:
                result = cmd == 6;
                break;
            case 66432:
                result = cmd == -125;
                break;
            case 66448:
                result = cmd == -96;
                break;
            case 66560:
                result = cmd == 24;
                break;
            case 66576:
                result = cmd == -106;
                break;
            case 66592:
                result = cmd == 27;
                break;
            // These three states accept any command byte.
            case 66608:
            case 66624:
            case 2097152:
                result = true;
                break;
            case 66640:
                result = cmd == -77;
                break;
            case 66656:
                result = cmd == -76;
                break;
            case 66672:
                result = cmd == -75;
                break;
            case 66688:
                result = cmd == -74;
                break;
            case 66704:
                result = cmd == -73;
                break;
            case 66816:
                result = cmd == -72;
                break;
            case 66832:
                result = cmd == -71;
                break;
            case 66848:
                result = cmd == -70;
                break;
            case 66864:
                result = cmd == -69;
                break;
            case 66880:
                result = cmd == -68;
                break;
            case 66896:
                result = cmd == -67;
                break;
            case 66912:
                result = cmd == -66;
                break;
            case 66928:
                result = cmd == -65;
                break;
            case 66944:
                result = cmd == 25;
                break;
            // Unknown states reject every byte, state 0 included.
            default:
                result = false;
                break;
        }
        // Only rejected bytes are logged.
        if (!result) {
            Logger.log(3, true, TAG, "invalidCommnad result = " + result + " state = " + stateToString(state) + " cmd = " + (int) cmd);
        }
        return result;
    }
}
