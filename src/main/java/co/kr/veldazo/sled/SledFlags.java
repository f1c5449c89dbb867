/*
 * Payloads of the RFID module's MAC packets, sent as type-1 frames by writeFlagged. Register
 * access is eight bytes: access type (0 read, 1 write), 0, the register address low byte first and
 * the 32-bit value low byte first, the layout analyzeResponse reads back from register replies.
 */
package co.kr.veldazo.sled;

class SledFlags {

    protected static byte[] readRegisterPacket(final int addr) {
        return registerPacket(0, addr, 0L);
    }

    protected static byte[] writeRegisterPacket(final int addr, final long val) {
        return registerPacket(1, addr, val);
    }

    /**
     * Command packet 0x40 0x03: abort the running radio operation.
     */
    protected static byte[] abortPacket() {
        return new byte[]{0x40, 0x03, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Command packet 0x40 0x02: reset the radio.
     */
    protected static byte[] radioReboot() {
        return new byte[]{0x40, 0x02, 0, 0, 0, 0, 0, 0};
    }

    private static byte[] registerPacket(final int access, final int addr, final long val) {
        byte[] data = new byte[8];
        data[0] = (byte) access;
        data[1] = 0;
        data[2] = (byte) (addr & 0xFF);
        data[3] = (byte) ((addr >> 8) & 0xFF);
        PacketUtil.putLittleEndian(data, 4, val, 4);
        return data;
    }
}
