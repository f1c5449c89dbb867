/*
 * Drives an RFID/barcode SLED module through the platform "sled" system service by building and
 * parsing framed byte packets. Outgoing frames pass through transmitFrame, which wraps a type byte
 * and payload in an 'S' 'P' header with a two-byte length and a two-byte additive checksum.
 * Incoming frames are decoded by the static payload helpers, and handleReceived turns parser
 * results into status strings, handler messages and state-bit changes. Setup runs in a fixed
 * order: the constructor or reInit, then openSled, which starts the read thread. After that come
 * settings writes spaced 20 ms apart and finally closeSled; suspend and resume only tear down or
 * rebuild the chip session.
 */
package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.veldazo.sled.SledManager;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import android.util.Log;
import java.util.ArrayList;
import java.util.Random;
import java.io.File;

/**
 * Relies on ReaderBase for the shared fields used throughout: state, status, ready, available,
 * suspended, ackFrame, writeLock and stateLock.
 */
class SerProtocol extends ReaderBase {

    /**
     * Holds the protocol only through a WeakReference, so a pending message does not keep it
     * alive; messages that arrive after it has been collected are dropped.
     */
    public static class SerialHandler extends Handler {
        private final WeakReference<SerProtocol> protocolReference;

        public SerialHandler(final SerProtocol protocol) {
            this.protocolReference = new WeakReference<SerProtocol>(protocol);
        }

        @Override
        public void handleMessage(final Message message) {
            SerProtocol protocol = this.protocolReference.get();

            if (protocol != null) {
                protocol.processMessage(message);
            }
        }
    }

    /**
     * Static log tag; getSimpleName gives "SerProtocol", which labels the debug line analyzeSD
     * writes for each response.
     */
    static final String TAG = SerProtocol.class.getSimpleName();

    /**
     * Inventory text saved while state bit 1 is set; the next tag-access packet with data prefixes
     * it to its hex payload, sends the pair as message 18 and resets it to null.
     */
    private String pendingInventoryText;
    private IndySettingResponseThread indySettingResponseThread;
    private InventoryResponseThread inventoryResponseThread;
    private AccessCmdResponseThread accessCmdResponseThread;
    private AccessCmdTimeoutResponseThread accessCmdTimeoutThread;
    private SledManager sledManager;

    private int customBank;
    private int customLength;
    private int customOffset;
    private String responseText;

    /**
     * Text such as "902.500", built from the last carrier-info packet and appended as ":freq:" to
     * inventory reports when includeFrequency is set; it stays null until a carrier packet with at
     * least four digits arrives.
     */
    private String frequency = null;

    /**
     * Passed to AccessTracker in the constructor and in reInit, so that the tracker's messages
     * reach processMessage on this instance.
     */
    protected final SerialHandler serialHandler = new SerialHandler(this);

    private AccessTracker accessTracker;

    public SerProtocol(final Context context, final Handler handler) {
        Logger.log(3, true, TAG, "SerProtocol");

        this.state = 0;
        this.ready = false;

        this.readerSettings = new RegionConfig();
        this.commandSelector = new CommandSelector();
        this.sledFlags = new SledFlags();
        this.responseParser = new ResponseParser();
        this.selectParam = new SelectParam();
        this.sbParser = new SBParser();
        this.resultCodec = new ResultCodec();
        // state was set to 0 just above, and setStatus stores only when state is non-zero, so this
        // call leaves status as it was.
        this.setStatus("-1");

        this.context = context;
        this.handler = handler;

        this.accessTracker = new AccessTracker(this.context, this.serialHandler);
        this.accessTracker.start();

        this.suspended = false;
        // The first connection is made with a null listener; only resume attaches a
        // caller-supplied listener.
        this.chipSession = new ChipSession(this.context, this);
        this.chipSession.connect();
        this.chipSession.setListener(null);
    }

    /**
     * Returns false without writing anything when the module is unavailable or no response parser
     * exists. Otherwise the values read after reset() are written in this order: setting 33
     * (region, channel, absolute channel), then 19, 31 and 40, then 25 read back and rewritten,
     * and finally 27.
     */
    protected final boolean applyDefaultSettings() {
        Logger.log(3, true, TAG, "setSettingsDefault");

        if (!this.isAvailable()) {
            return false;
        }

        if (this.responseParser == null) {
            return false;
        }
        this.responseParser.reset();

        this.selectParam.setDefault();

        int regionCode = this.responseParser.getRegionCode();
        int channel = this.responseParser.getChannel();
        int absChanNum = this.responseParser.getAbsChanNum();
        this.indySetRegSetting(33, Integer.toString(regionCode),
                Integer.toString(channel), Integer.toString(absChanNum), "0");

        // Each settings write is followed by a 20 ms pause before the next one starts.
        PacketUtil.sleepMillis(20L);

        int lbtConfig = this.responseParser.getLbtConfig();
        this.indySetRegSetting(19, Integer.toString(lbtConfig),
                null, null, "0");

        PacketUtil.sleepMillis(20L);

        int qt = this.responseParser.getQt();
        this.indySetRegSetting(31, Integer.toString(qt),
                null, null, "0");

        PacketUtil.sleepMillis(20L);

        int dutyMaxTime = this.responseParser.getDutyMaxTime();
        this.indySetRegSetting(40, Integer.toString(dutyMaxTime),
                null, null, "0");

        PacketUtil.sleepMillis(20L);

        // Setting 25 is read from the module and written back unchanged, not taken from
        // responseParser.
        String freqHopping = this.getSetting(25);
        this.indySetSetting(25, freqHopping);

        PacketUtil.sleepMillis(20L);

        this.indySetRegSetting(27, "1", null, "0", "0");

        return true;
    }

    /**
     * Repeats the write sequence of applyDefaultSettings without resetting responseParser and
     * without the availability check, so it pushes whatever values the parser currently holds. It
     * also omits setting 27 and adds the selection step.
     */
    private void loadSettings() {
        Logger.log(3, true, TAG, "loadSettings");

        int regionCode = this.responseParser.getRegionCode();
        int channel = this.responseParser.getChannel();
        int absChanNum = this.responseParser.getAbsChanNum();
        this.indySetRegSetting(33, Integer.toString(regionCode),
                Integer.toString(channel), Integer.toString(absChanNum), "0");

        PacketUtil.sleepMillis(20L);

        int lbtConfig = this.responseParser.getLbtConfig();
        this.indySetRegSetting(19, Integer.toString(lbtConfig),
                null, null, "0");

        PacketUtil.sleepMillis(20L);

        int qt = this.responseParser.getQt();
        this.indySetRegSetting(31, Integer.toString(qt),
                null, null, "0");

        PacketUtil.sleepMillis(20L);

        int dutyMaxTime = this.responseParser.getDutyMaxTime();
        this.indySetRegSetting(40, Integer.toString(dutyMaxTime),
                null, null, "0");

        PacketUtil.sleepMillis(20L);

        String freqHopping = this.getSetting(25);
        this.indySetSetting(25, freqHopping);

        PacketUtil.sleepMillis(20L);

        /* Set Selection Param */
        if (this.selection != null &&
                this.selection.getCriteria() != null &&
                this.selection.getCriteria().size() > 0) {
            // Selection is re-sent only when at least one criterion exists; an empty or null
            // criteria list leaves the module's selection untouched.
            this.setSelection();
        }
    }

    /**
     * Returns false and marks the module unavailable when either argument is null. Helpers that
     * still exist are kept with their current contents, and only null ones are recreated.
     */
    protected final boolean reInit(final Context context, final Handler handler) {
        Logger.log(3, true, TAG, "reInit");

        if ((context == null) || (handler == null)) {
            Logger.log(0, true, TAG, "SLED Open Error");
            this.available = false;
            return false;
        }

        this.setStatus("-1");
        this.state = 0;
        this.ready = false;

        if (this.readerSettings == null)
            this.readerSettings = new RegionConfig();

        if (this.commandSelector == null)
            this.commandSelector = new CommandSelector();

        if (this.sledFlags == null)
            this.sledFlags = new SledFlags();

        if (this.responseParser == null)
            this.responseParser = new ResponseParser();

        if (this.selectParam == null)
            this.selectParam = new SelectParam();

        if (this.sbParser == null)
            this.sbParser = new SBParser();

        if (this.resultCodec == null)
            this.resultCodec = new ResultCodec();

        this.context = context;
        this.handler = handler;

        // An existing tracker is re-initialised with the new context rather than replaced, and
        // then started in either case.
        if (this.accessTracker == null)
            this.accessTracker = new AccessTracker(this.context, this.serialHandler);
        else
            this.accessTracker.init(this.context, this.serialHandler);
        this.accessTracker.start();

        // While suspended, the chip session is left down; resume is what rebuilds it.
        if (this.suspended == false) {
            if (this.chipSession == null)
                this.chipSession = new ChipSession(this.context, this);
            else
                this.chipSession.init(this.context, this);

            this.chipSession.connect();
            this.chipSession.setListener(null);
        }

        return true;
    }

    /*---------------------------------------------------------------------
     * Open SLED module
     *--------------------------------------------------------------------*/

    public final boolean openSled() {
        // Starts at -1 so that a missing service or manager counts as an open failure below.
        int retOpen = -1;

        try {
            // NoClassDefFoundError is caught because SledManager may not exist on the device's
            // platform, in which case opening fails with false.
            this.sledManager = (SledManager) this.context.getSystemService("sled");
        } catch (NoClassDefFoundError e) {
            Logger.log(0, true, TAG, "Can't find SLED class");
            return false;
        }

        if (this.sledManager != null) {
            retOpen = this.sledManager.BBSledOpen();
        }

        Logger.log(0, true, TAG, "openSled::ret = " + retOpen);

        if (retOpen == -1) {
            Logger.log(0, true, TAG, "SLED Open Error");
            this.available = false;
            return false;
        }

        this.available = true;

        /* Start Read Thread */
        this.startReadThread();

        PacketUtil.sleepMillis(100L);

        return true;
    }

    /*---------------------------------------------------------------------
     * Close SLED Module
     *--------------------------------------------------------------------*/
    public final boolean closeSled() {
        Logger.log(3, true, TAG, "closeSled");

        int retClose = -1;

        /* Stop Threads */
        this.stopIndySettingResponseThread();
        // All response threads are stopped before the read thread and before BBSledClose, so that
        // no thread is still waiting on the device when it closes.
        this.stopSdResponseThread();
        this.stopInventoryResponseThread();
        this.stopAccessCmdResponseThread();
        this.stopAccessCmdTimeoutResponseThread();

        this.stopReadThread();

        if (this.sledManager != null) {
            retClose = this.sledManager.BBSledClose();
        }

        /* Close Chip Session */
        if (this.chipSession != null) {
            this.chipSession.disconnect();
            this.chipSession.release();
            this.chipSession = null;
        }

        if (this.accessTracker != null)
            this.accessTracker.stop();

        // These flags are cleared even when the close call fails, so the instance reads as
        // unavailable afterwards regardless of the result.
        this.available = false;
        this.suspended = false;
        this.handler = null;

        // Returns false when there was no manager or BBSledClose returned -1, and in that case
        // sledManager is kept; it is cleared only on success.
        if (retClose == -1)
            return false;
        this.sledManager = null;

        return true;
    }

    @Override
    protected final boolean resume(final BCResumeListener resumeListener) {
        // Builds and connects a new session only when none exists, and returns true for that case.
        // If a session is already present it is left alone, suspended is still cleared, and false
        // is returned.
        if (this.chipSession == null) {
            this.chipSession = new ChipSession(this.context, this);
            this.chipSession.connect();
            this.chipSession.setListener(resumeListener);
            this.suspended = false;
            return true;
        }

        this.suspended = false;
        return false;
    }

    @Override
    protected final boolean suspend() {
        // Releases the session and returns true only if one existed. suspended is set in both
        // cases, which stops reInit from reconnecting.
        if (this.chipSession != null) {
            this.chipSession.disconnect();
            this.chipSession.release();
            this.chipSession = null;
            this.suspended = true;
            return true;
        }

        this.suspended = true;
        return false;
    }

    protected final boolean isAvailable() {
        if (!this.available)
            Logger.log(3, true, TAG, "Sled is not available");
        return this.available;
    }

    /*
     * Returns true when the frame differs from the expected 'S' 'P' type-3 frame with result 5.
     */
    private static boolean isConnected(final byte[] data) {
        Logger.log(3, true, TAG, "isConnected");

        // Indexes bytes 0 through 6, so the array must hold at least 7 bytes.
        if (data[0] != 83 || data[1] != 80 ||
                data[2] != 3 ||
                data[6] != 5) {
            return true;
        }
        return false;
    }

    @Override
    protected final void setStatus(final String status) {
        // Status writes are ignored while no state bit is set, so only an in-progress command
        // records a result.
        if (this.getState() != 0) {
            this.response = status;
        }
    }

