/*
 * Builds the frames of the barcode (SB) commands. data[0] of the result is the frame type that
 * transmitFrame puts in the header, here 2; the command byte and its data follow.
 */
package co.kr.veldazo.sled;

class ResultCodec {
    private static final byte SB_FRAME = 2;

    protected final byte[] encode(final byte command) {
        return new byte[]{SB_FRAME, command};
    }

    protected static byte[] encode(final byte command, final byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] frame = new byte[length + 2];
        frame[0] = SB_FRAME;
        frame[1] = command;
        if (length > 0)
            System.arraycopy(data, 0, frame, 2, length);
        return frame;
    }
}
