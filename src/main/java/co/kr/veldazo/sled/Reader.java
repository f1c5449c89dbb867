/*
 * The library's public entry: one reader per process, each call a thin step into SerProtocol,
 * whose messages (what/arg1/arg2) reach the handler given to getReader.
 */
package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;

public class Reader {

    private static final String TAG = Reader.class.getSimpleName();

    private static Reader mReader;

    private final SerProtocol protocol;

    private Reader(final Context context, final Handler handler) {
        this.protocol = new SerProtocol(context, handler);
    }

    /**
     * Returns the one reader; a later call hands the new context and handler to it.
     */
    public static synchronized Reader getReader(final Context context, final Handler handler) {
        if (mReader == null) {
            mReader = new Reader(context, handler);
        } else {
            mReader.protocol.reInit(context, handler);
        }
        return mReader;
    }

    public int SD_Open() {
        return this.protocol.openSled() ? 0 : -1;
    }

    /**
     * Wakes the SLED and reports its answer as message what 1, arg1 47: arg2 0 when it woke.
     */
    public void SD_Wakeup() {
        int result = this.protocol.wakeup();
        Log2.log(3, true, TAG, "SD_Wakeup = " + result);
        this.protocol.sendMessage(1, 47, result < 0 ? result : 0, null);
    }

    /**
     * Sends the SLED's connect command (112); 0 when it answers.
     */
    public int SD_Connect() {
        return this.protocol.processSdCmd1((byte) 112);
    }

    public String SD_GetVersion() {
        return this.protocol.processSdCmdString((byte) 0);
    }

    /**
     * The RFID module's firmware version, register setting 22 (MAC register 0).
     */
    public String RF_GetRFIDVersion() {
        return Integer.toString(this.protocol.getRegSetting(22));
    }

    /**
     * The RFID module's product number, OEM setting 74 (OEM address 0x37).
     */
    public String RF_GetModProduct() {
        return Integer.toString(this.protocol.getOemSetting(74));
    }

    public int SD_UpdateSLEDFirmware(final String path) {
        return this.protocol.upgradeFirmware(path);
    }

    public int RF_UpdateRFIDFirmware(final String path) {
        return this.protocol.updateFirmware(path);
    }

    public void SD_Close() {
        this.protocol.closeSled();
    }
}
