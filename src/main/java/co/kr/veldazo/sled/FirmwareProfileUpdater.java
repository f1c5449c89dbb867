/*
 * Updates the RFID module's firmware, or its dynamic profile, through one shared ReaderBase in
 * three calls that must come in order: start, then upload (firmware) or writeProfile /
 * writeDefaultProfile (profile), then finish. Each step goes out as the payload of a type-1 'S' 'P'
 * frame (writeFlagged) through rfUpdateFirmwareBegin / rfUpdateFirmware / rfUpdateFirmwareEnd,
 * and the module answers with an RF payload ('C' '@' 0x03 frame) that analyzeResponse checks for
 * the step's state.
 *
 * Block format (all multi-byte fields little-endian, as in the module's register packets):
 *   start  (8 bytes)  01 00 00 F0 0E 00 00 00 : register write of HST_CMD (0xF000) with command
 *                     0x0E, the module's NV memory update. Reply: at least 64 bytes, byte 60 = 0x0E.
 *   block  (12 + n)   [0] kind 0x02 firmware / 0x03 profile, [1] 0, [2..3] block number from 0,
 *                     [4..7] byte offset in the image, [8..9] data length n (at most 128),
 *                     [10..11] 16-bit additive checksum of the n data bytes, [12..] the data.
 *                     A profile block with n = 0 asks the module for its built-in default profile.
 *                     Reply: at least 16 bytes, byte 12 = 0 accepted, anything else refused.
 *   end    (12 bytes) [0] 0x04, [1] kind of the blocks sent, [2..3] block count, [4..7] image
 *                     length, [8..11] 32-bit additive checksum of the whole image.
 *                     Reply: at least 16 bytes, byte 12 = 9 or 10 done.
 * Progress goes to the protocol's handler as what 3 (firmware, reported as 0/24) or what 33
 * (profile, reported as 0/54) with the percent in arg1.
 */
package co.kr.veldazo.sled;

import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class FirmwareProfileUpdater {

    private static final String TAG = FirmwareProfileUpdater.class.getSimpleName();

    private static final int BLOCK_SIZE = 128;
    private static final byte KIND_FIRMWARE = 0x02;
    private static final byte KIND_PROFILE = 0x03;

    private ReaderBase protocol; // to communicate with the module
    // What has been sent since start, for the end block
    private byte kind;
    private int blockCount;
    private int imageLength;
    private long imageCheckSum;

    public FirmwareProfileUpdater(final ReaderBase protocol) {
        Log2.log(3, false, TAG, "FirmwareProfileUpdater");
        if (protocol == null) {
            Log2.log(0, true, TAG, "protocol is null");
        }
        this.protocol = protocol;
        this.kind = KIND_FIRMWARE;
    }

    /**
     * Puts the module into its update mode
     *
     * @return boolean true or false
     */
    public final boolean start() {
        Log2.log(3, false, TAG, "start");
        if (this.protocol == null) {
            return false;
        }
        this.blockCount = 0;
        this.imageLength = 0;
        this.imageCheckSum = 0;

        byte[] buffer = new byte[] { 0x01, 0x00, 0x00, (byte) 0xF0, 0x0E, 0x00, 0x00, 0x00 };
        return this.protocol.rfUpdateFirmwareBegin(buffer) == 0;
    }

    /**
     * Sends the firmware file in 128-byte blocks
     *
     * @param fwFilePath file path of fw file
     * @return boolean true or false
     */
    public final boolean upload(final String fwFilePath) {
        Log2.log(3, false, TAG, "upload");
        return sendFile(KIND_FIRMWARE, fwFilePath, 3);
    }

    /**
     * Sends a profile file in 128-byte blocks
     *
     * @param path file path of the profile
     * @return boolean true or false
     */
    public final boolean writeProfile(final String path) {
        Log2.log(3, false, TAG, "writeProfile");
        return sendFile(KIND_PROFILE, path, 33);
    }

    /**
     * Sends one empty profile block, which makes the module load its built-in default profile
     *
     * @return boolean true or false
     */
    public final boolean writeDefaultProfile() {
        Log2.log(3, false, TAG, "writeDefaultProfile");
        return sendBlocks(KIND_PROFILE, new byte[0], 33);
    }

    /**
     * Closes the update with the totals of what was sent; sent also after a failed start
     *
     * @return boolean true or false
     */
    public final boolean finish() {
        Log2.log(3, false, TAG, "finish");
        if (this.protocol == null) {
            return false;
        }
        byte[] buffer = new byte[12];
        buffer[0] = 0x04;
        buffer[1] = this.kind;
        PacketUtil.putLittleEndian(buffer, 2, this.blockCount, 2);
        PacketUtil.putLittleEndian(buffer, 4, this.imageLength, 4);
        PacketUtil.putLittleEndian(buffer, 8, this.imageCheckSum, 4);
        return this.protocol.rfUpdateFirmwareEnd(buffer) == 0;
    }

    // A missing, unreadable or empty file sends nothing
    private boolean sendFile(final byte kind, final String path, final int what) {
        byte[] fileData = readFile(path);
        return fileData != null && fileData.length > 0 && sendBlocks(kind, fileData, what);
    }

    private static byte[] readFile(final String path) {
        final File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        byte[] fileData = new byte[(int) file.length()];
        try {
            final InputStream inputStream = new FileInputStream(file);
            int read = 0;
            while (read < fileData.length) {
                int n = inputStream.read(fileData, read, fileData.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            inputStream.close();
        } catch (final Exception e) {
            Log2.log(0, true, TAG, "Exception = " + e.toString());
            return null;
        }
        return fileData;
    }

    /**
     * Sends the data in order; a refused block stops the upload. Progress is dispatched every 12
     * blocks and at 100 percent, as FWUpgradeUtils does.
     */
    private boolean sendBlocks(final byte kind, final byte[] data, final int what) {
        if (this.protocol == null) {
            return false;
        }
        this.kind = kind;

        int totalPost = Math.max(1, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        int currentPost = 0;
        int offset = 0;
        do {
            int dataLength = Math.min(BLOCK_SIZE, data.length - offset);
            byte[] block = new byte[12 + dataLength];
            int checkSum = 0;
            for (int i = 0; i < dataLength; i++) {
                checkSum += (data[offset + i] & 0xFF);
            }
            block[0] = kind;
            PacketUtil.putLittleEndian(block, 2, this.blockCount, 2);
            PacketUtil.putLittleEndian(block, 4, offset, 4);
            PacketUtil.putLittleEndian(block, 8, dataLength, 2);
            PacketUtil.putLittleEndian(block, 10, checkSum, 2);
            System.arraycopy(data, offset, block, 12, dataLength);

            if (this.protocol.rfUpdateFirmware(block) != 0) {
                return false;
            }
            this.blockCount++;
            this.imageCheckSum += checkSum;
            this.imageLength += dataLength;
            offset += dataLength;
            currentPost++;

            // notify progress to up layer
            final Message msg = new Message();
            msg.what = what;
            msg.arg1 = (int) (((double) currentPost / totalPost) * 100);
            if (currentPost % 12 == 0 || msg.arg1 == 100) {
                this.protocol.dispatchMessage(msg);
            }
        } while (offset < data.length);

        return true;
    }
}
