/*
 * Base of the SLED protocol: the state, reply and mode fields that SerProtocol's parts share, and
 * the calls that the response threads and FWUpgradeUtils make through a ReaderBase. The state is a
 * bit mask of the replies still expected; response holds the reply text stored by setStatus.
 */
package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

abstract class ReaderBase {

    /**
     * Told of the end of an access command; SerProtocol passes null when it only signals.
     */
    interface AccessListener {
        void onAccessResult(Object result);
    }

    protected int state;
    /**
     * Reply text of the last command, stored by setStatus while a state bit is set.
     */
    protected String response;
    protected boolean ready;
    protected boolean available;
    protected boolean suspended;
    /**
     * Type-0 frame with payload 32 and 1 (ACK) or 2 (NACK), resent by writeLatestAck.
     */
    protected final byte[] ackFrame = new byte[]{0, 32, 1};
    protected final Object writeLock = new Object();
    protected final Object stateLock = new Object();
    protected final Object accessLock = new Object();

    protected Context context;
    protected Handler handler;
    protected volatile boolean isBusy;
    protected volatile boolean updateInProgress;
    protected boolean isAccessCmdRunning;
    protected AccessListener accessListener;
    /**
     * Barcode engine the barcode calls pass through to; none is attached here, so they report
     * failure.
     */
    protected Barcode barcode;

    interface Barcode {
        void press();

        void release(boolean off);

        int getParamInt(int groupNum, String settingsTitle);

        int setParamStr(int groupNum, String settingsTitle, String settingsValue);

        String getParamStr(int groupNum, String settingsTitle);
    }

    /* Shared helpers and settings */
    protected RegionConfig readerSettings;
    protected CommandSelector commandSelector;
    protected SledFlags sledFlags;
    protected ResponseParser responseParser;
    protected SelectParam selectParam;
    protected SBParser sbParser;
    protected ResultCodec resultCodec;
    protected ChipSession chipSession;
    protected PacketHeader packetHeader = new PacketHeader();
    protected TagAccessResult inventoryRound = new TagAccessResult();
    protected SelectionCriterias selection;
    protected SelectionCriterias selectionCriterias;
    protected SelectDefaults emptyCriteria = new SelectDefaults();

    /* Inventory and report modes */
    protected boolean allTags;
    protected boolean withTid;
    protected boolean withUser;
    protected boolean withReserved;
    protected boolean withEpc;
    protected boolean withBarcode;
    protected boolean includePhase;
    protected boolean includeFrequency;
    protected boolean suppressRssi;
    protected boolean hexEncoded;
    protected boolean locationMode;
    protected boolean indyMode;
    protected boolean accessCmdSkipTimer;
    /**
     * Trigger session the SLED's trigger notifications pass to; none is attached here.
     */
    protected TriggerSession session;

    interface TriggerSession {
        void press();

        void setPressed(boolean pressed);
    }

    protected abstract boolean resume(BCResumeListener resumeListener);

    protected abstract boolean suspend();

    protected abstract void setStatus(String status);

    protected abstract int sendData(byte[] data);

    protected abstract void updateState(int goal, int past);

    protected abstract int getState();

    protected abstract boolean isAvailable();

    protected abstract int rfUpdateFirmwareBegin(byte[] sendData);

    protected abstract int rfUpdateFirmware(byte[] sendData);

    protected abstract int rfUpdateFirmwareEnd(byte[] sendData);

    protected abstract int sdUpdateFirmwareBegin(byte[] sendData);

    protected abstract int sdUpdateFirmware(byte[] sendData);

    protected abstract int sdUpdateFirmwareEnd(byte[] sendData);

    protected abstract void sendMessage(int what, int arg1, int arg2, Object obj);

    protected abstract void sendObjectMessage(Object obj);

    protected abstract void notifyAccessListener();

    protected abstract void onAccessCmdFailed();

    protected abstract void onAccessCmdTimeout();

    protected abstract void setAccessCmdRunning(boolean z);

    protected abstract boolean isAccessCmdRunning();

    protected abstract void dispatchMessage(Message message);

    protected abstract void sendCommand(short s, long j);

    protected abstract void sendTextCommand(String str, String str2);

    protected abstract int toRfStateCode(int i);
}