    /**
     * Returns null for empty input or when the header length in bytes 3–4 differs from the array
     * length. Otherwise it returns byte 6 as an unsigned decimal string; for example, 0xFF formats
     * as "FF", which parses to "255".
     */
    private static String getResult(final byte[] data) {
        Logger.log(3, true, TAG, "getResult");

        if (data == null || data.length == 0) {
            return null;
        }

        try {
            int length = ((data[3] & 0xFF) * 256) + (data[4] & 0xFF);
            if (length != data.length) {
                return null;
            }

            String val = String.format("%02X", data[6]);
            return Long.toString(Long.parseLong(val, 16));
        } catch (NegativeArraySizeException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String getPayload(final byte[] data) {
        Logger.log(3, true, TAG, "getPayload");

        if (data == null || data.length == 0)
            return null;

        try {
            // The big-endian header length covers the whole frame. Payload starts at index 7 and
            // spans length − 9 bytes, which leaves 7 header bytes and 2 checksum bytes.
            int length = ((data[3] & 0xFF) * 256) + (data[4] & 0xFF);
            if (length > 9) {
                byte[] recvData = new byte[(length - 9)];

                System.arraycopy(data, 7, recvData, 0, (length - 2 - 7));
                String result = "";
                // Multi-byte payloads are read as one big-endian hex number; for example, bytes
                // 0x01 0x02 give "0102", which is "258". More than 16 hex digits, or a top bit set
                // in an 8-byte payload, makes parseLong throw, and null is returned.
                if (recvData.length > 1) {
                    StringBuilder sb = new StringBuilder();
                    for (int index = 0; index < recvData.length; index++) {
                        String val = String.format("%02X", recvData[index]);
                        sb.append(val);
                    }
                    Logger.log(3, true, TAG, "rtc data = " + sb.toString());
                    result = Long.toString(Long.parseLong(sb.toString(), 16));
                } else {
                    String val = String.format("%02X", recvData[0]);
                    result = Long.toString(Long.parseLong(val, 16));
                }
                return result;
            } else if (length == 9) {
                return getResult(data);
            } else if (length == 8) {
                return "0";
            }

        } catch (NegativeArraySizeException e) {
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static String getRtcPayload(final byte[] data) {
        Logger.log(3, true, TAG, "getRtcPayload");

        if (data == null || data.length == 0)
            return null;

        int length = ((data[3] & 0xFF) * 256) + (data[4] & 0xFF);
        // Takes the length from the header without the range checks used in getPayload, so the
        // frame must be longer than 9 bytes.
        byte[] recvData = new byte[(length - 9)];

        System.arraycopy(data, 7, recvData, 0, ((length - 2) - 7));
        String result = "";
        if (recvData.length > 1) {
            StringBuilder sb = new StringBuilder();
            // Bytes are walked from last to first, and each one becomes an 8-character binary
            // field. The space padding produced by %8S is replaced by zeros on the next line.
            for (int index = recvData.length - 1; index >= 0; index--) {
                String val = String.format("%02X", recvData[index]);
                int radixTemp = PacketUtil.parseRadix(val, 16);
                sb.append(String.format("%8S", Integer.toBinaryString(radixTemp)));
            }
            String bits = sb.toString().replaceAll(" ", "0");
            sb.delete(0, sb.length());

            // The 32 bits are split into 6 bits of years after 2000, 4 bits of month, 5 of day, 5
            // of hour, 6 of minute and 6 of second. Each field is zero-padded to form a 14-digit
            // year-month-day-hour-minute-second string; for example, a month of 3 becomes "03".
            int top = PacketUtil.parseRadix(bits.substring(0, 6), 2);
            sb.append(String.format("%4S", Integer.toString(top + 2000)));
            top = PacketUtil.parseRadix(bits.substring(6, 6 + 4), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = PacketUtil.parseRadix(bits.substring(10, 10 + 5), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = PacketUtil.parseRadix(bits.substring(15, 15 + 5), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = PacketUtil.parseRadix(bits.substring(20, 20 + 6), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = PacketUtil.parseRadix(bits.substring(26, 26 + 6), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            result = sb.toString().replaceAll(" ", "0");
        } else {
            // A single payload byte is returned as its plain decimal value instead of a timestamp.
            String val = String.format("%02X", recvData[0]);
            result = Long.toString(Long.parseLong(val, 16));
        }
        return result;
    }

    private static String getVersionPayload(final byte[] data) {
        Logger.log(3, true, TAG, "getVeriosnPayload");

        if (data == null || data.length == 0)
            return null;

        StringBuilder sb = new StringBuilder();

        int length = 0;
        try {
            length = ((data[3] & 0xFF) * 256) + (data[4] & 0xFF);
            // Longer frames are decoded as text, with each payload byte appended as one character.
            // Frames of 7 or 8 bytes give byte 6 in decimal, and any other length gives an empty
            // string. Null is returned only for null or empty input.
            if (length > 9) {

                byte[] recvData = new byte[(length - 9)];

                System.arraycopy(data, 7, recvData, 0, (length - 2 - 7));
                for (int index = 0; index < recvData.length; index++) {
                    String val = String.format("%02X", recvData[index]);
                    int radixTemp = PacketUtil.parseRadix(val, 16);
                    sb.append((char) radixTemp);
                }
            } else if (length > 6 && length < 9) {
                sb.append(Integer.toString(data[6] & 0xFF));
            }
        } catch (NegativeArraySizeException e) {
            sb = new StringBuilder();
        } catch (NumberFormatException e) {
            sb = new StringBuilder();
        }
        return sb.toString();
    }

    private static String getPresetPayload(final byte[] data) {
        Logger.log(3, true, TAG, "getPresetPayload");

        if (data == null || data.length == 0)
            return null;

        StringBuilder sb = new StringBuilder();

        int length = 0;
        try {
            length = ((data[3] & 0xFF) * 256) + (data[4] & 0xFF);
            // Longer frames are decoded as text, as in getVersionPayload. A 9-byte frame whose
            // result byte is 0xFF yields "NOT_SUPPORTED_API", and every other case yields an empty
            // string.
            if (length > 9) {

                byte[] recvData = new byte[(length - 9)];

                System.arraycopy(data, 7, recvData, 0, (length - 2 - 7));
                for (int index = 0; index < recvData.length; index++) {
                    String val = String.format("%02X", recvData[index]);
                    int radixTemp = PacketUtil.parseRadix(val, 16);
                    sb.append((char) radixTemp);
                }
            } else if (length == 9) {
                if ((data[6] & 0xFF) == 0xFF) {
                    sb.append("NOT_SUPPORTED_API");
                }
            }
        } catch (NegativeArraySizeException e) {
            sb = new StringBuilder();
        } catch (NumberFormatException e) {
            sb = new StringBuilder();
        }
        return sb.toString();
    }

    private static String toHexPayload(final byte[] data, final boolean includePC) {
        if (data.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        try {
            String val = String.format("%02X", (data[0] & 0xFF));
            // Expected size, in 16-bit words, is the top five bits of the first byte plus one; for
            // example, 0x30 gives 6 + 1 = 7 words, or 14 bytes. A mismatch is only logged and does
            // not stop the conversion.
            int length = (PacketUtil.parseRadix(val, 16) >> 3) + 1;
            if ((length * 2) != data.length)
                Logger.log(1, false, TAG, "If this value is PC + EPC, PC length Error");

            int position = 0;
            // With includePC, the first two bytes are skipped, so only the bytes after them are
            // hex-encoded.
            if (includePC)
                position = 2;

            for (int index = position; index < data.length; index++) {
                val = String.format("%02X", (data[index] & 0xFF));
                sb.append(val);
            }
        } catch (NegativeArraySizeException e) {
        } catch (NumberFormatException e) {
        }

        return sb.toString();
    }

    private static byte[] getCurrentTimeBytes() {
        Logger.log(3, true, TAG, "getCurrentTime");

        byte[] rtcByte = new byte[4];
        GregorianCalendar calendar = new GregorianCalendar();

        String sec = Integer.toBinaryString(calendar.get(Calendar.SECOND));
        String min = Integer.toBinaryString(calendar.get(Calendar.MINUTE));
        String hour = Integer.toBinaryString(calendar.get(Calendar.HOUR_OF_DAY));
        String day = Integer.toBinaryString(calendar.get(Calendar.DAY_OF_MONTH));
        String mon = Integer.toBinaryString(calendar.get(Calendar.MONTH) + 1);
        String year = Integer.toBinaryString(calendar.get(Calendar.YEAR) - 2000);

        Logger.log(3, true, TAG, "sec = " + sec + " min = " + min + " hour = " + hour + " day = " + day + " mon = " + mon + " year = " + year);

        // Packs the current local time into 32 bits using the same field widths that getRtcPayload
        // reads: 6+4+5+5+6+6. The year field fits only years 2000 through 2063.
        String bit = String.format("%6S", year) + String.format("%4S", mon) + String.format("%5S", day);
        bit = bit + String.format("%5S", hour) + String.format("%6S", min) + String.format("%6S", sec);
        String timeBits = bit.replaceAll(" ", "0");

        Logger.log(3, true, TAG, "time string = " + timeBits);

        // Splits the 32-character bit string into four bytes, most significant first.
        for (int index = 0; index < 4; index++) {
            long intValue = Long.parseLong(timeBits.substring(index * 8, (index + 1) * 8), 2);
            rtcByte[index] = PacketUtil.intToByte((int) intValue);
            Logger.log(3, true, TAG, String.format("%02X", rtcByte[index]));
        }

        return rtcByte;
    }

    /*
     * Resends the stored ACK frame.
     */
    protected final int writeLatestAck() {
        Logger.log(3, true, TAG, "writeLatestAck");

        return this.transmitFrame(this.ackFrame);
    }

    /**
     * ackFrame is updated first (1 for ACK, 2 for NACK), so that writeLatestAck later resends the
     * most recent answer. It is followed by a type-0 frame with the two-byte payload 32 and then 1
     * or 2.
     */
    protected final int writeAck(final boolean ack) {
        if (ack) {
            this.ackFrame[2] = 1;
        } else {
            this.ackFrame[2] = 2;
        }

        byte[] data = new byte[3];
        data[0] = 0;
        data[1] = 32;
        if (ack) {
            data[2] = 1;
        } else {
            data[2] = 2;
            Logger.log(3, true, TAG, "NACK");
        }

        return this.transmitFrame(data);
    }

    /*
     * Sends the data as a frame of type 0.
     */
    @Override
    protected final int sendData(final byte[] data) {
        // Returns -1 when unavailable and -2 for null or empty data; otherwise it returns the
        // result of transmitFrame.
        if (!this.isAvailable())
            return -1;

        /* Send Data */
        if (data != null && data.length > 0) {
            byte[] sendData = new byte[data.length + 1];
            sendData[0] = 0;
            System.arraycopy(data, 0, sendData, 1, data.length);
            return this.transmitFrame(sendData);
        }
        return -2;
    }

    /**
     * Sends a type-0 frame whose payload is the single byte b.
     */
    private int writeByte(final byte b) {
        if (!this.isAvailable())
            return -1;

        byte[] data = new byte[2];
        data[0] = 0;
        data[1] = b;

        return this.transmitFrame(data);
    }

    /**
     * Same as sendData, except that the frame type byte is 1 instead of 0.
     */
    private int writeFlagged(final byte[] data) {
        if (!this.isAvailable())
            return -1;

        /* Send Data */
        if (data != null && data.length > 0) {
            byte[] sendData = new byte[data.length + 1];
            sendData[0] = 1;
            System.arraycopy(data, 0, sendData, 1, data.length);
            return this.transmitFrame(sendData);
        }

        return -2;
    }

    private int writeSbCommand(final byte command) {
        if (!this.isAvailable()) {
            return -1;
        }

        // The first byte of the encoded array becomes the frame type in transmitFrame, so encode
        // must return at least one byte.
        return this.transmitFrame(this.resultCodec.encode(command));
    }

    /**
     * data[0] is the frame type and the remaining bytes are the payload, so data must be
     * non-empty. The total length must fit in the two header bytes, so frames can be at most 65535
     * bytes.
     */
    private int transmitFrame(final byte[] data) {
        /* Create packet */
        int length = data.length + 6;
        byte[] raw = new byte[length];
        raw[0] = 83;
        raw[1] = 80;
        raw[2] = data[0];
        raw[3] = (byte) ((length >> 8) & 0xFF);
        raw[4] = (byte) (length & 0xFF);
        System.arraycopy(data, 1, raw, 5, data.length - 1);

        /* Calculate Checksum */
        int checksum = 0;
        // The checksum covers every byte before the last two. For example, the ACK frame 83 80 0 0
        // 9 32 1 sums to 205, and the checksum bytes are 0x00 0xCD; bits above 16 are dropped.
        int calcLen = data.length - 1 + 5;

        for (int index = 0; index < calcLen; index++) {
            checksum = checksum + (raw[index] & 0xff);
        }

        raw[calcLen] = (byte) ((checksum >> 8) & 0xFF);
        raw[calcLen + 1] = (byte) (checksum & 0xFF);

        /* Write Data, retrying up to 10 times */
        if (raw.length > 0) {
            try {
                // writeLock serialises writers. BBSledWrite is attempted up to 10 times until it
                // returns a positive count, and the last result is returned even if every attempt
                // failed.
                synchronized (writeLock) {
                    int retWrite = -1;
                    for (int index = 0; index < 10; index++) {
                        retWrite = this.sledManager.BBSledWrite(raw);
                        if (retWrite > 0)
                            break;
                    }
                    PacketUtil.printWriteBytes(raw, raw.length);
                    return retWrite;
                }
            } catch (NullPointerException e) {
            }
        }
        return -1;
    }

    /*
     * SLED로부터 읽은 데이타를 byte array에 복사하고, 읽은 데이타의 byte 길이를 반환한다.
     */
    public final int readData(final byte[] output) {
        // Returns -1 when unavailable or when the manager is null, 0 when nothing was read, and
        // otherwise the byte count. The output array must be at least as long as the data read.
        if (!this.isAvailable())
            return -1;

        /* Read data from SLED */
        try {
            byte[] rData = this.sledManager.BBSledRead();

            if (rData != null && rData.length > 0) {
                System.arraycopy(rData, 0, output, 0, rData.length);
                return rData.length;
            }
            return 0;
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Wakes up the SLED module; on failure the SLED service is looked up again.
     */
    public final int wakeup() {
        if (!this.isAvailable())
            return -1;

        int retWake = -1;
        try {
            retWake = this.sledManager.BBSledWakeup();
            // The failing code is still returned; the newly looked-up manager is used only from
            // the next call onward.
            if (retWake < 0) {
                try {
                    this.sledManager = (SledManager) this.context.getSystemService("sled");
                } catch (NoClassDefFoundError e) {
                    Logger.log(0, true, TAG, "Can't find SLED class");
                }
            }
            return retWake;
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /* State Management */
    @Override
    protected final void updateState(final int goal, final int past) {
        // State is a bit mask. The goal bits are set first and the past bits cleared second, so a
        // bit present in both ends up cleared. For example, state 0b0101 with goal 0b0010 and past
        // 0b0001 becomes 0b0110, and zero or negative arguments are ignored.
        Logger.log(3, true, TAG, "SetState " + commandName(past) + " -> " + commandName(goal));

        synchronized (this.stateLock) {
            if (goal > 0)
                this.state = goal | this.state;
            if (past > 0)
                this.state = this.state & ~past;
        }

        Logger.log(3, true, TAG, "SetState = " + this.state);
    }

    @Override
    protected final int getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }

    protected final boolean isReady() {
        return this.ready;
    }

    protected final int handleReceived(final byte[] input) {
        // Takes effect only if a state bit is set, as setStatus requires.
        this.setStatus("-1");
        this.sbParser.parseBarcodeData(input);
        int retBs = this.sbParser.getResult();

        /* Parse Data */
        if (retBs == 0) {
            int status = this.sbParser.getStatus();
            // Frames with status bit 0 set are ignored entirely, leaving both status and state as
            // they were.
            if ((status & 0x01) == 0x01) {
                return 0;
            }

            int type = this.sbParser.getType();
            // Barcode frames (type 5) are posted to the handler with argument 0 and return before
            // any state change; types 7, 11 and 6 also return without touching state.
            if (type == 5) {
                this.sendMessage(4, 88, 0, this.sbParser.getBarcodeData());
                return 0;
            } else if (type == 7) {
                return 0;
            } else if (type == 11) {
                return 0;
            } else if (type == 6) {
                return 0;
            } else if (type == 3) {
                this.setStatus(Integer.toString(retBs));
            } else if (type == 4) {
                this.sbParser.getReasonOfNak();
                this.setStatus(Integer.toString(retBs));
            } else if (type == 12) {
                // Type 12 posts a message with argument -32 and no data before recording the
                // status.
                this.sendMessage(4, 88, -32, null);
                this.setStatus(Integer.toString(retBs));
            } else if (type == 9) {
                this.setStatus(this.sbParser.getRevision());
            } else if (type == 2) {
                this.setStatus(Integer.toString(retBs));
                this.sbParser.getSupportedBaudrate();
                this.sbParser.getSupportedParity();
                this.sbParser.getSupportedOption();
                this.sbParser.getSupportedCmds();
            } else if (type == 8) {
                // A request parameter of 0 resets regionConfig first. The status then records the
                // parameter's data rather than the parse result.
                if (this.sbParser.getRequestParam() == 0) {
                    this.readerSettings.reset();
                }
                this.setStatus(Integer.toString(this.sbParser.getRequestParamData()));
            } else {
                this.setStatus(Integer.toString(retBs));
            }

            int sbStatus = this.sbParser.getStatus();
            // Unless the low two status bits equal 2, every set state bit is cleared by passing
            // the whole current state as past. This is also what happens on a parse failure, and
            // in all cases the method returns 0.
            if ((sbStatus & 0x03) != 2)
                this.updateState(0, this.getState());
        } else {
            this.updateState(0, this.getState());
        }
        return 0;
    }

    /*
     * Turns device responses into status strings, choosing the handling by the state inherited from
     * ReaderBase. analyzeSD reads that state and first resets the status to "-1". It then requires
     * at least six bytes and a byte 5 that isValidCommand accepts for the state, and stores a string
     * taken from the response. Most states also ask isConnected and store "-5" when it is false.
     * Accepted responses end with updateState(0, getState()); rejected ones return early and keep the
     * "-1" status. The method returns 0 on every path, so callers learn the outcome from the status or
     * state, not from the return value.
     */

    /**
     * Created during field initialization, after ReaderBase's constructor has finished, and
     * given this instance; being final, the same handler stays attached for the object's whole
     * life.
     */

    // Handles an SD response: the current state selects how the received bytes are checked
    // and turned into a status string. Short or mismatching responses leave the state unchanged.
    protected final int analyzeSD(final byte[] data) {
        // The local copy is what every isValidCommand call receives, while the closing updateState
        // calls getState again rather than using this value.
        int state = getState();
        // Set before any check, so a response rejected by the length or byte-5 test leaves "-1" as
        // the status a caller reads.
        setStatus("-1");
        Log2.log(Log.DEBUG, true, TAG, "analyzeSD::state = " + state);
        // Every case tests the length before reading data[5]: a 5-byte response returns 0 without
        // touching index 5, so no ArrayIndexOutOfBoundsException occurs. Where nothing runs before
        // the length test, a null array throws NullPointerException at data.length.
        switch (state) {
            // This state, like 66128, 66144 and 66448, skips isConnected and stores getResult's
            // string directly, so a disconnected reply is not reported as "-5".
            case 66112:
                if (data.length < 6) return 0;
                // A false result returns before setStatus and before updateState, so the status
                // stays "-1" and the state is not advanced by this response.
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            case 66128:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            case 66144:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            // 65552 and 65568 store the fixed string "0" once the two checks pass; nothing past
            // byte 5 is read and isConnected is not consulted.
            case 65552:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus("0");
                break;
            case 66640: {
                // Sent before the length and command checks, so the message goes out even when
                // this response is then rejected and the status stays "-1".
                sendMessage(4, 0x5A, 0, null);
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            }
            case 65568:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus("0");
                break;
            // 65584, 66064 and 66944 store getPayload's string without an isConnected check,
            // unlike the other getPayload states further down.
            case 65584:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getPayload(data));
                break;
            case 66448:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getResult(data));
                break;
            case 66064:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getPayload(data));
                break;
            case 66944:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                setStatus(getPayload(data));
                break;
            // From this case on, each listed state also calls isConnected; a false result stores
            // "-5" instead of the payload, yet the command check has already passed, so
            // updateState still runs afterwards.
            case 66080:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    // 66080, 65616, 66400 and 66560 are the states that read the reply with
                    // getVersionPayload.
                    setStatus(getVersionPayload(data));
                } else {
                    // Integer.toString(-5) yields the string "-5", the same value every
                    // connected-check branch stores on failure.
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65616:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getVersionPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // 66832, 66864, 66896 and 66928 use getPresetPayload; their neighbours 66816, 66848,
            // 66880 and 66912 use plain getPayload instead.
            case 66832:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66864:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66896:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66928:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPresetPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66400:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getVersionPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66560:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getVersionPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // The getPayload states from here to 66048 share identical handling with the default
            // branch, so removing one of these cases would not change its behaviour.
            case 66704:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66672:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65632:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65648:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65664:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66576:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66592: {
                // Prints the raw bytes before the length check, so short and mismatching replies
                // are dumped too; this is the only state that prints the response.
                PacketUtil.printBytes(data, data.length);
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65680:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66384:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66048:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // These "0" states (65792, 65808, 65824, 65888, 66336, 65872, 66352, 65840) report
            // success without reading a payload, but still store "-5" when isConnected is false.
            case 65792:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65808: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // 66688 and 66656 take the same getPayload path as the generic states; the braces add
            // no separate scope that is used.
            case 66688: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 66656: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65824: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65888: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // Here isConnected guards getPayload, so for these states a disconnected reply reads
            // as "-5" rather than as payload text.
            case 66816:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66848:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66880:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66912:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66336:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // 65904, 65920, 66368 and 65936 follow the generic getPayload handling as well.
            case 65904:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65920:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66368:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65936:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 65872: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 66352: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            case 65840: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus("0");
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // The only state that reads its reply with getRtcPayload.
            case 65856: {
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getRtcPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            }
            // 66160, 66176, 66192, 66304 and 66320 use getResult like the first group, but these
            // check isConnected first, so a disconnected reply stores "-5" here where the first
            // group would store the result.
            case 66160:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66176:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66192:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66304:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            case 66320:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getResult(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
            // Any state not listed gets the generic handling: length and byte-5 checks, then
            // getPayload or "-5". A new state needing another extractor, or no isConnected check,
            // must therefore be given its own case.
            default:
                if (data.length < 6) return 0;
                if (!isValidCommand(state, data[5])) return 0;
                if (isConnected(data)) {
                    setStatus(getPayload(data));
                } else {
                    setStatus(Integer.toString(-5));
                }
                break;
        }
        // Reached only through a break, that is after the response passed both checks. It receives
        // 0 and the state as read now, which can differ from the local copy if any call in the
        // chosen branch changed it.
        updateState(0, getState());
        // The same 0 is returned for accepted and rejected responses, so callers must check the
        // status ("-1" for rejected, "-5" for not connected, otherwise the stored string) to tell
        // them apart.
        return 0;
    }

    /*
     * Parses each reply packet from the serial reader according to the state that getState() reports
     * when it arrives. States 512, 2048, 4096, 8192, 16384 and 32768 expect fixed-layout replies:
     * analyzeResponse pulls values from fixed offsets, caches some in readerSettings, publishes a
     * result through setStatus and passes that state to updateState(0, ...). Every other state goes
     * through processCmdPackets, which reads a packet type and handles inventory, tag-access and
     * carrier packets. It returns the type, and analyzeResponse uses it to schedule SerialHandler
     * messages, retry access commands or report results through sendMessage. The two methods share
     * packetHeader, inventoryRound, pendingInventoryText and frequency, so a carrier packet affects later
     * inventory text and an inventory packet can feed a later tag-access result.
     */

    /**
     * Background reader created by startReadThread; it stays non-null until stopReadThread cancels
     * it, joins it and clears its collections.
     */
    private InventoryControl inventoryControl;
    /**
     * Checked at COMMAND_BEGIN so that any running access-command thread is stopped before a new
     * timeout thread is started.
     */

    /**
     * Receives delayed message codes (0x05, 0x20, and 6 or 22 to 27 for access retries) that
     * analyzeResponse schedules after a command ends.
     */

    /**
     * Returns the packet type from processCmdPackets for every state except the six fixed-layout
     * states, which return 0; whatever branch runs, the matching updateState call happens even
     * when the packet is too short to parse.
     */
    protected final int analyzeResponse(byte[] pkt) {
        int state = getState();
        // Sets a default first, so any path that doesn't call setStatus again (short packet,
        // unmatched address, unexpected result byte) leaves "-1" as the reported status.
        setStatus("-1");

        Log2.log(3, true, TAG, "analyze state = " + state);
        PacketUtil.printBytes(pkt, pkt.length);

        // Only the 2053 to 2060 address branch uses this index, to hex-encode the packet from byte
        // 4 to its end.
        int hexIndex = 4;
        // Reported as the tag error when the tag-access packet gave a tag error code of zero.
        int defaultError = -1;

        if (state == 512) {
            if (pkt.length >= 8) {
                // Register replies carry the address as a short at offset 3 and the value as an
                // int at offset 7; the third field is unused here and set to 0.
                packetHeader.setResponse(PacketUtil.readShort(pkt, 3), PacketUtil.readInt(pkt, 7), 0);
                if (packetHeader.getAddress() == 1798) {
                    int value = PacketUtil.readInt(pkt, 7);
                    // A value of -1 is taken as "nothing new", so the cached setting is kept and
                    // reported instead; the same pattern repeats for the registers below.
                    if (value != -1) {
                        readerSettings.setReg0706Value(value);
                    }
                    // Reported with integer division by 10, so a cached 305 is published as "30".
                    setStatus(Integer.toString(readerSettings.getReg0706Value() / 10));
                } else if (packetHeader.getAddress() == 3097) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        // The raw int is turned into hex text and passed to
                        // PacketUtil.convertHexString; the converted result, not the raw value, is
                        // stored and reported.
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.parseRadix(hex, 16);
                        Log2.log(3, true, TAG, "DYN RF MODE = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynRfMode(converted);
                    }
                    Log2.log(3, true, TAG, "DYN RF MODE = " + readerSettings.getDynRfMode());
                    setStatus(Integer.toString(readerSettings.getDynRfMode()));
                } else if (packetHeader.getAddress() == 3098) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.parseRadix(hex, 16);
                        Log2.log(3, true, TAG, "DYN START Q = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynStartQ(converted);
                    }
                    Log2.log(3, true, TAG, "DYN START Q = " + readerSettings.getDynStartQ());
                    setStatus(Integer.toString(readerSettings.getDynStartQ()));
                } else if (packetHeader.getAddress() == 3099) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.parseRadix(hex, 16);
                        Log2.log(3, true, TAG, "DYN MODE SQEUENCE = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynModeSequence(converted);
                    }
                    Log2.log(3, true, TAG, "DYN MODE SQEUENCE = " + readerSettings.getDynModeSequence());
                    setStatus(Integer.toString(readerSettings.getDynModeSequence()));
                } else if (packetHeader.getAddress() == 3100) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        String hex = Integer.toHexString(value);
                        int converted = PacketUtil.parseRadix(hex, 16);
                        Log2.log(3, true, TAG, "DYN MIN_MAX_Q_PER_MODE = (int)" + value + " ,x = 0x" + hex + " ,r = " + converted);
                        readerSettings.setDynMinMaxQPerMode(converted);
                    }
                    Log2.log(3, true, TAG, "DYN MIN_MAX_Q_PER_MODE = " + readerSettings.getDynMinMaxQPerMode());
                    setStatus(Integer.toString(readerSettings.getDynMinMaxQPerMode()));
                } else if (packetHeader.getAddress() == 513) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setCarrierValue(value);
                    }
                    Log2.log(3, true, TAG, "carier v = " + value);
                    setStatus(Integer.toString(readerSettings.getCarrierValue()));
                } else if (packetHeader.getAddress() == 3075) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        // low 16 bits * 6 / high 16 bits, written without the decimal point
                        String ratio = Double.toString((0xffff & value) * 6.0 / (value >> 16)).replaceAll("\\.", "");
                        // Example: value 0x00020003 gives low half 3 and high half 2, so 3 * 6.0 /
                        // 2 = 9.0, stored as "90".
                        readerSettings.setRatio(ratio);
                    }
                    setStatus(readerSettings.getRatio());
                } else if (packetHeader.getAddress() == 3074) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setRegC02Value(value);
                    }
                    setStatus(Integer.toString(readerSettings.getRegC02Value()));
                } else if (packetHeader.getAddress() == 2321) {
                    // Addresses 2321 to 2324 (0x0911 to 0x0914) are only logged and dumped, so
                    // status stays "-1".
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0911 = " + value);
                    PacketUtil.printBytes(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2322) {
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0912 = " + value);
                    PacketUtil.printBytes(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2323) {
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0913 = " + value);
                    PacketUtil.printBytes(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2324) {
                    int value = PacketUtil.readInt(pkt, 7);
                    Log2.log(3, true, TAG, "# 0x0914 = " + value);
                    PacketUtil.printBytes(pkt, pkt.length);
                } else if (packetHeader.getAddress() == 2309) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setReg0905Value(value);
                    }
                    setStatus(Integer.toString(readerSettings.getReg0905Value()));
                } else if (packetHeader.getAddress() == 2307) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        // three 4-bit fields packed into one register
                        readerSettings.setReg0903Low(value & 0xf);
                        // Example: 0x321 gives Low 1, Mid 2 and High 3.
                        readerSettings.setReg0903Mid(value >> 4 & 0xf);
                        readerSettings.setReg0903High(value >> 8 & 0xf);
                    }
                    // The command that asked for this register decides which nibble is reported:
                    // 33 gives Low, 26 High and 28 Mid; any other command leaves "-1".
                    if (packetHeader.getCommand() == 33) {
                        setStatus(Integer.toString(readerSettings.getReg0903Low()));
                    } else if (packetHeader.getCommand() == 26) {
                        setStatus(Integer.toString(readerSettings.getReg0903High()));
                    } else if (packetHeader.getCommand() == 28) {
                        setStatus(Integer.toString(readerSettings.getReg0903Mid()));
                    }
                } else if (packetHeader.getAddress() == 1797) {
                    int value = PacketUtil.readInt(pkt, 7);
                    if (value != -1) {
                        readerSettings.setReg0705Value(value);
                    }
                    setStatus(Integer.toString(readerSettings.getReg0705Value()));
                } else if (packetHeader.getAddress() == 0) {
                    // version text built from bytes 7 down to 4, middle parts padded to two digits
                    String major = Integer.toString(PacketUtil.parseRadix(Byte.toString(pkt[7]), 10));
                    // A one-character part gets a leading "0", so the two middle parts are always
                    // two characters wide before the last byte's text is appended.
                    String minorText = Byte.toString(pkt[6]);
                    String version;
                    if (minorText.length() < 2) {
                        version = major + "0" + minorText;
                    } else {
                        version = major + Integer.toString(PacketUtil.parseDecimal(minorText), 10);
                    }
                    String patchText = Byte.toString(pkt[5]);
                    setStatus((patchText.length() < 2 ? version + "0" + patchText
                            : version + Integer.toString(PacketUtil.parseDecimal(patchText), 10))
                            + Integer.toString(PacketUtil.parseRadix(Byte.toString(pkt[4]), 10)));
                } else if (packetHeader.getAddress() == 2919) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7)));
                } else if (packetHeader.getAddress() == 2920) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7)));
                } else if (packetHeader.getAddress() == 2927) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7)));
                } else if (packetHeader.getAddress() == 64959) {
                    // Here the value is re-read as a short: 64959 reports "0" and 64958 reports
                    // "-1"; any other value also leaves "-1".
                    packetHeader.setValue(PacketUtil.readShort(pkt, 7));
                    if (packetHeader.getValue() == 64959) {
                        setStatus(Integer.toString(0));
                    } else if (packetHeader.getValue() == 64958) {
                        setStatus(Integer.toString(-1));
                    }
                } else if (packetHeader.getAddress() == 2049) {
                    // Masking with ~0 (all bits set) leaves the int unchanged, so the status is
                    // its plain decimal text.
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() == 2050) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() == 2051) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() == 2052) {
                    setStatus(Integer.toString(PacketUtil.readInt(pkt, 7) & ~0));
                } else if (packetHeader.getAddress() != 2053 && packetHeader.getAddress() != 2054
                        && packetHeader.getAddress() != 2055 && packetHeader.getAddress() != 2056
                        && packetHeader.getAddress() != 2057 && packetHeader.getAddress() != 2058
                        && packetHeader.getAddress() != 2059 && packetHeader.getAddress() != 2060) {
                    packetHeader.getAddress();
                } else {
                    StringBuilder builder = new StringBuilder();
                    for (; hexIndex < pkt.length; hexIndex++) {
                        // Each byte becomes two uppercase hex digits, so bytes 0x0A, 0xFF give
                        // "0AFF".
                        builder.append(String.format("%02X", pkt[hexIndex] & 0xff));
                    }
                    setStatus(builder.toString());
                }
            }
            updateState(0, 512);
        } else if (state == 2048) {
            if (pkt.length >= 48) {
                // These replies use a wider layout: address at offset 27, value at 31 and a third
                // field at 47, so at least 48 bytes are needed.
                packetHeader.setResponse(PacketUtil.readInt(pkt, 27), PacketUtil.readInt(pkt, 31), PacketUtil.readInt(pkt, 47));
                if (packetHeader.getAddress() == 0xac) {
                    readerSettings.setRegion(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getRegion()));
                } else if (packetHeader.getAddress() == 0x8c) {
                    // Only the bits above the low byte are kept: a value of 0x1234 is stored as
                    // 0x12 (18).
                    readerSettings.setReg8CValue(packetHeader.getValue() >> 8);
                    setStatus(Integer.toString(readerSettings.getReg8CValue()));
                } else if (packetHeader.getAddress() == 0xa4) {
                    readerSettings.setRegA4Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getRegA4Value()));
                } else if (packetHeader.getAddress() == 0xa6) {
                    readerSettings.setRegA6Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getRegA6Value() / 10));
                } else if (packetHeader.getAddress() == 0x3c3) {
                    readerSettings.setReg3C3Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getReg3C3Value()));
                } else if (packetHeader.getAddress() == 0x37) {
                    readerSettings.setReg37Value(packetHeader.getValue());
                    setStatus(Integer.toString(readerSettings.getReg37Value()));
                }
            }
            updateState(0, 2048);
        } else if (state == 4096) {
            if (pkt.length >= 32) {
                // Any reply of at least 32 bytes counts as success here; the int at offset 31 is
                // stored but not checked.
                packetHeader.setResult(PacketUtil.readInt(pkt, 31));
                setStatus(Integer.toString(0));
            }
            updateState(0, 4096);
        } else if (state == 8192) {
            if (pkt.length >= 64) {
                // Byte 60 is a signed byte; only a value of 14 reports success.
                packetHeader.setResult(pkt[60]);
                if (packetHeader.getResult() == 14) {
                    setStatus(Integer.toString(0));
                }
            }
            updateState(0, 8192);
        } else if (state == 16384) {
            if (pkt.length >= 16) {
                // Byte 12 must be exactly 0 for success.
                packetHeader.setResult(pkt[12]);
                if (packetHeader.getResult() == 0) {
                    setStatus(Integer.toString(0));
                }
            }
            updateState(0, 16384);
        } else {
            // State 32768 skips packet-type parsing and goes to the byte-12 check at the end; all
            // other states are handled by processCmdPackets.
            if (state != 32768) {
                int packetType = processCmdPackets(pkt);
                // Type 1 is COMMAND_END. Bit 2 of the state is checked before bit 1, so when both
                // are set only message 0x05 is scheduled, after the configured command delay.
                if (packetType == 1) {
                    if ((state & 2) > 0) {
                        serialHandler.sendEmptyMessageDelayed(0x05, readerSettings.getCommandDelay());
                    } else if ((state & 1) > 0) {
                        serialHandler.sendEmptyMessageDelayed(0x20, readerSettings.getCommandDelay());
                    } else {
                        // Only the mapped commands 51, 52 and 7 to 16 go on to retry or result
                        // reporting; any other command just ends the state and returns.
                        int command = mapRfCommand(packetHeader.getCommand());
                        if (command != 51 && command != 52) {
                            switch (command) {
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                break;
                            default:
                                updateState(0, getState());
                                return packetType;
                            }
                        }

                        if (inventoryRound.needsRetry()) {
                            // Once the retry count from settings is reached, the state ends and
                            // the command is reported with code -32 and no data.
                            if (inventoryRound.isRetryLimitReached(readerSettings.getAccessRetryCount())) {
                                updateState(0, getState());

                                sendMessage(0, command, -32, null);
                                return packetType;
                            }

                            // The exact state picks the handler message that repeats the access
                            // command after the retry delay (4 to 6, 8 to 22, 16 to 23, 32 to 24,
                            // 64 to 25, 256 to 26, 128 to 27); any other state ends instead of
                            // retrying.
                            if (state == 4) {
                                serialHandler.sendEmptyMessageDelayed(6, readerSettings.getAccessRetryDelay());
                            } else if (state == 8) {
                                serialHandler.sendEmptyMessageDelayed(22, readerSettings.getAccessRetryDelay());
                            } else if (state == 16) {
                                serialHandler.sendEmptyMessageDelayed(23, readerSettings.getAccessRetryDelay());
                            } else if (state == 32) {
                                serialHandler.sendEmptyMessageDelayed(24, readerSettings.getAccessRetryDelay());
                            } else if (state == 64) {
                                serialHandler.sendEmptyMessageDelayed(25, readerSettings.getAccessRetryDelay());
                            } else if (state == 256) {
                                serialHandler.sendEmptyMessageDelayed(26, readerSettings.getAccessRetryDelay());
                            } else if (state == 128) {
                                serialHandler.sendEmptyMessageDelayed(27, readerSettings.getAccessRetryDelay());
                            } else {
                                updateState(0, getState());
                            }
                        } else {
                            updateState(0, getState());

                            // Any counted success reports code 0; only states 4, 0x400000 and
                            // 0x800000 attach the tag data saved by the tag-access packet.
                            if (inventoryRound.getSuccessCount() > 0) {
                                if (state != 4 && state != 0x400000 && state != 0x800000)
                                    sendMessage(0, command, 0, null);
                                else
                                    sendMessage(0, command, 0, inventoryRound.getTagData());
                            } else if (inventoryRound.getTagErrorCount() > 0) {
                                // With no success but tag errors, the tag error code is reported,
                                // or -1 when that code is zero.
                                sendMessage(0, command, inventoryRound.getTagErrorCode() != 0
                                        ? inventoryRound.getTagErrorCode() : defaultError, null);
                            } else {
                                // With neither successes nor tag errors, the access error code is
                                // reported, or -32 when it is zero.
                                sendMessage(0, command, inventoryRound.getAccessErrorCode() == 0
                                        ? -32 : inventoryRound.getAccessErrorCode(), null);
                            }
                        }
                    }
                } else if (packetType == 0xff0) {
                    Log2.log(3, false, "PCP", "AnalyzerRF::RF_PACKET_TYPE_18K6C_INVENTORY_START");
                    // The start packet is acted on only while state bit 2 is clear and
                    // isAvailable() holds; otherwise it is just logged.
                    if ((state & 2) == 0) {
                        Log2.log(3, true, TAG, "indyInventory");
                        if (isAvailable()) {
                            updateState(0, getState());
                            sendData(new byte[] { 33, 1 });
                            inventoryControl.clearCollections();
                            updateState(2, 0);

                            // packetHeader and inventoryRound are reset before the register write,
                            // so the later COMMAND_END handling reads command 0x12 and counters
                            // from this run only.
                            packetHeader.clear();
                            packetHeader.setCommand(0x12);

                            inventoryRound.reset();

                            writeRegister(0xf000, 0xf);
                        }
                    }
                } else if (packetType == 0xff1) {
                    Log2.log(3, false, "PCP", "AnalyzerRF::RF_PACKET_TYPE_STOP_OPERATION");
                    // A stop packet calls stop() directly, whatever the current state.
                    stop();
                } else if (packetType == 0xfcbf) {
                    Log2.log(3, false, "PCP", "AnalyzerRF::RF_PACKET_TYPE_ABORT_OPERATION");
                    setStatus("0");
                    updateState(0, 2);
                } else if (packetType == -3 && getState() != 2) {
                    updateState(0, getState());
                }
                return packetType;
            }

            if (pkt.length >= 16) {
                packetHeader.setResult(pkt[12]);

                // For state 32768, a byte-12 result of 9 or 10 counts as success.
                if ((packetHeader.getResult() == 10) || (packetHeader.getResult() == 9)) {
                    setStatus(Integer.toString(0));
                }
            }
            updateState(0, 32768);
        }

        return 0;
    }

    /**
     * Reads the flags from byte 1, the type as a short at offset 3 and the length as a short at
     * offset 5, then handles the packet by type. It returns the type for every known type, -1 for
     * an inventory packet with flag bit 0 set, and -3 for an unknown type.
     */
    private int processCmdPackets(byte[] pkt) {
        Log2.log(3, true, TAG, "processCmdPackets");

        byte flags = pkt[1];
        int type = PacketUtil.readShort(pkt, 3);
        int len = PacketUtil.readShort(pkt, 5);

        Log2.log(3, false, "PCP", "processCmdPackets::impinJ pkt::flags = " + flags + " ,type = " + type + " ,len = " + len);

        switch (type) {
        case 0x0E:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_COMMAND_ACTIVE");
            break;
        case 0x901:
            Log2.log(3, false, "PCP", "HST_INV_CFG");
            break;
        case 0xfcbf:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ABORT_OPERATION");
            break;
        case 0xff0:
            Log2.log(3, false, "PCP", "INVENTORY_START");
            break;
        case 0xff1:
            Log2.log(3, false, "PCP", "STOP_OPERATION");
            break;
        case 0: { // 0x0000
            Log2.log(3, false, "PCP", "COMMAND_BEGIN");

            if (accessCmdResponseThread != null) {
                stopAccessCmdResponseThread();
            }

            // Command 5 gets a timeout equal to the cached 0x0705 register value plus 1000 (2000
            // becomes 3000) unless accessCmdSkipTimer is set; mapped commands 8 to 16 get a
            // timeout of 0, and any other command gets none.
            int command = mapRfCommand(packetHeader.getCommand());
            if (command != 5) {
                switch (command) {
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    startAccessCmdTimeoutResponseThread(0L);
                    break;
                default:
                    break;
                }
            } else if (!accessCmdSkipTimer) {
                startAccessCmdTimeoutResponseThread(readerSettings.getReg0705Value() + 1000);
            }

            setStatus("0");
            break;
        }
        case 1: // 0x0001
            Log2.log(3, false, "PCP", "COMMAND_END");

            // COMMAND_END stops the timeout thread started at COMMAND_BEGIN before analyzeResponse
            // handles the type-1 result.
            stopAccessCmdTimeoutResponseThread();

            setStatus("0");
            break;
        case 2: // 0x0002
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_CYCLE_BEGIN");
            break;
        case 3: // 0x0003
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_BEGIN");
            break;
        case 4: // 0x0004
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_BEGIN");
            break;
        case 5: { // 0x0005
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_INVENTORY");

            // The length field counts 4-byte words, and three of them are header, so len 8 gives
            // 20 payload bytes; len 3 or less skips the packet.
            int totalLen = (len - 3) * 4;
            if (totalLen > 0) {
                if ((flags & 1) != 0) {
                    // -1 matches none of the types analyzeResponse acts on, so such a packet
                    // produces no report.
                    return -1;
                }

                // The mask 0xc001fc covers every state from 4 to 256 plus 0x400000 and 0x800000,
                // the access states that analyzeResponse retries or reports, so inventory packets
                // are counted and reported only outside them.
                if ((getState() & 0xc001fc) == 0) {
                    inventoryRound.incrementInventoryCount();

                    // In inventory mode 0 only the first tag of a round is reported, and that
                    // first tag also ends state 2; later packets are dropped.
                    if (readerSettings.getInventoryMode() == 0) {
                        if (inventoryRound.getInventoryCount() != 1) {
                            break;
                        }
                        updateState(0, 2);
                    }

                    // the top two flag bits give the padding byte count
                    int epcLen = totalLen - (flags >> 6 & 3) - 2;
                    // The EPC starts at offset 20, so a negative length or one past the packet end
                    // drops the packet.
                    if (epcLen < 0 || epcLen > pkt.length - 20) {
                        break;
                    }
                    byte[] epc = new byte[epcLen];

                    try {
                        System.arraycopy(pkt, 20, epc, 0, epcLen);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    }

                    StringBuilder tagResponse = new StringBuilder(toHexPayload(epc, hexEncoded));

                    if (pkt.length > 17) {
                        // Byte 18 is taken as an unsigned phase from 0 to 255.
                        short phase = (short) (pkt[18] & 0xff);

                        if (!locationMode && !suppressRssi) {
                            if (readerSettings.getRssiMode() > 0) {
                                // Bytes 16 (low) and 17 (high) form a signed 16-bit value in
                                // tenths: 0x2E, 0xFD give 0xFD2E = -722, so rssi -72.2.
                                double rssi = (short) ((pkt[17] & 0xff) << 8 | pkt[16] & 0xff) / 10.0;

                                tagResponse.append(";rssi:");
                                tagResponse.append(rssi);
                                if (includePhase) {
                                    tagResponse.append(":pha:");
                                    tagResponse.append(phase);
                                }
                                if (includeFrequency && frequency != null) {
                                    tagResponse.append(":freq:");
                                    tagResponse.append(frequency);
                                }
                            }

                            // While state bit 1 is set the tag text is saved for the following
                            // tag-access packet rather than sent.
                            if ((getState() & 1) > 0) {
                                pendingInventoryText = tagResponse.toString();
                                break;
                            }
                            // The tag is sent as message 5 only while some state is set.
                            if (getState() != 0) {
                                sendMessage(0, 5, 0, tagResponse.toString());
                            }
                            break;
                        }

                        // This code is reached only when locationMode or suppressRssi is set.
                        double rssi = (short) ((pkt[17] & 0xff) << 8 | pkt[16] & 0xff) / 10.0;

                        if (locationMode) {
                            tagResponse.append(";loc:");
                            tagResponse.append(PacketUtil.signalToLevel(rssi));
                            if (includePhase) {
                                tagResponse.append(":pha:");
                                tagResponse.append(phase);
                            }
                            if (includeFrequency && frequency != null) {
                                tagResponse.append(":freq:");
                                tagResponse.append(frequency);
                            }
                            sendMessage(0, 5, 0, tagResponse.toString());
                            break;
                        }

                        // With RSSI suppressed and no location mode, only the location value from
                        // rssiToLocation is sent, as an Integer object, without the EPC.
                        sendObjectMessage(Integer.valueOf(PacketUtil.signalToLevel(rssi)));
                    }
                }
            }
            break;
        }
        case 0x06: { // 0x0006
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_TAG_ACCESS");

            // The same top two flag bits give the number of padding bytes to trim from the read
            // data.
            int padding = flags >> 6 & 3;
            int accessCommand = pkt[12] & 0xff;

            // Error codes are stored on every tag-access packet, even successful ones; the byte at
            // 13 and the short at 15 are what analyzeResponse reports later.
            inventoryRound.setTagErrorCode(pkt[13] & 0xff);
            inventoryRound.setAccessErrorCode(PacketUtil.readShort(pkt, 15));

            // A tag error counts only while the round has no success, so one good response
            // outweighs later failures.
            if ((flags & 2) > 0) {
                if (inventoryRound.getSuccessCount() == 0) {
                    inventoryRound.addTagError();
                }
                break;
            }

            // Access errors are remapped only while there is no success: 65535 becomes 10, and 2,
            // 3 and 4 become 12, 13 and 14; other codes stay as they are.
            if ((flags & 1) > 0) {
                if (inventoryRound.getSuccessCount() == 0) {
                    int accessErrorCode = inventoryRound.getAccessErrorCode();

                    if (accessErrorCode == 65535) {
                        accessErrorCode = 10;
                    } else if ((accessErrorCode == 2) || (accessErrorCode == 3) || (accessErrorCode == 4)) {
                        accessErrorCode += 10;
                    }

                    inventoryRound.setAccessErrorCode(accessErrorCode);
                }
                break;
            }

            // Every access packet without error flags counts as a success, even a command whose
            // data isn't kept below.
            inventoryRound.addSuccess();

            // Only access commands 0xC2, 0x30 and 0x31 carry data to copy.
            if ((0xC2 != accessCommand) && (0x30 != accessCommand) && (0x31 != accessCommand)) {
                break;
            }

            // Works out to len * 4 - 12, so len 6 gives 12 data bytes before padding is removed.
            int dataLen = len * 4 + 8 - 24 + 4;

            // Data is kept only from the first success of a round, or from every success while
            // state bit 1 is set.
            if (dataLen > 0 && ((inventoryRound.getSuccessCount() == 1) || ((getState() & 1) > 0))) {
                int copyLen = dataLen - padding;
                if (copyLen < 0 || copyLen > pkt.length - 20) {
                    break;
                }
                byte[] data = new byte[copyLen];
                System.arraycopy(pkt, 20, data, 0, copyLen);

                String hexStr = toHexPayload(data, false);

                if (hexStr != null) {
                    if ((getState() & 1) > 0) {
                        // Joins the inventory text saved earlier with the read data as message 18
                        // and clears the saved text, so each inventory text is used once.
                        hexStr = pendingInventoryText + "^custom=" + hexStr;
                        pendingInventoryText = null;

                        sendMessage(0, 18, 0, hexStr);
                    } else {
                        getState();
                    }
                }

                if (hexStr != null) {
                    // Saved so analyzeResponse can attach it when it reports states 4, 0x400000 or
                    // 0x800000.
                    inventoryRound.setTagData(hexStr);
                }
            }
            break;
        }
        case 0x07:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_CYCLE_END");
            break;
        case 0x08:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_ANTENNA_END");
            break;
        case 0x09:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_18K6C_INVENTORY_ROUND_END");
            break;
        case 0x0A:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_INVENTORY_CYCLE_BEGIN");
            break;
        case 0x0B:
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_INVENTORY_CYCLE_END");
            break;
        case 0x0C: { // 0x000C
            Log2.log(3, false, "PCP", "RF_PACKET_TYPE_CARRIER_INFO");

            // Bytes 12 to 14 are combined low byte first.
            int carrier = (pkt[14] & 0xff) << 16 | (pkt[13] & 0xff) << 8 | pkt[12] & 0xff;

            boolean scaled;

            // in these regions the carrier value is reported in units of 250
            switch (readerSettings.getRegion()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 12:
            case 16:
            case 18:
            case 20:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 32:
            case 33:
            case 34:
            case 35:
                scaled = true;
                break;
            default:
                scaled = false;
                break;
            }

            if (scaled) {
                // Example: 3610 becomes 902500.
                carrier *= 250;
            }

            // Counts decimal digits: 902500 has 6, so the divisor is 1000 and the text is
            // "902.500". A value of zero or below, or with fewer than four digits, leaves
            // frequency unchanged; with seven or more digits the divisor stays 10.
            int digitCount = (int) (Math.log10(carrier) + 1.0);
            int divisor = 10;
            if (digitCount == 4) {
                divisor = 10;
            } else if (digitCount == 5) {
                divisor = 100;
            } else if (digitCount == 6) {
                divisor = 1000;
            }

            if (digitCount >= 4) {
                int freq = carrier / divisor;
                int fraction = carrier % divisor;
                frequency = String.format("%d.%0" + (int) Math.log10(divisor) + "d", freq, fraction);
            }
            break;
        }
        default:
            Log2.log(3, false, "PCP", "default error pkt_type = " + type);
            // An unknown type returns -3, which makes analyzeResponse end the current state unless
            // that state is 2.
            return -3;
        }
        return type;
    }


    private String customMask;
    private int ackCounter;

    private int readOemData(short addr) {
        Logger.log(3, true, TAG, "RF_MacReadOemData");
        int result = 0;
        result += writeRegister(0x500, addr);
        result += writeRegister(0xf000, 0x03);
        return result;
    }

    private int readRegister(int addr) {
        Logger.log(3, true, TAG, "RF_MacReadRegister");
        return writeFlagged(SledFlags.readRegisterPacket(addr));
    }

    private int writeRegister(int addr, long val) {
        Logger.log(3, true, TAG, "RF_MacWriteRegister");
        if (addr == 61440) {
            if ((val == 0x0F && !allTags) ||
                    (val == 0x10) ||
                    (val == 0x11) ||
                    (val == 0x12) ||
                    (val == 0x13) ||
                    (val == 0x1E) ||
                    (val == 0x1F) ||
                    (val == 0x2E)
                    ) {
                releaseReadThread();
            }
        }
        return writeFlagged(SledFlags.writeRegisterPacket(addr, val));
    }

    private int writeRegister(int addr, int val) {
        Logger.log(3, true, TAG, "RF_MacWriteRegister");
        if (addr == 61440) {
            if ((val == 0x0F && !allTags) ||
                    (val == 0x10) ||
                    (val == 0x11) ||
                    (val == 0x12) ||
                    (val == 0x13) ||
                    (val == 0x1E) ||
                    (val == 0x1F) ||
                    (val == 0x2E)
                    ) {
                releaseReadThread();
            }
        }
        return writeFlagged(SledFlags.writeRegisterPacket(addr, val));
    }

    private void writeMaskRegister(short addr, int length, String value) {
        Logger.log(3, true, TAG, "RF_MacWriteMaskRegister");
        byte [] mask = PacketUtil.hexToBytes(value);
        int cnt = (length + 8 - 1) / 8;
        int offset = 0;

        // Writes the mask in words of up to 4 bytes, little-endian within a word
        while (cnt > 0) {
            int sum = 4;
            if (cnt <= 4) {
                sum = cnt;
            }
            cnt -= sum;
            int tmp = 0;
            int shift = 0;
            while (sum > 0) {
                tmp |= ((mask[offset] & 0xff) << shift);
                sum -= 1;
                shift += 8;
                offset += 1;
            }
            if ((cnt <= 0) && ((length % 8) > 0)) {
                // Last word: mask out the bits of the partial byte past the mask length
                int tmpVal = length % 8;
                tmp &= ~(0xffffffff << 32 - (8 - tmpVal) >>> 32 - (shift - tmpVal));
            }

            writeRegister(addr, tmp);
            addr += 1;
        }
    }

    private int configureFilter()
    {
        int result = 0;
        result += writeRegister(0x0902, 0x01);
        int tmpVal = 0;
        if (readerSettings.getTuningMode() != 0)
            tmpVal = 1;
        else
            tmpVal = 0;
        if (tmpVal != 0)
            tmpVal = HstBitFields.algoToggleEnabledBits();
        else
            tmpVal = 0;
        result += writeRegister(0x0905, tmpVal | HstBitFields.algoParm2Rfu1Bits());
        return result;
    }

    private int applyPostMatchFilter(boolean enable) {
        int result = 0;

        if(selection != null) {
            ArrayList<SelectionCriterias.Criteria> items = selection.getCriteria();
            if(items != null && items.size() > 0) {
                if(items.get(0).getSelectMemType() == SelectionCriterias.SCMemType.EPC) {
                    if (enable) {
                        int registerValue = HstBitFields.epcMatchMatchBits()
                                | 1
                                | HstBitFields.epcMatchLenBits(items.get(0).getMaskBitLength())
                                | HstBitFields.epcMatchOffsetBits(items.get(0).getSelectStartPosByte() * 4)
                                | HstBitFields.epcMatchRfu1Bits();

                        int ret = writeRegister(0x0911, registerValue);
                        ret -= 1;
                        writeMaskRegister((short) 0x0912, items.get(0).getMaskBitLength(), items.get(0).getSelectMask());
                        Logger.log(3, true, TAG, "postmatch::filter enable, mask = " + items.get(0).getSelectMask() +
                                " ,start pos = " + (items.get(0).getSelectStartPosByte() * 4) + " ,bit cnt = " + items.get(0).getMaskBitLength() +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_MATCH = " + HstBitFields.epcMatchMatchBits() +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_LEN = " + HstBitFields.epcMatchLenBits(items.get(0).getMaskBitLength()) +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_OFF = " + HstBitFields.epcMatchOffsetBits(items.get(0).getSelectStartPosByte() * 4) +
                                " ,postmatch::HST_INV_EPC_MATCH_CFG_RFU1 = " + HstBitFields.epcMatchRfu1Bits() +
                                " ,postmatch::registerValue = " + registerValue +
                                " ,postmatch::filter enable, return = " + ret);

                        return 0;
                    }
                }
                else {
                    Logger.log(3, true, TAG, "postmatch::support only EPC");
                }
            }
            else {
                Logger.log(3, true, TAG, "postmatch::no criteria item");
            }
        }
        else {
            Logger.log(3, true, TAG, "postmatch::Criterias instance is null");
        }

        result = writeRegister(0x0911,0);
        Logger.log(3, true, TAG, "postmatch::filter disable, return = "+result);
        return result;
    }

    protected final String getRegSettingWrite(int cmd) {
        Logger.log(3, true, TAG, "indyGetRegSettingWrite");
        if (!isAvailable()) {
            return null;
        }

        updateState(0, getState());
        updateState(512, 0);

        commandSelector.reset();
        commandSelector.select(cmd);

        int result = 0;
        switch (cmd) {
            case 0x44:
                result = readRegister(0x0911);
                Logger.log(3, true, TAG, "1.result = " + result);
                break;
            case 0x45:
                result = readRegister(0x0912);
                Logger.log(3, true, TAG, "2.result = " + result);
                break;
            case 0x46:
                result = readRegister(0x0913);
                Logger.log(3, true, TAG, "3.result = " + result);
                break;
            case 0x47:
                result = readRegister(0x0914);
                Logger.log(3, true, TAG, "4.result = " + result);
                break;
        }
        if (result <= 0) {
            updateState(0, getState());
            return null;
        }

        startIndySettingResponseThread();
        Logger.log(3, true, TAG, "end indyGetRegSettingWrite");
        if (response == null)
            return null;
        else
            return response;
    }

    protected final boolean enableSelection(boolean is_enable, int flags) {
        Logger.log(3, true, TAG, "enableSelection");
        int result = 0;

        int value = 0;

        if(is_enable) {
            value = HstBitFields.queryRfu1Bits()
                    | HstBitFields.queryTargetBits(readerSettings.getInvCfgRfu0())
                    | HstBitFields.querySessBits(readerSettings.getInitSel())
                    | HstBitFields.querySelBits(readerSettings.getSubsession())
                    | HstBitFields.queryRfu2Bits();
            HstBitFields.autoselEnableBits();
        }
        else {
            value = HstBitFields.queryRfu1Bits()
                    | HstBitFields.queryTargetBits(readerSettings.getInvCfgRfu0())
                    | HstBitFields.querySessBits(readerSettings.getInitSel())
                    | HstBitFields.querySelBits(1)
                    | HstBitFields.queryRfu2Bits();
            HstBitFields.autoselDisableBits();
        }

        result += writeRegister(0x0900, value);


        int registerValue = 0;
        if (is_enable) {
            registerValue = 0x4001;
        }
        else {
            registerValue = 1;
        }
        if (flags == 0x12 |
                flags == 0x2F) {
            System.out.println("selection inventory");
            registerValue &= ~0x0040;
        } else {
            System.out.println("selection else cmd");
            registerValue |= 0x0040;
        }

        Logger.log(3, true, TAG, "registerValue = " + registerValue);
        result += writeRegister(0x0901, registerValue);

        if (result <= 0) {
            return false;
        }
        else {
            int curModuleFWVer = getRegSetting(0x16);
            Logger.log(3, true, TAG, "curModuleFWVer = " + curModuleFWVer);
            if (curModuleFWVer >= 1712120) {
                applyPostMatchFilter(is_enable);
            }
            return true;
        }
    }

    private SelectionCriterias readSelection() {
        SelectionCriterias criterias = new SelectionCriterias();

        for (int i = 0; i < SelectionCriterias.CRITERIA_MAX_COUNT; i++) {
            writeRegister(0x800, i);
            int cfg = PacketUtil.parseDecimal(getRegSettingInternal(0x22));
            Logger.log(3, true, TAG, "getSelection::cfg = " + cfg);

            if(cfg == 0)
                break;
            else {

                // The action is held in the (up to 3) bits above the lowest 4 bits
                String bCfg = Integer.toBinaryString(cfg);
                String _baction;
                if (bCfg.length() <= 4)
                    _baction = "0";
                else {
                    _baction = bCfg.substring(0, bCfg.length() - 4);
                    if(_baction.length() > 3)
                        _baction = _baction.substring(_baction.length()-3,_baction.length());
                }
                int action = PacketUtil.parseRadix(_baction, 2);

                int type = PacketUtil.parseDecimal(getRegSettingInternal(0x04));
                int len = PacketUtil.parseDecimal(getRegSettingInternal(0x17));
                int startPos = PacketUtil.parseDecimal(getRegSettingInternal(0x20));

                StringBuilder sb = new StringBuilder();
                int _len = len/32;
                if(len%32 > 0)
                    _len += 1;

                for(int j = 0; j < _len; j++) {
                    sb.append(getRegSettingInternal(0x35 + j));
                }

                if (type == SelectionCriterias.SCMemType.EPC)
                    startPos = startPos - 0x10;
                startPos = startPos / 4;
                try {
                    criterias.addCriteria(type, sb.substring(0,len/4), startPos, len, action);
                }
                catch (StringIndexOutOfBoundsException e) {

                }
            }
        }
        return criterias;
    }

    private int setSelection() {
        int result = 0;

        if (selection != null) {
            if (selection.getCriteria() != null) {
                if (selection.getCriteria().size() > 0) {
                    int idx = 0;
                    for (SelectionCriterias.Criteria item : selection.getCriteria()) {
                        result += writeRegister(0x800, idx);
                        result += writeRegister(0x801
                                , HstBitFields.tagMaskDescEnabledBits()
                                | HstBitFields.tagMaskDescTargetBits()
                                | HstBitFields.tagMaskDescActionBits(item.getActionType())
                                | 0
                                | HstBitFields.tagMaskDescRfu1Bits());

                        result += writeRegister(0x802
                                , HstBitFields.tagMaskBankBits(item.getMemType())
                                | HstBitFields.tagMaskBankRfu1Bits());

                        result += writeRegister(0x803
                                , item.getStartPos());


                        result += writeRegister(0x804
                                , HstBitFields.tagMaskLenBits(item.getMaskLengthBitShort())
                                | HstBitFields.tagMaskLenRfu1Bits());


                        writeMaskRegister((short) 0x805, item.getMaskBitLength(), item.getMask());

                        result += writeRegister(0x0800, idx);

                        Logger.log(3, true, TAG, "setSelection::idx = " + idx + " ,action = " + item.getActionType() + " ,type = " + item.getMemType()
                                + " ,startPos = " + item.getStartPos() + " ,length = " + (int) item.getMaskLengthBitShort() + " ,bit cnt = " + (int) item.getMaskBitLength()
                                + " ,mask = " + item.getMask());
                        idx++;
                    }

                    // Clears the remaining selection slots
                    for ( ; idx < SelectionCriterias.CRITERIA_MAX_COUNT; idx++) {
                        writeRegister(0x800, idx);
                        writeRegister(0x801, 0);
                    }

                }
            }
        }

        return result;
    }

    // Writes selectParam to selection slot 0: bank, bit pointer, bit count and mask
    private int applySelectMask() {
        int result = writeRegister(0x800, 0);
        result += writeRegister(0x802, HstBitFields.tagMaskBankBits(selectParam.getBank())
                | HstBitFields.tagMaskBankRfu1Bits());
        result += writeRegister(0x803, selectParam.getBitptr());
        result += writeRegister(0x804, HstBitFields.tagMaskLenBits(selectParam.getBitcnt())
                | HstBitFields.tagMaskLenRfu1Bits());
        writeMaskRegister((short) 0x805, selectParam.getBitcnt(), selectParam.getMask());
        return result;
    }

    private int removeSelection() {
        Logger.log(3, true, TAG, "removeSelection");
        int result = 0;

        if (selection != null)
            selection.getCriteria().clear();

        for (int i = 7; i >= 0; i--) {

            writeRegister(0x800, i);
            result += writeRegister(0x801
                    , HstBitFields.tagMaskDescEnabledBits()
                    | HstBitFields.tagMaskDescTargetBits()
                    | HstBitFields.tagMaskDescActionBits(0)
                    | 0
                    | HstBitFields.tagMaskDescRfu1Bits());

            result += writeRegister(0x802
                    , HstBitFields.tagMaskBankBits(emptyCriteria.getTarget())
                    | HstBitFields.tagMaskBankRfu1Bits());

            result += writeRegister(0x803, emptyCriteria.getStartPos());

            result += writeRegister(0x804
                    , HstBitFields.tagMaskLenBits(emptyCriteria.getMaskLengthBitShort())
                    | HstBitFields.tagMaskLenRfu1Bits());



            writeMaskRegister((short) 0x805, emptyCriteria.getMaskBitCount(), emptyCriteria.getMaskHex());

            writeRegister(0x0800, i);
            writeRegister(0x0801, 0);
        }

        return result;
    }

    private int setQvalue(String Q, String minQ, String maxQ){
        Logger.log(3, true, TAG, "setQvalue");
        int result = 0;

        result += writeRegister(0x0901
                , HstBitFields.invCfgAlgoBits()
                | HstBitFields.invCfgRepBits()
                | 0
                | HstBitFields.invCfgRfu1Bits());

        result += writeRegister(0x0902, 0x01);


        result += writeRegister(0x0903
                , HstBitFields.algoStartQBits(PacketUtil.parseDecimal(Q))
                | HstBitFields.algoMaxQBits(PacketUtil.parseDecimal(maxQ))
                | HstBitFields.algoMinQBits(PacketUtil.parseDecimal(minQ))
                | HstBitFields.algoTmultBits()
                | HstBitFields.algoParm0Rfu1Bits());

        result += writeRegister(0x0904
                , HstBitFields.algoRetryBits()
                | HstBitFields.algoParm1Rfu1Bits());
        result += writeRegister(0x0906, 0x00);
        result += writeRegister(0x0707, 0x00);
        return result;
    }

    private static double randomUniform(double range) {
        Logger.log(3, true, TAG, "uniform");
        double result;
        Random rnd = new Random();
        result = rnd.nextInt() & 0x7FFF; // reduce to 15 bits (0-32767)
        result /= 32768; // gives number in range 0 up to, not including, 1
        result *= Math.abs(range);
        if (range < 0)
            result = Math.abs(range) - (result * 2);

        return result;
    }

    final int setFrequencyHoppingTable() {
        int RegionCode;
        int result = 0;

        int HoppingCFG;

        Logger.log(3, true, TAG, "indy_set_frequency_hopping_table");

        RegionCode = readerSettings.getRegionCode();
        if (RegionCode == -1){
            readerSettings.setRegionCode(0x01);
            RegionCode = readerSettings.getRegionCode();
        }

        switch (RegionCode) {
            case 0:
                readerSettings.setChannelCount(6);
                readerSettings.setStartFrequency(9173);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 1:
            case 31:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8657);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 2:
            case 33:
            case 35:
                readerSettings.setChannelCount(50);
                readerSettings.setStartFrequency(3611);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 3:
                readerSettings.setChannelCount(12);
                readerSettings.setStartFrequency(3681);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 4:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(3701);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 5:
                readerSettings.setChannelCount(35);
                readerSettings.setStartFrequency(3611);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 6:
            case 10:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(3693);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 7:
                readerSettings.setChannelCount(16);
                readerSettings.setStartFrequency(7365);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(48);
                break;
            case 8:
            case 22:
            case 25:
                readerSettings.setChannelCount(10);
                readerSettings.setStartFrequency(3681);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 9:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8651);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 11:
            case 15:
            case 19:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8657);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 12:
                readerSettings.setChannelCount(1);
                readerSettings.setStartFrequency(3665);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 13:
                readerSettings.setChannelCount(6);
                readerSettings.setStartFrequency(9168);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 14:
                readerSettings.setChannelCount(19);
                readerSettings.setStartFrequency(9168);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 16:
                readerSettings.setChannelCount(8);
                readerSettings.setStartFrequency(3677);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 17:
                readerSettings.setChannelCount(2);
                readerSettings.setStartFrequency(8677);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 18:
                readerSettings.setChannelCount(11);
                readerSettings.setStartFrequency(3689);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 20:
            case 32:
                readerSettings.setChannelCount(25);
                readerSettings.setStartFrequency(3661);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 21:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(3673);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 23:
                readerSettings.setChannelCount(17);
                readerSettings.setStartFrequency(9156);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(60);
                break;
            case 24:
            case 27:
                readerSettings.setChannelCount(12);
                readerSettings.setStartFrequency(3689);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 26:
                readerSettings.setChannelCount(22);
                readerSettings.setStartFrequency(3665);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 28:
                readerSettings.setChannelCount(10);
                readerSettings.setStartFrequency(3673);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 29:
            case 36:
                readerSettings.setChannelCount(3);
                readerSettings.setStartFrequency(8663);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            case 30:
                readerSettings.setChannelCount(12);
                readerSettings.setStartFrequency(3661);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 34:
                readerSettings.setChannelCount(10);
                readerSettings.setStartFrequency(3681);
                readerSettings.setChannelSpacing(2);
                readerSettings.setChannelConfig(24);
                break;
            case 37:
                readerSettings.setChannelCount(4);
                readerSettings.setStartFrequency(8663);
                readerSettings.setChannelSpacing(6);
                readerSettings.setChannelConfig(60);
                break;
            default:
                return -1;
        }


        readerSettings.clearChannelTable();

        // Fills the channel index table with a random order of distinct channels
        for (int i = 0; i < readerSettings.getChannelCount(); i++) {

            int index = (int) randomUniform(readerSettings.getChannelCount());
            boolean flag = false;
            for (int j = 0; j < i; j++) {
                if (readerSettings.getChannel(j) == index) {
                    flag = true;
                    break;
                }
            }
            if (flag) i--;
            else {
                readerSettings.setChannel(i, index);
            }
        }

        if(toRfStateCode(RegionCode) == 1) {
            HoppingCFG = 0x14070300;
        }
        else {
            HoppingCFG = 0x14070100;
        }

        if (readerSettings.isHoppingEnabled()) {
            for (int i = 0; i < 50; i++) {
                writeRegister(0x0C01, i);

                if(RegionCode == 0x05) {
                    if (readerSettings.getChannel(i) < 10) {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * readerSettings.getChannel(i)));
                    } else {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x0E4D + readerSettings.getChannelSpacing() * (readerSettings.getChannel(i) - 10)));
                    }
                }
                else if(RegionCode == 0x0D || RegionCode == 0x0E) {
                    if(readerSettings.getChannel(i) < 3) {
                        if(readerSettings.getChannel(i) == 0)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (readerSettings.getStartFrequency()));
                        else if(readerSettings.getChannel(i) == 1)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23DC));
                        else if(readerSettings.getChannel(i) == 2)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23E8));
                    }
                    else
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x23F4 + readerSettings.getChannelSpacing() * (readerSettings.getChannel(i) - 3)));
                }
                else {
                    writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                            (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * readerSettings.getChannel(i)));
                }
                writeRegister(0x0C04, HoppingCFG);
                result = writeRegister(0x0C02, i<readerSettings.getChannelCount()? 1 : 0);

            }
        }
        else {
            for (int i = 0; i < 50; i++) {
                writeRegister(0x0C01, i);

                if(RegionCode == 0x05) {
                    if (i < 10) {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * i));
                    } else {
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x0E4D + readerSettings.getChannelSpacing() * (i - 10)));
                    }
                }
                else if(RegionCode == 0x0D || RegionCode == 0x0E) {
                    if(i < 3) {
                        if(i == 0)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (readerSettings.getStartFrequency()));
                        else if(i == 1)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23DC));
                        else if(i == 2)
                            writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                    (0x23E8));
                    }
                    else
                        writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                                (0x23F4 + readerSettings.getChannelSpacing() * (i - 3)));
                }
                else {
                    writeRegister(0x0C03, readerSettings.getChannelConfig() << 16 |
                            (readerSettings.getStartFrequency() + readerSettings.getChannelSpacing() * i));
                }
                writeRegister(0x0C04, HoppingCFG);
                result = writeRegister(0x0C02, (i == readerSettings.getFixedChannel())? 1 : 0);
            }
        }
        if (result <= 0) {
            Logger.log(0, true, TAG, "Region data write error = "+result);
            return -1;
        }

        return 0;
    }

    protected final int indyPress() {
        Logger.log(3, true, TAG, "indyPress");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(1, 0x29, 0, null);
        return 0;
    }

    protected final int indyRelease() {
        Logger.log(3, true, TAG, "indyRelease");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(1, 0x2A, 0, null);
        return 0;
    }

    protected final int newTriggerPress() {
        Logger.log(3, true, TAG, "newTriggerPress");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(4, 0x56, 0, null);
        return 0;
    }

    protected final int newTriggerRelease() {
        Logger.log(3, true, TAG, "newTriggerRelease");
        if (!isAvailable()) {
            return -1;
        }
        sendMessage(4, 0x57, 0, null);
        return 0;
    }

    protected final void batteryChanged(int value) {
        Logger.log(3, true, TAG, "batteryChanged value = "+value);
        sendMessage(1, 0x2B, value, null);
    }

    protected final void modeChanged(int mode) {
        Logger.log(3, true, TAG, "modeChanged value = "+mode);
        if (mode == 0 || mode == 1) {
            sendMessage(1, 0x2D, mode, null);
        }
    }

    protected final void sledInventoryStateChanged(int reason) {
        int state = getState();
        Logger.log(0, true, TAG, "sledInventoryStateChanged::GetState() = "+ state + " ,reason = " + reason);
        if (state == 2) {
            updateState(0, getState());
            sendMessage(1, 0x2E, reason, null);
        }
    }

    protected final int startInventory(boolean allTag, boolean isTid, boolean isUser, boolean isReserved, boolean isEPC, boolean isBarcode) {
        Logger.log(3, true, TAG, "indyInventory 2");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, getState());
        sendData(new byte[] {});
        inventoryControl.clearCollections();

        updateState(2, 0);

        commandSelector.reset();
        commandSelector.select(0x12);


        allTags = allTag;
        withTid = isTid;
        withUser = isUser;
        withReserved = isReserved;
        withEpc = isEPC;
        withBarcode = isBarcode;

        if (allTag) {
            writeRegister(0x700, 0xFFFF);
        }
        else {
            writeRegister(0x700, 1);
        }
        if (isBarcode)
            writeRegister(0x201, 0x212);
        else
            writeRegister(0x201, 0x210);

        chipSession.clearAccessResult();
        writeRegister(0xf000, 0x0F);
        return 0;
    }

    protected final int stop() {
        Logger.log(3, true, TAG, "indyStop::GetState() = " + getState());
        if (!isAvailable()) {
            return -1;
        }
        if (getState() == 2 || getState() == 0) {
            commandSelector.reset();
            commandSelector.select(0x01);

            if (allTags) {
                Logger.log(3, true, TAG, "RF_RadioAbortOperation");
                byte[] data = SledFlags.abortPacket();
                writeFlagged(data);
                writeFlagged(data);
                writeFlagged(data);
                startInventoryResponseThread();
                if (PacketUtil.parseDecimal(response) == 0)
                {
                    sendData(new byte[] {});

                    return 0;
                }
                else
                    return -17;

            }
            else {
                updateState(0, getState());
                sendData(new byte[] {});

                PacketUtil.sleepMillis(300L);
                return 0;
            }

        }
        else if (getState() == 1) {
            commandSelector.reset();
            commandSelector.select(0x01);

            updateState(0, 13172735);
            PacketUtil.sleepMillis(300L);
            inventoryControl.stopReading();

            return 0;
        }

        return -11;
    }

    protected final int startCustomRead(int bank, int value, int length, String filter) {
        Logger.log(3, true, TAG, "indyInventoryCustomRead");
        if (!isAvailable()) {
            return -1;
        }

        customBank = bank;
        customOffset = value;
        customLength = length;
        customMask = filter;
        withUser = false;
        withReserved = false;
        withEpc = false;
        withBarcode = false;
        updateState(0, 13172735);
        updateState(1, 0);

        chipSession.clearAccessResult();
        commandSelector.reset();
        commandSelector.select(0x2F);

        inventoryControl.stopReading();

        chipSession.clearAccessResult();
        int password = PacketUtil.makeAccessPassword(filter);
        writeRegister(0xa02, bank);
        writeRegister(0xa03, value);
        writeRegister(0xa04, length);
        writeRegister(0xa06, password);
        writeRegister(0xf000, 0x10);

        return 0;
    }

    protected final int read(int key, int block, int length, String password) {
        Logger.log(3, true, TAG, "indyRead");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, getState());
        updateState(4, 0);

        chipSession.clearAccessResult();
        commandSelector.reset();
        commandSelector.select(0x0D);

        int _password = PacketUtil.makeAccessPassword(password);
        writeRegister(0xa02, key);
        writeRegister(0xa03, block);
        writeRegister(0xa04, length);
        writeRegister(0xa06, _password);
        writeRegister(0xf000, 0x10);

        return 0;
    }


    /*
     * Builds and sends register-level commands for an RFID reader over the serial protocol base, and
     * derives the reader's channel frequencies. Tag operations (write, lock, kill, block write, block
     * erase, permalock) follow one pattern: they check isAvailable, reset the shared TagAccessResult
     * and CommandSelector state, mark a per-operation state flag, write parameter registers, and write a
     * command code to register 0xf000 last. They return 0 once the command is sent and -1 if it is
     * rejected. Profile and firmware updates run on worker threads that set updateInProgress and
     * report start and end through sendMessage codes. Setting readers either format cached
     * RegionConfig values or issue register reads and wait for response, while applyRegion
     * loads the static RegionConfig channel parameters that the frequency methods then use.
     */

    /**
     * Returns -1 when the reader is unavailable or data is not whole 16-bit words, otherwise 0 as
     * soon as the registers are written; the tag's reply arrives later through the shared result
     * state. The command id recorded in CommandSelector is the value passed as command.
     */
    protected final int writeIndyData(int tagType, int startPage, String data,
                                      String password, int command) {
        Log2.log(3, true, TAG, "indyWrite");

        if(!this.isAvailable()) {
            return -1;
        } else {
            // The shared result and command state are reset before validation, so a rejected
            // length still leaves them cleared.
            TagAccessResult.clear();
            CommandSelector.reset();
            CommandSelector.setCommand(command);
            int dataLen = data.length();
            // Each word is four hex characters: "ABCD1234" has length 8, giving dataLen 2, while
            // "ABC" is rejected with -1.
            if(dataLen % 4 != 0) {
                return -1;
            } else {
                dataLen /= 4;
                char[] dataBuffer = data.toCharArray();
                int[] sndBuffer = new int[100];
                // Converts the hex characters into word values in sndBuffer; the loops below read
                // the words from this buffer.
                PacketUtil.packHexChars(sndBuffer, dataBuffer);

                int accPassword = PacketUtil.makeAccessPassword(password);
                // The current state is written back at position 0 and flag 8 is cleared; each tag
                // operation uses its own power of two here (8 write, 16 lock, 32 kill, 64 block
                // write, 128 block erase, 256 permalock).
                this.updateState(0, this.getState());
                this.updateState(8, 0);
                // Register roles shared by the write, block write and erase paths: 2562 tag type,
                // 2563 start page, 2564 length, 2566 access password.
                this.writeRegister(2562, tagType);
                this.writeRegister(2563, startPage);
                this.writeRegister(2566, accPassword);
                this.writeRegister(2564, dataLen);
                int remaining;

                // the first 16 words go in one bank, the rest in a second one
                if(dataLen >= 17) {
                    // Words past the first 16 go to the second bank: dataLen 20 gives remaining 4,
                    // while dataLen 16 or less gives 0 and the second bank is skipped.
                    remaining = dataLen - 16;
                } else {
                    remaining = 0;
                }

                // Register 2568 selects the bank that registers 2569 onward address; bank 0 must
                // be chosen before the first 16 words are written.
                this.writeRegister(2568, 0);

                // All 16 slots are written even when dataLen is smaller, with the buffer's later
                // entries as data. Shift binds tighter than |, so each value is the word index in
                // the high half and the data word in the low half: index 3 with word 0x1234 gives
                // 0x00031234.
                for(int i = 0; i < 16; ++i) {
                    this.writeRegister(i + 2569, sndBuffer[i] | i << 16);
                }

                if(remaining > 0) {
                    // Switching to bank 1 makes registers 2569 onward carry words 16 and up.
                    this.writeRegister(2568, 1);

                    for(int i = 0; i < remaining; ++i) {
                        int wordIndex = i + 16;
                        // Same packing as bank 0, with the absolute word index: the second word of
                        // this bank (i = 1) carries index 17, so the high half is 0x0011.
                        int regValue = wordIndex << 16 | sndBuffer[wordIndex];
                        Log2.log(3, true, TAG, "regValue = " + regValue);
                        this.writeRegister(i + 2569, regValue);
                    }
                }

                // The command code goes last, after every parameter register; codes per operation
                // are 17 write, 18 lock, 19 kill, 31 block write, 30 block erase, 46 permalock.
                this.writeRegister(0xf000, 17);
                return 0;
            }
        }
    }

    /**
     * Combines the first hex word of accessPassword and of lockType into one lock value for
     * register 2565; privilegePassword goes to 2566. Returns -1 if unavailable, else 0.
     */
    protected final int lockRegion(String lockType, String accessPassword, String privilegePassword) {
        Log2.log(3, true, TAG, "indyLock");

        if(!this.isAvailable()) {
            return -1;
        } else {
            this.updateState(0, this.getState());
            this.updateState(16, 0);
            TagAccessResult.clear();
            CommandSelector.reset();
            CommandSelector.setCommand(12);
            char[] dataBuffer1 = accessPassword.toCharArray();
            char[] dataBuffer2 = lockType.toCharArray();
            int[] sndBuffer1 = new int[16];
            PacketUtil.packHexChars(sndBuffer1, dataBuffer1);
            int[] sndBuffer2 = new int[16];
            PacketUtil.packHexChars(sndBuffer2, dataBuffer2);
            int accPassword = PacketUtil.makeAccessPassword(privilegePassword);
            // lockType sits above bit 10 and the accessPassword word below it: if the first words
            // come out as 3 and 1, lockOp is 3 | (1 << 10) = 1027.
            int lockOp = sndBuffer1[0] | sndBuffer2[0] << 10;
            this.writeRegister(2566, accPassword);
            this.writeRegister(2565, lockOp);
            this.writeRegister(0xf000, 18);
            return 0;
        }
    }

    /**
     * Sends a kill command with the parsed pcEpcString word in register 2567 and the kill password
     * in 2566; returns -1 if unavailable, else 0.
     */
    protected final int killTag(String pcEpcString, String killPassword) {
        Log2.log(3, true, TAG, "indyKill");

        if(!this.isAvailable()) {
            return -1;
        } else {
            this.updateState(0, this.getState());
            this.updateState(32, 0);
            TagAccessResult.clear();
            CommandSelector.reset();
            CommandSelector.setCommand(10);
            int pcEpcStringVal = PacketUtil.parseRadix(pcEpcString, 16);
            int accPassword = PacketUtil.makeAccessPassword(killPassword);
            this.writeRegister(2567, pcEpcStringVal);
            this.writeRegister(2566, accPassword);
            this.writeRegister(0xf000, 19);
            return 0;
        }
    }

    /**
     * Same length rule and parameter registers as writeIndyData, but without bank selection; each
     * data register takes two buffer entries.
     */
    protected final int writeBlock(int tagType, int startPage, String data, String password) {
        Log2.log(3, true, TAG, "indyBlockWrite");

        if(!this.isAvailable()) {
            return -1;
        } else {
            TagAccessResult.clear();
            CommandSelector.reset();
            CommandSelector.setCommand(2);
            int dataLen = data.length();
            if(dataLen % 4 != 0) {
                return -1;
            } else {
                dataLen /= 4;
                char[] dataBuffer = data.toCharArray();
                int[] sndBuffer = new int[100];
                PacketUtil.packHexChars(sndBuffer, dataBuffer);

                int accPassword = PacketUtil.makeAccessPassword(password);
                this.updateState(0, this.getState());
                this.updateState(64, 0);
                this.writeRegister(2562, tagType);
                this.writeRegister(2563, startPage);
                this.writeRegister(2566, accPassword);
                this.writeRegister(2564, dataLen);

                // Register 2569 + i gets entry 2i in the high half and 2i + 1 in the low half: i =
                // 1 combines entries 2 and 3. dataLen registers are written, reading 2 * dataLen
                // buffer entries.
                for(int i = 0; i < dataLen; ++i) {
                    this.writeRegister(i + 2569, sndBuffer[i * 2] << 16 | sndBuffer[i * 2 + 1]);
                }

                this.writeRegister(0xf000, 31);
                return 0;
            }
        }
    }

    /**
     * No data is sent; pages goes into the length register 2564 and selects how many pages from
     * startPage are erased. Returns -1 if unavailable, else 0.
     */
    protected final int eraseBlock(int tagType, int startPage, int pages, String accessPassword) {
        Log2.log(3, true, TAG, "indyBlockErase");

        if(!this.isAvailable()) {
            return -1;
        } else {
            this.updateState(0, this.getState());
            this.updateState(128, 0);
            TagAccessResult.clear();
            CommandSelector.reset();
            CommandSelector.setCommand(9);
            int password = PacketUtil.makeAccessPassword(accessPassword);
            this.writeRegister(2562, tagType);
            this.writeRegister(2563, startPage);
            this.writeRegister(2564, pages);
            this.writeRegister(2566, password);
            this.writeRegister(0xf000, 30);
            return 0;
        }
    }

    /**
     * Note the argument order (startPage, pages, tagType, ...) differs from eraseBlock. Returns -1
     * if unavailable, else 0.
     */
    protected final int permaLockBlock(int startPage, int pages, int tagType, String accessPassword) {
        Log2.log(3, true, TAG, "indyBlockPermaLock");

        if(!this.isAvailable()) {
            return -1;
        } else {
            this.updateState(0, this.getState());
            this.updateState(256, 0);
            TagAccessResult.clear();
            CommandSelector.reset();
            CommandSelector.setCommand(7);
            char[] dataBuffer1 = "0000".toCharArray();
            char[] dataBuffer2 = "0000".toCharArray();
            int[] sndBuffer1 = new int[16];
            PacketUtil.packHexChars(sndBuffer1, dataBuffer1);
            int[] sndBuffer2 = new int[16];
            PacketUtil.packHexChars(sndBuffer2, dataBuffer2);
            int password = PacketUtil.makeAccessPassword(accessPassword);
            // Register 2586 is set to 49 and 2562 is fixed at 3, independent of the arguments.
            this.writeRegister(2586, 49);
            this.writeRegister(2562, 3);
            this.writeRegister(2563, startPage);
            this.writeRegister(2564, pages);
            // tagType goes into 2569, the first data register in the write paths, not into 2562.
            this.writeRegister(2569, tagType);
            this.writeRegister(2566, password);
            this.writeRegister(0xf000, 46);
            return 0;
        }
    }

    /**
     * Runs on the caller's thread and neither checks isAvailable nor sets updateInProgress;
     * upgradeFirmware calls it from its worker thread. Progress goes out as message 53 (start) and
     * 55 (end) with 0 on success and -1 on failure.
     */
    protected final boolean updateDynProfileInternal() {
        Log2.log(3, true, TAG, "indyUpdateDYNProfile1Internal");
        FirmwareProfileUpdater updater = new FirmwareProfileUpdater(this);
        boolean started = updater.start();
        boolean written = true;
        boolean finished = false;
        if(started) {
            this.sendMessage(0, 53, 0, null);
            written = updater.writeDefaultProfile();
        } else {
            this.sendMessage(0, 53, -1, null);
        }

        // finish runs even when start failed, so the updater is closed on every path; message 55
        // is 0 only if start, write and finish all succeeded.
        finished = updater.finish();
        if(started && written && finished) {
            this.sendMessage(0, 55, 0, null);
        } else {
            this.sendMessage(0, 55, -1, null);
        }

        // The result is true in every case; callers learn the outcome only from message 55.
        return true;
    }

    /**
     * Returns -1 if unavailable, -13 if the file does not exist, else 0 right away while the
     * profile is written on a background thread.
     */
    protected final int updateDynProfileFromFile(final String path) {
        Log2.log(3, true, TAG, "indyUpdateDYNProfile");
        if(!this.isAvailable()) {
            return -1;
        } else if(!(new File(path)).exists()) {
            return -13;
        } else {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FirmwareProfileUpdater updater = new FirmwareProfileUpdater(SerProtocol.this);
                    boolean written = true;
                    boolean finished = false;
                    boolean started = updater.start();
                    // updateInProgress is set only after start() returns and cleared right after
                    // finish(), so it does not cover the start step.
                    updateInProgress = true;
                    if(started) {
                        sendMessage(0, 53, 0, null);
                        written = updater.writeProfile(path);
                    } else {
                        sendMessage(0, 53, -1, null);
                    }

                    finished = updater.finish();
                    updateInProgress = false;
                    if(started && written && finished) {
                        // The final message is posted 1000 ms later for both outcomes, while the
                        // start message (53) is sent at once.
                        sendDelayedMessage(0, 55, 0, 1000L);
                    } else {
                        sendDelayedMessage(0, 55, -1, 1000L);
                    }
                }
            };
            thread.setName("indyUpdateDYNProfile");
            thread.start();
            return 0;
        }
    }

    /**
     * Same flow as updateDynProfileFromFile but writes the default profile, so there is no file
     * check and -13 is never returned.
     */
    protected final int updateDynProfile() {
        Log2.log(3, true, TAG, "indyUpdateDYNProfile");
        if(!this.isAvailable()) {
            return -1;
        } else {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FirmwareProfileUpdater updater = new FirmwareProfileUpdater(SerProtocol.this);
                    boolean written = true;
                    boolean finished = false;
                    boolean started = updater.start();
                    updateInProgress = true;
                    if(started) {
                        sendMessage(0, 53, 0, null);
                        written = updater.writeDefaultProfile();
                    } else {
                        sendMessage(0, 53, -1, null);
                    }

                    finished = updater.finish();
                    updateInProgress = false;
                    if(started && written && finished) {
                        sendDelayedMessage(0, 55, 0, 1000L);
                    } else {
                        sendDelayedMessage(0, 55, -1, 1000L);
                    }
                }
            };
            thread.setName("indyUpdateDYNProfile");
            thread.start();
            return 0;
        }
    }

    /**
     * Returns -1 if unavailable, -13 if the file is missing, else 0 while the upgrade runs on a
     * thread. Progress uses first argument 1 with message 48 (start) and 50 (end).
     */
    protected final int upgradeFirmware(final String firmwareFilePath) {
        Log2.log(3, true, TAG, "indyUpgradeFW");

        if(!this.isAvailable()) {
            return -1;
        } else if(! (new File(firmwareFilePath)).exists()) {
            return -13;
        } else {
            // Computed on the calling thread before the worker starts, and handed to
            // FWUpgradeUtils along with the reboot-related flags, here both false.
            final String sdResponse = this.processSdCmdString((byte) 0);
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FWUpgradeUtils upgradeUtils = new FWUpgradeUtils(SerProtocol.this, sdResponse, false, false);
                    updateInProgress = true;
                    // The dynamic profile is rewritten before the firmware is prepared, so its own
                    // 53 and 55 messages come before message 48.
                    updateDynProfileInternal();
                    boolean prepared = upgradeUtils.prepare(firmwareFilePath);
                    boolean result = false;
                    if(prepared) {
                        SerProtocol.this.sendMessage(1, 48, 0, null);
                        result = upgradeUtils.upload(firmwareFilePath);
                    } else {
                        SerProtocol.this.sendMessage(1, 48, -1, null);
                    }

                    boolean finished = upgradeUtils.finish();
                    updateInProgress = false;

                    if(prepared && result && finished) {
                        // Success is reported after 2000 ms; failure is reported at once.
                        SerProtocol.this.sendDelayedMessage(1, 50, 0, 2000L);
                    } else {
                        SerProtocol.this.sendMessage(1, 50, -1, null);
                    }

                }
            };
            thread.setName("sledUpdateFW");
            thread.start();
            return 0;
        }
    }    

    /**
     * Like upgradeFirmware, but the caller's norebootFlag is passed to FWUpgradeUtils and no
     * profile update runs first.
     */
    protected final int upgradeFirmwareWithFlag(final String firmwareFilePath, final boolean norebootFlag) {
        Log2.log(3, true, TAG, "indyUpgradeFW");

        if(!this.isAvailable()) {
            return -1;
        } else if(! (new File(firmwareFilePath)).exists()) {
            return -13;
        } else {
            final String sdResponse = this.processSdCmdString((byte) 0);
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FWUpgradeUtils upgradeUtils = new FWUpgradeUtils(SerProtocol.this, sdResponse, norebootFlag, false);
                    boolean prepared = upgradeUtils.prepare(firmwareFilePath);
                    boolean result = false;
                    // Here updateInProgress is set only after prepare() has run.
                    updateInProgress = true;

                    if(prepared) {
                        SerProtocol.this.sendMessage(1, 48, 0, null);
                        result = upgradeUtils.upload(firmwareFilePath);
                    } else {
                        SerProtocol.this.sendMessage(1, 48, -1, null);
                    }

                    boolean finished = upgradeUtils.finish();
                    updateInProgress = false;

                    if(prepared && result && finished) {
                        SerProtocol.this.sendDelayedMessage(1, 50, 0, 2000L);
                    } else {
                        SerProtocol.this.sendMessage(1, 50, -1, null);
                    }

                }
            };
            thread.setName("sledUpdateFW");
            thread.start();
            return 0;
        }
    }


    /**
     * Uses FirmwareProfileUpdater with message codes 23 (start) and 25 (end) under first argument
     * 0; returns -1 if unavailable, -13 if the file is missing, else 0.
     */
    protected final int updateFirmware(final String firmwareFilePath) {
        Log2.log(3, true, TAG, "indyUpgradeFW");
        if(!this.isAvailable()) {
            return -1;
        } else if(! (new File(firmwareFilePath)).exists()) {
            return -13;
        } else {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    FirmwareProfileUpdater updater = new FirmwareProfileUpdater(SerProtocol.this);
                    boolean uploaded = false;
                    boolean started = updater.start();
                    boolean finished = false;
                    updateInProgress = true;
                    if(started) {
                        SerProtocol.this.sendMessage(0, 23, 0, null);
                        uploaded = updater.upload(firmwareFilePath);
                    } else {
                        SerProtocol.this.sendMessage(0, 23, -1, null);
                    }

                    finished = updater.finish();
                    // Setting 36 is read after finish and before updateInProgress is cleared.
                    SerProtocol.this.getRegSetting(36);
                    updateInProgress = false;
                    if(started && uploaded && finished) {
                        // Both outcomes are posted 4000 ms later.
                        SerProtocol.this.sendDelayedMessage(0, 25, 0, 4000L);
                    } else {
                        SerProtocol.this.sendDelayedMessage(0, 25, -1, 4000L);
                    }
                }
            };
            thread.setName("indyUpdateFW");
            thread.start();
            return 0;
        }
    }

    /**
     * Formats cached RegionConfig values as decimal strings without touching registers; returns
     * null if unavailable and an empty string for any id not listed.
     */
    protected final String getSetting(int setting) {
        Log2.log(3, true, TAG, "indyGetSetting");
        if (!this.isAvailable()) {
            return null;
        } else {
            String configBuffer = "";

            switch (setting) {
                case 5:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting5())});
                    break;
                default:
                    break;
                case 17:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting17())});
                    break;
                case 21:
                    // Setting 21 returns this literal, not a value read from the reader.
                    configBuffer = "6.73.00.00";
                    break;
                case 25:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting25())});
                    break;
                case 38:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting38())});
                    break;
                case 39:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting39())});
                    break;
                case 45:
                    byte[] bleMajorId = new byte[4];

                    for(int index = 0; index < 4; ++index) {
                        // Splits the 32-bit value into bytes, most significant first: shift binds
                        // looser than -, and & looser than >>, so 0x01020304 gives {1, 2, 3, 4}.
                        bleMajorId[index] = (byte)(readerSettings.getSetting45() >> 24 - index * 8 & 255);
                    }

                    // Values of zero or less yield the literal "0" in place of the converted
                    // bytes.
                    configBuffer = String.format("%s", new Object[]{readerSettings.getSetting45() > 0?PacketUtil.bytesToHex(bleMajorId):"0"});
                    break;
                case 51:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting51())});
                    break;
                case 52:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting52())});
                    break;
                case 61:
                    // The boolean is reported as "1" or "0".
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.isSelEnabled() ? 1 : 0)});
                    break;
                case 62:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting62())});
                    break;
                case 63:
                    configBuffer = String.format("%d", new Object[]{Integer.valueOf(readerSettings.getSetting63())});
            }

            return configBuffer;
        }
    }

    /**
     * Maps a setting id to an OEM address, reads it and waits for the reply; returns the reply as
     * an int, or -1 if unavailable, for an unknown id, a failed read or a null reply.
     */
    protected final int getOemSetting(int setting) {
        Log2.log(3, true, TAG, "indyGetOemSetting");
        if(!this.isAvailable()) {
            return -1;
        } else {
            this.updateState(0, this.getState());
            this.updateState(2048, 0);
            CommandSelector.reset();
            // The command id is recorded before the read is issued.
            CommandSelector.setCommand(setting);
            int ret;
            // Supported ids and their OEM addresses: 11 to 172, 24 to 140, 35 to 164, 44 to 166,
            // 68 to 963, 74 to 55.
            switch (setting) {
                case 11:
                    ret = this.readOemData((short) 172);
                    break;
                case 24:
                    ret = this.readOemData((short) 140);
                    break;
                case 35:
                    ret = this.readOemData((short) 164);
                    break;
                case 44:
                    ret = this.readOemData((short) 166);
                    break;
                case 68:
                    ret = this.readOemData((short) 963);
                    break;
                case 74:
                    ret = this.readOemData((short) 55);
                    break;
                default:
                    // The state is restored before returning so the flag set above is not left in
                    // place.
                    this.updateState(0, this.getState());
                    return -1;
            }

            if (ret <= 0) {
                this.updateState(0, this.getState());
                return -1;
            } else {
                // Blocks until the response thread has filled response, which is then
                // parsed.
                this.startIndySettingResponseThread();
                Log2.log(3, true, TAG, "end indyGetOemSetting");
                return this.response == null ? -1 : PacketUtil.parseDecimal(this.response);
            }
        }
    }

    /**
     * Returns null if unavailable; otherwise records command 30 and returns what
     * readSelection produces.
     */
    protected final SelectionCriterias getRegSelSetting() {
        Log2.log(3, true, TAG, "indyGetRegSelSetting");
        if (!this.isAvailable()) {
            return null;
        } else {
            CommandSelector.reset();
            CommandSelector.setCommand(30);
            SelectionCriterias selSettings = this.readSelection();
            Log2.log(3, true, TAG, "end indyGetRegSelSetting");
            return selSettings;
        }
    }

    /**
     * Returns one frequency string per channel of the region, placed in a randomly shuffled hop
     * order.
     */
    protected final String[] getRegionFrequencies(int region) {
        Log2.log(0, true, TAG, "region Idx = " + region);
        // The return value is ignored: an unknown region leaves the previous RegionConfig
        // parameters in place and they are used below, while -1 loads the default region.
        this.applyRegion(region);
        readerSettings.resetHopTable();
        boolean isFound = false;

        int hopTable;
        int i;
        // shuffle the channels into a random hop order without repeats
        for(hopTable = 0; hopTable < readerSettings.getChannelCount(); ++hopTable) {
            // Draws a candidate channel index by truncating randomUniform(channel count) to int;
            // hopTable serves as the slot counter here and later as the packed channel value.
            i = (int)randomUniform(readerSettings.getChannelCount());
            isFound = false;

            for(int prev = 0; prev < hopTable; ++prev) {
                if(readerSettings.getHopIndex(prev) == i) {
                    isFound = true;
                    break;
                }
            }

            if(isFound) {
                // A candidate already used by an earlier slot undoes the increment, so the same
                // slot is drawn again: with 4 channels, slots 0 and 1 both drawing 2 makes slot 1
                // retry.
                --hopTable;
            } else {
                readerSettings.setHopIndex(hopTable, i);
            }
        }

        // each entry packs the channel value in the low 16 bits and the divider in the high 16 bits
        String[] frequencies = new String[readerSettings.getChannelCount()];
        // Region 5 uses two channel runs: indices 0 to 9 start at the first channel, and index 10
        // onward starts at 3661 with the same step.
        if(region == 5) {
            for(i = 0; i < readerSettings.getChannelCount(); ++i) {
                if(i >= 10) {
                    // With region 5 (first 3611, step 2), index 9 gives 3629 and index 10 gives
                    // 3661. Addition binds tighter than |, so the channel value stays in the low
                    // half and the divider goes above it.
                    hopTable = readerSettings.getChannelStep() * (i - 10) + 3661 | readerSettings.getDivider() << 16;
                } else {
                    hopTable = readerSettings.getFirstChannel() + readerSettings.getChannelStep() * i | readerSettings.getDivider() << 16;
                }

                // The channel value is times 6 over the divider: 3661 * 6 / 24 = 915.25.
                double frequency = ((double)(hopTable & '\uffff') * 6.0D / (double)(hopTable >> 16));
                // Removing the dot turns 915.25 into "91525"; a value like 917.3 gives "9173", so
                // the string length varies with the decimals.
                String frequencyString = Double.toString(frequency).replaceAll("\\.", "");
                // Channel i's frequency is stored at its shuffled slot, so the array reads in hop
                // order.
                frequencies[readerSettings.getHopIndex(i)] = frequencyString;
            }
        } else if(region != 13 && region != 14) {
            for(i = 0; i < readerSettings.getChannelCount(); ++i) {
                // Linear spacing from the first channel: region 2 (3611, step 2, divider 24) gives
                // 902.75 and then 903.25, each step adding 0.5.
                hopTable = readerSettings.getFirstChannel() + readerSettings.getChannelStep() * i | readerSettings.getDivider() << 16;
                double frequency = ((double)(hopTable & '\uffff') * 6.0D / (double)(hopTable >> 16));
                String last_str = Double.toString(frequency).replaceAll("\\.", "");
                frequencies[readerSettings.getHopIndex(i)] = last_str;
            }
        } else {
            for(i = 0; i < readerSettings.getChannelCount(); ++i) {
                switch(i) {
                case 0:
                    // Regions 13 and 14 use a fixed first three channels, then a run from 9204
                    // onward.
                    hopTable = readerSettings.getFirstChannel() | readerSettings.getDivider() << 16;
                    break;
                case 1:
                    // The char literals act as their numeric values: 0x23DC is 9180 (918.0,
                    // "9180") and 0x23E8 is 9192 (919.2, "9192").
                    hopTable = '\u23dc' | readerSettings.getDivider() << 16;
                    break;
                case 2:
                    hopTable = '\u23e8' | readerSettings.getDivider() << 16;
                    break;
                default:
                    // Index 3 gives 9204, which is 920.4; with step 2 and divider 60 each further
                    // index adds 0.2, so region 14's last index, 18, gives 9234.
                    hopTable = readerSettings.getChannelStep() * (i - 3) + 9204 | readerSettings.getDivider() << 16;
                }

                double frequency = ((double)(hopTable & '\uffff') * 6.0D / (double)(hopTable >> 16));
                String frequencyString = Double.toString(frequency).replaceAll("\\.", "");
                frequencies[readerSettings.getHopIndex(i)] = frequencyString;
            }
        }

        return frequencies;
    }

    /**
     * Lists the frequencies of channels whose on-state reads as 1, in channel order; returns null
     * if the region from OEM setting 11 is not one applyRegion knows, or the reader is unavailable.
     */
    protected final String[] getActiveChannels() {
        ArrayList<String> list = new ArrayList<>();
        // If the OEM read fails it returns -1, which applyRegion treats as a request for the
        // default region, so only an unknown region id yields -1 here.
        int regionResult = this.applyRegion(this.getOemSetting(11));
        int[] onStates = null;
        if (regionResult == -1) {
            return null;
        }
        Log2.log(3, true, TAG, "indyGetRegChannelSetting");
        String[] channels;
        if (!this.isAvailable()) {
            channels = null;
        } else {
            this.updateState(0, this.getState());
            CommandSelector.reset();
            CommandSelector.setCommand(66);
            // Command 66 reads one frequency string per channel; entries are null where a read
            // failed.
            channels = this.readChannelFrequencies();
            Log2.log(3, true, TAG, "end indyGetRegEnableChannelSetting");
        }
        Log2.log(3, true, TAG, "indyGetRegIsONChannel");
        if (this.isAvailable()) {
            this.updateState(0, this.getState());
            CommandSelector.reset();
            CommandSelector.setCommand(67);
            // Command 67 reads one on-state per channel, in the same index order as the
            // frequencies.
            onStates = this.readChannelOnStates();
            Log2.log(3, true, TAG, "end indyGetRegIsONChannel");
        }
        if (onStates == null) {
            return null;
        }
        // The loop runs over RegionConfig's channel count, which applyRegion set above, so both
        // arrays line up by index.
        for (int i = 0; i < readerSettings.getChannelCount(); ++i) {
            if (onStates[i] == 1) {
                list.add(channels[i]);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * For each channel index: set flag 512, write the index to register 3073, read register 3075
     * and wait for the reply. The list always has one entry per channel, null for a failed read or
     * an unavailable reader.
     */
    private String[] readChannelFrequencies() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < readerSettings.getChannelCount(); ++i) {
            Log2.log(3, true, TAG, "indyGetRegSettingChannel");
            String value = null;
            if (this.isAvailable()) {
                this.updateState(512, 0);
                this.writeRegister(3073, i);
                // A read result of zero or less restores the state and leaves this entry null.
                if (this.readRegister(3075) <= 0) {
                    this.updateState(0, this.getState());
                } else {
                    this.startIndySettingResponseThread();
                    Log2.log(3, true, TAG, "end indyGetRegSettingChannel");
                    if (this.response != null) {
                        value = this.response;
                    }
                }
            }
            list.add(value);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Same per-channel sequence as readChannelFrequencies, reading register 3074 and parsing each
     * reply as an int.
     */
    private int[] readChannelOnStates() {
        int[] onStates = new int[readerSettings.getChannelCount()];
        for (int i = 0; i < readerSettings.getChannelCount(); ++i) {
            Log2.log(3, true, TAG, "indyGetRegSettingOnChannel");
            String value = null;
            if (this.isAvailable()) {
                this.updateState(512, 0);
                this.writeRegister(3073, i);
                if (this.readRegister(3074) <= 0) {
                    this.updateState(0, this.getState());
                } else {
                    this.startIndySettingResponseThread();
                    Log2.log(3, true, TAG, "end indyGetRegSettingOnChannel");
                    if (this.response != null) {
                        value = this.response;
                    }
                }
            }
            // A failed read or an unavailable reader leaves value null, and the channel counts as off.
            onStates[i] = value == null ? 0 : Integer.parseInt(value);
        }
        return onStates;
    }

    // sets channel count, first channel, channel step and divider for the region
    private int applyRegion(int region) {
        // Returns 0 for a known region and -1 otherwise, leaving RegionConfig unchanged. -1 means
        // no region was read, so the default is loaded and its stored id is used.
        if (region == -1) {
            readerSettings.setRegionDefault(1);
            region = readerSettings.getRegion();
        }
        // Several ids share one parameter set, such as 1 and 31 or 2, 33 and 35. The
        // step-to-divider ratio fixes the spacing: step 6 with divider 60 gives 0.6, step 2 with
        // 24 gives 0.5, step 2 with 48 gives 0.25.
        switch (region) {
            case 0:
                readerSettings.setChannelCount(6);
                readerSettings.setFirstChannel(9173);
                readerSettings.setChannelStep(6);
                readerSettings.setDivider(60);
                break;
            case 1:
            case 31:
                readerSettings.setChannelCount(4);
                readerSettings.setFirstChannel(8657);
                readerSettings.setChannelStep(6);
                readerSettings.setDivider(60);
                break;
            case 2:
            case 33:
            case 35:
                readerSettings.setChannelCount(50);
                readerSettings.setFirstChannel(3611);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 3:
                readerSettings.setChannelCount(12);
                readerSettings.setFirstChannel(3681);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 4:
                readerSettings.setChannelCount(4);
                readerSettings.setFirstChannel(3701);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 5:
                readerSettings.setChannelCount(35);
                readerSettings.setFirstChannel(3611);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 6:
            case 10:
                readerSettings.setChannelCount(4);
                readerSettings.setFirstChannel(3693);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 7:
                readerSettings.setChannelCount(16);
                // Region 7 starts at 7365 * 6 / 48 = 920.625 and moves in 0.25 steps over 16
                // channels.
                readerSettings.setFirstChannel(7365);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(48);
                break;
            case 8:
            case 22:
            case 25:
                readerSettings.setChannelCount(10);
                readerSettings.setFirstChannel(3681);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 9:
                readerSettings.setChannelCount(4);
                readerSettings.setFirstChannel(8651);
                readerSettings.setChannelStep(6);
                readerSettings.setDivider(60);
                break;
            case 11:
            case 15:
            case 19:
                readerSettings.setChannelCount(4);
                readerSettings.setFirstChannel(8657);
                readerSettings.setChannelStep(6);
                readerSettings.setDivider(60);
                break;
            case 12:
                readerSettings.setChannelCount(1);
                readerSettings.setFirstChannel(3665);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 13:
                readerSettings.setChannelCount(6);
                readerSettings.setFirstChannel(9168);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(60);
                break;
            case 14:
                readerSettings.setChannelCount(19);
                readerSettings.setFirstChannel(9168);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(60);
                break;
            case 16:
                readerSettings.setChannelCount(8);
                readerSettings.setFirstChannel(3677);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 17:
                readerSettings.setChannelCount(2);
                readerSettings.setFirstChannel(8677);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(60);
                break;
            case 18:
                readerSettings.setChannelCount(11);
                readerSettings.setFirstChannel(3689);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 20:
            case 32:
                readerSettings.setChannelCount(25);
                readerSettings.setFirstChannel(3661);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 21:
                readerSettings.setChannelCount(4);
                readerSettings.setFirstChannel(3673);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 23:
                readerSettings.setChannelCount(17);
                readerSettings.setFirstChannel(9156);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(60);
                break;
            case 24:
            case 27:
                readerSettings.setChannelCount(12);
                readerSettings.setFirstChannel(3689);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 26:
                readerSettings.setChannelCount(22);
                readerSettings.setFirstChannel(3665);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 28:
                readerSettings.setChannelCount(10);
                readerSettings.setFirstChannel(3673);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 29:
            case 36:
                readerSettings.setChannelCount(3);
                readerSettings.setFirstChannel(8663);
                readerSettings.setChannelStep(6);
                readerSettings.setDivider(60);
                break;
            case 30:
                readerSettings.setChannelCount(12);
                readerSettings.setFirstChannel(3661);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 34:
                readerSettings.setChannelCount(10);
                readerSettings.setFirstChannel(3681);
                readerSettings.setChannelStep(2);
                readerSettings.setDivider(24);
                break;
            case 37:
                readerSettings.setChannelCount(4);
                readerSettings.setFirstChannel(8663);
                readerSettings.setChannelStep(6);
                readerSettings.setDivider(60);
                break;
            // An unknown id changes nothing, so the caller must check for -1 before relying on the
            // channel parameters.
            default:
                return -1;
        }
        return 0;
    }

    /*
     * Drives a reader device over a serial link by turning setting codes and values into register
     * writes, OEM data writes, single-byte command frames or command packet transfers, and then
     * waiting for the device's reply. Most methods follow the same order: check isAvailable, clear
     * CommandSelector and record the code, call updateState, write, wait through a response helper, then
     * parse the shared response field as a decimal number. Values are also stored in the settings
     * object, so later calls such as the simple-inventory toggle can reuse them. Saving a hopping
     * table runs on the caller's thread, so the result comes once that save completes.
     */
    private SerProtocol sledComponent;

    /**
     * Maps a two-letter ISO 3166 country code to the module's region number. Matching is
     * case-sensitive, so "de" falls to the default. For example, "DE" gives 0x01, "US" gives 0x02,
     * "KR" gives 0x00 and any unlisted code gives 0xFA. A null argument throws
     * NullPointerException, as any String switch does.
     */
    protected static int getCountryRegionCode(String strCountry) {
        // The starting 0x08 is always overwritten because the default branch assigns 0xFA, so HK
        // is the only code that yields 0x08.
        int region = 0x08;
        switch (strCountry) {
            // Every code in this group shares region 0x01.
            case "AE":
            case "AM":
            case "AT":
            case "AZ":
            case "BE":
            case "BG":
            case "BA":
            case "BY":
            case "CH":
            case "CY":
            case "CZ":
            case "DE":
            case "DK":
            case "ES":
            case "EE":
            case "FI":
            case "FR":
            case "GB":
            case "GR":
            case "HR":
            case "HU":
            case "IE":
            case "IS":
            case "IT":
            case "LT":
            case "LU":
            case "LV":
            case "MK":
            case "MT":
            case "MD":
            case "NL":
            case "NO":
            case "NG":
            case "OM":
            case "PL":
            case "PT":
            case "RO":
            case "RS":
            case "SA":
            case "SK":
            case "SI":
            case "SE":
            case "TN":
            case "TR":
            case "UA":
            case "AD":
            case "AL":
            case "BH":
            case "GE":
            case "KW":
            case "KZ":
            case "LB":
            case "MC":
            case "ME":
            case "PY":
            case "QA":
            case "XK":
                region = 0x01;
                break;
            case "IN":
                region = 0x09;
                break;
            case "IR":
                region = 0x0B;
                break;
            case "JO":
                region = 0x0F;
                break;
            case "PK":
                region = 0x13;
                break;
            case "RU":
                region = 0x1D;
                break;
            case "KH":
                region = 0x24;
                break;
            case "MM":
                region = 0x25;
                break;
            // These ten codes share region 0x02.
            case "AR":
            case "CA":
            case "CO":
            case "CR":
            case "DO":
            case "MX":
            case "PA":
            case "US":
            case "HN":
            case "SV":
                region = 0x02;
                break;
            case "AU":
                region = 0x03;
                break;
            case "BD":
                region = 0x04;
                break;
            case "BR":
                region = 0x05;
                break;
            case "BN":
                region = 0x06;
                break;
            case "ID":
                region = 0x0A;
                break;
            case "HK":
                region = 0x08;
                break;
            case "SG":
                region = 0x16;
                break;
            case "TH":
                region = 0x19;
                break;
            case "VN":
                region = 0x1C;
                break;
            case "IL":
                region = 0x0C;
                break;
            case "KR":
                region = 0x00;
                break;
            case "MY":
                region = 0x10;
                break;
            case "NZ":
                region = 0x12;
                break;
            case "PE":
                region = 0x14;
                break;
            case "PH":
                region = 0x15;
                break;
            case "ZA":
                region = 0x17;
                break;
            case "UY":
                region = 0x1A;
                break;
            case "TW":
                region = 0x18;
                break;
            case "VE":
                region = 0x1B;
                break;
            case "CN":
                region = 0x07;
                break;
            case "JP":
                region = 0x0D;
                break;
            case "DZ":
                region = 0x1E;
                break;
            case "MA":
                region = 0x11;
                break;
            case "EG":
                region = 0x1F;
                break;
            case "CL":
                region = 0x20;
                break;
            case "GT":
                region = 0x21;
                break;
            case "MO":
                region = 0x22;
                break;
            case "NI":
                region = 0x23;
                break;
            default:
                region = 0xFA;
        }

        return region;
    }

    /**
     * Stores the global band and the enabled channel table, then saves the hopping table
     * on a background thread.
     *
     * @param nGlobalBand region index, 0 (KOREA) to 37 (MYANMAR)
     * @param channelTable the channels to enable
     * @return 0 on success, -1 when not connected, -3 on an invalid parameter
     */
    protected final int indySetChannelTable(int nGlobalBand, String[] channelTable) {
        Log2.log(3, true, TAG, "indySetRegSetting 1");
        // Checks run in this order: not available gives -1, then a null or empty table gives -3,
        // then a band outside 0 to 37 gives -3. Nothing is stored when any check fails.
        if (!isAvailable()) {
            return -1;
        }
        if ((null == channelTable) || (0 == channelTable.length)) {
            Log2.log(3, true, TAG, "no channel table");
            return -3;
        }
        if (nGlobalBand > 37 || nGlobalBand < 0) {
            Log2.log(0, true, TAG, "RFRegion range = SDConsts.RFRegion.KOREA ~ SDConsts.RFRegion.MYANMAR");
            return -3;
        }

        // State is reset from getState and CommandSelector gets code 65 before 1024 goes to
        // updateState; the matching updateState(0, 1024) below runs without waiting for the
        // background save.
        updateState(0, getState());
        CommandSelector.reset();
        CommandSelector.setCode(65);
        updateState(1024, 0);
        // Band and table are stored in settings first, because the background thread reads the
        // band back through readerSettings.getGlobalBand().
        readerSettings.setGlobalBand(nGlobalBand);

        readerSettings.setChannelTable(channelTable);
        Log2.log(3, true, TAG, "indy_save_frequency_enable_channel_table");

        // The save runs on its own thread and its return value is discarded, so the 0 returned
        // here only means the inputs passed the checks and were stored.
        Thread thread = new Thread() {
            @Override
            public void run() {
                indySetRegSetting(65, String.valueOf(readerSettings.getGlobalBand()), null, null, null);
            }
        };
        thread.setName("enable_channel_table save_hopping");
        thread.start();

        updateState(0, 1024);
        return 0;
    }

    /**
     * Reads the register that belongs to regCode and waits for the response.
     * After a successful radio reboot (36) the settings are loaded again.
     *
     * @param regCode the setting to read
     * @return the parsed response, or -1 on failure
     */
    protected final int getRegSetting(int regCode) {
        Log2.log(3, true, TAG, "indyGetRegSetting");
        if (!isAvailable()) {
            return -1;
        }
        // CommandSelector is cleared and given regCode before any register access, and updateState(512,
        // 0) precedes every read in this method.
        updateState(0, getState());
        CommandSelector.reset();
        CommandSelector.setCode(regCode);
        updateState(512, 0);
        int index;

        // Each supported code maps to one register read. Codes 26, 28, 33 and 40 first write 1 to
        // register 2306 and then read 2307 or 2309. Code 36 sends the reboot command instead of
        // reading. An unknown code leaves index at 0 and so returns -1.
        switch (regCode) {
            case 19:
                index = readRegister(1797);
                break;
            case 22:
                index = readRegister(0);
                break;
            case 26:
                writeRegister(2306, 1);
                index = readRegister(2307);
                break;
            case 28:
                writeRegister(2306, 1);
                index = readRegister(2307);
                break;
            case 31:
                index = readRegister(1798);
                break;
            case 33:
                writeRegister(2306, 1);
                index = readRegister(2307);
                break;
            case 36:
                Log2.log(3, true, TAG, "RF_RadioReboot");
                index = writeFlagged(SledFlags.radioReboot());
                break;
            case 40:
                writeRegister(2306, 1);
                index = readRegister(2309);
                break;
            case 64:
                index = readRegister(513);
                break;
            case 69:
                index = readRegister(3097);
                break;
            case 70:
                index = readRegister(3098);
                break;
            case 71:
                index = readRegister(3099);
                break;
            case 72:
                index = readRegister(3100);
                break;
            default:
                index = 0;
                break;
        }

        // index holds the read or write result; zero or less means nothing was sent, so state is
        // reset from getState and no wait is started.
        if (index <= 0) {
            updateState(0, getState());
            return -1;
        }
        // The response field is read only after this wait returns, and a null response is reported
        // as -1.
        startIndySettingResponseThread();
        Log2.log(3, true, TAG, "end indyGetRegSetting");

        if (null == response) {
            return -1;
        }

        // The reply text is parsed as a decimal number, so a reply of "0" gives 0.
        int ret = PacketUtil.parseDecimal(response);

        // After a reboot that answered 0, the code pauses 500 ms and then calls loadSettings to
        // refresh the stored settings.
        if (regCode == 36 && ret == 0) {
            PacketUtil.sleepMillis(500L);
            loadSettings();
        }

        return ret;
    }

    /**
     * Stores a library setting. Enabling or disabling simple inventory also writes
     * the matching Q values and selection to the device.
     *
     * @param regCode whose value to set.
     * @param value to which to set it.
     * @return 0, or -1 when not connected
     */
    protected final int indySetSetting(int regCode, String value) {
        Log2.log(3, true, TAG, "indySetSetting");
        if (!isAvailable()) {
            return -1;
        }

        // Parsed once for every case; case 45 ignores intValue and reads the hex string itself.
        int intValue = PacketUtil.parseIntOrZero(value);
        switch (regCode) {
            // Apart from case 63, each case only stores the value in settings and does not touch
            // the device.
            case 5:
                readerSettings.setSession(intValue);
                break;
            case 17:
                readerSettings.setInventoryTarget(intValue);
                break;
            case 25:
                readerSettings.setInventoryMode(intValue);
                break;
            case 45:
                // The match value is reset to 0 first, so any string that is not exactly eight
                // characters leaves it at 0; a null value throws NullPointerException at the
                // length check.
                readerSettings.setMatchValue(0);
                if (value.length() == 8) {
                    byte[] byteValue = PacketUtil.hexToBytes(value);
                    // Builds a big-endian 32-bit value, and the 0xff masks stop negative bytes
                    // from sign-extending. For example, "0A0B0C0D" gives the bytes 0A, 0B, 0C and
                    // 0D and the value 168496141 (0x0A0B0C0D).
                    readerSettings.setMatchValue(((byteValue[0] & 0xff) << 24)
                            + ((byteValue[1] & 0xff) << 16)
                            + ((byteValue[2] & 0xff) << 8)
                            + (byteValue[3] & 0xff));
                }
                break;
            case 63:
                // The flag is stored even when the device is unavailable, but the writes below run
                // only while isAvailable holds.
                readerSettings.setSimpleInventory(intValue);
                Log2.log(3, true, TAG, "indySetSimpleInventory");
                if (isAvailable()) {
                    // Enabling sets Q, session and target to 0. It then calls
                    // indySetRegSetting(40, "1", ...), which stores power mode 1 and reapplies the
                    // selection. Last, it writes 1 to register 2306 and the combined algorithm
                    // bits to 2309.
                    if (intValue == 1) {
                        updateState(0, getState());
                        updateState(1024, 0);
                        setQvalue("0", "0", "0");
                        updateState(0, 1024);
                        indySetRegSetting(40, Integer.toString(1), null, null, "0");
                        updateState(0, getState());
                        updateState(1024, 0);
                        writeRegister(2306, 1);
                        writeRegister(2309, HstBitFields.algoToggleEnabledBits() | HstBitFields.algoParm2Rfu1Bits());
                        updateState(0, 1024);
                    } else {
                        // Disabling restores the Q, session and target kept in settings as simple
                        // values, then reapplies the selection with setSelection.
                        updateState(0, getState());
                        updateState(1024, 0);
                        setQvalue(String.valueOf(readerSettings.getSimpleQ()),
                                String.valueOf(readerSettings.getSimpleSess()),
                                String.valueOf(readerSettings.getSimpleTarget()));
                        updateState(0, 1024);
                        updateState(0, getState());
                        updateState(1024, 0);
                        setSelection();
                        updateState(0, 1024);
                    }
                }
                break;
            case 38:
                readerSettings.setSessionMode(intValue);
                break;
            case 39:
                readerSettings.setTagMode(intValue);
                break;
            case 51:
                readerSettings.setAutoSelect(intValue);
                break;
            case 52:
                readerSettings.setAntennaPort(intValue);
                break;
            default:
                break;
        }

        // Returns 0 whatever the device writes returned, so results of the simple-inventory writes
        // are not passed back to the caller.
        return 0;
    }

    /**
     * Reads one of registers 2049 to 2060, chosen by regCode, and returns the raw reply text
     * instead of a number. Null means the device is unavailable, the code is unknown, the read
     * failed or no reply came. Unlike getRegSetting, it leaves CommandSelector unchanged and does not
     * reset state before the read.
     */
    private String getRegSettingInternal(int regCode) {
        Log2.log(3, true, TAG, "indyGetRegSettingInternal");
        if (!isAvailable()) {
            return null;
        }

        int index;
        updateState(512, 0);
        switch (regCode) {
            case 4:
                index = readRegister(2050);
                break;
            case 23:
                index = readRegister(2052);
                break;
            case 32:
                index = readRegister(2051);
                break;
            case 34:
                index = readRegister(2049);
                break;
            case 53:
                index = readRegister(2053);
                break;
            case 54:
                index = readRegister(2054);
                break;
            case 55:
                index = readRegister(2055);
                break;
            case 56:
                index = readRegister(2056);
                break;
            case 57:
                index = readRegister(2057);
                break;
            case 58:
                index = readRegister(2058);
                break;
            case 59:
                index = readRegister(2059);
                break;
            case 60:
                index = readRegister(2060);
                break;
            default:
                index = 0;
                break;
        }

        // A failed read resets state from getState before returning null.
        if (index <= 0) {
            updateState(0, getState());
            return null;
        }

        startIndySettingResponseThread();
        Log2.log(3, true, TAG, "end indyGetRegSetting");

        if (null == response) {
            return null;
        }

        return response;
    }

    /**
     * Sends the data to the port and waits for the setting response.
     *
     * @param sendData to send
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int rfUpdateFirmwareBegin(byte[] sendData) {
        // Resets state, passes 8192 to updateState and sends with writeFlagged. A send result of 0
        // or less resets state and returns -1 without waiting.
        updateState(0, getState());
        updateState(8192, 0);
        if (writeFlagged(sendData) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        // The reply is parsed as decimal, and no reply gives -1.
        return PacketUtil.parseDecimal(response);
    }

    /**
     * Waits 3 ms, sends the data to the port and waits for the setting response.
     *
     * @param sendData to send
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int rfUpdateFirmware(byte[] sendData) {
        // The 3 ms pause before the state change is the only difference from the 8192 and 32768
        // variants.
        PacketUtil.sleepMillis(3L);
        updateState(0, getState());
        updateState(16384, 0);
        if (writeFlagged(sendData) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends the data to the port and waits for the setting response.
     *
     * @param sendData to send
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int rfUpdateFirmwareEnd(byte[] sendData) {
        // Same sequence as rfUpdateFirmwareBegin, with 32768 passed to updateState.
        updateState(0, getState());
        updateState(32768, 0);
        if (writeFlagged(sendData) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Writes an OEM address and a long value. The address goes to register 1280, the value goes to
     * 1281 through writeRegisterLong, and then 2 goes to register 61440, followed by a 30 ms pause
     * before the wait.
     */
    private int writeOemDataLong(short mac, long write) {
        updateState(0, getState());
        updateState(4096, 0);
        int index = 0;

        Log2.log(3, true, TAG, "RF_MacWriteOemData");
        index += writeRegister(1280, mac);
        index += writeRegister(1281, write);
        index += writeRegister(61440, 2);
        PacketUtil.sleepMillis(30L);

        // The three write results are summed, so the wait is skipped only when the sum is 0 or
        // less; results of 4, -1 and 4 add to 7, and the call goes on to wait.
        if (index <= 0) {
            updateState(0, getState());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }
        // The reply parsed as decimal is what setOemSetting compares with 0 to decide whether to
        // reboot.
        return PacketUtil.parseDecimal(response);
    }

    /**
     * Writes an int value to an OEM address and waits for the response.
     */
    int writeOemDataInt(short mac, int write) {
        // Same register sequence and summed check as writeOemDataLong, but the value goes through
        // writeRegister as an int.
        updateState(0, getState());
        updateState(4096, 0);

        int index = 0;
        Log2.log(3, true, TAG, "RF_MacWriteOemData");
        index += writeRegister(1280, mac);
        index += writeRegister(1281, write);
        index += writeRegister(61440, 2);
        PacketUtil.sleepMillis(30L);

        if (index <= 0) {
            updateState(0, getState());
            return -1;
        }

        startIndySettingResponseThread();

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Handles the country band, link profile, baud rate, power limitation and LBT settings.
     *
     * @param regCode to set
     * @param value of the OEM setting
     * @return 0 on success
     */
    protected final int setOemSetting(int regCode, String value) {
        Log2.log(3, true, TAG, "indySetOemSetting");
        if (!isAvailable()) {
            return -1;
        }
        // Unlike most setters here, state is not reset from getState first; each writeOemDataInt
        // call does that itself.
        CommandSelector.reset();
        CommandSelector.setCode(regCode);
        int intValue = 0;

        // intValue is parsed once, and each case stores it in settings and then writes the stored
        // copy.
        intValue = PacketUtil.parseIntOrZero(value);
        int index = 0;

        switch (regCode) {
            case 43:
                readerSettings.setPowerLimit(intValue);
                Log2.log(3, true, TAG, "mSettings.setPowerLimitation = " + intValue);
                Log2.log(3, true, TAG, "indy_set_power_limitation");
                // OEM address 166 receives the power limit.
                index = writeOemDataInt((short) 166, readerSettings.getPowerLimit());
                break;
            case 35:
                readerSettings.setBaudRate(intValue);
                Log2.log(3, true, TAG, "mSettings.setBaudRate = " + intValue);
                Log2.log(3, true, TAG, "indy_set_baud_rate");
                // OEM address 164 receives the baud rate.
                index = writeOemDataInt((short) 164, readerSettings.getBaudRate());
                break;
            case 24:
                readerSettings.setLinkProfile(intValue);
                Log2.log(3, true, TAG, "mSettings.setLinkProfile = " + intValue);
                Log2.log(3, true, TAG, "indy_set_link_profile");
                // Two OEM writes follow. A fixed value goes to address 159 and its result is
                // ignored. Then the profile goes to address 140, shifted left 8 bits with the low
                // bit set, so profile 3 gives 0x301, which is 769.
                writeOemDataInt((short) 159, 17895696);
                index = writeOemDataInt((short) 140, (readerSettings.getLinkProfile() << 8) | 1);
                break;
            case 68:
                readerSettings.setLbt(intValue);
                Log2.log(3, true, TAG, "SET LBT = " + intValue);
                // The LBT value goes to OEM address 963 straight from intValue.
                index = writeOemDataInt((short) 963, intValue);
                break;

            case 11:
                readerSettings.setGlobalBand(intValue);
                Log2.log(3, true, TAG, "mSettings.nGlobalBand = " + intValue);
                Log2.log(3, true, TAG, "indy_save_frequency_hopping_table");

                // The band is saved on a new thread and index stays 0, so this case returns 0 at
                // once and never triggers the reboot below.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        indySetRegSetting(11, String.valueOf(readerSettings.getGlobalBand()), null, null, null);
                    }
                };
                thread.setName("save_hopping");
                thread.start();

                break;
            default:
                break;
        }

        // reboot the radio after a successful link profile, power limitation or LBT write
        if (((regCode == 24) || (regCode == 43) ||
                (regCode == 68)) && (index == 0)) {
            // getRegSetting(36) clears CommandSelector and sets its code to 36, so regCode is no longer
            // recorded after the reboot.
            getRegSetting(36);
        }
        // Returns the parsed reply of the last OEM write, 0 for the band code or an unsupported
        // code, or -1 when a write or wait fails.
        return index;
    }

    /**
     * Copies the given criteria into selectionCriterias and writes them to the device.
     *
     * @param setSelectCriteria the criteria to copy
     * @return 0 on success
     */
    protected final int indySetRegSelSetting(SelectionCriterias setSelectCriteria) {
        Log2.log(3, true, TAG, "indySetRegSelSetting");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, getState());
        CommandSelector.reset();
        CommandSelector.setCode(37);
        updateState(1024, 0);

        Log2.log(3, true, TAG, "copySelection::Criteria size = "
                + (setSelectCriteria != null && setSelectCriteria.getCriteria() != null
                        ? setSelectCriteria.getCriteria().size() : 0));
        // Only a non-empty input replaces the stored criteria; a null or empty input leaves
        // selectionCriterias as it was, and those criteria are written again.
        if (setSelectCriteria != null && setSelectCriteria.getCriteria() != null && setSelectCriteria.getCriteria().size() > 0) {

            // Existing criteria are cleared in place, or a new container is created when none
            // exists yet.
            if (selectionCriterias != null) {
                if (selectionCriterias.getCriteria() != null && selectionCriterias.getCriteria().size() > 0) {
                    selectionCriterias.getCriteria().clear();
                }
            } else {
                selectionCriterias = new SelectionCriterias();
            }
            for (SelectionCriterias.Criteria c : setSelectCriteria.getCriteria()) {
                Log2.log(3, true, TAG, "copySelection::type = " + c.getSelectMemType() + " ,mask = " + c.getMask() +
                        " ,startPos = " + (int) c.getSelectStartPosByte() + " ,length = " + c.getSelectMaskLengthBit() +
                        " ,action = " + c.getSelectAction());

                // Each criterion is rebuilt through makeCriteria from its memory type, mask, start
                // byte, mask length in bits and action.
                selectionCriterias.makeCriteria(c.getSelectMemType(), c.getMask(),
                        c.getSelectStartPosByte(), c.getSelectMaskLengthBit(), c.getSelectAction());
            }
        }

        // A positive apply result is reported as 0, and anything else as -1.
        selection = selectionCriterias;
        int ret = setSelection();

        updateState(0, 1024);
        if (ret > 0) {
            return 0;
        } else return -1;
    }

    /**
     * Stores a register setting and writes it to the device.
     *
     * @param regCode to set
     * @param value the new value
     * @param membank second value, e.g. the mask or the OEM write value
     * @param startADR third value, e.g. the mask start position
     * @param mask fourth value, e.g. the mask length
     * @return 0 on success
     */
    protected final int indySetRegSetting(int regCode, String value, String membank, String startADR, String mask) {
        Log2.log(3, true, TAG, "indySetRegSetting");

        if (!isAvailable()) {
            return -1;
        }

        updateState(0, getState());
        CommandSelector.reset();
        CommandSelector.setCode(regCode);
        // value is parsed once as decimal. Cases 69 to 72 parse it again as hex for the register
        // write, and case 73 parses its own strings.
        int intValue = PacketUtil.parseIntOrZero(value);
        int index = 0;
        updateState(1024, 0);
        // Each case sets index to a write result, where more than 0 means success. The method maps
        // that to 0, and maps 0 or less, including any unknown code, to -1.
        switch (regCode) {
            case 19:
                readerSettings.setQueryAlgo(intValue);
                index = writeRegister(1797, readerSettings.getRegisterValue());
                break;
            case 61:
                // Only the exact strings "1" and "0" change the flag; any other value keeps it but
                // still removes the selection.
                if ("1".equals(value)) {
                    readerSettings.setSelEnabled(true);
                } else if ("0".equals(value)) {
                    readerSettings.setSelEnabled(false);
                }
                // A removeSelection result of 0 is bumped to 1 so that it counts as success;
                // negative results stay failures.
                index = removeSelection();
                if (index == 0) {
                    index = index + 1;
                }
                break;
            case 31:
                readerSettings.setMaxDuration(intValue);
                index = writeRegister(1798, intValue);
                break;
            case 40:
                readerSettings.setPowerMode(intValue);
                // Power mode is stored first, and then the selection is written again through
                // setSelection.
                index = setSelection();
                break;
            case 64:
                readerSettings.setWaitMode(intValue);
                // Wait mode 1 writes 0x212 to register 513 and every other value writes 0x210, so
                // only bit 1 differs.
                if (intValue == 1) {
                    index = writeRegister(513, 0x212);
                } else {
                    index = writeRegister(513, 0x210);
                }
                break;
            case 62:
                readerSettings.setMatchMode(intValue);
                index = removeSelection();
                if (index == 0) {
                    index = index + 1;
                }
                break;
            case 33:
                // The three strings are stored as bank, pointer and length and passed unchanged to
                // setQvalue; for example, ("4", "0", "1") stores 4, 0 and 1.
                readerSettings.setSelBank(intValue);
                intValue = PacketUtil.parseIntOrZero(membank);
                readerSettings.setSelPtr(intValue);
                intValue = PacketUtil.parseIntOrZero(startADR);
                readerSettings.setSelLen(intValue);
                index = setQvalue(value, membank, startADR);
                break;

            case 27: {
                // value gives the bank, membank is the hex mask, startADR is the bit pointer and
                // mask is the end bit. The bit count is four per hex digit, so the mask "3000"
                // gives 16 bits.
                int maskPtr = PacketUtil.parseDecimal(startADR);
                int maskLength = PacketUtil.parseDecimal(mask);
                Log2.log(3, true, TAG, "makeSelectCondition");
                selectParam.setDefault();
                if (membank != null) {
                    selectParam.setMask(membank);
                    selectParam.setBank(intValue);
                    selectParam.setBitcnt((short) (membank.length() * 4));
                    selectParam.setBitptr((short) maskPtr);
                    selectParam.setSelEndbit(maskLength);
                } else {
                    // Without a mask string, the default mask and its bit count are used, and
                    // bank, pointer and end bit keep the values set by setDefault.
                    selectParam.setMask(SelectDefaults.defaultMask);
                    selectParam.setBitcnt((short) (SelectDefaults.defaultMask.length() * 4));
                }
                Log2.log(3, true, TAG, "make mask = " + selectParam.getMask());
                index = applySelectMask();
            }
            break;

            case 69:
                // Settings keep the decimal parse while the register gets the hex parse, so "10"
                // is stored as 10 but written as 16.
                readerSettings.setDynRfMode(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYNRFMODE = " + intValue);
                index = writeRegister(3097, intValue);
                break;

            case 70:
                readerSettings.setDynStartQ(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYN_START_Q val = " + intValue);
                index = writeRegister(3098, intValue);
                break;

            case 71:
                readerSettings.setDynModeSequence(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYN_MODE_SEQUENCE val = " + intValue);
                index = writeRegister(3099, intValue);
                break;
            case 72:
                readerSettings.setDynMinMaxQ(intValue);
                intValue = PacketUtil.parseRadix(value, 16);
                Log2.log(3, true, TAG, "DYN_MODE_MIN_MAX_Q_PER_MODE val = " + intValue);
                index = writeRegister(3100, intValue);
                break;

            case 73: {
                int mac = 0;
                long write = 0;
                // The first two characters of value and membank are dropped before hex parsing, so
                // "0x0C19" gives address 3097 and "0x1F" writes 31. A null string throws
                // NullPointerException, a string shorter than two characters throws
                // StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
                value = value.substring(2, value.length());
                mac = Integer.parseInt((value), 16);
                membank = membank.substring(2, membank.length());
                write = Long.parseLong((membank), 16);
                Log2.log(3, true, TAG, "mac = " + mac + " ,write = " + write);
                index = writeRegister(mac, write);
            }
            break;

            case 11:
            case 65:
                // The band becomes the region whose hopping table (11) or enabled channel table
                // (65) is then saved on this thread; the save reports its result as message 22.
                readerSettings.setRegion(intValue);
                readerSettings.setRegionCode(intValue);
                (regCode == 11 ? new HoppingTableWriter(this) : new EnabledChannelWriter(this)).run();
                index = 1;
                break;

            default:
                index = 0;
                break;
        }

        updateState(0, 1024);
        if (index > 0) {
            return 0;
        } else return -1;
    }

    /**
     * Sends the command packets and waits up to 2500 ms for the response.
     *
     * @param sendData the command packets
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int sdUpdateFirmwareBegin(byte[] sendData) {
        // Sends with sendData instead of writeFlagged and waits through
        // startSdResponseThread with a 2500 ms argument; otherwise the flow matches the
        // rfUpdateFirmwareBegin family.
        updateState(0, getState());
        updateState(66112, 0);
        if (sendData(sendData) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startSdResponseThread(2500L);

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Waits 10 ms, sends the command packets and waits up to 2500 ms for the response.
     *
     * @param sendData the command packets
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int sdUpdateFirmware(byte[] sendData) {
        // The 10 ms pause before the state change is the only difference from the 66112 and 66144
        // variants.
        PacketUtil.sleepMillis(10L);
        updateState(0, getState());
        updateState(66128, 0);
        if (sendData(sendData) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startSdResponseThread(2500L);

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends the command packets and waits up to 2500 ms for the response.
     *
     * @param sendData the command packets
     * @return the parsed response, or -1 on failure
     */
    @Override
    protected final int sdUpdateFirmwareEnd(byte[] sendData) {
        // Same sequence as sdUpdateFirmwareBegin, with 66144 passed to updateState.
        updateState(0, getState());
        updateState(66144, 0);
        if (sendData(sendData) <= 0) {
            updateState(0, getState());
            return -1;
        }

        startSdResponseThread(2500L);

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends a single-byte command frame and waits for the response.
     *
     * @param command the command code
     * @return the parsed response, or -1 on failure or an unsupported command
     */
    protected final int processSbCommand(byte command) {
        Log2.log(3, true, TAG, "processSBCmd 1");
        if (!isAvailable()) {
            return -1;
        }
        CommandSelector.reset();
        CommandSelector.setCommand(command);
        // Only the listed codes are sent. Byte values are signed, so -60 is 0xC4 and -43 is 0xD5.
        // Most codes pass 66624 to updateState, while -43 and -45 pass 66608. Any other code
        // resets state and returns -1 without writing.
        switch (command) {
            case -60:
            case -59:
            case -56:
            case -40:
            case -28:
            case -27:
            case -23:
            case -22:
            case 16:
            case 17:
            case -48:
            case -47:
            case -46:
                updateState(66624, 0);
                break;
            case -43:
            case -45:
                updateState(66608, 0);
                break;
            default:
                updateState(0, getState());
                return -1;
        }

        // writeSbCommand sends the single command byte; a result of 0 or less resets state and returns
        // -1.
        if (writeSbCommand(command) <= 0) {
            updateState(0, getState());
            return -1;
        }

        // startSdResponseThread gets 0 here, not the 2500 used by the packet transfers.
        startSdResponseThread(0L);
        Log2.log(3, true, TAG, "end processSBCmd");

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /**
     * Sends command code 0xA3 to the device.
     *
     * @return the response as a string, or "-1" on failure
     */
    protected final String processSbCommandString() {
        Log2.log(3, true, TAG, "processSBCmdString");
        if (!isAvailable()) {
            // Failures return the text "-1", so callers must compare strings, not numbers.
            return Integer.toString(-1);
        }
        CommandSelector.reset();
        CommandSelector.setCommand(-93);
        // Command -93 is the signed form of 0xA3, and it always passes 66608 to updateState.
        updateState(66608, 0);
        if ((writeSbCommand((byte) -93)) <= 0) {
            updateState(0, getState());
            return Integer.toString(-1);
        }

        startSdResponseThread(0L);
        Log2.log(3, true, TAG, "end processSBCmdString");

        if (null == response) {
            return Integer.toString(-1);
        }

        // The raw reply text is returned without decimal parsing.
        return response;
    }

    /**
     * Encodes the command with its data into a frame, sends it and waits for the response.
     *
     * @param command to send
     * @param sendData is the command data
     * @return the parsed response, or -1 on failure or an unsupported command
     */
    protected final int processSbCommandWithData(byte command, byte[] sendData) {
        int index = 0;
        Log2.log(3, true, TAG, "processSBCmd b");
        if (!isAvailable()) {
            return -1;
        }

        CommandSelector.reset();
        CommandSelector.setCommand(command);
        // Codes -128, -55, -9, -64, -63 and -58 pass 66624 to updateState and -57 passes 66608;
        // any other code returns -1 before anything is sent.
        switch (command) {
            case -128:
            case -55:
            case -9:
            case -64:
            case -63:
            case -58:
                updateState(66624, 0);
                break;
            case -57:
                updateState(66608, 0);
                break;
            default:
                updateState(0, getState());
                return -1;
        }

        // isAvailable is checked again after the state change; if it no longer holds, index
        // becomes -1 and state is reset below.
        if (isAvailable()) {
            // ResultCodec.encode builds one frame from the command byte and its data, and
            // transmitFrame sends that whole frame.
            index = transmitFrame(ResultCodec.encode(command, sendData));
        } else index = -1;

        if (index <= 0) {
            updateState(0, getState());
            return -1;
        }

        startSdResponseThread(0L);
        Log2.log(3, true, TAG, "end processSBCmd b");

        if (null == response) {
            return -1;
        }

        return PacketUtil.parseDecimal(response);
    }

    /*
     * Drives a serial device through one-byte commands. Each command method checks that the device is
     * available, selects the command and records a state naming the reply it expects. It then sends
     * the bytes, blocks on a response thread and converts the inherited response field with
     * PacketUtil.parseDecimal. isValidCommand maps each such state back to the one reply byte it
     * accepts, so the cases in the command methods and in isValidCommand must stay paired. Any old
     * worker thread is cancelled before a new one is made, and the reply waiters start only when the
     * state is not 0 and are joined for their timeout plus 100 ms. Messages go to the inherited
     * handler, and barcode calls pass through to a barcode object when one exists.
     */

    /**
     * Reply waiter for the command methods, replaced on each call to startSdResponseThread and
     * nulled by stopSdResponseThread.
     */
    private SDResponseThread sdResponseThread;
    /**
     * Created only while the access-command flag is set; it is cancelled and joined before it is
     * replaced or dropped.
     */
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
            return PacketUtil.parseDecimal(response);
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
                sendMessage(4, 89, 0, null);
                updateState(66640, 0);
                writeByte((byte) -77);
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

        if (writeByte(b) <= 0) {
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
            int result = PacketUtil.parseDecimal(response);
            // Only when command 112 returns 0 does this wait 200 ms and then reload the settings.
            // Any other result is returned without reloading.
            if (b == 112 && result == 0) {
                PacketUtil.sleepMillis(200L);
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

        if (writeByte(b) <= 0) {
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
            // For -106 the argument is stored with PacketUtil.storeOption and the reader options are
            // reset before anything is sent, so both change even if the send then fails.
            case -106:
                updateState(66576, 0);
                PacketUtil.storeOption(b2);
                InventoryControl.stopBattTimer();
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
            return PacketUtil.parseDecimal(response);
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
            return PacketUtil.parseDecimal(response);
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
            indySettingResponseThread = new IndySettingResponseThread(this);
            indySettingResponseThread.setName("IndySettingResponseThread");
            indySettingResponseThread.start();
            // An interrupt ends the wait early and is only printed.
            try {
                if (indySettingResponseThread.isAlive())
                    indySettingResponseThread.join(indySettingResponseThread.getTimeout() + 100L);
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
        if (indySettingResponseThread != null) {
            indySettingResponseThread.stopThread();
            indySettingResponseThread = null;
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
            sdResponseThread = new SDResponseThread(this, timeout);
            sdResponseThread.setName("SDResponseThread");
            sdResponseThread.start();
            try {
                if (sdResponseThread.isAlive())
                    sdResponseThread.join(sdResponseThread.getTimeout() + 100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void stopSdResponseThread() {
        Logger.log(3, true, TAG, "stopSDResponseThread");
        if (sdResponseThread != null) {
            sdResponseThread.stopThread();
            sdResponseThread = null;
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
            inventoryResponseThread = new InventoryResponseThread(this, 4500L);
            inventoryResponseThread.setName("InventoryStopResponseThread");
            inventoryResponseThread.start();
            try {
                if (inventoryResponseThread.isAlive())
                    inventoryResponseThread.join(inventoryResponseThread.getTimeout() + 100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void stopInventoryResponseThread() {
        Logger.log(3, true, TAG, "stopINVResponseThread");
        if (inventoryResponseThread != null) {
            inventoryResponseThread.stopThread();
            inventoryResponseThread = null;
        }
    }

    /**
     * Fully stops any earlier reader, then starts the new one at maximum priority without waiting
     * for it.
     */
    private synchronized void startReadThread() {
        Logger.log(3, true, TAG, "startReadThread");
        stopReadThread();

        inventoryControl = new InventoryControl(this);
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
                inventoryControl.stopReading();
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
        InventoryControl thread = inventoryControl;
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
    protected final void sendDelayedMessage(int what, int arg1, int arg2, long delayMillis) {
        Logger.log(3, true, TAG, "sendMessage");
        try {
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, null), delayMillis);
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
            Logger.log(3, true, TAG, "invalidCommnad result = " + result + " state = " + commandName(state) + " cmd = " + (int) cmd);
        }
        return result;
    }

    /*
     * Turns handler messages into outgoing result messages or register writes that start RF
     * operations, and drives tag-access commands (authentication, key activation and verification,
     * writes, custom reads). Each access method follows one order: check availability, set state bits,
     * clear ChipSession, pick a command with CommandSelector, load parameter registers, and finally
     * write a start code to register 61440. When an access fails or times out, the command still held
     * in CommandSelector is turned by mapRfCommand into the result code that sendMessage reports.
     * Messages reach processMessage through SerialHandler, and the access-running flag is shared
     * across threads under accessLock.
     */
    // Maps the running RF command to the message code reported for access results
    private static int mapRfCommand(int i) {
        Log2.log(3, true, TAG, "getRFAccessCmdMsgFromRFCmd");
        // Codes not listed fall to 50. For example, command 18 yields 5, and the failure and
        // timeout paths turn that 5 into 17 when indyMode is set. Command 48 yields 51 and command
        // 49 yields 52.
        switch (i) {
            case 1:
                return 6;
            case 2:
                return 12;
            case 7:
                return 13;
            case 9:
                return 14;
            case 10:
                return 16;
            case 11:
                return 21;
            case 12:
                return 15;
            case 13:
                return 7;
            case 14:
                return 8;
            case 15:
                return 9;
            case 16:
                return 10;
            case 18:
                return 5;
            case 20:
                return 11;
            case 48:
                return 51;
            case 49:
                return 52;
            default:
                return 50;
        }
    }

    /**
     * Sends a null result, so a listener gets the event but no data. When no listener is
     * registered, nothing happens.
     */
    @Override
    protected final void notifyAccessListener() {
        if (this.accessListener != null) {
            this.accessListener.onAccessResult(null);
        }
    }

    /**
     * Clears the running flag before anything else, so isAccessCmdRunning already reads false when
     * the failure message goes out. A failure that arrives while the state is already 0 sends no
     * message.
     */
    @Override
    protected final void onAccessCmdFailed() {
        Log2.log(0, true, TAG, "indyAccessCmdFailed " + getState());
        setAccessCmdRunning(false);
        if (getState() != 0) {
            updateState(0, getState());
            // The code comes from whatever command is still selected, so CommandSelector must not
            // be reset between the start of the access and this callback.
            int cmdMsgFromRFCmd = mapRfCommand(CommandSelector.getCommand());
            if (cmdMsgFromRFCmd == 5 && this.indyMode) {
                cmdMsgFromRFCmd = 17;
            }
            // Failures report -32 as the argument, while timeouts report 10. For example, a failed
            // command 18 in indy mode sends code 17 with -32.
            sendMessage(0, cmdMsgFromRFCmd, -32, null);
        }
    }

    /**
     * Unlike onAccessCmdFailed, this leaves the running flag alone and reports even when the state
     * is already 0.
     */
    @Override
    protected final void onAccessCmdTimeout() {
        Log2.log(0, true, TAG, "indyAccessCmdTimeout " + getState());
        updateState(0, getState());
        int cmdMsgFromRFCmd = mapRfCommand(CommandSelector.getCommand());
        if (cmdMsgFromRFCmd == 5 && this.indyMode) {
            cmdMsgFromRFCmd = 17;
        }
        sendMessage(0, cmdMsgFromRFCmd, 10, null);
    }

    @Override
    protected final void setAccessCmdRunning(boolean z) {
        Log2.log(3, true, TAG, "setAccessCndRunningState " + z);
        // Both the setter and isAccessCmdRunning take accessLock, so a reader on another thread
        // sees the latest value written.
        synchronized (this.accessLock) {
            this.isAccessCmdRunning = z;
        }
    }

    @Override
    protected final boolean isAccessCmdRunning() {
        synchronized (this.accessLock) {
            return this.isAccessCmdRunning;
        }
    }



    /**
     * Parameters for the custom read started by message 32: bank into 2562, offset into 2563 and
     * word count into 2564. Of the mask, only its bit length is written, into 2566.
     */
    private int customReadBank;

    private String customReadMask;

    private int customReadOffset;

    private int customReadCount;
    /**
     * Built as a field initializer, so the handler exists before any constructor body runs and can
     * receive messages right away.
     */




    // Readable name of a state / command code, used for logging
    private static String commandName(int i) {
        // Preset to the sub-command name so the group of values checked below returns it
        // unchanged. The later branches overwrite it instead.
        String str = "RS_SB_SET_COMMAND";
        switch (i) {
            case 0:
                return "RS_NONE";
            case 524288:
                return "RS_STOP";
            default:
                // Single values such as 2, 4 and 8 name the state and command flags that
                // updateState and getState use elsewhere in this class.
                if (i == 1073741824) {
                    return "RS_EXIT";
                }
                if (i == 2097152) {
                    return "RS_CARRIER_ON";
                }
                if (i == 1048576) {
                    return "RS_SD_COMMAND";
                }
                if (i == 13172735) {
                    return "RS_ALL";
                }
                // these sub-commands keep the default name
                if (i == 66624 || i == 66640 || i == 66656 || i == 66672 || i == 66688 || i == 66704) {
                    return str;
                }
                if (i == 2) {
                    return "RS_INVENTORY";
                }
                if (i == 4) {
                    return "RS_READ";
                }
                if (i == 8) {
                    return "RS_WRITE";
                }
                if (i == 16) {
                    return "RS_LOCK";
                }
                if (i == 32) {
                    return "RS_KILL";
                }
                if (i == 64) {
                    return "RS_BLOCKWRITE";
                }
                if (i == 128) {
                    return "RS_BLOCKERASE";
                }
                if (i == 256) {
                    return "RS_BLCOKPERMALOCK";
                }
                if (i == 512) {
                    return "RS_READ_REGISTER";
                }
                if (i == 1024) {
                    return "RS_WRITE_REGISTER";
                }
                if (i == 2048) {
                    return "RS_READ_OEMDATA";
                }
                if (i == 4096) {
                    return "RS_WRITE_OEMDATA";
                }
                if (i == 8192) {
                    return "RS_UPDATE_FW_BEGIN";
                }
                if (i == 16384) {
                    return "RS_UPDATE_FW";
                }
                if (i == 32768) {
                    return "RS_UPDATE_FW_END";
                }
                if (i == 65536) {
                    str = "RS_SD_TRIGGER_PRESSED";
                } else if (i == 131072) {
                    str = "RS_SD_TRIGGER_RELEASED";
                } else if (i == 262144) {
                    str = "RS_SD_TRIGGER_LOW_BAT";
                } else if (i == 65552) {
                    str = "RS_SD_CONNECT";
                } else if (i == 65568) {
                    str = "RS_SD_DISCONNECT";
                } else if (i == 65584) {
                    str = "RS_SD_CONNECT_STATE";
                } else if (i == 65616) {
                    str = "RS_SD_GET_VERSION";
                } else if (i == 65632) {
                    str = "RS_SD_GET_BATTERY_STATUS";
                } else if (i == 65648) {
                    str = "RS_SD_GET_BATCH_TOTAL_COUNT";
                } else if (i == 65664) {
                    str = "RS_SD_GET_BATCH_RECORD";
                } else if (i == 65680) {
                    str = "RS_SD_GET_TRIGGER_MODE";
                } else if (i == 65792) {
                    str = "RS_SD_SET_RTC_TIME";
                } else if (i == 65808) {
                    str = "RS_SD_REMOVE_ALL_BATCH";
                } else if (i == 65824) {
                    str = "RS_SD_SET_BUZZER_LEVEL";
                } else if (i == 65840) {
                    str = "RS_SD_SET_AUTO_SLEEP_TIMEOUT";
                } else if (i == 65856) {
                    str = "RS_SD_GET_RTC_TIME";
                } else if (i == 65872) {
                    str = "RS_SD_SET_TRIGGER_MODE";
                } else if (i == 65888) {
                    str = "RS_SD_SET_BUZZER_MUTE";
                } else if (i == 65904) {
                    str = "RS_SD_GET_BUZZER_MUTE";
                } else if (i == 65920) {
                    str = "RS_SD_GET_BUZZER_LEVEL";
                } else if (i == 65936) {
                    str = "RS_SD_GET_AUTO_SLEEP_TIMEOUT";
                } else if (i == 66048) {
                    str = "RS_SD_RFID_REBOOT";
                } else if (i == 66064) {
                    str = "RS_SD_GET_CHARGE_STATE";
                } else if (i == 66080) {
                    str = "RS_SD_GET_SERIAL_NUMBER";
                } else if (i == 66096) {
                    str = "RS_SD_UPDATE_SD_FIRMWARE";
                } else if (i == 66112) {
                    str = "RS_SD_UPDATE_FW_BEGIN";
                } else if (i == 66128) {
                    str = "RS_SD_UPDATE_FW";
                } else if (i == 66144) {
                    str = "RS_SD_UPDATE_FW_END";
                } else if (i == 66160) {
                    str = "RS_SD_TEST_LED_COMM";
                } else if (i == 66176) {
                    str = "RS_SD_TEST_LED_BATT";
                } else if (i == 66192) {
                    str = "RS_SD_TEST_LED_MODE";
                } else if (i == 66304) {
                    str = "RS_SD_TEST_LED_POWER";
                } else if (i == 66320) {
                    str = "RS_SD_TEST_LED_STATUS";
                } else if (i == 66336) {
                    str = "RS_SD_SET_MODE_KEY_ENABLE";
                } else if (i == 66352) {
                    str = "RS_SD_SET_TRIGGER_KEY_ENABLE";
                } else if (i == 66368) {
                    str = "RS_SD_GET_MODE_KEY_ENABLE_STATE";
                } else if (i == 66384) {
                    str = "RS_SD_GET_TRIGGER_KEY_ENABLE_STATE";
                } else if (i == 66400) {
                    str = "RS_SD_GET_BT_VERSION";
                } else if (i == 66416) {
                    str = "RS_SD_GET_BT_NAME";
                } else if (i == 66432) {
                    str = "RS_SD_SET_BT_NAME";
                } else if (i == 66448) {
                    str = "RS_SD_SLED_RESET_DEFAULT";
                } else if (i == 66560) {
                    str = "RS_SD_GET_BOOTLOADER_VERSION";
                } else if (i == 66576) {
                    str = "RS_SD_SET_BATT_NOTI_INTERVAL";
                } else if (i == 66592) {
                    str = "RS_SD_GET_BATT_NOTI_INTERVAL";
                } else if (i == 66608) {
                    str = "RS_SB_REQ_COMMAND";
                } else if (i == 66816) {
                    str = "RS_SB_SET_PREFIX";
                } else if (i == 66832) {
                    str = "RS_SB_GET_PREFIX";
                } else if (i == 66848) {
                    str = "RS_SB_SET_SUFFIX";
                } else if (i == 66864) {
                    str = "RS_SB_GET_SUFFIX";
                } else if (i == 66880) {
                    str = "RS_SB_SET_PREAMBLE";
                } else if (i == 66896) {
                    str = "RS_SB_GET_PREAMBLE";
                } else if (i == 66912) {
                    str = "RS_SB_SET_POSTAMBLE";
                } else if (i == 66928) {
                    str = "RS_SB_GET_POSTAMBLE";
                } else if (i == 66944) {
                    str = "RS_SD_GET_SLED_BOARD_TYPE";
                } else {
                    // Unrecognised values keep their number in the text. For example, 3 gives
                    // "RS_SD_UNKNOWN = 3".
                    str = "RS_SD_UNKNOWN = " + i;
                }
                return str;
        }
    }

    @Override // co.kr.veldazo.sled.ReaderBase
    protected final void dispatchMessage(Message message) {
        this.serialHandler.dispatchMessage(message);
    }

    /**
     * Three nested switches each handle one range of message codes: 1 to 9, 20 to 27 and 31 to 33.
     * Unlisted codes are ignored, and each case returns on its own.
     */
    public final void processMessage(Message message) {
        switch (message.what) {
            case 1:
                // The payload must be the raw response byte array.
                analyzeResponse((byte[]) message.obj);
                return;
            case 2:
                // Stops first and then reports code 46 with -12.
                stop();
                sendMessage(1, 46, -12, null);
                return;
            case 3:
                sendMessage(0, 24, message.arg1, null);
                return;
            case 4:
                sendMessage(1, 49, message.arg1, null);
                return;
            case 5:
                // Start-code cases 5, 6 and 22 to 27 act only when the state matches the expected
                // flag. For example, message 5 with state 2 writes 15 to 61440, while in any other
                // state it does nothing.
                if (getState() == 2) {
                    writeRegister(61440, 15);
                    return;
                }
                return;
            case 6:
                if (getState() == 4) {
                    writeRegister(61440, 16);
                    return;
                }
                return;
            case 9:
                // Ends the current operation: hands the state to updateState, drops busy, then
                // reports code 51.
                updateState(0, getState());
                this.isBusy = false;
                sendMessage(1, 51, 0, null);
                return;
            default:
                switch (message.what) {
                    case 20:
                        sendMessage(2, 81, 0, null);
                        return;
                    case 21:
                        sendMessage(2, 82, 0, null);
                        return;
                    case 22:
                        if (getState() == 8) {
                            writeRegister(61440, 17);
                            return;
                        }
                        return;
                    case 23:
                        if (getState() == 16) {
                            writeRegister(61440, 18);
                            return;
                        }
                        return;
                    case 24:
                        if (getState() == 32) {
                            writeRegister(61440, 19);
                            return;
                        }
                        return;
                    case 25:
                        if (getState() == 64) {
                            writeRegister(61440, 31);
                            return;
                        }
                        return;
                    case 26:
                        if (getState() == 256) {
                            writeRegister(61440, 46);
                            return;
                        }
                        return;
                    case 27:
                        if (getState() == 128) {
                            writeRegister(61440, 30);
                            return;
                        }
                        return;
                    default:
                        switch (message.what) {
                            case 31:
                                sendMessage(1, 67, message.arg1, null);
                                return;
                            case 32:
                                // The custom read runs only from state 1. It selects command 47,
                                // loads the stored bank, offset, count and mask bit length, then
                                // starts with code 16, the same start code that message 6 uses.
                                if (getState() == 1) {
                                    int bank = this.customBank;
                                    int offset = this.customOffset;
                                    int wordCount = this.customLength;
                                    String mask = this.customMask;
                                    Log2.log(3, true, TAG, "indyInventoryCustomRead");
                                    TagAccessResult.clear();
                                    CommandSelector.reset();
                                    CommandSelector.setCommand(47);
                                    TagAccessResult.clear();
                                    int maskBitLength = PacketUtil.bitLength(mask);
                                    writeRegister(2562, bank);
                                    writeRegister(2563, offset);
                                    writeRegister(2564, wordCount);
                                    writeRegister(2566, maskBitLength);
                                    writeRegister(61440, 16);
                                    return;
                                }
                                return;
                            case 33:
                                sendMessage(0, 54, message.arg1, null);
                                return;
                            default:
                                return;
                        }
                }
        }
    }

    @Override // co.kr.veldazo.sled.ReaderBase
    protected final void sendCommand(short s, long j) {
        // Every generic command goes out as a long OEM data write, with the short as the address.
        writeOemDataLong(s, j);
    }

    @Override // co.kr.veldazo.sled.ReaderBase
    protected final void sendTextCommand(String str, String str2) {
        // Text commands go through register setting 73, and the last two arguments are always
        // null.
        indySetRegSetting(73, str, str2, null, null);
    }

    // Programs the 50 channel slots for the current region and enables those in the channel list
    static int configureChannels(SerProtocol protocol) {
        int region = protocol.readerSettings.getRegion();
        // If the region cannot be applied, the method stops before any channel register is
        // touched.
        if (protocol.applyRegion(region) == -1) {
            return -1;
        }
        // The config word depends on whether the region maps to RF state code 1, which
        // toRfStateCode gives for regions 1, 9, 11, 15, 19, 29, 36 and 37.
        int channelConfig = protocol.toRfStateCode(protocol.readerSettings.getRegion()) == 1 ? 336003840 : 336003328;
        String[] channelList = protocol.readerSettings.getChannelList();
        Log2.log(0, true, TAG, "channelList size = " + channelList.length);
        int[] channelIndices = new int[channelList.length];
        int status = 0;
        int pllDivMult = 0;
        // For each of the 50 slots: select the slot (3073), write the packed divider and frequency
        // (3075), write the config (3076), and disable it (3074 = 0). The slot is then re-enabled
        // if its frequency matches an entry in the channel list.
        for (int i = 0; i < 50; i++) {
            protocol.writeRegister(3073, i);
            // Region 5 builds its first 10 slots from the configured start frequency, and slots
            // from 10 on from a fixed base of 3661.
            if (region == 5) {
                int freq;
                int divider;
                if (i < 10) {
                    freq = protocol.readerSettings.getStartFrequency() + protocol.readerSettings.getChannelSpacing() * i;
                    divider = protocol.readerSettings.getPllDivider();
                } else {
                    freq = protocol.readerSettings.getChannelSpacing() * (i - 10) + 3661;
                    divider = protocol.readerSettings.getPllDivider();
                }
                // The low 16 bits hold the frequency value and the high 16 bits the PLL divider.
                // For example, frequency 106 with divider 5 packs to 5<<16 | 106 = 327786.
                pllDivMult = freq | (divider << 16);
                protocol.writeRegister(3075, pllDivMult);
            } else if (region != 13 && region != 14) {
                pllDivMult = (protocol.readerSettings.getStartFrequency() + protocol.readerSettings.getChannelSpacing() * i)
                        | (protocol.readerSettings.getPllDivider() << 16);
                Log2.log(0, true, TAG,
                        "StartFreq = " + protocol.readerSettings.getStartFrequency() + " ,ChannelSpacing * i = "
                        + protocol.readerSettings.getChannelSpacing() * i + " ,plldivmult = " + pllDivMult);
                protocol.writeRegister(3075, pllDivMult);
            } else {
                int freq;
                int divider;
                // Regions 13 and 14 use the start frequency in slot 0 and fixed values in slots 1
                // and 2. From slot 3 on, frequencies run from a base of 9204 plus spacing times (i
                // - 3).
                if (i < 3) {
                    if (i != 0) {
                        if (i == 1) {
                            pllDivMult = (protocol.readerSettings.getPllDivider() << 16) | 0x23dc;
                        } else if (i == 2) {
                            pllDivMult = (protocol.readerSettings.getPllDivider() << 16) | 0x23e8;
                        }
                    } else {
                        freq = protocol.readerSettings.getStartFrequency();
                        divider = protocol.readerSettings.getPllDivider();
                        pllDivMult = (divider << 16) | freq;
                    }
                } else {
                    freq = protocol.readerSettings.getChannelSpacing() * (i - 3) + 9204;
                    divider = protocol.readerSettings.getPllDivider();
                    pllDivMult = (divider << 16) | freq;
                }
                protocol.writeRegister(3075, pllDivMult);
            }
            protocol.writeRegister(3076, channelConfig);
            status = protocol.writeRegister(3074, 0);
            for (int j = 0; j < channelList.length; j++) {
                // Recovers a channel value from the packed word as the low 16 bits times 6 divided
                // by the divider. For example, 100 with divider 3 gives 200.0, which prints as
                // "200.0" and becomes "2000" once the dot is stripped. List entries must be in
                // that dot-free form to match.
                double channelValue = (0xffff & pllDivMult) * 6.0 / (pllDivMult >> 16);
                String channel = Double.toString(channelValue).replaceAll("\\.", "");
                Log2.log(0, true, TAG, "channelList[" + j + "] = " + channelList[j] + " ,channel = " + channel + " ,ch = " + channelValue);
                if (channelList[j].equals(channel)) {
                    // Records which slot serves each list entry. Entries that never match keep
                    // slot 0 in the array passed to setChannelIndices.
                    channelIndices[j] = i;
                    Log2.log(0, true, TAG, "set idx = " + i + ", channel = " + channel + " ,channel arr idx = " + j);
                    // Only the result of the last 3074 write survives the loop. This comes from
                    // slot 49, from its disable write or its re-enable write.
                    status = protocol.writeRegister(3074, 1);
                    j++;
                }
            }
        }
        protocol.readerSettings.setChannelIndices(channelIndices);
        Log2.log(0, true, TAG, "status = " + status);
        // A result of zero or less counts as a failed enable write, and the method returns -1. The
        // channel indices have already been stored at this point.
        if (status <= 0) {
            Log2.log(0, true, TAG, "enable channel data write error = " + status);
            return -1;
        }
        return 0;
    }

    @Override // co.kr.veldazo.sled.ReaderBase
    protected final int toRfStateCode(int i) {
        switch (i) {
            case 7:
                return 4;
            case 13:
                return 2;
            case 14:
                return 3;
            case 17:
                return 7;
            case 30:
                return 6;
            case 31:
                return 5;
            case 32:
                return 8;
            case 1:
            case 9:
            case 11:
            case 15:
            case 19:
            case 29:
            case 36:
            case 37:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns -1 without touching any state when the reader is unavailable. Otherwise it passes
     * RS_ALL (13172735) as the second argument to updateState, sets flag 4194304 and selects
     * command 48. mapRfCommand reports that command as 51 on failure or timeout.
     */
    public final int indyAuthenticateTam1() {
        Log2.log(3, true, TAG, "indy_ND_Authenticate_TAM1");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(4194304, 0);
        TagAccessResult.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(48);
        writeRegister(61440, 48);
        return 0;
    }

    /**
     * Works like the first authentication, but with flag 8388608 and command 49 (reported as 52).
     * It loads the three arguments into 2562, 2563 and 2564 before writing start code 49.
     */
    public final int indyAuthenticateTam2(int i, int i2, int i3) {
        Log2.log(3, true, TAG, "indy_ND_Authenticate_TAM2");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(8388608, 0);
        TagAccessResult.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(49);
        writeRegister(2562, i);
        writeRegister(2563, i2);
        writeRegister(2564, i3);
        writeRegister(61440, 49);
        return 0;
    }

    /**
     * Runs as a write: flag 8, command 14 (reported as 8), bank 3 and count 1. The offset is 200
     * when i is 1, otherwise 216. Start code 17 is the same code that message 22 uses.
     */
    public final int indyActivateKey(int i) {
        Log2.log(3, true, TAG, "indy_ND_KeyActivation");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(8, 0);
        TagAccessResult.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(14);
        char[] charArray = "E200".toCharArray();
        int[] iArr = new int[100];
        // The single data word comes from the fixed hex text "E200" and is converted to words with
        // the same helper that indyWrite uses.
        PacketUtil.packHexChars(iArr, charArray);
        writeRegister(2562, 3);
        if (i == 1) {
            writeRegister(2563, 200);
        } else {
            writeRegister(2563, 216);
        }
        writeRegister(2564, 1);
        for (int i2 = 0; i2 < 1; i2++) {
            // Each data register value carries the word index in its high 16 bits. Here the index
            // is 0, so only the word itself is written.
            writeRegister(i2 + 2569, iArr[i2] | (i2 << 16));
        }
        writeRegister(61440, 17);
        return 0;
    }

    /**
     * Runs as a read: flag 4, command 13 (reported as 7), bank 3 and 8 words. The offset is 192
     * when i is 1, otherwise 208. Start code 16 is shared with message 6 and the custom read.
     */
    public final int indyVerifyKey(int i) {
        Log2.log(3, true, TAG, "indy_ND_KeyVerification");
        if (!isAvailable()) {
            return -1;
        }
        updateState(0, 13172735);
        updateState(4, 0);
        TagAccessResult.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(13);
        writeRegister(2562, 3);
        if (i == 1) {
            writeRegister(2563, 192);
        } else {
            writeRegister(2563, 208);
        }
        writeRegister(2564, 8);
        writeRegister(61440, 16);
        return 0;
    }

    /**
     * Writes hex text to bank 3, at offset 192 when i is 1, otherwise 208. The session clear and
     * command selection happen before the length check, so rejected text still leaves command 14
     * selected.
     */
    public final int indyWrite(int i, String str) {
        Log2.log(3, true, TAG, "indyWrite");
        if (!isAvailable()) {
            return -1;
        }
        TagAccessResult.clear();
        CommandSelector.reset();
        CommandSelector.setCommand(14);
        int length = str.length();
        // Four hex characters make one word. For example, "ABCD1234" gives 2 words, while a
        // 6-character string returns -1 before any register write.
        if (length % 4 != 0) {
            return -1;
        }
        int i2 = length / 4;
        char[] charArray = str.toCharArray();
        int[] iArr = new int[100];
        PacketUtil.packHexChars(iArr, charArray);
        updateState(0, getState());
        updateState(8, 0);
        writeRegister(2562, 3);
        if (i == 1) {
            writeRegister(2563, 192);
        } else {
            writeRegister(2563, 208);
        }
        writeRegister(2564, i2);
        int i3 = 0;
        // Data registers come in pages of 16: 2568 selects the page, and registers 2569 onward
        // hold the words. With 20 words, 4 spill into page 1.
        if (i2 >= 17) {
            i3 = i2 - 16;
        }
        Log2.log(3, true, TAG, "nWcount = " + i2 + " ,nWcount17Over = " + i3);
        writeRegister(2568, 0);
        // All 16 first-page registers are written even for shorter data, so array entries beyond
        // the text are sent as well.
        for (int i4 = 0; i4 < 16; i4++) {
            writeRegister(i4 + 2569, iArr[i4] | (i4 << 16));
        }
        if (i3 > 0) {
            writeRegister(2568, 1);
            for (int i5 = 0; i5 < i3; i5++) {
                int i6 = i5 + 16;
                // In page 1, words keep their overall index in the high 16 bits. For example, word
                // 16 goes to register 2569 tagged with 16, and word 19 goes to 2572 tagged with
                // 19.
                int i7 = (i6 << 16) | iArr[i6];
                Log2.log(3, true, TAG, "regValue = " + i7);
                writeRegister(i5 + 2569, i7);
            }
        }
        writeRegister(61440, 17);
        return 0;
    }
}
