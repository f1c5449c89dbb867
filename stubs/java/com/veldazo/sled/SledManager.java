/*
 * Stand-in for the platform's "sled" system service, the serial line to a SLED and its RFID
 * module: a device, which can't be had here. It answers the frames that SerProtocol writes the way
 * the library's parsers read them: 'S' 'P', type, two-byte length (whole frame), payload, two-byte
 * additive checksum of all bytes before it. Type 0 carries SLED commands, answered as 'S' 'P' 0x03
 * frames (byte 5 the command, byte 6 the result); type 1 carries the RFID module's packets,
 * answered as 'C' '@' 0x03 frames. Its versions and module product are given when it is made, and
 * it keeps the module's OEM data words and the firmware images it received. A frame with a bad
 * checksum, and a firmware block whose own checksum is wrong, are refused.
 */
package com.veldazo.sled;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SledManager {

    private final String sledVersion;
    private final int rfidVersion;
    private final int moduleProduct;

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
    private final ByteArrayOutputStream sledImage = new ByteArrayOutputStream();
    private final ByteArrayOutputStream rfidImage = new ByteArrayOutputStream();
    private boolean open;
    private long sledCheckSum;
    private final Map<Integer, Long> oemWords = new ConcurrentHashMap<Integer, Long>();
    private int oemAddress;
    private long oemValue;
    private int blockCount;
    private long blockSum;

    /**
     * @param sledVersion   the SLED's version text, e.g. "RFR900-00010000"
     * @param rfidVersion   the RFID module's MAC register 0: major, minor, patch and build bytes,
     *                      most significant first
     * @param moduleProduct the RFID module's product number (OEM address 0x37)
     */
    public SledManager(String sledVersion, int rfidVersion, int moduleProduct) {
        this.sledVersion = sledVersion;
        this.rfidVersion = rfidVersion;
        this.moduleProduct = moduleProduct;
    }

    public byte[] getSledImage() {
        return sledImage.toByteArray();
    }

    public byte[] getRfidImage() {
        return rfidImage.toByteArray();
    }

    public int BBSledOpen() {
        open = true;
        replies.clear();
        return 0;
    }

    public int BBSledClose() {
        open = false;
        return 0;
    }

    /**
     * The SLED takes a moment to wake; its line is quiet meanwhile.
     */
    public int BBSledWakeup() {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            return -1;
        }
        return open ? 0 : -1;
    }

    public int BBSledWrite(byte[] frame) {
        if (!open || frame.length < 7 || frame[0] != 'S' || frame[1] != 'P'
                || readBigEndian(frame, 3, 2) != frame.length
                || (sum(frame, 0, frame.length - 2) & 0xFFFF) != readBigEndian(frame, frame.length - 2, 2)) {
            return -1;
        }
        byte[] payload = Arrays.copyOfRange(frame, 5, frame.length - 2);
        if (frame[2] == 0) {
            answerSled(payload);
        } else if (frame[2] == 1) {
            answerModule(payload);
        }
        return frame.length;
    }

    public byte[] BBSledRead() {
        try {
            return replies.poll(20, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private void answerSled(byte[] p) {
        int cmd = p[0] & 0xFF;
        if (cmd == 0x20) {
            return; // the host's ACK / NACK of a reply
        }
        switch (cmd) {
            case 0x00: // version
                replySled(cmd, 0, sledVersion.getBytes());
                break;
            case 0x70: // connect
                replySled(cmd, 0, new byte[0]);
                break;
            case 0xF1: // update start: 32-bit checksum of the image, most significant first
                sledImage.reset();
                sledCheckSum = readBigEndian(p, 1, 4);
                replySled(cmd, 0, new byte[0]);
                break;
            case 0xF2: // update data
                sledImage.write(p, 1, p.length - 1);
                replySled(cmd, 0, new byte[0]);
                break;
            case 0xF3: // update end
                byte[] image = sledImage.toByteArray();
                replySled(cmd, (sum(image, 0, image.length) & 0xFFFFFFFFL) == sledCheckSum ? 0 : 1, new byte[0]);
                break;
            default:
                break;
        }
    }

    private void answerModule(byte[] p) {
        int kind = p[0] & 0xFF;
        if ((kind == 0 || kind == 1) && p.length == 8) { // register read / write
            int addr = (int) readLittleEndian(p, 2, 2);
            long value = readLittleEndian(p, 4, 4);
            if (kind == 0) {
                byte[] reply = Arrays.copyOf(p, 8);
                putLittleEndian(reply, 4, addr == 0 ? rfidVersion : 0, 4);
                replyModule(reply);
            } else if (addr == 0x500) {
                oemAddress = (int) value;
            } else if (addr == 0x501) {
                oemValue = value;
            } else if (addr == 0xF000 && (value == 0x02 || value == 0x03)) { // write / read OEM data
                if (value == 0x02) {
                    oemWords.put(oemAddress, oemValue);
                }
                byte[] reply = new byte[48];
                putLittleEndian(reply, 24, oemAddress, 4);
                putLittleEndian(reply, 28, oemWords.getOrDefault(oemAddress, oemAddress == 0x37 ? (long) moduleProduct : 0L), 4);
                replyModule(reply);
            } else if (addr == 0xF000 && value == 0x0E) { // update start
                rfidImage.reset();
                blockCount = 0;
                blockSum = 0;
                byte[] reply = new byte[64];
                reply[60] = 0x0E;
                replyModule(reply);
            }
        } else if ((kind == 2 || kind == 3) && p.length >= 12) { // firmware / profile block
            int length = (int) readLittleEndian(p, 8, 2);
            int blockCheckSum = (int) (sum(p, 12, p.length - 12) & 0xFFFF);
            boolean good = p.length == 12 + length && blockCheckSum == readLittleEndian(p, 10, 2)
                    && readLittleEndian(p, 2, 2) == blockCount;
            if (good) {
                if (kind == 2) {
                    rfidImage.write(p, 12, length);
                }
                blockCount++;
                blockSum += blockCheckSum;
            }
            byte[] reply = new byte[16];
            reply[12] = (byte) (good ? 0 : 1);
            replyModule(reply);
        } else if (kind == 4 && p.length == 12) { // update end
            boolean good = readLittleEndian(p, 2, 2) == blockCount
                    && (p[1] != 2 || readLittleEndian(p, 4, 4) == rfidImage.size())
                    && readLittleEndian(p, 8, 4) == (blockSum & 0xFFFFFFFFL);
            byte[] reply = new byte[16];
            reply[12] = (byte) (good ? 9 : 1);
            replyModule(reply);
        }
    }

    private void replySled(int cmd, int result, byte[] data) {
        byte[] payload = new byte[data.length + 2];
        payload[0] = (byte) cmd;
        payload[1] = (byte) result;
        System.arraycopy(data, 0, payload, 2, data.length);
        reply('S', 'P', payload);
    }

    private void replyModule(byte[] payload) {
        reply('C', '@', payload);
    }

    private void reply(char first, char second, byte[] payload) {
        int length = payload.length + 7;
        byte[] frame = new byte[length];
        frame[0] = (byte) first;
        frame[1] = (byte) second;
        frame[2] = 3;
        frame[3] = (byte) (length >> 8);
        frame[4] = (byte) length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        long checkSum = sum(frame, 0, length - 2);
        frame[length - 2] = (byte) (checkSum >> 8);
        frame[length - 1] = (byte) checkSum;
        replies.add(frame);
    }

    private static long sum(byte[] data, int from, int count) {
        long total = 0;
        for (int i = from; i < from + count; i++) {
            total += data[i] & 0xFF;
        }
        return total;
    }

    private static long readBigEndian(byte[] data, int from, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[from + i] & 0xFF);
        }
        return value;
    }

    private static long readLittleEndian(byte[] data, int from, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (data[from + i] & 0xFF);
        }
        return value;
    }

    private static void putLittleEndian(byte[] data, int from, long value, int size) {
        for (int i = 0; i < size; i++) {
            data[from + i] = (byte) (value >> (8 * i));
        }
    }
}
