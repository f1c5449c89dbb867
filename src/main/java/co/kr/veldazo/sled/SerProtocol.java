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

    static final String TAG = SerProtocol.class.getSimpleName();

    private String firmwareInfo;
    private IndySettingResponseThread indySettingResponseThread;
    private InventoryResponseThread inventoryResponseThread;
    private AccessCmdResponseThread accessCmdResponseThread;
    private AccessCmdTimeoutResponseThread accessCmdTimeoutThread;
    private SledManager sledManager;

    private int customBank;
    private int customLength;
    private int customOffset;
    private String responseText;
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

        this.regionConfig = new RegionConfig();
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
        this.setRegSetting(33, Integer.toString(regionCode),
                Integer.toString(channel), Integer.toString(absChanNum), "0");

        // Each settings write is followed by a 20 ms pause before the next one starts.
        HexUtils.sleepMillis(20L);

        int lbtConfig = this.responseParser.getLbtConfig();
        this.setRegSetting(19, Integer.toString(lbtConfig),
                null, null, "0");

        HexUtils.sleepMillis(20L);

        int qt = this.responseParser.getQt();
        this.setRegSetting(31, Integer.toString(qt),
                null, null, "0");

        HexUtils.sleepMillis(20L);

        int dutyMaxTime = this.responseParser.getDutyMaxTime();
        this.setRegSetting(40, Integer.toString(dutyMaxTime),
                null, null, "0");

        HexUtils.sleepMillis(20L);

        // Setting 25 is read from the module and written back unchanged, not taken from
        // responseParser.
        String freqHopping = this.getSetting(25);
        this.setSetting(25, freqHopping);

        HexUtils.sleepMillis(20L);

        this.setRegSetting(27, "1", null, "0", "0");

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
        this.setRegSetting(33, Integer.toString(regionCode),
                Integer.toString(channel), Integer.toString(absChanNum), "0");

        HexUtils.sleepMillis(20L);

        int lbtConfig = this.responseParser.getLbtConfig();
        this.setRegSetting(19, Integer.toString(lbtConfig),
                null, null, "0");

        HexUtils.sleepMillis(20L);

        int qt = this.responseParser.getQt();
        this.setRegSetting(31, Integer.toString(qt),
                null, null, "0");

        HexUtils.sleepMillis(20L);

        int dutyMaxTime = this.responseParser.getDutyMaxTime();
        this.setRegSetting(40, Integer.toString(dutyMaxTime),
                null, null, "0");

        HexUtils.sleepMillis(20L);

        String freqHopping = this.getSetting(25);
        this.setSetting(25, freqHopping);

        HexUtils.sleepMillis(20L);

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

        if (this.regionConfig == null)
            this.regionConfig = new RegionConfig();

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

        HexUtils.sleepMillis(100L);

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
            this.status = status;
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
                int radixTemp = HexUtils.parseRadix(val, 16);
                sb.append(String.format("%8S", Integer.toBinaryString(radixTemp)));
            }
            String bits = sb.toString().replaceAll(" ", "0");
            sb.delete(0, sb.length());

            // The 32 bits are split into 6 bits of years after 2000, 4 bits of month, 5 of day, 5
            // of hour, 6 of minute and 6 of second. Each field is zero-padded to form a 14-digit
            // year-month-day-hour-minute-second string; for example, a month of 3 becomes "03".
            int top = HexUtils.parseRadix(bits.substring(0, 6), 2);
            sb.append(String.format("%4S", Integer.toString(top + 2000)));
            top = HexUtils.parseRadix(bits.substring(6, 6 + 4), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = HexUtils.parseRadix(bits.substring(10, 10 + 5), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = HexUtils.parseRadix(bits.substring(15, 15 + 5), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = HexUtils.parseRadix(bits.substring(20, 20 + 6), 2);
            sb.append(String.format("%2S", Integer.toString(top)));
            top = HexUtils.parseRadix(bits.substring(26, 26 + 6), 2);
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
                    int radixTemp = HexUtils.parseRadix(val, 16);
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
                    int radixTemp = HexUtils.parseRadix(val, 16);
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
            int length = (HexUtils.parseRadix(val, 16) >> 3) + 1;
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
        String timespan = bit.replaceAll(" ", "0");

        Logger.log(3, true, TAG, "time string = " + timespan);

        // Splits the 32-character bit string into four bytes, most significant first.
        for (int index = 0; index < 4; index++) {
            long intValue = Long.parseLong(timespan.substring(index * 8, (index + 1) * 8), 2);
            rtcByte[index] = HexUtils.intToByte((int) intValue);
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

    private int writeFrame(final byte data) {
        if (!this.isAvailable()) {
            return -1;
        }

        // The first byte of the encoded array becomes the frame type in transmitFrame, so encode
        // must return at least one byte.
        byte[] sendData = this.resultCodec.encode(data);
        return this.transmitFrame(sendData);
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
                    HexUtils.printWriteBytes(raw, raw.length);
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
                this.sendMessage(4, 88, 0, (Object) this.sbParser.getBarcodeData());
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
                this.sendMessage(4, 88, -32, (Object) null);
                this.setStatus(Integer.toString(retBs));
            } else if (type == 9) {
                String version = this.sbParser.getRevision();
                this.setStatus(version);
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
                    this.regionConfig.reset();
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
}
